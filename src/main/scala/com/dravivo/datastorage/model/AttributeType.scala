/*
 * Names a typed attribute; construction throws IllegalArgumentException if id, name or dataType is
 * null.
 */
package com.dravivo.datastorage.model

import java.util.UUID

case class AttributeType(id: UUID, name: String, dataType: MemberDataType) {
  require(Option(id).isDefined, "id is required.")

  require(Option(name).isDefined, "name is required.")

  require(Option(dataType).isDefined, "dataType is required.")
}
