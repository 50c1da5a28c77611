package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.query.resolved.ResolvedTable
import com.dravivo.datastorage.query.schema.QuerySchema.{AssociationQuerySchema, EntityQuerySchema}

object IncomingAssociationHelper {
  implicit class IncomingAssociationSchemaEx(schema: EntityQuerySchema) {

    /**
      * Incoming: The reference goes from another objects towards this one
      *
      * @return the associations that have this entity as parent, but which are not owned by it
      */
    def incomingAssociations(table: ResolvedTable): Seq[AssociationQuerySchema] = {
      def isIncoming(associationSchema: AssociationQuerySchema) = {
        val entityType = table.entityType
        val association: ModelAssociationType = associationSchema.association
        val parent = association.parent
        val child = association.child

        // The entity must match the parent but not the child, which excludes associations whose
        // both ends cover it, and the parent must not own the reference.
        parent.isSuperTypeOf(entityType) && !child.isSuperTypeOf(entityType) && !association.isOwnedBy(parent)
      }

      schema.associations.filter(a => isIncoming(a))
    }
  }
}
