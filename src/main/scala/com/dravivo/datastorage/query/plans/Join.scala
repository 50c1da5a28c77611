/*
 * Represents a join step in a query plan tree, pairing a join type and target relation with an
 * optional predicate. Tree traversal sees the target and, when present, the condition as children,
 * and both mapChildren overloads build a new Join that keeps the join type while transforming
 * those children.
 */
package com.dravivo.datastorage.query.plans

import com.dravivo.datastorage.oqltree.OqlWriter
import com.dravivo.datastorage.oqltree.expressions.Attribute
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.transformations.Transformer._
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.expressions.{EqualTo, Predicate}

case class Join(joinType: JoinType, target: Relation, condition: Option[Predicate] = None) extends QueryPlan with OqlWriter {
  override def toString: String =
    q"${joinType} JOIN ${target}[ ON ${condition}]"

  /**
   * Without a condition the target is the only child, so traversal sees one node instead of two.
   */
  override def children = condition.fold[Seq[TreeNode]](Seq[TreeNode](target))(c => Seq(target, c))

  override def mapChildren(rule: Rule): TreeNode = new Join(joinType,
    transformNode[Relation](target, rule),
    transformOption(condition, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = new Join(joinType,
    transformNode[Relation, A](target, context, contextOp, rule),
    transformOption(condition, context, contextOp, rule))
}

object Join {
  def apply(joinType: JoinType, target: Relation, condition: Predicate) = new Join(joinType, target, Some(condition))
  /**
   * Builds an equality join, so Join(t, target, a, b) gets the condition Some(EqualTo(a, b)).
   */
  def apply(joinType: JoinType, target: Relation, eq1: Attribute, eq2: Attribute) = new Join(joinType, target, Some(EqualTo(eq1, eq2)))
}
