/*
 * Defines a closed set of attribute data types, each carrying an optional default value, except
 * Autonumber (a start value) and Binary (nothing); String also carries an optional length.
 * Companion apply overloads let callers pass a bare default, which is wrapped in Option.
 */
package com.dravivo.datastorage.model

import java.math.{BigDecimal => JBigDecimal}

sealed abstract class AttributeDataType

/**
 * Members named Boolean, Long, String and others shadow the standard types inside this object, so
 * fields name scala.Long, scala.Boolean and Predef.String explicitly.
 */
object AttributeDataType {

  case class Autonumber(startValue: scala.Long = 1L) extends AttributeDataType

  case object Binary extends AttributeDataType

  case class Boolean(defaultValue: Option[scala.Boolean] = None) extends AttributeDataType

  object Boolean {
    def apply(defaultValue: scala.Boolean): Boolean = new Boolean(Option(defaultValue))
  }

  case class DateTime(defaultValue: Option[java.util.Date] = None) extends AttributeDataType

  object DateTime {
    /**
     * Option(null) yields None, so a null Date means no default rather than Some(null); the
     * BigDecimal and String overloads behave the same way.
     */
    def apply(defaultValue: java.util.Date): DateTime = new DateTime(Option(defaultValue))
  }

  case class Decimal(defaultValue: Option[JBigDecimal] = None) extends AttributeDataType

  object Decimal {
    def apply(defaultValue: JBigDecimal): Decimal = new Decimal(Option(defaultValue))
  }

  case class Enum(values: Seq[Predef.String], defaultValue: Option[Predef.String]) extends AttributeDataType

  object Enum {
    def apply(values: Seq[Predef.String], defaultValue: Predef.String): Enum = new Enum(values, Option(defaultValue))
  }

  case class Float(defaultValue: Option[scala.Double] = None) extends AttributeDataType

  object Float {
    def apply(defaultValue: scala.Double): Float = new Float(Option(defaultValue))
  }

  case class Integer(defaultValue: Option[Int] = None) extends AttributeDataType

  object Integer {
    def apply(defaultValue: Int): Integer = new Integer(Option(defaultValue))
  }

  case class Long(defaultValue: Option[scala.Long] = None) extends AttributeDataType

  object Long {
    def apply(defaultValue: scala.Long): Long = new Long(Option(defaultValue))
  }

  case class String(length: Option[Int], defaultValue: Option[Predef.String] = None) extends AttributeDataType

  object String {
    def apply(length: Option[Int], defaultValue: Predef.String): String = new String(length, Option(defaultValue))
  }

}
