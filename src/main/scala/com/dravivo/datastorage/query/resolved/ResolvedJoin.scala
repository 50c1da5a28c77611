/*
 * Joins two relations by a join type and an optional predicate; because the join is itself a
 * relation, either side can be another join.
 */
package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.oqltree.queryplans._
import com.dravivo.datastorage.query.expressions.Predicate
import com.dravivo.datastorage.query.plans.{JoinType, Relation}

case class ResolvedJoin(
    left: Relation,
    joinType: JoinType,
    right: Relation,
    condition: Option[Predicate] = None
) extends BinaryNode
    with Relation {
  override def toString() = "ResolvedJoin(" + left + " " + joinType + " JOIN " + right + ")"
}
