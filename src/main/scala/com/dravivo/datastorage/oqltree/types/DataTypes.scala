package com.dravivo.datastorage.oqltree.types

import com.dravivo.datastorage.oqltree.OqlWriter

/**
  * Singleton objects and factory methods for the specific data types.
  */
object DataTypes extends OqlWriter {

  /**
    * The String [[DataType]], with an optional length.
    */
  case class `String`(length: Option[Int] = None) extends DataType {
    override def toString: java.lang.String = q"String[(${length})]"
  }

  object String {
    def apply(length: Int) = new String(Some(length))
  }

  case object Unknown extends DataType

  /**
    * The Binary [[DataType]].
    */
  case object Binary extends DataType

  /**
    * The Boolean [[DataType]].
    */
  case object Boolean extends DataType

  /**
    * The DateTime [[DataType]].
    */
  case object DateTime extends DataType

  /**
    * The Decimal [[DataType]]; precision and scale fall back to the defaults when no parameters are given.
    */
  case class Decimal(parameters: Option[DecimalParameters]) extends NumericType {
    /**
     * Defaults apply only when parameters is None; precision and scale then both come from the
     * companion constants.
     */
    val precision: Int = parameters.map(p => p.precision).getOrElse(Decimal.DECIMAL_PRECISION)
    val scale: Int = parameters.map(p => p.scale).getOrElse(Decimal.DECIMAL_SCALE)

    override def toString: java.lang.String = q"Decimal[(${parameters})]"
  }

  object Decimal {
    val DECIMAL_PRECISION = 28
    val DECIMAL_SCALE = 8

    def apply() = new Decimal(None)

    /**
     * Scale becomes 0 here, not DECIMAL_SCALE: Decimal(10) has scale 0, while Decimal() has scale
     * 8.
     */
    def apply(precision: Int) = new Decimal(Some(DecimalParameters(precision, 0)))

    def apply(precision: Int, scale: Int) = new Decimal(Some(DecimalParameters(precision, scale)))

    def apply(precision: Option[Int], scale: Option[Int]) =
      // A scale given without a precision is dropped: Decimal(None, Some(2)) falls back to
      // precision 28, scale 8.
      new Decimal(precision.map(p => DecimalParameters(p, scale.getOrElse(0))))
  }

  case class DecimalParameters(precision: Int, scale: Int) {
    /**
     * Renders as precision,scale; for example, DecimalParameters(10, 2) gives "10,2".
     */
    override def toString: java.lang.String = s"$precision,$scale"
  }

  /**
    * The Float [[DataType]].
    */
  case object Float extends NumericType

  /**
    * The Integer [[DataType]].
    */
  case object Integer extends NumericType

  /**
    * The Long [[DataType]].
    */
  case object Long extends NumericType

  case object Nothing extends DataType
}
