/*
 * Gathers the resolved members a select reads for access checks, runs constraint handling and then
 * optimization over a query, and rewrites the sort expressions of a query's order-by.
 * securityMembers walks one select's clauses and recurses into subqueries. transformOrderBy is a
 * thin wrapper over transformOrderByWithSelect.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.accessrules.impl.optimizer.SecurityConstraintOptimizer
import com.dravivo.datastorage.accessrules.{ConstraintExpressionGenerator, SecurityOptions}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions.{AggregateExpr, Subquery, SubqueryExpr}
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.ResolvedMember

object SecurityUtil {

  def securityMembers(select: Select): List[ResolvedMember] = {
    // From projections only the children of aggregate expressions are taken, so a member projected
    // on its own is not returned here.
    val aggregates = select.projections.flatMap(_.collect({ case AggregateExpr(child, _) => child }))
    val joinConditions = select.fromClause.fold(List[Expression]())(from => from.joins.flatMap(_.condition))
    val whereConditions = select.whereClause.map(_.condition)
    val groupByAttrs = select.groupByClause.fold(List[Expression]())(_.projections)
    val havingAttrs = select.havingClause.map(_.condition)

    val expressions = aggregates ++ joinConditions ++ whereConditions ++ groupByAttrs ++ havingAttrs
    val currentSelectMembers = expressions.flatMap(_.collect { case m: ResolvedMember => m })
    // subqueries in projections and in the from clause are checked recursively
    val subQueries =
      select.projections.flatMap(_.collect({ case sq: SubqueryExpr => sq.query })) ++
        select.allRelations.collect({ case sq: Subquery => sq.query })
    // Each nested select is handed securityMembers itself, so members of deeper subqueries are
    // gathered by the same rules.
    val subSelectMembers = subQueries.flatMap(_.collectFromSelect(securityMembers))
    currentSelectMembers ++ subSelectMembers
  }

  def applySecurityConstraints(fromXPath: Boolean, userRoles: Set[String], securityOptions: SecurityOptions, constraintExpressionGenerator: ConstraintExpressionGenerator, query: Query, applyResultRestrictions: Boolean, dravivo10Behavior: Boolean): Query = {
    val withConstraints =
      new SecurityConstraintHandling(
        fromXPath,
        userRoles,
        securityOptions,
        constraintExpressionGenerator,
        applyResultRestrictions,
        dravivo10Behavior
      ).execute(query)
    // The optimizer runs on the already constrained query, so it sees the constraints the handling
    // step added.
    new SecurityConstraintOptimizer(securityOptions).execute(withConstraints)
  }

  def transformOrderBy(query: Query)(f: PartialFunction[Expression, Expression]): Query = {
    transformOrderByWithSelect(query) {
      // Adapts a plain rewrite to the query-aware form by ignoring the query argument.
      case expr if f.isDefinedAt(expr) => _ => f(expr)
    }
  }

  def transformOrderByWithSelect(query: Query)(f: PartialFunction[Expression, Query => Expression]): Query = {
    query.orderBy(query.orderByClause.map(orderBy =>
      OrderBy(
        orderBy.sortOrders.map(sortOrder =>
          sortOrder.copy(child = f.applyOrElse[Expression, Query => Expression](sortOrder.child, e => _ => e)(query))
        )
      )
    ))
  }

}
