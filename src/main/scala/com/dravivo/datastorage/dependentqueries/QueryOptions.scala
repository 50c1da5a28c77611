/*
 * Holds per-query settings (result type, count-query flag, time zone, XPath flag), with a UTC
 * entity default and a readable toString.
 */
package com.dravivo.datastorage.dependentqueries

import java.util.TimeZone
import com.dravivo.basis.connectionbus.requests.ResultType

object QueryOptions {
  val default: QueryOptions = QueryOptions(ResultType.ENTITY, createCountQuery = false, TimeZone.getTimeZone("UTC"))
}

case class QueryOptions(resultType: ResultType, createCountQuery: Boolean, timeZone: TimeZone, fromXPath: Boolean = false) {
  def isObjectQuery: Boolean = {
    // A null resultType also counts as an object query, since only RAW is excluded.
    resultType != ResultType.RAW
  }

  override def toString: String = {
    s"ResultType=$resultTypePrettyString, CountQuery=$createCountQuery, TimeZone=${timeZone.getID}"
  }

  private def resultTypePrettyString: String = {
    // A null resultType prints as "empty".
    Option(resultType).map(_.toString).getOrElse("empty")
  }
}
