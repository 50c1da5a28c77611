/*
 * Parses strings into numeric types, turning any parse failure into None rather than an exception.
 */
package com.dravivo.datastorage.shared.util

import scala.util.Try

object NumberUtils {

  /**
   * Out-of-range text, such as "2147483648", also gives None.
   */
  def parseInt(str: String): Option[Int] = Try { str.toInt }.toOption

  def parseLong(str: String): Option[Long] = Try { str.toLong }.toOption

  def parseDouble(str: String): Option[Double] = Try { str.toDouble }.toOption

  def parseBigDecimal(str: String): Option[BigDecimal] = Try { BigDecimal(str) }.toOption

}
