package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

// An association resolved against the model, reached from the given table.
// Its value is always handled as a Long.
case class ResolvedAssociation(associationType : ModelAssociationType,
                               resolvedTable: ResolvedTable) extends ResolvedMember(associationType) {

  /**
   * Unlike ResolvedAttribute, equality here is the case class default, so both the association
   * type and table must match.
   */
  override val dataType: DataType = DataTypes.Long

}
