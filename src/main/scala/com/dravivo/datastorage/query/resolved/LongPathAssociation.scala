/*
 * Column reference reached through a non-empty resolved path that ends at an association.
 */
package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

case class LongPathAssociation(associationType: ModelAssociationType,
                               resolvedPath: ResolvedPath) extends LongPathMember(associationType) {
  require(resolvedPath.path.nonEmpty)

  /**
   * Always Long, whatever the association is, unlike LongPathAttribute, which takes its type from
   * the model member.
   */
  override val dataType: DataType = DataTypes.Long
}
