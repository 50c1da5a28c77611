package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.query.expressions.Literal
import com.dravivo.datastorage.query.plans.{Limit, Offset, Select}
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema
import com.dravivo.logging.ILogNode

object LimitOffsetHandler {

  def applyLimitOffset(select: Select, schema: EntityQuerySchema)(implicit logger: ILogNode): Select =
    select.limit(createLimit(select, schema)).offset(createOffset(select, schema))

  private def createLimit(select: Select, schema: EntityQuerySchema)(implicit logger: ILogNode): Option[Limit] = {
    val limit = schema.limit.map(l => Limit(Literal(l)))
    // The zip is non-empty only when both schema and select define a limit. Equal limits pass
    // silently.
    limit.zip(select.limitClause).foreach {
      case (schemaLimit, selectLimit) if selectLimit.limitExpr != schemaLimit.limitExpr =>
        logger.warn("Query expression contains a Limit construct, ignoring the limit of the schema. Query: "+ select)
      case _ => // OK
    }
    // A limit written in the query always wins over the schema's limit.
    select.limitClause.orElse(limit)
  }

  private def createOffset(select: Select, schema: EntityQuerySchema)(implicit logger: ILogNode): Option[Offset] = {
    val offset = schema.offset.map(o => Offset(Literal(o)))
    // Warns only when both offsets exist and differ. The query's offset is kept either way.
    offset.zip(select.offsetClause).foreach {
      case (schemaOffset, selectOffset) if selectOffset.offsetExpr != schemaOffset.offsetExpr =>
        logger.warn("Query expression contains an Offset construct, ignoring the offset of the schema. Query: "+select)
      case _ => // OK
    }
    select.offsetClause.orElse(offset)
  }
}
