package com.dravivo.datastorage.query

import com.dravivo.datastorage.model.Model._
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema

case class QueryDef(query: Select,
                    aggregateQueries: List[Select] = Nil,
                    associations: List[AssociationQueries] = Nil,
                    countQuery: Option[Select] = None,
                    schema: Option[EntityQuerySchema] = None) {
  /**
   * Collects only the direct object queries; nested ones are not flattened.
   */
  def objectQueries: Seq[QueryDef] = associations.flatMap(_.objectQuery)

  /**
   * Applies f to every Select, recursing into nested object queries; both schemas stay unchanged.
   */
  def transform(f: (Select) => Select): QueryDef = QueryDef(f(this.query),
    aggregateQueries.map(f),
    associations.map(a => a.copy(idQuery = a.idQuery.map(f), objectQuery = a.objectQuery.map(_.transform(f)))),
    countQuery.map(f),
    schema)
}
case class AssociationQueries(associationType: ModelAssociationType,
                              schema: Option[EntityQuerySchema],
                              idQuery: Option[Select],
                              objectQuery: Option[QueryDef])
