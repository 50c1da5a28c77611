/*
 * Gives two-operand expressions a shared child traversal: children lists left then right, and both
 * mapChildren forms transform each side through Transformer and rebuild the node with the
 * subclass's create.
 */
package com.dravivo.datastorage.oqltree.expressions

import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}
import com.dravivo.datastorage.oqltree.trees.TreeNode

/**
 * Exactly two children, left and right; rebuilt through create, so a subclass keeps its kind.
 */
abstract class BinaryExpression() extends Expression {

  def left: Expression

  def right: Expression

  override final def children: Seq[Expression] = left :: right :: Nil

  protected def create(l: Expression, r: Expression): BinaryExpression

  override def mapChildren(rule: Rule): TreeNode =
    create(Transformer.transformNode(left, rule), Transformer.transformNode(right, rule))

  /**
   * Both sides receive the same incoming context value; left is transformed before right because
   * Scala evaluates arguments in order.
   */
  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    create(Transformer.transformNode(left, context, contextOp, rule), Transformer.transformNode(right, context, contextOp, rule))
}
