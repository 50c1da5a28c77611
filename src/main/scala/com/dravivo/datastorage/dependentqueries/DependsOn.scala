/*
 * Builds the filter on an association column only once the concrete ids are supplied to apply.
 */
package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.oqltree.expressions.{Attribute, Expression}
import com.dravivo.datastorage.query.expressions.{EqualTo, In, Literal, Predicate}

// Predicate matching an association column against a list of ids

case class DependsOn(associationColumn: Attribute) extends Expression with Predicate {
  override def toString = q"${associationColumn.name} IN (list of id's)"
  override def children: Seq[Expression] = Seq(associationColumn)
  /**
   * Exactly one id gives EqualTo(column, id); no ids or several, such as 3 and 7, give In(column,
   * ids).
   */
  def apply(ids: Seq[Literal]): Predicate = if(ids.nonEmpty && ids.tail.isEmpty) EqualTo(associationColumn, ids.head)
                                 else                                 In(associationColumn, ids)
}
