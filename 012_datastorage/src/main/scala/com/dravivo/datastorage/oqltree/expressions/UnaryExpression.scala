package com.dravivo.datastorage.oqltree.expressions

/**
 * Exactly one child; children is final and built from child, so the two agree.
 */
abstract class UnaryExpression() extends Expression {

  def child: Expression

  override final def children: Seq[Expression] = child :: Nil

}
