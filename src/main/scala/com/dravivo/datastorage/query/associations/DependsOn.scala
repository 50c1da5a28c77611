package com.dravivo.datastorage.query.associations

import com.dravivo.datastorage.oqltree.expressions.{Expression, Attribute}
import com.dravivo.datastorage.query.expressions._

case class DependsOn(
  associationColumn: Attribute
) extends Expression
  with Predicate {
  override def toString() = q"${associationColumn.name} IN (list of id's)"
  override def children: Seq[Expression] = Seq(associationColumn)

  // a single id becomes an equality check, otherwise an IN over all ids
  def apply(ids: Seq[Literal]): Predicate = {
    // An empty id list doesn't become EqualTo; it yields an In over an empty list.
    if (ids.nonEmpty && ids.tail.isEmpty) EqualTo(associationColumn, ids.head) else In(associationColumn, ids.toList)
  }

}
