/*
 * A constant value in an expression. Two literals are equal only when both the value and the
 * derived data type match, and hashCode uses the same pair.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.types.DataTypes.{DateTime, Nothing, String}

case class Literal(value: Any) extends ValueExpr {
  override def copyValue(newValue: Any): ValueExpr = copy(value = newValue)

  override def equals(other: scala.Any): scala.Boolean = other match {
    case that: Literal =>
      (this eq that) ||
        dataType == that.dataType && this.value == that.value
    case _ =>
      false
  }

  override def hashCode(): scala.Int = {
    java.util.Objects.hash(value, this.dataType)
  }

  /**
   * Quotes string and date-time values, writes the Nothing type as null, and prints any other
   * value as it is.
   */
  override def toString: scala.Predef.String = dataType match {
    case _: String | DateTime => "'" + value + "'"
    case Nothing => "null"
    case _ => value.toString
  }
}

object Literal {
  /**
   * A literal holding null.
   */
  val empty = Literal(null)
}
