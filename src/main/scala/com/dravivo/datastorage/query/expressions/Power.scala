/*
 * Binary arithmetic node for two operands under the ^ symbol; create builds a Power from the given
 * left and right operands.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

/**
 * Power arithmetic expression.
 */
case class Power(left: Expression, right: Expression) extends BinaryArithmetic("^") {

  protected override def create(l: Expression, r: Expression): BinaryExpression = Power(l, r)
}
