/*
 * Base for arithmetic operators: the inputs must be numeric, and the result takes the left
 * operand's data type.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.types._

abstract class BinaryArithmetic(symbol: String) extends BinaryOp(symbol) {
  override def dataType: DataType = left.dataType

  override def inputType: AbstractDataType = NumericType
}
