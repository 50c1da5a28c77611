/*
 * Picks a DataType from the runtime class of a single value, with null giving DataTypes.Nothing.
 */
package com.dravivo.datastorage.query.util

import java.math.BigDecimal
import java.util.Date

import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

/**
 * Converts a primitive type to Dravivo internal data types.
 */
object DataTypeConverter {

  /**
   * A non-null value of any class not listed falls through the match and throws scala.MatchError.
   */
  def apply(v: Any): DataType =
    Option(v).map {
      case _: Integer    => DataTypes.Integer
      case _: Long       => DataTypes.Long
      case _: BigDecimal => DataTypes.Decimal()
      case _: Double     => DataTypes.Float
      case _: Float      => DataTypes.Float
      // The string's length becomes part of the type, so "abc" gives a String type with Some(3).
      case x: String     => new DataTypes.String(Some(x.length))
      case _: Boolean    => DataTypes.Boolean
      case _: Date       => DataTypes.DateTime
    }.getOrElse(DataTypes.Nothing)

}
