/*
 * Base for expressions with exactly one expression child, whose children is final and always that
 * single child. Both mapChildren variants transform the child through Transformer and rebuild this
 * node with create, so a subclass only supplies child and create.
 */
package com.dravivo.datastorage.oqltree.expressions

import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}
import com.dravivo.datastorage.oqltree.trees.TreeNode

abstract class UnaryExpression() extends Expression {

  def child: Expression

  override final def children: Seq[Expression] = child :: Nil

  /**
   * Rebuilds this expression around a new child, keeping everything else.
   */
  protected def create(c: Expression): UnaryExpression

  override def mapChildren(rule: Rule): TreeNode = create(Transformer.transformNode(child, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode =
    create(Transformer.transformNode(child, context, contextOp, rule))
}
