/*
 * Builds an aggregate query (count, sum, average, min or max) over the rows of a parent query.
 * generate strips paging and ordering from the parent and turns each column schema into an
 * aggregate expression that reads from the subquery alias. It then either swaps the projections
 * directly, for a plain count(*), or wraps the parent, possibly narrowed, in a subquery aliased
 * AGGR_QUERY. Aggregates over long-path attributes are computed inside that subquery under
 * generated aliases and read by the outer select through alias references. The alias generator and
 * the long path expander are shared through the companion object.
 */
package com.dravivo.datastorage.dependentqueries.impl

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.datastorage.dependentqueries.QuerySchemaValidationException
import com.dravivo.datastorage.dependentqueries.impl.AggregateQueryGenerator.{SubSelect, _}
import com.dravivo.datastorage.handler.QueryHandlingException
import com.dravivo.datastorage.handler.steps.LongPathExpander
import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.oqltree.expressions.{Expression, NamedExpression}
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.accessrules.ColumnAccessRule
import com.dravivo.datastorage.query.associations.{LongPathAttributeReference, ResolvedAttributeReference}
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{LongPathAttribute, ResolvedAttribute, ResolvedStar, ResolvedTable}
import com.dravivo.datastorage.query.schema.QuerySchema
import com.dravivo.datastorage.query.schema.QuerySchema.{AggregationAnyRef, AggregationColumnRef, AggregationColumnSchema}

/**
  * This aggregate query generator can create aggregations on simple attributes of the select query and on the attributes
  * which come from the associated entities.
  *
  * The implementation is based on using the parent query as the subselect of the from, and by selecting the aggregates
  * from that subselect. This way the aggregations are calculated on the parent's rows.
  *
  */
class AggregateQueryGenerator {

  /**
    * Generates an aggregate query based on the parent query, and the column schemas described.
    * The result type is needed in the case of a simple count query. If the result type is RAW then we need to fall back to the
    * subselect style implementation (see class comment)
    */
  def generate(query: Query, aggregateColumns: List[AggregationColumnSchema], resultType: ResultType = ResultType.ENTITY): Query = {
    // Ordering, offset and limit are removed so the aggregate covers every parent row, not one
    // page; a limit left inside the subquery would cap the rows being counted or summed.
    val cleanedSelect = removeOrderByOffsetAndLimit(query)
    // The cleaned select is passed curried, so a count-any schema collects its star tables from
    // the query that is actually aggregated.
    val aggregateProjections = aggregateColumns.map(createAggregateExpression(cleanedSelect))
    createAggregateQuery(cleanedSelect, aggregateProjections, resultType)
  }

  private def createAggregateQuery(query: Query, exprs: AggregateExpressions, resultType: ResultType): Select = query match {
    // Fast path for exactly one count(*) on a non-distinct select that is not RAW: the parent's
    // projections are replaced and no subquery is built. Distinct is excluded because it changes
    // how many rows there are.
    case select: Select if !select.distinct && isCountStarQuery(exprs) && resultType != ResultType.RAW =>
      select.copy(projections = exprs)
    case select: Select =>
      // For count queries the parent projections are narrowed first; other aggregates keep the
      // parent unchanged.
      val subSelect = filterProjectionsForCount(select, exprs)
      createQueryWithTransformedAttributes(exprs, subSelect)
    // A union is aggregated as a whole, as the subselect.
    case union: Union =>
      Select(exprs: _*).from(Subquery(union, SUBQUERY_ALIAS))
  }

  private def createQueryWithTransformedAttributes(expressions: AggregateExpressions,
                                                   subSelect: SubSelect): Select = {
    // Each long-path aggregate becomes a pair: an aggregate on an alias reference for the outer
    // select, and an aliased aggregate expanded for the subselect. Other expressions pass through
    // paired with None.
    val (mainSelectProjections, subSelectLongPathProjections) = expressions.map {
      case AggregateAttributeWithLongPath(longPathAggrExpr) =>
        val (mainSelectLongPathProjection, subSelectLongPathProjection) = generateLongPathAggregateProjection(longPathAggrExpr)
        val subSelectWithoutLongPaths = expandLongPathInProjection(subSelectLongPathProjection)
        (mainSelectLongPathProjection, Some(subSelectWithoutLongPaths))
      case otherExpression =>
        (otherExpression, None)
    }.unzip

    // Aliased long-path aggregates are appended after the existing subselect projections; flatten
    // drops the None entries.
    val newSubSelect = subSelect.copy(projections = subSelect.projections ::: subSelectLongPathProjections.flatten)
    Select(mainSelectProjections: _*).from(Subquery(newSubSelect, SUBQUERY_ALIAS))
  }

  private def expandLongPathInProjection(subSelectLongPathProjection: Expression): Expression = {
    // The expander transforms whole selects, so the single projection is wrapped in a select with
    // an empty from, and head takes it back out.
    val fakeSelect = Select(subSelectLongPathProjection).from()
    longPathExpander.transform(fakeSelect).projections.head
  }

  private def generateLongPathAggregateProjection(longPathAggrExpr: AggregateExpr): (AggregateExpr, Alias) = {
    def aggregateExpressionToAlias(longPathAggrExpr: AggregateExpr) = longPathAggrExpr match {
      // Each call draws the next name from the shared generator, so several long-path aggregates
      // get distinct aliases.
      case aggrExpr@AggregateExpr(_, _) => Alias(aggrExpr, longPathAggrAliasGenerator.next(""))
      case _ => throw new QueryHandlingException(s"'$longPathAggrExpr' can only be an aggregate expression!")
    }

    def aliasToAliasReference(aliasedLongPathAggrExpr: Alias) = aliasedLongPathAggrExpr match {
      // The outer aggregate keeps the same function, but its argument becomes a reference to the
      // subselect alias, carrying the aggregate's data type.
      case aliasExpr@Alias(aggrExpr: AggregateExpr, _) => aggrExpr.copyAggregateExpr(AliasReference(aliasExpr.name, aggrExpr.dataType))
      case _ => throw new QueryHandlingException(s"'$aliasedLongPathAggrExpr' can only be an alias!")
    }

    val aliasedLongPathProjection = aggregateExpressionToAlias(longPathAggrExpr)
    val mainSelectLongPathProjection = aliasToAliasReference(aliasedLongPathProjection)
    (mainSelectLongPathProjection, aliasedLongPathProjection)
  }

  private object AggregateAttributeWithLongPath {
    def unapply(expr: Expression): Option[AggregateExpr] = {
      expr match {
        // A long path attribute is reached through associations. The second case matches the same
        // reference wrapped in the Cast added for averages.
        case aggrExpr@AggregateExpr(_: LongPathAttributeReference, _) => Some(aggrExpr)
        // Average wraps non-floating arguments in a Cast, so without this case an averaged
        // long-path integer would not be recognised.
        case aggrExpr@AggregateExpr(Cast(_: LongPathAttributeReference, _), _) => Some(aggrExpr)
        case _ => None
      }
    }
  }

  /**
   * Only a list holding exactly one Count over a star matches; count(*) next to another aggregate
   * falls through to false.
   */
  private def isCountStarQuery(projections: List[Expression]): Boolean = projections match {
    case List(Count(_: ResolvedStar, _)) => true
    case _ => false
  }

  private def isCountAttributeQuery(projections: List[Expression]): Boolean = projections match {
    // A count over an attribute reached through a long path is not treated as a simple
    // attribute count, so the parent projections stay untouched.
    case List(Count(_: LongPathAttributeReference, _)) => false
    // Counts over plain attributes or alias references let the parent projections be narrowed to
    // the counted columns.
    case List(Count(_: ResolvedAttributeReference, _)) => true
    case List(Count(_: AliasReference, _))             => true
    case _ => false
  }

  private def filterProjectionsForCount(select: Select, projections: AggregateExpressions): Select = {
    def collectResolvedAttributesNames(expression: Expression): Set[String] = {
      expression.collect {
        case attrRef:  ResolvedAttributeReference => attrRef.referencedAttribute.name
        case aliasRef: AliasReference             => aliasRef.name
      }.toSet
    }

    def filterResolvedAttributes = {
      // Example: count(AGGR_QUERY.price) yields the name set {price}. Parent projections price and
      // name then narrow to price alone, while projections that are neither attributes nor aliases
      // are always kept.
      val subSelectAttributesNames = projections.flatMap(collectResolvedAttributesNames).toSet
      select.projections
        .filter {
          case attr: ResolvedAttribute => subSelectAttributesNames.contains(attr.name)
          case alias: Alias            => subSelectAttributesNames.contains(alias.name)
          case _ => true
        }
    }

    def filterAccessRules(projections: List[Expression]): List[Expression] = {
      projections.filter {
        case _ : ColumnAccessRule => false
        case _ => true
      }
    }

    def findApplicableProjectionsForStar: List[Expression] = {
      // The id attribute is preferred because counting rows through it keeps one projection per
      // parent row.
      val idColumnExpression = select.projections.find {
        case e: ResolvedAttribute => e.member.isIdAttribute
        case _ => false
      }

      // For a distinct select, the projections define which rows are unique. The id alone is kept
      // if present; otherwise all projections except column access rules are kept.
      if (select.distinct) {
        idColumnExpression map(List(_)) getOrElse (filterAccessRules(select.projections))
      } else {
        // Without distinct, one column is enough to count rows: the id, or else the first
        // projection. On an empty projection list head throws NoSuchElementException.
        List(idColumnExpression getOrElse select.projections.head)
      }
    }

    if (isCountAttributeQuery(projections)) {
      select.copy(projections = filterResolvedAttributes)
    } else if (isCountStarQuery(projections)) {
      select.copy(projections = findApplicableProjectionsForStar)
    } else {
      select
    }
  }

  private def createAggregateExpression(select: Query)(schema: AggregationColumnSchema): AggregateExpr = {
    def collectFromTables(select: Query) = select match {
      // The star refers to every ResolvedTable in the from clause and among the join targets.
      // Queries without a from, such as unions, give an empty list.
      case Select.WithFrom(From(tables, joins)) =>
        (tables ++ joins.map(_.target)).collect({ case t: ResolvedTable => t })
      case _ => Nil
    }

    schema.columnReference match {
      case AggregationColumnRef(namedExpression) =>
        val fn = schema.aggregationFunction
        namedExpression match {
          // Aggregates read from the subquery, where the alias names its column.
          case ar: AliasReference => toAggregateExpr(ar, fn)
          // Attributes are rewrapped as references qualified with SUBQUERY_ALIAS, because the
          // aggregate is evaluated against the subquery's columns.
          case attr: ResolvedAttribute => toAggregateExpr(ResolvedAttributeReference(attr, Some(SUBQUERY_ALIAS)), fn)
          case attr: LongPathAttribute => toAggregateExpr(LongPathAttributeReference(attr, SUBQUERY_ALIAS), fn)
          case _ => throw new QuerySchemaValidationException(s"Aggregate expression '${namedExpression.name}' not found in query: $select")
        }
      case AggregationAnyRef =>
        // A count-any schema only makes sense as count(*); any other function fails the require
        // with IllegalArgumentException.
        require(schema.aggregationFunction == QuerySchema.Aggregate.Count)
        Count(ResolvedStar(collectFromTables(select)))
    }
  }

  private def toAggregateExpr(e: NamedExpression, fn: QuerySchema.Aggregate): AggregateExpr = {
    // The Decimal check compares against the default-parameter Decimal, so a decimal with other
    // parameters is not treated as floating point and gets cast.
    def isFloatingPointType: Boolean = e.dataType == DataTypes.Float || e.dataType == DataTypes.Decimal()

    fn match {
      case QuerySchema.Aggregate.Average =>
        if (isFloatingPointType) Average(e)
        else Average(Cast(e, DataTypes.Decimal())) //non-floating-point values are averaged as decimals
      case QuerySchema.Aggregate.Count => Count(e)
      case QuerySchema.Aggregate.Max   => Max(e)
      case QuerySchema.Aggregate.Min   => Min(e)
      case QuerySchema.Aggregate.Sum   => Sum(e)
    }
  }

  private def removeOrderByOffsetAndLimit(select: Query) = {
    select
      .orderBy(None)
      .offset(None)
      .limit(None)
  }
}

object AggregateQueryGenerator {
  /**
   * It is held in the companion object, so one generator serves every instance and successive
   * generate calls keep drawing new alias names.
   */
  val longPathAggrAliasGenerator = AliasGenerator.default("aggr")

  /**
   * Outer aggregates and rewritten attribute references qualify their columns with this alias,
   * which must match the alias given to the subquery.
   */
  val SUBQUERY_ALIAS = "AGGR_QUERY"

  type AggregateExpressions = List[AggregateExpr]
  type SubSelect = Select

  /**
   * One expander instance is shared by all generators and is used only to expand single long-path
   * projections.
   */
  val longPathExpander = new LongPathExpander()
}
