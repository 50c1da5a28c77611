package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.QueryBuilder
import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltreemodelenricher.ResolvedTable
import com.dravivo.datastorage.query.expressions.{In, Literal, Predicate}
import com.dravivo.datastorage.query.sqlwriters.ExpressionSQLWriter.q

/**
 * Represents an in expression of which we don't know the right hand side argument. In first instance we need it to generate a query
 * to retrieve those ids. When the moment has come that we have retrieved those ids from the db, we can create a dedicated query (ExpressionQuery)
 * by using [In]
 *
 * @param child left hand side of the in operator
 */
case class DependentIn(child:In, resolvedTable:ResolvedTable) extends Expression with Predicate {
  /**
   * The ids are unknown until fetched, so the text names the table instead.
   */
  override def toString:String = q"${child.value} IN (list of id's of ${resolvedTable.name})"
  override def children:Seq[Expression] = Seq(child)
  /**
   * Only child's left-hand value is kept; its right-hand side is replaced by the ids fetched
   * later.
   */
  def apply(ids:Seq[Literal]) = In(child.value, ids)
}
