package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.types.DataType
import com.dravivo.datastorage.query.util.DataTypeConverter

trait ValueExpr extends LeafExpr {
  def value: Any
  override def dataType: DataType = DataTypeConverter(value)

  /** Creates a copy of this [[ValueExpr]] but with a replaced value */
  def copyValue(newValue: Any) : ValueExpr

  /** Returns this value expression but with the value changed to the specified [[DataType]].
    *
    * To convert to another data type, an instance of [[ValueConverter]] must be present as an implicit.
    */
  def convert(dataType: DataType)(implicit valueConverter: ValueConverter) : ValueExpr = {
    val valueAfter = valueConverter.convert(value, dataType)

    // A null value that converts to null keeps this instance.
    if (value == null && valueAfter == null) {
      this
    }
    else if (value.asInstanceOf[AnyRef] eq valueAfter.asInstanceOf[AnyRef]) {
      this
    }
    else {
      copyValue(valueAfter)
    }
  }
}

object ValueExpr {
  /** Returns a value matcher for all [[ValueExpr]] except for [[UnresolvedNamedParameter]] */
  def unapply(arg: ValueExpr) : Option[Any] = arg match {
    // Unresolved named parameters carry no usable value, so they never match.
    case _: UnresolvedNamedParameter => None
    case _ => Some(arg.value)
  }
}
