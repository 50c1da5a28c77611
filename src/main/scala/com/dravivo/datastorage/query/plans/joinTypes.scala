/*
 * Lists four join kinds as case objects, each carrying the label that toString returns.
 */
package com.dravivo.datastorage.query.plans

sealed abstract class JoinType(val name: String) {
  /**
   * For example, Left prints as LEFT OUTER.
   */
  override def toString: String = name
}
object JoinType {
  case object Inner extends JoinType("INNER")

  case object Left extends JoinType("LEFT OUTER")

  case object Right extends JoinType("RIGHT OUTER")

  case object Full extends JoinType("FULL OUTER")

}
