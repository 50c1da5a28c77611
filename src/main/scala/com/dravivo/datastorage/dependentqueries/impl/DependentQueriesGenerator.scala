/*
 * Wraps a select and its schema into a QueryDef whose association queries come from a lazily built
 * AssociationQueryGenerator.
 */
package com.dravivo.datastorage.dependentqueries.impl

import com.dravivo.datastorage.query._
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema

class DependentQueriesGenerator {

  /**
   * Built only on the first call to generate.
   */
  private lazy val associationQueryGenerator = new AssociationQueryGenerator(generate)

  def generate(select: Select, schema: EntityQuerySchema): QueryDef = {
    def associationQueries: List[AssociationQueries] = associationQueryGenerator.generate(schema)

    QueryDef(
      select,
      Nil,
      associationQueries,
      None,
      Some(schema)
    )
  }
}
