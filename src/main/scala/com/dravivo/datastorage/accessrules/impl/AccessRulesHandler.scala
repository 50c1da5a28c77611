package com.dravivo.datastorage.accessrules.impl

import cats.implicits._
import com.dravivo.datastorage.accessrules.impl.AccessRulesHandler.QueryData
import com.dravivo.datastorage.accessrules.{
  ConstraintExpressionGenerator,
  SecurityOptions
}
import com.dravivo.datastorage.query.{
  AssociationIdQueryDef,
  AssociationObjectQueryDefLike
}
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.dependentqueries.QueryExpressionType

import com.dravivo.datastorage.dependentqueries.QueryExpressionType.QueryExpressionType
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.query.AssociationQueryDef
import com.dravivo.datastorage.query.plans.Query
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema

class AccessRulesHandler {

  /**
   * Validates read-access , throw an exception if the current user has no access.
   * Use this method if you don't need any limit constraints to be added.
   *
   * @param queryDefinition QueryDef to validate
   * @param userRoles User roles to be used in access validation
   * @param securityOptions Security options
   * @param dravivo10Behavior The handler's dravivo10Behavior setting
   * @return New QueryDef wrapped in Some; a None return value indicates that
   *         the user does not have access to the query.
   */
  def validateAccess(
      queryDefinition: QueryDef,
      userRoles: Set[String],
      securityOptions: SecurityOptions,
      dravivo10Behavior: Boolean
  ): Option[QueryDef] = {
    val accessRuleHandlerContext =
      createAccessValidationContext(userRoles, securityOptions)
    processQueryDef(
      queryDefinition,
      { queryData =>
        accessRuleHandlerContext.validateAccess(queryData)
      }
    )
  }

  /**
   * Adds [[Constraint]]s to all parts of the query that require them.
   *
   * @param queryDefinition QueryDef to add constraints to
   * @param userRoles User roles to be used in access validation
   * @param securityOptions Security options
   * @param queryOptions Additional query options
   * @param constraintExpressionGenerator Instance of ConstraintExpressionGenerator
   * @param dravivo10Behavior The handler's dravivo10Behavior setting, passed on to the constraint handling
   * @return An instance of QueryDef wrapped in Some, to which constraints have
   *         been added. A return value of None indicates the user does not
   *         have access to the query
   */
  def addConstraints(
      queryDefinition: QueryDef,
      userRoles: Set[String],
      securityOptions: SecurityOptions,
      queryOptions: QueryOptions,
      constraintExpressionGenerator: ConstraintExpressionGenerator,
      dravivo10Behavior: Boolean
  ): Option[QueryDef] = {
    val accessRuleHandlerContext =
      createConstraintHandlerContext(userRoles,
                                     securityOptions,
                                     queryOptions,
                                     constraintExpressionGenerator,
                                     dravivo10Behavior)
    processQueryDef(queryDefinition, accessRuleHandlerContext.addConstraints)
  }

  /**
   * Processes a `QueryDef` and all its subqueries using the injected query
   * processing function.
   *
   * @param queryDefinition `QueryDef` to be processed
   * @param execute Function that processes individual queries
   * @return Processed `QueryDef` in case all query processing returns a non-empty
   *         `Option`, otherwise returns `None`
   */
  private def processQueryDef(
      queryDefinition: QueryDef,
      execute: QueryData => Option[Query]
  ): Option[QueryDef] = {
    def processQueryExpression(queryData: QueryData): Option[Query] = {
      execute(queryData)
    }

    // Wraps the result in a second Option. Outer None means access was denied and aborts the whole
    // QueryDef. Some(None) means there was no count query, which counts as success.
    def processOptionalQueryExpression(
        maybeQueryData: Option[QueryData]
    ): Option[Option[Query]] = {
      maybeQueryData match {
        case Some(queryData) =>
          processQueryExpression(queryData).map { q =>
            Some(q)
          }
        // A missing count query must not fail processing, so it yields a successful empty result
        // rather than None.
        case None => Some(None)
      }
    }

    def processAssociation(
        assoc: AssociationQueryDef
    ): Option[AssociationQueryDef] = {
      assoc match {
        // Id-only associations carry no object query to check, so they pass through unchanged.
        case assoc: AssociationIdQueryDef => Some(assoc)
        // The object query is processed recursively as a full QueryDef, with its count, aggregates
        // and nested associations. It is tagged AssociationObjectQuery so the context can treat it
        // apart from the main query.
        case assoc: AssociationObjectQueryDefLike =>
          for {
            objectQuery <- processQueryDef(assoc.objectQuery,
                                           QueryExpressionType.AssociationObjectQuery)
          } yield assoc.withObjectQuery(objectQuery)
      }
    }

    // This shadows the outer processQueryDef. Recursive calls inside use this two-argument form
    // with an explicit expression type.
    def processQueryDef(
        queryDef: QueryDef,
        queryExpressionType: QueryExpressionType
    ): Option[QueryDef] = {
      // Steps run in order: main, count, aggregates, associations. The first None stops the rest
      // and makes the whole result None, so no partly processed QueryDef is ever built.
      for {
        mainQ <- processQueryExpression(
          QueryData(queryDef.query, queryDef.schema, queryExpressionType))
        countQ <- processOptionalQueryExpression(
          queryDef.countQuery.map { cq =>
            // Count and aggregate queries reuse the parent's schema but are tagged
            // AggregationQuery rather than the parent's type.
            QueryData(cq, queryDef.schema, QueryExpressionType.AggregationQuery)
          })
        // The cats sequence turns List[Option[Query]] into Option[List[Query]]. It gives None if
        // any aggregate is denied, and Some(Nil) for an empty list.
        aggs <- queryDef.aggregateQueries
          .map { aggQuery =>
            processQueryExpression(
              QueryData(aggQuery,
                        queryDef.schema,
                        QueryExpressionType.AggregationQuery))
          }
          .sequence
        deps <- queryDef.associations.map(processAssociation).sequence
      } yield new QueryDef(mainQ, queryDef.schema, aggs, deps, countQ)
    }

    // Only the root query is GenericQuery. Nested ones get aggregation or association types.
    processQueryDef(queryDefinition, QueryExpressionType.GenericQuery)
  }

  private[impl] def createAccessValidationContext(
      userRoles: Set[String],
      securityOptions: SecurityOptions
  ): AccessValidationContext = {
    new AccessValidationContext(userRoles, securityOptions)
  }

  private[impl] def createConstraintHandlerContext(
      userRoles: Set[String],
      securityOptions: SecurityOptions,
      queryOptions: QueryOptions,
      constraintExpressionGenerator: ConstraintExpressionGenerator,
      dravivo10Behavior: Boolean
  ): ConstraintHandlerContext = {
    new ConstraintHandlerContext(userRoles,
                                 securityOptions,
                                 queryOptions,
                                 constraintExpressionGenerator,
                                 dravivo10Behavior)
  }
}

object AccessRulesHandler {
  private[impl] case class QueryData(query: Query,
                                     schema: EntityQuerySchema,
                                     queryExpressionType: QueryExpressionType)
}
