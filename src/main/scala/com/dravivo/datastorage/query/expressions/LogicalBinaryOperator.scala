package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression}
import com.dravivo.datastorage.oqltree.types.{AbstractDataType, DataTypes}

abstract class LogicalBinaryOperator(symbol: String) extends BinaryOp(symbol) with Predicate {

  /*
  * If an expression is a logical binary operator itself, that expression needs to be grouped.
  */
  private def maybeGroup(expr: Expression): String = expr match {
    // Nested operators are bracketed even when the symbols match, so a AND (b OR c) keeps its tree
    // shape.
    case e: LogicalBinaryOperator => "(" + e + ")"
    case e => e.toString
  }

  override def toString: String = {
    maybeGroup(left) + " " + symbol + " " + maybeGroup(right)
  }

  /**
   * Both operands must be Boolean.
   */
  override def inputType: AbstractDataType = DataTypes.Boolean
}
