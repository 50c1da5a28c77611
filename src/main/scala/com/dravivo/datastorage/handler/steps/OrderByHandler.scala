/*
 * Adds an ORDER BY to a query plan: the plan's own order-by clause is kept, or else the schema's
 * sorts are used, and for non-RAW results a sort on the entity's id attribute is appended.
 * applySorting is the entry point. It calls createOrderBy, which calls includeIdSort, which uses
 * idSortExists to see whether an id sort is already there. A union is ordered only when one of its
 * selects projects the id attribute.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.datastorage.oqltree.expressions.{Alias, Expression}
import com.dravivo.datastorage.query.expressions.AliasReference
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.ResolvedAttribute
import com.dravivo.datastorage.query.schema.QuerySchema.{EntityQuerySchema, SortSchema}

object OrderByHandler {

  /**
   * Pairs the plan with its schema so that limit and offset can be read from either source.
   */
  type QueryInfo = (Query, EntityQuerySchema)

  implicit class QueryInfoExtension(queryInfo: QueryInfo) {
    private val (query, schema) = queryInfo

    /**
     * Either source is enough: a limit in the limit/offset schema, or any Limit node in the plan.
     */
    def hasLimit: Boolean = schema.limitOffsetSchema.exists(_.hasLimit) ||
      query.exists(_.isInstanceOf[Limit])

    def hasOffset: Boolean = schema.limitOffsetSchema.exists(_.hasOffset) ||
      query.exists(_.isInstanceOf[Offset])
  }

  def applySorting(query: Query, schema: EntityQuerySchema, resultType: ResultType): Query = query match {
    case union: Union =>
      // Projections are checked through aliases and alias references. A union with no id column is
      // returned unsorted.
      val hasIdAttr = union.collectFromSelect(_.projections).exists(idSortExists(union))
      if (hasIdAttr) union.orderBy(createOrderBy(schema, union, resultType)) else union
    case _ => query.orderBy(createOrderBy(schema, query, resultType))
  }

  private def createOrderBy(schema: EntityQuerySchema, query: Query, resultType: ResultType): Option[OrderBy] =
    query
      .orderByClause
      .map(orderBy => new OrderBy(includeIdSort(orderBy.sortOrders, schema, query, resultType)))
      .orElse {
        // With no order-by clause, the schema's sorts are the starting list. No OrderBy is built
        // when this list is still empty after the id step.
        val sortsBySchema = schema.sorts.map(sortSchemaToSortOrder)
        val sorts = includeIdSort(sortsBySchema, schema, query, resultType)
        if (sorts.isEmpty) None else Some(new OrderBy(sorts))
      }

  private def idSortExists(query: Query)(expr: Expression): Boolean = expr match {
    case attr: ResolvedAttribute => attr.member.isIdAttribute
    case alias: Alias => idSortExists(query)(alias.child)
    // An alias reference that cannot be resolved in the query counts as no id sort.
    case aliasRef: AliasReference => aliasRef.findAlias(query).exists(idSortExists(query))
    case _ => false
  }

  // Appends a sort on the id attribute to object queries that are sorted or limited/offset, unless one is present already
  private def includeIdSort(sortOrders: List[SortOrder], schema: EntityQuerySchema, query: Query, resultType: ResultType): List[SortOrder] = {
    def defaultIdSort: SortSchema =
      SortSchema(ResolvedAttribute(schema.entity.idAttribute, schema.resolvedTable),
        sortOrders.lastOption.map(_.direction).getOrElse(Ascending))

    val hasIdSort = sortOrders.exists(so => idSortExists(query)(so.child))
    // Unsorted queries without a limit or offset, RAW results and lists that already sort by id
    // are returned unchanged.
    if ((sortOrders.isEmpty && !((query, schema).hasLimit || (query, schema).hasOffset)) || !isObjectQuery(resultType) || hasIdSort) sortOrders else {
      sortOrders :+ sortSchemaToSortOrder(defaultIdSort)
    }
  }

  private def sortSchemaToSortOrder(ss: SortSchema): SortOrder = SortOrder(ss.expression, ss.direction)

  private def isObjectQuery(resultType: ResultType): Boolean = resultType != ResultType.RAW

}
