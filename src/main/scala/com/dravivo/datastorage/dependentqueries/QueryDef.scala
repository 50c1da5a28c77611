/*
 * Bundles a query with its aggregate selects, optional count select, optional schema and nested
 * dependent QueryDefs.
 */
package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.query.plans._

case class QueryDef(query: QueryExpr, aggregateQueries: List[Select], dependencies: List[QueryDef], countQuery : Option[Select], schema: Option[QuerySchema.EntityQuerySchema])
