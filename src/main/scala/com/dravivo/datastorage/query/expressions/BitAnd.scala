/*
 * Binary arithmetic node for two operands under the & symbol; create builds a BitAnd from given
 * operands.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class BitAnd(left: Expression, right: Expression) extends BinaryArithmetic("&") {

  protected override def create(l: Expression, r: Expression): BinaryExpression = BitAnd(l, r)
}
