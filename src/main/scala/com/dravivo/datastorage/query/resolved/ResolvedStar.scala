/*
 * Represents a resolved star select item as the tables it covers plus an optional table qualifier;
 * the companion factories build it from varargs or a list.
 */
package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.oqltree.expressions._

case class ResolvedStar(resolvedTables: List[ResolvedTable], tableName: Option[String] = None) extends Star {
  /**
   * Prints only the tables, so tableName does not appear in the output.
   */
  override def toString: String = resolvedTables.mkString("ResolvedStar(", ", ", ")")
}

object ResolvedStar {
  /**
   * With varargs, ResolvedStar(a, b) gives List(a, b) with no qualifier.
   */
  def apply(resolvedTables: ResolvedTable*) = new ResolvedStar(resolvedTables.toList)
  def apply(resolvedTable: ResolvedTable, tableName: String) = new ResolvedStar(List(resolvedTable), Some(tableName))
  def apply(resolvedTables: List[ResolvedTable], tableName: String) = new ResolvedStar(resolvedTables, Some(tableName))
}
