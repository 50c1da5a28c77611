/*
 * Query-plan leaf for the table of one association type; it is always resolved and gets its
 * database table name from the mapper under the association's name.
 */
package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.oqltree.queryplans.{QueryPlan, UnaryNode}
import com.dravivo.datastorage.query.mapping.{DatabaseNameMapper, DatabaseNameMapping}
import com.dravivo.datastorage.query.plans.Relation

case class AssociationTable(associationType: ModelAssociationType) extends UnaryNode with Relation with DatabaseNameMapping {
  /**
   * Returning Nil makes this node a leaf, although it extends UnaryNode.
   */
  override def children: Seq[QueryPlan] = Nil
  override def toString = s"AssociationTable(${associationType.name})"
  override lazy val resolved = true

  override def getDatabaseSpecificName(mapper: DatabaseNameMapper): String = {
    mapper.getTableName(associationType.name)
  }

}
