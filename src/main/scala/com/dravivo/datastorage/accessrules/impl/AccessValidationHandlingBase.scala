/*
 * Decides whether the given user roles may read a resolved member. A rule counts only when it is
 * applicable to those roles and lists the member's id among its readable members.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.model.Model.{IdAttributeName, ModelAccessRule, ModelEntityType, ModelMemberType, SubMetaObjectNameAttrName}
import com.dravivo.datastorage.query.resolved.ResolvedMember

abstract class AccessValidationHandlingBase(userRoles: Set[String]) {

  implicit class AccessRuleEx(accessRule: ModelAccessRule) {
    def hasAccess = accessRule.isApplicable(userRoles)

    def canRead(member: ModelMemberType) =
      accessRule.readAllowedMembers contains (member.id)

  }

  def hasAccess(member: ResolvedMember): Boolean = hasAccess(member.member, member.resolvedTable.entityType)

  private def hasAccess(member: ModelMemberType, entity: ModelEntityType): Boolean = {
    def verifyAccess(e: ModelEntityType) =
      // The two system attribute names are readable without any matching rule.
      AccessValidationHandlingBase.systemAttributes.contains(member.name) ||
        e.accessRules
          .filter(_.hasAccess)
          .exists(_.canRead(member))

    // Read access granted on the entity or on any one of its subtypes is enough.
    entity.withSubTypes.exists(verifyAccess)
  }

}

object AccessValidationHandlingBase {
  private val systemAttributes = Seq(IdAttributeName, SubMetaObjectNameAttrName)
}
