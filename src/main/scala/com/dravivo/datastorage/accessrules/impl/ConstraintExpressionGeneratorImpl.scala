/*
 * Turns an access constraint, which the factory parses into a query for an entity, into a
 * predicate that can be attached to a main query. Every table in the parsed query first gets a
 * fresh alias from the shared generator. A constraint on the main table's own entity, with one
 * table, no joins and a where clause, is inlined by rebinding its condition to the main table. Any
 * other constraint becomes an id IN subquery. Incoming association constraints become an EXISTS
 * over the child entity joined to its parent.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.accessrules.ConstraintExpressionGenerator
import com.dravivo.datastorage.accessrules.ConstraintExpressionGenerator.Constraint
import com.dravivo.datastorage.handler.steps.utils.{AliasGenerator, RelationReplacer}
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.query.plans.{From, Join, Query, Select, Where}
import com.dravivo.datastorage.query.resolved.{ResolvedAssociation, ResolvedAttribute, ResolvedTable}
import com.dravivo.datastorage.query.expressions.{And, EqualTo, Exists, InSubquery, Predicate, SubqueryExpr}
import com.dravivo.datastorage.query.schema.QuerySchema

class ConstraintExpressionGeneratorImpl(factory: ConstraintExpressionGeneratorFactoryImpl) extends ConstraintExpressionGenerator {

  /**
   * One generator shared by every method, so each alias in the generated queries comes from the
   * same sequence.
   */
  private val aliasGenerator = AliasGenerator.default("cm")

  override def getConstraintAsExpr(
      constraint: Constraint,
      mainQueryTable: ResolvedTable,
      subType: ModelEntityType,
      useCorrelatedSubquery: Boolean
  ): Predicate = {
    val query = replaceTableAliases(factory.parseConstraint(subType, constraint))
    // Case order matters: the first case needs no joins, a where clause and the same entity.
    // Everything else with a single from table falls through to the subquery case. A query with
    // several from tables matches neither case and throws a MatchError.
    query match {
      // A plain condition on the same entity can be inlined into the main query
      case Select.WithFrom.AndWhere(From((table: ResolvedTable) :: Nil, Nil), Where(condition)) if subType == mainQueryTable.entityType =>
        RelationReplacer.replaceResolvedTable(table, mainQueryTable)(condition)
      case Select.WithFrom.MaybeWhere(From((table: ResolvedTable) :: Nil, joins), maybeWhere) =>
       createSubqueryExpr(
         mainQueryTable, table, joins, maybeWhere, useCorrelatedSubquery)
    }
  }

  override def getIncomingAssociationConstraintAsExpr(
        constraint: Constraint,
        table: ResolvedTable,
        associationSchema: QuerySchema.AssociationQuerySchema): Predicate = {

    val association = associationSchema.association
    val childEntity = associationSchema.childEntity
    val childTable = ResolvedTable(childEntity, aliasGenerator.next(childEntity.name))
    val childId = createIdAttribute(childTable)

    val parentEntity = association.parent
    val parentTable = ResolvedTable(parentEntity, aliasGenerator.next(parentEntity.name))
    val parentId = createIdAttribute(parentTable)

    val reverse = association.child.declaredAssociationTypesByName(association.name)
    val joinCondition = EqualTo(parentId, ResolvedAssociation(reverse, childTable))

    // Passing the child table as the main table lets a child-entity constraint be inlined onto
    // childTable rather than nested again.
    val constraintExpr = getConstraintAsExpr(constraint, childTable, childEntity, useCorrelatedSubquery = false)

    // Ties the subquery's parent to the outer table's id; this is what correlates the EXISTS with
    // the outer row.
    val parentIdClause = EqualTo(parentId, createIdAttribute(table))

    val subquery =
      Select(childId)
        .from(childTable)
        .innerJoin(parentTable, joinCondition)
        .where(And(constraintExpr, parentIdClause))

    Exists(SubqueryExpr(subquery))
  }

  private def createSubqueryExpr(
      mainQueryTable: ResolvedTable,
      originalTable: ResolvedTable,
      joins: List[Join],
      originalWhere: Option[Where],
      useCorrelatedSubquery: Boolean
  ): InSubquery = {
    val originalTableAlias = aliasGenerator.next(originalTable.name)
    // The table is re-aliased again here, so the subquery's table differs from the one produced by
    // replaceTableAliases.
    val table = originalTable.copy(alias = Some(originalTableAlias))
    val newJoins = joins.map(RelationReplacer.replaceResolvedTable(originalTable, table)(_))
    val wherePredicate = originalWhere.map(RelationReplacer.replaceResolvedTable(originalTable, table)(_))
    val subQueryIdAttribute = createIdAttribute(table)
    val outerIdAttribute = createIdAttribute(mainQueryTable)
    val whereClause =
      if (useCorrelatedSubquery) {
        val matchCond = EqualTo(subQueryIdAttribute, outerIdAttribute)
        // Folding over the Option gives just the id match when there is no where clause, or the id
        // match And the original condition when there is one.
        val conditions = wherePredicate.foldLeft[Predicate](matchCond)((mc, wp) => And.attemptApply(List(mc, wp.condition)))
        Some(Where(conditions))
      } else wherePredicate

    val subqueryExpr = SubqueryExpr(
      Select(subQueryIdAttribute).from(From(table :: Nil, newJoins)).where(whereClause)
    )
    // An outer row passes only if its id is among the ids of rows that meet the constraint.
    InSubquery(outerIdAttribute, subqueryExpr)
  }

  private def createIdAttribute(table: ResolvedTable) = ResolvedAttribute(table.entityType.idAttribute, table)

  // Gives every table in the query a fresh alias so it cannot clash with the main query
  private def replaceTableAliases(query: Query): Query = {
    val tableReplacements = query.collect {
      case table: ResolvedTable => table -> table.withAlias(aliasGenerator.next(table.name))
    }

    // Applies the replacements one at a time, each to the query produced by the previous step.
    tableReplacements.foldLeft(query) {
      case (currentSelect, (from, to)) =>
        RelationReplacer.replaceResolvedTable(from, to)(currentSelect)
    }
  }

}
