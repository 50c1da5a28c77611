/*
 * Shared bases for the expression tree. They give unary nodes the text form "op(child)" and binary
 * nodes the form "left sym right", so "a + b" prints in the order it was built.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.types.{AbstractDataType, DataType}

abstract class UnaryExpr(val operator: String) extends UnaryExpression {
  def child: Expression
  override def toString: String = operator + "(" + child + ")"
}

abstract class BinaryExpr(val symbol: String) extends BinaryExpression {
  def left: Expression
  def right: Expression
  override def toString: String = left + " " + symbol + " " + right
}

abstract class BinaryOp(override val symbol: String) extends BinaryOperator {
  override def toString: String = left + " " + symbol + " " + right

  def inputType: AbstractDataType
}

trait LeafExpr extends LeafExpression {
  def dataType: DataType
}
