// Stand-in for the host runtime's date utilities (com.dravivo.shared.util.DateUtils): only the
// members that this project calls.
package com.dravivo.shared.util

import java.time.format.DateTimeFormatter
import java.time.{LocalDate, LocalDateTime, ZonedDateTime}
import java.util.TimeZone

import scala.util.Try

object DateUtils {
  private val localDateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd[' ']['T']HH:mm[:ss]")

  /**
   * Reads an ISO date-time with an offset or zone as it is, and a date-time without one
   * (`2024-06-30 17:45`, `2024-06-30T17:45:10`) or a date (`2024-06-30`, start of that day) in the
   * given time zone. Other text throws DateTimeParseException.
   */
  def parseDateIntoZonedDateTime(value: String, tz: TimeZone): ZonedDateTime = {
    val zone = tz.toZoneId
    Try(ZonedDateTime.parse(value))
      .orElse(Try(LocalDateTime.parse(value, localDateTime).atZone(zone)))
      .getOrElse(LocalDate.parse(value).atStartOfDay(zone))
  }
}
