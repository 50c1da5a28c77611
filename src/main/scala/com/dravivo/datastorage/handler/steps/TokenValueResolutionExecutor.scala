package com.dravivo.datastorage.handler.steps

import java.sql.Timestamp
import java.util.Calendar

import com.dravivo.basis.connectionbus.TokenResolver.{DateValue, LiteralValue, ObjectValue}
import com.dravivo.basis.connectionbus.TokenValueResolver

class TokenValueResolutionExecutor(resolver: TokenValueResolver) {
  type SqlValue = Any

  //TODO LOW do not use Mx model SDK types here, create an intermediary value type (longs, strings, timestamps)
  def execute(value: String): SqlValue = resolver.resolve(value) match {
    case LiteralValue(v) => v
    case DateValue(v) => calendarToTimestamp(v)
    // Objects are bound by their id, as a Long.
    case ObjectValue(v) => v.getId.toLong
  }

  /**
   * Only the calendar's instant in milliseconds is kept; its time zone is dropped.
   */
  private def calendarToTimestamp(cal: Calendar): Timestamp = {
    val date = cal.getTime
    new Timestamp(date.getTime)
  }

}
