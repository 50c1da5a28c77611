package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.LeafExpression
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.query.util.DataTypeConverter

/**
 * A value handed to the query as a parameter instead of being written into its text.
 */
case class AnonymousParameter(value: Any, override val dataType: DataType) extends LeafExpression with Parameter {
  /**
   * The new value brings its own data type.
   */
  override def copyValue(newValue: Any): AnonymousParameter = AnonymousParameter(newValue)

  override def toString: String = s"?($value)"
}

object AnonymousParameter {
  def apply(value: Any): AnonymousParameter = AnonymousParameter(value, DataTypeConverter(value))
}

/**
 * A token such as `[%CurrentUser%]`, whose value is only known when the query runs; conversions
 * of its value wait on the stack until then.
 */
case class Token(value: String, override val dataType: DataType = DataTypes.Unknown,
                 conversionStack: List[(DataType, ValueConverter)] = Nil)
  extends LeafExpression with LazyValueExpr[AnonymousParameter] {

  override def convert(dataType: DataType)(implicit valueConverter: ValueConverter): Token =
    copy(conversionStack = (dataType, valueConverter) :: conversionStack)

  override def copyTo(v: Any): AnonymousParameter = AnonymousParameter(v)

  override def toString: String = s"'$value'"
}
