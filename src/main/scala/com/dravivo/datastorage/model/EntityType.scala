package com.dravivo.datastorage.model

import java.util.UUID

/**
 * An entity definition as the model converter builds it; associations are only referred to by
 * name and id, and are added after the entity is created.
 */
case class EntityType(id: UUID, name: String, attributeTypes: List[AttributeType],
                      isPersistable: Boolean = true, superTypeId: Option[UUID] = None,
                      indexes: List[Index] = Nil, uniqueConstraints: List[UniqueConstraint] = Nil,
                      accessRules: List[AccessRule] = Nil,
                      associationTypeIdsByName: Seq[(String, UUID)] = Nil,
                      ownedAssociationTypeIdsByName: Seq[(String, UUID)] = Nil,
                      remoteSource: Option[String] = None) {

  def isRemote: Boolean = remoteSource.isDefined

  def associationTypeIdsByName(ids: Seq[(String, UUID)]): EntityType = copy(associationTypeIdsByName = ids)

  def ownedAssociationTypeIdsByName(ids: Seq[(String, UUID)]): EntityType = copy(ownedAssociationTypeIdsByName = ids)
}
