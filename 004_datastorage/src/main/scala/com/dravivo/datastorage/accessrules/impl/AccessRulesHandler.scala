package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.accessrules._
import com.dravivo.datastorage.dependentqueries.{QueryExpressionType, QueryOptions}
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema
import com.dravivo.logging.ILogNode

class AccessValidationContext(userRoles: Set[String])(implicit logger: ILogNode) {
  def validateAccess(select: Select, queryExpressionType: QueryExpressionType.QueryExpressionType = QueryExpressionType.GenericQuery, schema: Option[EntityQuerySchema] = None): Option[Select] = {
    // Only generic queries run access validation; association-object queries pass through the same
    // branch but keep the select unchanged.
    val applyAccessValidation = queryExpressionType == QueryExpressionType.GenericQuery

    def verifyAccess() =
      if (applyAccessValidation) applyAccessValidationHandling(select, schema) else select

    queryExpressionType match {
      case QueryExpressionType.AssociationIdQuery | QueryExpressionType.AggregationQuery => Some(select)
      case QueryExpressionType.GenericQuery | QueryExpressionType.AssociationObjectQuery =>
        // The select is returned as given, not the validated plan; only a DeniedSelect result
        // turns into None.
        verifyAccess() match {
          case DeniedSelect => None
          case _ => Some(select)
        }
    }
  }

  private def applyAccessValidationHandling(select: Select, schema: Option[EntityQuerySchema]): QueryPlan =
    new AccessValidationHandling(schema, userRoles).execute(select)
}

class ConstraintHandlerContext(userRoles: Set[String], securityOptions: SecurityOptions, queryOptions: QueryOptions, constraintGenerator: ConstraintExpressionGenerator)(implicit logger: ILogNode) {

  def addConstraints(select: Select, queryExpressionType: QueryExpressionType.QueryExpressionType = QueryExpressionType.GenericQuery, schema: Option[EntityQuerySchema] = None): Option[Select] = {
    // Association-object queries get result restrictions only when restrictAssociatedObjects is
    // on; generic queries always do.
    val applyResultRestrictions = queryExpressionType == QueryExpressionType.GenericQuery || (
      if (securityOptions.restrictAssociatedObjects()) {
        queryExpressionType == QueryExpressionType.AssociationObjectQuery
      } else {
        false
      })

    def handleConstraints() = applyConstraintHandling(select, schema, applyResultRestrictions)

    val result: Select = queryExpressionType match {
      case QueryExpressionType.AssociationIdQuery | QueryExpressionType.AggregationQuery => select
      case QueryExpressionType.GenericQuery | QueryExpressionType.AssociationObjectQuery => handleConstraints()
    }

    // Every branch yields a select, so this always returns Some.
    result match {
      case s => Some(s)
    }
  }

  private def applyConstraintHandling(select: Select, schema: Option[EntityQuerySchema], applyResultRestrictions: Boolean): Select = {
    val selectWithConstraints =
      // With retrieveOnlyRights, row constraints are skipped, but column handling below still
      // runs.
      if (applyResultRestrictions && !securityOptions.retrieveOnlyRights()) {
        new SecurityConstraintHandling(queryOptions.fromXPath, userRoles, securityOptions, constraintGenerator).execute(select)
      } else {
        select
      }

    // Column handling always runs, and gets the same restriction flag.
    new SecurityColumnHandling(schema, queryOptions, userRoles, securityOptions, constraintGenerator, applyResultRestrictions).execute(selectWithConstraints)
  }
}
