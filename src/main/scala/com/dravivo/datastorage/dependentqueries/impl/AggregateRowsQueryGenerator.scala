/*
 * Builds extra Select queries from a base Select, one per aggregate row, each projecting the row's
 * aggregate functions over the base projections and reading the base query's source with ORDER BY
 * and OFFSET removed. generate maps every row through createAggregateExpresions, which pairs
 * projections with the row's entries and turns each pair into an aggregate or null literal;
 * removeOrderByAndOffset rewrites the source tree.
 */
package com.dravivo.datastorage.dependentqueries.impl

import com.dravivo.datastorage.QueryBuilder.{Aggregate, AggregateRow}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.logical._

object AggregateRowsQueryGenerator {

  def generate(select: Select, aggregateRows: List[AggregateRow]): List[Select] = {

    //TODO Remove this when implementation is done
    if (aggregateRows.nonEmpty) {
      throw new UnsupportedOperationException("AggregateRowQueries are not supported yet")
    }

    // Lazy, so the tree rewrite runs only if some row yields a Select; it then runs once and is
    // shared by all of them.
    lazy val cleanedFrom = select.child map removeOrderByAndOffset

    (aggregateRows map createAggregateExpresions(select.projections))
      .map(p => Select(p, cleanedFrom))
  }

  private def createAggregateExpresions(projections: List[Expression])(aggregates: AggregateRow): List[Expression] = {
    // zip stops at the shorter list, so with 3 projections and 2 entries only 2 expressions
    // result; the check rules out entries with no projection.
    require(aggregates.size <= projections.size, "More aggregate columns specified than columns specified in query.")
    projections zip aggregates map toAggregateExpr
  }

  private type ProjectionWithAggregate = (Expression, Option[Aggregate])
  private def toAggregateExpr(projectionWithAggregate: ProjectionWithAggregate): Expression = projectionWithAggregate match {
    // An entry with no aggregate becomes a null literal, keeping later columns in the same
    // positions.
    case (_, None) => Literal(None.orNull)
    case (p, Some(Aggregate.Average)) => Average(p)
    case (p, Some(Aggregate.Count)) => Count(p)
    case (p, Some(Aggregate.Max)) => Max(p)
    case (p, Some(Aggregate.Min)) => Min(p)
    case (p, Some(Aggregate.Sum)) => Sum(p)
  }

  // Matches a child that is an ORDER BY or an OFFSET
  private object OrderByOrOffset {
    /**
     * Returns a Boolean, so the pattern OrderByOrOffset() matches only when the child is Some
     * ORDER BY or OFFSET; None fails.
     */
    def unapply(a: Option[QueryExpr]) =
      a collect {
        case _: OrderBy | _: Offset => true
      } getOrElse false
  }

  private def removeOrderByAndOffset(queryExpr: QueryExpr): QueryExpr = queryExpr.transformDown {
    case From(relations, OrderByOrOffset()) => From(relations)
    case Where(expr, OrderByOrOffset()) => Where(expr)
    case GroupBy(projections, OrderByOrOffset()) => GroupBy(projections)
    case Having(expr, OrderByOrOffset()) => Having(expr)
  }
}
