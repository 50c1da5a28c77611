/*
 * Models one access rule: the user roles it applies to, optional constraint text, create and
 * delete permissions, and the member ids allowed for reading and writing. The trait declares these
 * fields and the case class holds them.
 */
package com.dravivo.datastorage.model

import java.util.UUID

trait AccessRuleBase {
  def id: UUID
  
  def userRoles: Set[String]
  
  def constraintText: Option[String]
  
  def createAllowed: Boolean
  
  def deleteAllowed: Boolean
  
  def readAllowedMembers: Set[UUID]
  
  def writeAllowedMembers: Set[UUID]
}

case class AccessRule(id: UUID, userRoles: Set[String],
  constraintText: Option[String], createAllowed: Boolean,
  deleteAllowed: Boolean, readAllowedMembers: Set[UUID],
  writeAllowedMembers: Set[UUID])
  extends AccessRuleBase {

  /**
   * Builds a new rule with the same field values as the given one; a null argument throws
   * NullPointerException.
   */
  def this(accessRule: AccessRule) = this(accessRule.id,
    accessRule.userRoles,
    accessRule.constraintText,
    accessRule.createAllowed,
    accessRule.deleteAllowed,
    accessRule.readAllowedMembers,
    accessRule.writeAllowedMembers)
}
