package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.LeafExpression
import com.dravivo.datastorage.oqltree.types.DataType

trait LazyValueExpr[T <: ValueExpr] extends LeafExpression with ValueExpr {
  /**
   * With an empty stack, copyValue hands the new value to copyTo unchanged.
   */
  def conversionStack: List[(DataType, ValueConverter)]

  /**
   * Receives the fully converted value.
   */
  def copyTo(v: Any): T

  // Applies the stacked conversions to the new value, last entry first
  override final def copyValue(newValue: Any) = copyTo(conversionStack.foldRight(newValue: Any)({
    case ((dataType, converter), value) =>
      converter.convert(value, dataType)
  }))
}
