/*
 * Models the data types a stored member can have as a sealed set of case classes, most carrying an
 * optional default exposed through DefaultValueDataType so callers can match any defaulted type
 * alike. Companion applies take raw values and wrap them with Option, so a null default becomes
 * None.
 */
package com.dravivo.datastorage.model

import java.math.{BigDecimal => JavaBigDecimal}
import java.util.Date

sealed abstract class MemberDataType

object MemberDataType {

  // Member Types
  case class Long(defaultValue: Option[scala.Long] = None) extends MemberDataType with DefaultValueDataType

  object Long {
    /**
     * A primitive scala.Long cannot be null, so this always yields Some.
     */
    def apply(defaultValue: scala.Long) = new Long(Option(defaultValue))
  }

  case class Integer(defaultValue: Option[scala.Int] = None) extends MemberDataType with DefaultValueDataType

  object Integer {
    def apply(defaultValue: scala.Int) = new Integer(Option(defaultValue))
  }

  case object Binary extends MemberDataType

  case class Boolean(defaultValue: Option[scala.Boolean] = None) extends MemberDataType with DefaultValueDataType

  object Boolean {
    def apply(defaultValue: scala.Boolean) = new Boolean(Option(defaultValue))
  }

  case class Float(defaultValue: Option[scala.Double] = None) extends MemberDataType with DefaultValueDataType

  object Float {
    def apply(defaultValue: scala.Double) = new Float(Option(defaultValue))
  }

  case class Decimal(defaultValue: Option[JavaBigDecimal] = None) extends MemberDataType with DefaultValueDataType

  object Decimal {
    def apply(defaultValue: JavaBigDecimal) = new Decimal(Option(defaultValue))
  }

  case class DateTime(defaultValue: Option[Date] = None) extends MemberDataType with DefaultValueDataType

  object DateTime {
    def apply(defaultValue: Date) = new DateTime(Option(defaultValue))
  }

  /**
   * Has no default and does not mix in DefaultValueDataType, so the extractor below never matches
   * it; numbering starts at 1 unless given.
   */
  case class Autonumber(startValue: scala.Long = 1L) extends MemberDataType

  case class String(length: Option[scala.Int], defaultValue: Option[java.lang.String] = None) extends MemberDataType with DefaultValueDataType

  object String {
    /**
     * String(10, null) gives String(Some(10), None).
     */
    def apply(length: scala.Int, defaultValue: java.lang.String) = new String(Some(length), Option(defaultValue))

    def apply(length: Option[scala.Int], defaultValue: java.lang.String) = new String(length, Option(defaultValue))

    def apply(length: scala.Int) = new String(Some(length), None)
  }

  case class Enum(values: Seq[java.lang.String], defaultValue: Option[java.lang.String]) extends MemberDataType with DefaultValueDataType

  object Enum {
    def apply(values: Seq[java.lang.String], defaultValue: java.lang.String) = new Enum(values, Option(defaultValue))
  }

}

object DefaultValueDataType {
  /**
   * Returns the default itself, so case DefaultValueDataType(v) matches only when a default is
   * set: Long(5) binds v = 5, while Long() does not match.
   */
  def unapply(a: DefaultValueDataType): Option[Any] = a.defaultValue
}
trait DefaultValueDataType {
  def defaultValue: Option[Any]
}
