/*
 * Holds a query with its entity schema, aggregate and count queries, and nested association
 * definitions, and rewrites them with a transformer. transformAll transforms this level's queries
 * and recurses into associations, in the order set by bottomUp.
 */
package com.dravivo.datastorage.query

import com.dravivo.datastorage.model.Model._
import com.dravivo.datastorage.handler.steps.Transformer
import com.dravivo.datastorage.query.plans.{Query, Select}
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema

case class QueryDef(query: Query,
                    schema: EntityQuerySchema,
                    aggregateQueries: List[Query] = Nil,
                    associations: List[AssociationQueryDef] = Nil,
                    countQuery: Option[Query] = None) {
  /**
   * Only associations of the object-query kind contribute here; other association kinds are
   * skipped.
   */
  def objectQueries: Seq[QueryDef] = associations.collect { case a: AssociationObjectQueryDefLike => a.objectQuery }

  /**
   * Applies the transformer to every query, recursing into the association queries; bottom-up
   * transforms the association queries before the queries of this definition.
   */
  def transformAll(t: Transformer, bottomUp: Boolean = false): QueryDef = {
    def own(qd: QueryDef) = qd.copy(query = t.transform(qd.query),
      aggregateQueries = qd.aggregateQueries.map(t.transform(_)),
      countQuery = qd.countQuery.map(t.transform(_)))
    // Each association receives a query rewriter and a definition rewriter that recurses with the
    // same bottomUp flag.
    def nested(qd: QueryDef) = qd.copy(associations = qd.associations.map(_.transform(t.transform(_), _.transformAll(t, bottomUp))))
    // Bottom-up rewrites the nested associations first and then this level's queries; top-down
    // does the reverse.
    if (bottomUp) own(nested(this)) else nested(own(this))
  }
}

case class AssociationQueries(associationType: ModelAssociationType,
                              schema: Option[EntityQuerySchema],
                              idQuery: Option[Select],
                              objectQuery: Option[QueryDef])
