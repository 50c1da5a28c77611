package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.accessrules._
import com.dravivo.datastorage.accessrules.impl.AccessRulesHandler.QueryData
import com.dravivo.datastorage.dependentqueries.{QueryExpressionType, QueryOptions}
import com.dravivo.datastorage.query.plans.Query
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema

class AccessValidationContext(userRoles: Set[String], securityOptions: SecurityOptions) {
  def validateAccess(queryData: QueryData): Option[Query] = {
    val QueryData(query, _, queryExpressionType) = queryData
    // Generic queries and their count and aggregate queries run access validation; association-object
    // queries pass through the same branch but keep the query unchanged.
    val applyAccessValidation = queryExpressionType != QueryExpressionType.AssociationObjectQuery

    def verifyAccess() =
      if (applyAccessValidation) applyAccessValidationHandling(query) else Some(query)

    queryExpressionType match {
      case QueryExpressionType.AssociationIdQuery => Some(query)
      case QueryExpressionType.GenericQuery | QueryExpressionType.AssociationObjectQuery | QueryExpressionType.AggregationQuery =>
        // Denied entity access turns into None; a member without read access throws instead.
        verifyAccess()
    }
  }

  private def applyAccessValidationHandling(query: Query): Option[Query] =
    // Sort orders on members that may not be read are dropped from an accessible query.
    Option.when(new AccessValidationHandling(userRoles).execute(query)) {
      new SortAccessValidationHandling(userRoles).execute(query)
    }
}

class ConstraintHandlerContext(userRoles: Set[String], securityOptions: SecurityOptions, queryOptions: QueryOptions, constraintGenerator: ConstraintExpressionGenerator, dravivo10Behavior: Boolean) {

  def addConstraints(queryData: QueryData): Option[Query] = {
    val QueryData(query, schema, queryExpressionType) = queryData
    // Association-object queries get result restrictions only when restrictAssociatedObjects is
    // on; generic queries always do, and so do the count and aggregate queries, which are made from
    // the query before its constraints.
    val applyResultRestrictions = queryExpressionType == QueryExpressionType.GenericQuery || queryExpressionType == QueryExpressionType.AggregationQuery || (
      if (securityOptions.restrictAssociatedObjects) {
        queryExpressionType == QueryExpressionType.AssociationObjectQuery
      } else {
        false
      })

    def handleConstraints() = applyConstraintHandling(query, schema, applyResultRestrictions)

    val result: Query = queryExpressionType match {
      case QueryExpressionType.AssociationIdQuery => query
      case QueryExpressionType.GenericQuery | QueryExpressionType.AssociationObjectQuery | QueryExpressionType.AggregationQuery => handleConstraints()
    }

    // Every branch yields a query, so this always returns Some.
    Some(result)
  }

  private def applyConstraintHandling(query: Query, schema: EntityQuerySchema, applyResultRestrictions: Boolean): Query = {
    val queryWithConstraints =
      // With retrieveOnlyRights, rows are not restricted (only the sort constraints are added), but
      // column handling below still runs.
      SecurityUtil.applySecurityConstraints(queryOptions.fromXPath, userRoles, securityOptions, constraintGenerator, query,
        applyResultRestrictions && !securityOptions.retrieveOnlyRights, dravivo10Behavior)

    // Column handling always runs, and gets the query type's restriction flag.
    new SecurityColumnHandling(schema, queryOptions, userRoles, securityOptions, constraintGenerator, applyResultRestrictions).execute(queryWithConstraints)
  }
}
