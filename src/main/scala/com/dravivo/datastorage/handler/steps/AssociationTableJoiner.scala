/*
 * Rewrites query plans so that a join whose condition equates an attribute with an association
 * goes through that association's table. transform visits each Select that has a From and replaces
 * every join with the list built by expandAssociations, while keeping the base relations as they
 * are. The private JoinCondition extractor splits a join condition into its leading equality and
 * any remaining predicates. The alias generator is state shared across calls: each non-simple
 * expansion draws a fresh alias from it.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.oqltree.expressions.{AttributeReference, Expression}
import com.dravivo.datastorage.query.associations.{AssociationColumn, AssociationTable}
import com.dravivo.datastorage.query.expressions.{And, EqualTo, Predicate}
import com.dravivo.datastorage.query.plans.{From, Join, Query, Select}
import com.dravivo.datastorage.query.resolved.{ResolvedAssociation, ResolvedAttribute}

/**
 * One generator supplies the aliases for every query that this instance transforms.
 */
class AssociationTableJoiner(aliasGen: AliasGenerator = AliasGenerator.default("atj")) extends Transformer {
  override def transform[A <: Query](a: A): A = {
    a.transform {
      case select @ Select.WithFrom(From(relations, joins)) =>
        select.from(From(relations, joins.flatMap(expandAssociations)))
    }
  }

  // Rewrites a join on an association into joins through the association table (or a direct join for simple associations)
  private def expandAssociations(join: Join): List[Join] = {
    // The equality left = right comes first in the predicate list, ahead of the original extra
    // predicates, and the whole list is combined by And.attemptApply.
    def targetJoin(left: ResolvedAttribute,
                   right: AttributeReference,
                   conditions: List[Predicate]): Join = {
      val newCondition = EqualTo(left, right)
      val joinCondition = And.attemptApply(newCondition :: conditions)
      Join(join.joinType, join.target, joinCondition)
    }

    def createSimpleAssociationJoin(left: ResolvedAttribute, right: ResolvedAssociation, conditions: List[Predicate]) = {
      val attribute = ResolvedAttribute(right.associationType, right.resolvedTable)
      List(targetJoin(left, attribute, conditions))
    }

    def createJoins(association: ModelAssociationType,
                    left: ResolvedAttribute,
                    right: ResolvedAttribute,
                    conditions: List[Predicate]): List[Join] = {
      // Because each expansion calls next, the same association expanded twice in one query gets
      // two distinct aliases.
      val assocTable = AssociationTable(association, aliasGen.next(association.name))
      val childColumn = AssociationColumn(false, assocTable)
      // The association table is joined first, on its true-flagged column against right, so that
      // the target join after it can compare left with the false-flagged column.
      List(Join(join.joinType, assocTable, AssociationColumn(true, assocTable), right),
           targetJoin(left, childColumn, conditions))
    }

    join match {
      case JoinCondition(left: ResolvedAttribute, right: ResolvedAssociation, conditions) =>
        val assocType = right.associationType
        if (assocType.isSimple)
          createSimpleAssociationJoin(left, right, conditions)
        else
          createJoins(assocType, left, createIdAttribute(right), conditions)
      // With the association on the left, the reversed association type is used and the roles
      // swap: the left table's id meets the association table, and right is compared with the
      // child column.
      case JoinCondition(left: ResolvedAssociation, right: ResolvedAttribute, conditions) =>
        val assocType = left.associationType
        val reverse = assocType.reverse
        createJoins(reverse, createIdAttribute(left), right, conditions)
      // A join with no leading equality, or whose sides match neither shape, passes through as a
      // one-element list.
      case other => List(other)
    }
  }

  private object JoinCondition {
    def unapply(join: Join): Option[(Expression, Expression, List[Predicate])] = join match {
      case Join(_, _, Some(EqualTo(left, right))) =>
        Some((left, right, Nil))
      // Only the first conjunct is examined: And(a = b :: p :: q) yields (a, b, List(p, q)), and
      // an And whose first element is not an equality gives None.
      case Join(_, _, Some(And(EqualTo(left, right) :: conditions))) =>
        Some((left, right, conditions))
      case _ => None
    }
  }

  private def createIdAttribute(attr: ResolvedAssociation): ResolvedAttribute = {
    val table = attr.resolvedTable
    ResolvedAttribute(table.entityType.idAttribute, table)
  }

}
