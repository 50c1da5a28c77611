/*
 * Names eleven date and time components, Year through Millisecond, as singleton case objects under
 * one sealed base.
 */
package com.dravivo.datastorage.query.expressions

/**
 * Being sealed, matches on it can be checked for missing cases.
 */
sealed abstract class DatePartType
object DatePartType {
  case object Year        extends DatePartType
  case object Quarter     extends DatePartType
  case object Month       extends DatePartType
  case object Dayofyear   extends DatePartType
  case object Day         extends DatePartType
  case object Week        extends DatePartType
  case object Weekday     extends DatePartType
  case object Hour        extends DatePartType
  case object Minute      extends DatePartType
  case object Second      extends DatePartType
  case object Millisecond extends DatePartType
}
