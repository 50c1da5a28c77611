package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{BinaryExpression, Expression}

/**
  * A base class for comparison operators: combines a [[BinaryExpr]] with the [[Predicate]] trait. Also provides a
  * copy method so that comparisons can be switched around (i.e. a = b <-> b = a)
  */
abstract class BinaryComparison(symbol: String) extends BinaryExpr(symbol) with Predicate {
  /**
   * These return a comparison, so swapping operands keeps the same operator class.
   */
  def withLeft(newLeft: Expression) : BinaryComparison
  def withRight(newRight: Expression) : BinaryComparison

  override protected def create(l: Expression, r: Expression): BinaryExpression = withLeft(l).withRight(r)
}

object BinaryComparison {
  /**
   * Extracts only the operands, so one pattern covers every comparison operator.
   */
  def unapply(binaryComparison: BinaryComparison) : Option[(Expression, Expression)] = Some((binaryComparison.left, binaryComparison.right))
}
