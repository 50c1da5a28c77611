/*
 * Describes the shape of a query's schema as a value; two shapes match only when all eight fields
 * are equal, and the lists must also be in the same order.
 */
package com.dravivo.datastorage.handler.cache

import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression

final case class SchemaKey(
  entityName: String,
  primitives: List[String],
  associations: List[AssociationSchemaKey],
  depth: Int,
  aggregates: List[List[(String, AggregateFunction)]],
  sorts: List[ISortExpression],
  distinct: Boolean,
  limitOffsetKey: Option[LimitOffsetKey]
)
