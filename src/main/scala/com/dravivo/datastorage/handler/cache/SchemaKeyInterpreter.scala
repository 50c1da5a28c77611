/*
 * Adds a toSchemaKey conversion to RetrievalSchema that copies its entity name, fields, depth,
 * aggregates, sorts and distinct flag into an immutable Scala SchemaKey, recursing into
 * association schemas.
 */
package com.dravivo.datastorage.handler.cache

import com.dravivo.basis.connectionbus.requests.RetrievalSchema

import scala.jdk.CollectionConverters.{CollectionHasAsScala, ListHasAsScala, MapHasAsScala}

object SchemaKeyInterpreter {

  implicit class SchemaKeyInterpreter(rs: RetrievalSchema) {

    def toSchemaKey: SchemaKey = {
      // A value counts only when positive, so zero or negative means absent; e.g. amount 10 with
      // offset 0 gives hasLimit true, hasOffset false.
      def hasLimitOrOffset(l: Long): Boolean = {
        Option(l)
          .exists(_ > 0L)
      }

      // Only the presence of a limit or offset enters the key, not the numbers, so schemas
      // differing only in page size or position share one key.
      val limitOffsetKey = LimitOffsetKey(
        hasLimit = hasLimitOrOffset(rs.getAmount),
        hasOffset = hasLimitOrOffset(rs.getOffset)
      )

      val associationSchemaKeys = rs.getMetaAssociationSchemas.asScala.toList.map { a =>
        // A null nested schema becomes None rather than being converted.
        AssociationSchemaKey(a.getMetaAssociationName, Option(a.getRetrievalSchema).map(_.toSchemaKey))
      }

      SchemaKey(
        entityName = rs.getMetaObjectName,
        primitives = rs.getMetaPrimitiveNames.asScala.toList,
        associations = associationSchemaKeys,
        depth = rs.getAssociationDepth,
        aggregates = rs.getAggregateRowDefinitions.asScala.map(_.asScala.toList).toList,
        sorts = rs.getSortExpressions.asScala.toList,
        distinct = rs.isDistinct,
        limitOffsetKey = limitOffsetKey
      )
    }

  }

}
