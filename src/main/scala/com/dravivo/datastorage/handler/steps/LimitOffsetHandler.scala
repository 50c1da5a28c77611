/*
 * Copies each call's amount and offset into the cached query definitions and turns them into Limit
 * and Offset clauses. enrichQdWithLimitOffsetValues fills in the values, and applyLimitOffsetQd
 * turns them into clauses. Both walk down through the association queries.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.datastorage.accessrules.SecurityOptions
import com.dravivo.datastorage.handler.steps.utils.RetrievalSchemaExt._
import com.dravivo.datastorage.query.{AssociationObjectQueryDefLike, QueryDef}
import com.dravivo.datastorage.query.expressions.Literal
import com.dravivo.datastorage.query.plans.{Limit, Offset, Query}
import com.dravivo.datastorage.query.schema.QuerySchema.{EntityQuerySchema, LimitOffsetValueSchema}
import com.dravivo.logging.ILogNode

object LimitOffsetHandler {

  /**
   * Puts this call's amount and offset into the schemas that have a limit or offset (the cached
   * query definition knows only that they have one), in the association object queries too.
   */
  def enrichQdWithLimitOffsetValues(qd: QueryDef, rs: Option[RetrievalSchema]): QueryDef = rs.fold(qd) { r =>
    // Zero or a negative value yields None, so an amount of 20 with an offset of 0 gives a limit
    // of 20 and no offset.
    def positive(value: Long) = Option(value).filter(_ > 0)
    // Only schemas that already hold a limitOffsetSchema get values; a None stays None.
    val limitOffset = qd.schema.limitOffsetSchema.map(_ => LimitOffsetValueSchema(positive(r.getAmount), positive(r.getOffset)))
    qd.copy(schema = qd.schema.copy(limitOffsetSchema = limitOffset), associations = qd.associations.map {
      // Each association object query is enriched with its own retrieval schema from
      // findAssociatedSchema; other association kinds are left as they are.
      case aoq: AssociationObjectQueryDefLike => aoq.transform(enrichQdWithLimitOffsetValues(_, r.findAssociatedSchema(aoq)))
      case other => other
    })
  }

  /**
   * Adds the schemas' limit and offset to the queries, in the association object queries too.
   */
  def applyLimitOffsetQd(qd: QueryDef, securityOptions: SecurityOptions)(implicit logger: ILogNode): QueryDef =
    qd.copy(query = applyLimitOffset(qd.query, qd.schema), associations = qd.associations.map(_.transform(applyLimitOffsetQd(_, securityOptions))))

  def applyLimitOffset(select: Query, schema: EntityQuerySchema)(implicit logger: ILogNode): Query =
    select.limit(createLimit(select, schema)).offset(createOffset(select, schema))

  private def createLimit(select: Query, schema: EntityQuerySchema)(implicit logger: ILogNode): Option[Limit] = {
    val limit = schema.limitOffsetSchema.flatMap(_.limit).map(l => Limit(Literal(l)))
    // A limit already in the query wins. The warning fires only when both limits exist and differ:
    // a query with LIMIT 10 against a schema limit of 20 keeps 10.
    limit.zip(select.limitClause).foreach {
      case (schemaLimit, selectLimit) if selectLimit.limitExpr != schemaLimit.limitExpr =>
        logger.warn("Query expression contains a Limit construct, ignoring the limit of the schema. Query: "+ select)
      case _ => // OK
    }
    select.limitClause.orElse(limit)
  }

  private def createOffset(select: Query, schema: EntityQuerySchema)(implicit logger: ILogNode): Option[Offset] = {
    val offset = schema.limitOffsetSchema.flatMap(_.offset).map(o => Offset(Literal(o)))
    offset.zip(select.offsetClause).foreach {
      case (schemaOffset, selectOffset) if selectOffset.offsetExpr != schemaOffset.offsetExpr =>
        logger.warn("Query expression contains an Offset construct, ignoring the offset of the schema. Query: "+select)
      case _ => // OK
    }
    // Same precedence as createLimit: the query's own offset if it has one, otherwise the
    // schema's.
    select.offsetClause.orElse(offset)
  }
}
