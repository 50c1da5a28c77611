package com.dravivo.datastorage.accessrules.impl

import java.util.UUID

import com.dravivo.datastorage.accessrules.SecurityOptions
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.model.Model._
import com.dravivo.datastorage.query.expressions.IsInstanceOf
import com.dravivo.datastorage.query.resolved._

trait AccessRulesViewHelper {

  implicit class ModelEntityTypeEx(entity: ModelEntityType) {
    def applicableAccessRules(userRoles: Set[String]): List[ModelAccessRule] =
      entity.accessRules.filter(_.isApplicable(userRoles))
  }

  /**
    * Builds the view on a table: one view for an entity without subtypes, otherwise one view per
    * entity of its hierarchy, each with the check that a row is of exactly that entity.
    * @param accessRules Gives an entity's access rules without and with constraints.
    */
  protected def generateTableAccessRuleView(table: ResolvedTable)(
      accessRules: ModelEntityType => (List[ModelAccessRule], List[ModelAccessRule])): TableAccessRuleView = {
    def view(entity: ModelEntityType, constraint: Option[IsInstanceOf]) = {
      val (accessRulesWithoutConstraint, accessRulesWithConstraint) = accessRules(entity)
      AccessRuleView(entity, constraint, accessRulesWithoutConstraint, accessRulesWithConstraint)
    }

    val entity = table.entityType
    val subTypes =
      if (entity.subTypes.isEmpty) List(view(entity, None))
      else entity.withSubTypes.map(subType => view(subType, Some(IsInstanceOf(table, subType))))
    TableAccessRuleView(table, subTypes)
  }

  /**
    * Returns the given access rules only when all of them have a constraint.
    * @param accessRules All access rules that may apply in a certain context
    * @return Either all access rules have constraints and the input is returned, or the list is empty.
    */
  protected def onlyWhenAllAccessRulesHaveConstraints(
      accessRules:List[ModelAccessRule]): List[ModelAccessRule] =
    // Any applicable rule without a constraint makes the constrained rules irrelevant, so all of
    // them are dropped. An empty input also yields an empty list.
    if(accessRules.forall(_.constraintText.isDefined))
      accessRules
    else
      List()

  /**
    * Returns the access rules that have no constraint.
    * @param accessRules All access rules that may apply in a certain context
    * @return The access rules without a constraint.
    */
  protected def determineAccessRulesWithoutConstraint(
      accessRules: List[ModelAccessRule]): List[ModelAccessRule] =
    accessRules.filter(_.constraintText.isEmpty)

  /**
    * Determines whether the given access rule gives total read access, or total
    * write and delete access, to all members of the entity.
    * @param entity The Dravivo Model Entity the access rule is judged on.
    * @param securityOptions SecurityOptions, which indicate if one only wants read access
    *                        or readwrite(delete included) queries.
    * @param ar The current access rule considered for totalReadOption and totalWriteOption access
    * @return boolean,
    *         true if the access rule provides total access (read-only or readwrite included delete option)
    *         false otherwise
    */
  protected def hasAllRights(entity: ModelEntityType,
      securityOptions: SecurityOptions, ar: ModelAccessRule): Boolean = {
    // The id attribute is excluded. For an entity with only an id, the member set is empty, so
    // every rule counts as granting total read access.
    val memberUuids = entity
      .ownedMembers
      .filterNot(_.isIdAttribute)
      .map(_.id)
      .toSet

    if(securityOptions.checkReadAccessOnly) {
      memberUuids.forall(ar.readAllowedMembers.contains)
    }
    else{
      // Total write access also requires delete permission; write access to all members alone is
      // not enough.
      memberUuids.forall(ar.writeAllowedMembers.contains) && ar.deleteAllowed
    }
  }

}

trait FirstClassAccessRulesViewHelper extends AccessRulesViewHelper {
  protected def determineApplicableAccessRulesForTable(
      entity: ModelEntityType,
      userRoles: Set[String]): (List[ModelAccessRule], List[ModelAccessRule]) = {
    val applicableAccessRules = entity.applicableAccessRules(userRoles)
    // Both lists come from the same applicable rules. With one unconstrained rule among them, the
    // constrained list is empty.
    val accessRulesWithConstraint = onlyWhenAllAccessRulesHaveConstraints(applicableAccessRules)
    val accessRulesWithoutConstraint = determineAccessRulesWithoutConstraint(applicableAccessRules)
    (accessRulesWithoutConstraint, accessRulesWithConstraint)
  }
}

trait DerivedAccessRulesViewHelper extends AccessRulesViewHelper {

  protected def determineApplicableAccessRulesForMembers(userRoles: Set[String],
                                                         members: Seq[ResolvedMember],
                                                         entityType: ModelEntityType)(
                                                  f: List[ModelAccessRule] => List[ModelAccessRule]) = {
    // Curried so it can be passed partially applied to filter.
    def hasReadAllowedMember(id: UUID)(accessRule: ModelAccessRule): Boolean =
      accessRule.readAllowedMembers.contains(id)

    /**
      * This function should return the access rules that must be in action, given the 'entityType'
      * and a specific 'member' thereof, upon a read request by a user, given the 'userRoles'
      * @param entityType The [[ModelEntityType]] in question
      * @param member The [[ModelMemberType]] in question, asked for a read request.
      * @return List of [[ModelAccessRule]]
      */
    def determineAccessRules(entityType: ModelEntityType,
                             member: ModelMemberType): List[ModelAccessRule] = {
      val uuid = member.id
      entityType
        .applicableAccessRules(userRoles)
        .filter(hasReadAllowedMember(uuid))
    }

    // Every member is checked against the given entity type, not the member's parent or owner.
    // Each member yields its own rule list, and f is applied per member. Members whose list
    // becomes empty are dropped so they cannot empty the intersection. The result is the rules
    // common to all remaining members. For example, {r1, r2} and {r2} give {r2}. If no member
    // has rules left, the result is empty.
    members.map(m => determineAccessRules(entityType, m.member))
      .map(f)
      .filter(_.nonEmpty)
      .reduceOption(_ intersect _)
      .getOrElse(List.empty)
  }

  private def memberAccessRulesWithoutConstraint(roles: Set[String],
                                                 members: Seq[ResolvedMember],
                                                 entityType: ModelEntityType) =
    determineApplicableAccessRulesForMembers(roles, members, entityType)(determineAccessRulesWithoutConstraint)

  private def memberAccessRulesWithConstraint(roles: Set[String],
                                              members: Seq[ResolvedMember],
                                              entityType: ModelEntityType) =
    determineApplicableAccessRulesForMembers(roles, members, entityType)(onlyWhenAllAccessRulesHaveConstraints)

  /**
    * This function returns an View on access rules which applies to:
    * - the table itself
    * - OR any of the table's subtypes in the table inheritance.
    */
  protected def generateTableMemberAccessesView(ctxt: DerivedAccessRulesContext,
      table: ResolvedTable): TableAccessRuleView =
    generateTableAccessRuleView(table) { entityType =>
      (memberAccessRulesWithoutConstraint(ctxt.userRoles, Seq(ctxt.member), entityType),
        memberAccessRulesWithConstraint(ctxt.userRoles, Seq(ctxt.member), entityType))
    }
}

trait ColumnAccessRulesViewHelper extends AccessRulesViewHelper {
  /**
    * Given entity types and a set of user roles,
    * this functions filters the access rules which apply
    * and makes the decision if we are dealing with an object query or not.
    * This method is used when one wants to know all the access rules
    * that must be applied on a certain entity type.
    * @param entities The entities in question
    * @param userRoles The user roles which are in action.
    * @param queryOptions Specifies if one wants the column access rules
    * @return A list of applicable access rules for the entities.
    */
  protected def applicableColumnAccessRules(entities: List[ModelEntityType], userRoles: Set[String],
                                            queryOptions: QueryOptions): List[ModelAccessRule] = {
    val applicableAccessRules =
      entities.flatMap(_.applicableAccessRules(userRoles))

    if (queryOptions.isObjectQuery)
      applicableAccessRules
    else
      // For non-object queries, rules that allow reading no member are left out.
      applicableAccessRules.filter(_.readAllowedMembers.nonEmpty)
  }

  /**
    * This method generates the constraint data which applies to access rules for:
    * - read
    * - write
    * - delete
    * @param entityType The entity type.
    * @param userRoles The user roles.
    * @param queryOptions The query options. This includes information if we are dealing with an object
    *                     query or not.
    * @return The applicable access rules without constraints and those with constraints.
    */
  protected def generateConstraintsData(entityType: ModelEntityType,
                                        userRoles: Set[String],
                                        queryOptions: QueryOptions):
  (List[ModelAccessRule], List[ModelAccessRule]) = {
    // Partition keeps the input order in both halves; rules without a constraint come first in the
    // returned pair.
    val (accessRulesWithoutConstraints, accessRulesWithConstraints) =
      applicableColumnAccessRules(List(entityType),
        userRoles,
        queryOptions
      ).partition(_.constraintText.isEmpty)

    (accessRulesWithoutConstraints,
      accessRulesWithConstraints)
  }
}
