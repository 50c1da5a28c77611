package com.dravivo.datastorage.handler.steps.utils

import java.math.{BigDecimal, MathContext}
import java.sql.Timestamp
import java.util.{Date, TimeZone}

import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes, NumericType}
import com.dravivo.datastorage.query.expressions.ValueConverter
import com.dravivo.datastorage.query.util.DataTypeConverter
import com.dravivo.shared.util.DateUtils
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

import scala.util.Try
import scala.util.control.NonFatal

class ValueConverterImpl()(implicit tz: TimeZone) extends ValueConverter {

  def convert(value: Any, target: DataType): Any = {
    val currentType = DataTypeConverter(value)
    (value, target) match {
      // always allow nulls
      case (null, _) =>
        null

      // casting to String, everything is allowed
      case (v, DataTypes.String(_)) =>
        v

      // Number to target NumericType or Boolean
      case (v: BigDecimal, t @ NumericType()) =>
        // This comes before the Integer/Long case, so a BigDecimal stays a BigDecimal even for
        // those targets.
        v
      case (v: Number, t @ (DataTypes.Integer | DataTypes.Long)) =>
        // Truncates any fraction, so 3.7 gives 3. Integer targets also get a Long.
        v.longValue()
      case (v: Number, t @ NumericType()) =>
        v
      case (v: Number, DataTypes.Boolean) =>
        // Compares the truncated int, so 0.5 and negatives give false.
        v.intValue() > 0

      // String to target Boolean or NumericType
      case (v: String, DataTypes.Boolean) =>
        // Any other text, such as "1" or "yes", gives false.
        v.equalsIgnoreCase("true")
      case (v: String, dt @ NumericType()) =>
        toNumber(v, dt)

      // Number, Date and String to DateTime
      case (v: Number, DataTypes.DateTime) =>
        new Timestamp(v.longValue())
      case (v: Date, DataTypes.DateTime) =>
        Timestamp.from(v.toInstant)
      case (v: String, DataTypes.DateTime) =>
        toTimestamp(v)

      // Casting MxObject and IDravivoIdentifier into a Long
      case (v: IDravivoObject, DataTypes.Long) =>
        v.getId.toLong

      case (v: IDravivoIdentifier, DataTypes.Long) =>
        v.toLong

      case _ =>
        if (currentType != target) { // target type not supported, let it crash...
          throw new AnalysisException(
            s"Unsupported type cast from ${currentType.typeName} ($value) to ${target.typeName}")
        } else { // casting the same, sure why not
          value
        }

    }
  }

  private def toNumber(source: String, numberDT: DataType): Any = {
    // Only the empty string gives null. Blank text still fails to parse.
    if (source.isEmpty) {
      return null
    }
    try {
      import DataTypes._

      numberDT match {
        case Integer | Long =>
          source.toLong

        case Float =>
          source.toFloat

        case decimal: Decimal =>
          // Rounds to precision significant digits. With precision 5, "123.456789" gives 123.46.
          new BigDecimal(source, new MathContext(decimal.precision))
      }
    } catch {
      // NumberFormatException is also NonFatal, so this case must stay first to rethrow it
      // unwrapped. Other errors, including a numeric type no case matches, become
      // AnalysisException.
      case e: NumberFormatException =>
        throw e
      case NonFatal(e) =>
        throw new AnalysisException(
          s"Unknown problem in conversion of '$source' to ${numberDT.simpleString} format.",
          e)
    }
  }

  private def toTimestamp(value: String): Timestamp = {
    // Text of digits only is read as epoch milliseconds. Any other format is parsed in tz.
    Try(new Timestamp(value.toLong)) // try parsing long
      .recover {
        // if long parsing fails, try using parseDateIntoZonedDateTime from Dravivo runtime util
        case _: NumberFormatException => Timestamp.from(DateUtils.parseDateIntoZonedDateTime(value, tz).toInstant)
      }.recover {
        // only Exceptions are wrapped, fatal errors pass through
        case err: Exception => throw new AnalysisException(err.getMessage, err)
      }.get
  }

}
