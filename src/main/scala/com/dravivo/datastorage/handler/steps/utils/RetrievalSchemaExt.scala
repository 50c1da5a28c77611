/*
 * Adds findAssociatedSchema to RetrievalSchema. Among meta-association schemas named like the
 * query's association, it prefers one whose nested schema names the query's entity, else takes the
 * first such schema.
 */
package com.dravivo.datastorage.handler.steps.utils

import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.datastorage.query.AssociationObjectQueryDefLike

object RetrievalSchemaExt {
  implicit class RetrievalSchemaExt(rs: RetrievalSchema) {
    import scala.jdk.CollectionConverters._

    def findAssociatedSchema(aoq: AssociationObjectQueryDefLike): Option[RetrievalSchema] = {
      val metaAssociationSchemas = rs.getMetaAssociationSchemas.asScala.toList
      val candidates = metaAssociationSchemas.filter(_.getMetaAssociationName == aoq.associationType.name)
      // Option(...) treats a null nested schema as no match.
      candidates.find(s => Option(s.getRetrievalSchema).map(_.getMetaObjectName).contains(aoq.objectQuery.schema.entity.name))
        .orElse(candidates.headOption)
        .map(_.getRetrievalSchema)
    }
  }
}
