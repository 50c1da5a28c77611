/*
 * Rewrites every expression in a query so date logic carries the configured time zone. DateDiff
 * and DatePart nodes with no zone receive this one. DateTime-typed values held as a Long or a
 * String in literals and parameters become Timestamps. String values are read in the configured
 * zone and kept as the matching UTC instant, while Long values are wrapped unchanged.
 */
package com.dravivo.datastorage.handler.steps

import java.sql.Timestamp
import java.time.format.DateTimeFormatter
import java.time.{ZoneId, ZonedDateTime}
import java.util._

import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.Query

case class TimeZoneEnricher(tz: TimeZone) extends Transformer {

  override def transform[A <: Query](a: A): A = {
    a.transformAllExpressions {
      // Only nodes whose timeZone is None are rebuilt, so a zone already set on a node is kept.
      case d: DateDiff if d.timeZone == None => DateDiff(d.datePartType, d.start, d.end, Some(tz))
      case d: DatePart if d.timeZone == None => DatePart(d.datePartType, d.child, Some(tz))
      case v: ValueExpr =>
        (v.value, v.dataType) match {
          // The Long goes straight into the Timestamp constructor as epoch milliseconds, with no
          // shift by tz.
          case (date: Long, DataTypes.DateTime) =>
            convertValueExpr(v, new Timestamp(date))
          case (date: String, DataTypes.DateTime) =>
            convertValueExpr(v, convertToTimeZone(date))
          case _ => v
        }
    }
  }

  // Parses the value in the configured time zone and returns the same instant expressed in UTC.
  private def convertToTimeZone(value: String): Timestamp = {
    // An offset written in the string takes precedence over the formatter's zone, so a value
    // reading 10:00 in a zone at UTC+2 becomes 08:00 UTC.
    Timestamp.from(
      ZonedDateTime
        .parse(value, DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneId.of(tz.getID)))
        .withZoneSameInstant(ZoneId.of("UTC"))
        .toInstant
    )
  }

  /**
   * toTimestamp is by-name, so the conversion, and any parse failure, only happens for the three
   * matched kinds.
   */
  private def convertValueExpr(valueExpr: ValueExpr, toTimestamp: => Timestamp): ValueExpr = {
    valueExpr match {
      case p: AnonymousParameter => p.copy(toTimestamp)
      case l: Literal => l.copy(toTimestamp)
      case p: NamedParameter => p.copyValue(toTimestamp)
      case _ => valueExpr
    }
  }

}
