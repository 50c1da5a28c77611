/*
 * Pairs a left and right id with a cardinality; navigability defaults to both directions.
 */
package com.dravivo.datastorage.model

import java.util.UUID

case class AssociationType(id: UUID, leftId: UUID, rightId: UUID,
  cardinality: Association.Cardinality, navigability: Navigability = Navigability.BothDirections)
