package com.dravivo.datastorage.query.accessrules

import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.datastorage.oqltree
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextRule, Rule, ContextOp}
import com.dravivo.datastorage.query.expressions.{When, Case, Literal, Predicate}

// Access rule that grants access only where its predicate holds
case class ConditionalAccessRule(predicate: Predicate, accessRules: Seq[ModelAccessRule]) extends ColumnAccessRule(accessRules) {
  /**
   * Only the predicate is a child, so tree transformations never visit or replace accessRules.
   */
  override def children: Seq[Expression] = Seq(predicate)
  /**
   * Where the predicate fails, the default yields false, denying access.
   */
  override val ruleCase = Case(
    operand = None,
    branches = Seq[When](
      When(
        condition = predicate,
        result = Literal(true)
      )
    ),
    default = Some(Literal(false))
  )
  override def mapChildren(rule: Rule): TreeNode = {
    // transformNode's cast throws ClassCastException if the rule turns the predicate into a non-Predicate;
    // accessRules carry over unchanged.
    val p = oqltree.transformations.Transformer.transformNode(predicate, rule)
    ConditionalAccessRule(p, accessRules)
  }
  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = {
    val p = oqltree.transformations.Transformer.transformNode(predicate, context, contextOp, rule)
    ConditionalAccessRule(p, accessRules)
  }
}
