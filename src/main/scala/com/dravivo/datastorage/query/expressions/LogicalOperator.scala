/*
 * Base for predicates that join a list of predicate operands under one operator symbol. Subclasses
 * supply create, which both mapChildren overloads use to rebuild the same operator kind from the
 * transformed operands. The companion extractor matches any subclass by its operands.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.trees.TreeNode

abstract class LogicalOperator(symbol: String, val operands: List[Predicate]) extends Expression with Predicate {
  protected def create(ops: List[Predicate]): LogicalOperator

  override def children: Seq[TreeNode] = operands

  /**
   * Joins the operands with the symbol padded by spaces. A single operand prints alone, and an
   * empty list prints as an empty string.
   */
  override def toString = operands.mkString(" " + symbol + " ")

  override def mapChildren(rule: Rule): TreeNode = {
    this.create(Transformer.transformSeq(operands, rule))
  }

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = {
    this.create(Transformer.transformSeq(operands, context, contextOp, rule))
  }

}

object LogicalOperator {
  def unapply(logicalOperator: LogicalOperator): Option[List[Predicate]] = Some(logicalOperator.operands)
}
