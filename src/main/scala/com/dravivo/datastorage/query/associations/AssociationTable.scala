/*
 * Represents an association type's table as a leaf in a query plan, with the alias it is queried
 * under and an optional resolved path.
 */
package com.dravivo.datastorage.query.associations

import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.oqltree.queryplans._
import com.dravivo.datastorage.query.mapping.{DatabaseNameMapper, DatabaseNameMapping}
import com.dravivo.datastorage.query.resolved.{ResolvedPath, RootLevelDomainElement}

case class AssociationTable(
   associationType: ModelAssociationType,
   alias: String,
   resolvedPath: Option[ResolvedPath] = None
) extends LeafNode
  with RootLevelDomainElement
  with DatabaseNameMapping {
  override def toString() = "AssociationTable(" + associationType.name + ") AS " + alias

  /**
   * The alias plays no part here: instances with different aliases over the same association type
   * map to the same table name.
   */
  override def getDatabaseSpecificName(mapper: DatabaseNameMapper) = {
    mapper.getTableName(associationType.name)
  }

}
