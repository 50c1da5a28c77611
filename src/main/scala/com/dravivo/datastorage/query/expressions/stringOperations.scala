/*
 * Defines string-valued expression nodes: a three-child text replacement, plus single-child
 * lowercase and uppercase conversions, each reporting a String data type. Replace rebuilds itself
 * by transforming each child with the given rule. Lower and Upper hand their unary base a create
 * factory for building a copy around a new child.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}
import com.dravivo.datastorage.oqltree.transformations.Transformer._
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

case class Replace(expression: Expression, pattern: Expression, replacement: Expression) extends Expression {
  override def children: Seq[Expression] = Seq(expression, pattern, replacement)

  //Members declared in com.dravivo.datastorage.oqltree.expressions.Expression
  override def dataType: DataType = DataTypes.String()

  override def toString: String = q"REPLACE($expression, $pattern, $replacement)"

  /**
    * Returns a copy of this node with the children replaced
    */
  override def mapChildren(rule: Rule): TreeNode = {
    // Each child is transformed in the order that children lists them, and a new Replace is built
    // even if nothing changed.
    val e = transformNode(expression, rule)
    val p = transformNode(pattern, rule)
    val r = transformNode(replacement, rule)
    Replace(e, p, r)
  }

  //Members declared in com.dravivo.datastorage.oqltree.trees.TreeNode
  override def mapChildren[A](
    context: A,
    contextOp: ContextOp[A],
    rule: ContextRule[A]): TreeNode = {
    // This is the same rebuild, but the caller's context and contextOp are passed into each
    // child's transformation.
    val e = transformNode(expression, context, contextOp, rule)
    val p = transformNode(pattern, context, contextOp, rule)
    val r = transformNode(replacement, context, contextOp, rule)
    Replace(e, p, r)
  }
}

case class Lower(child: Expression) extends UnaryExpr("LOWER") {
  override def dataType: DataType = DataTypes.String()

  override protected def create(c: Expression): UnaryExpression = Lower(c)
}

case class Upper(child: Expression) extends UnaryExpr("UPPER") {
  override def dataType: DataType = DataTypes.String()

  override protected def create(c: Expression): UnaryExpression = Upper(c)
}
