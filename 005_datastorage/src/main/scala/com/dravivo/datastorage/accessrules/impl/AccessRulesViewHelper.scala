package com.dravivo.datastorage.accessrules.impl

import java.util.UUID

import com.dravivo.datastorage.accessrules.SecurityOptions
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.model.Model._
import com.dravivo.datastorage.oqltree.expressions.AttributeReference
import com.dravivo.datastorage.query.resolved._

trait AccessRulesViewHelper {

  implicit class ModelEntityTypeEx(entity: ModelEntityType) {
    def applicableAccessRules(userRoles: Set[String]): List[ModelAccessRule] =
      entity.accessRules.filter(_.isApplicable(userRoles))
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
    * write and delete access, to all members of the table's entity.
    * @param table ResolvedTable, which provides the entityType which contains the Dravivo Model
    *              Entity/Association this table was based on.
    * @param securityOptions SecurityOptions, which indicate if one only wants read access
    *                        or readwrite(delete included) queries.
    * @param ar The current access rule considered for totalReadOption and totalWriteOption access
    * @return boolean,
    *         true if the access rule provides total access (read-only or readwrite included delete option)
    *         false otherwise
    */
  protected def hasAllRights(table: ResolvedTable,
      securityOptions: SecurityOptions)(ar: ModelAccessRule): Boolean = {
    // The id attribute is excluded. For an entity with only an id, the member set is empty, so
    // every rule counts as granting total read access.
    val memberUuids = table.entityType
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
      etc: ResolvedTableInheritanceInfo,
      userRoles: Set[String]): (List[ModelAccessRule], List[ModelAccessRule]) = {
    val applicableAccessRules = etc.resolvedTable.entityType.applicableAccessRules(userRoles)
    // Both lists come from the same applicable rules. With one unconstrained rule among them, the
    // constrained list is empty.
    val accessRulesWithConstraint = onlyWhenAllAccessRulesHaveConstraints(applicableAccessRules)
    val accessRulesWithoutConstraint = determineAccessRulesWithoutConstraint(applicableAccessRules)
    (accessRulesWithoutConstraint, accessRulesWithConstraint)
  }

  /**
    * This function checks that no access rule with a constraint grants total rights,
    * neither to the given table nor to any of its subtypes in the table inheritance.
    * @param securityOptions SecurityOptions, which indicate if one only wants read access
    *                        or readwrite(delete included) queries.
    * @param tiar TableInheritanceAccessRuleView which provides all the flattened
    *             access rules of the table and its subclasses.
    *             It also provides the given table, which is queried, as ResolvedTable
    * @return boolean,
    *         true if no access rule with a constraint provides total access
    *         (read-only or readwrite included delete option)
    *         false otherwise
    */
  protected def noAccessRuleHasAllRights(
      securityOptions: SecurityOptions)(tiar: TableInheritanceAccessRuleView): Boolean = {
    val TableInheritanceAccessRuleView(_, rt, _, _, arsWithConstraint, subTypeConstraints) = tiar

    // Recursive: true only if no constrained rule grants total rights on this table and none does
    // so on any subtype at any depth.
    !arsWithConstraint.exists(hasAllRights(rt, securityOptions)) &&
      subTypeConstraints.forall(noAccessRuleHasAllRights(securityOptions))
  }
}

trait DerivedAccessRulesViewHelper extends AccessRulesViewHelper {

  protected def filter(items: List[ModelAccessRule], alreadySpecifiedAccessRules: Set[ModelAccessRule]) =
    // The set is used as a predicate, removing every rule it contains.
    items.filterNot(alreadySpecifiedAccessRules)

  protected def determineApplicableAccessRulesForMembers(userRoles: Set[String],
                                                         members: Seq[AttributeReference],
                                                         relation: RootLevelDomainElement)(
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

    // associations owned by their parent are checked on the parent, other associations on their owner
    def toMemberAccessRules(mayBeEntityType: Option[ModelEntityType] = None) =
      // Each member yields its own rule list, and f is applied per member. Members whose list
      // becomes empty are dropped so they cannot empty the intersection. The result is the rules
      // common to all remaining members. For example, {r1, r2} and {r2} give {r2}. If no member
      // has rules left, the result is empty.
      members.collect {
        case ResolvedAttribute(a, _) => determineAccessRules(mayBeEntityType.getOrElse(a.parent), a)
        case ResolvedAssociation(a, _) if a.isOwnedBy(a.parent) =>
          determineAccessRules(mayBeEntityType.getOrElse(a.parent), a)
        case ResolvedAssociation(a, _) =>
          determineAccessRules(mayBeEntityType.getOrElse(a.owner), a)
      }
        .map(f)
        .filter(_.nonEmpty)
        .reduceOption(_ intersect _)
        .getOrElse(List.empty)

    relation match {
      // For a table, every member is checked against the table's entity type, not the member's
      // parent or owner.
      case r: ResolvedTable => toMemberAccessRules(Some(r.entityType))
      case _                => toMemberAccessRules()
    }
  }

  private def memberAccessRulesWithoutConstraint(roles: Set[String],
                                                 members: Seq[AttributeReference],
                                                 rel: RootLevelDomainElement) =
    determineApplicableAccessRulesForMembers(roles, members, rel)(determineAccessRulesWithoutConstraint)

  private def memberAccessRulesWithConstraint(roles: Set[String],
                                              members: Seq[AttributeReference],
                                              rel: RootLevelDomainElement) =
    determineApplicableAccessRulesForMembers(roles, members, rel)(onlyWhenAllAccessRulesHaveConstraints)

  private def allAccessRules(tiv: TableInheritanceAccessRuleView): List[ModelAccessRule] =
    // Flattens this level and all subtype levels; callers that only need membership convert the
    // result to a set.
    tiv.accessRulesWithConstraint ::: tiv.accessRulesWithoutConstraint ::: tiv.subTypeConstraints.flatMap(
      allAccessRules)

  /**
    * This function returns an View on access rules which applies to:
    * - the association table itself (ie the DA row itself)
    * - OR any of the 2 other tables joined with. (ie, the 2 other tables rows related to the DA)
    */
  protected def generateAssocTableMemberAccessesView(ctxt: DerivedAccessRulesContext)(
      info: AssociationTableInfo): AssociationTableAccessRuleView = {
    val accessRulesWithConstraint = memberAccessRulesWithConstraint(ctxt.userRoles, ctxt.members, info.associationTable)

    val finalAccessRulesWithConstraint =
      // Same rule as for tables, but compared as lists: if any already-applied rule is missing
      // from the computed list, the full list is kept unfiltered.
      if (ctxt.alreadyAppliedAccessRules.toList.diff(accessRulesWithConstraint).nonEmpty)
        accessRulesWithConstraint
      else
        filter(accessRulesWithConstraint, ctxt.alreadyAppliedAccessRules)

    AssociationTableAccessRuleView(info.associationTable, finalAccessRulesWithConstraint)
  }

  /**
    * This function returns an View on access rules which applies to:
    * - the table itself
    * - OR any of the table's subtypes in the table inheritance.
    */
  protected def generateTableMemberAccessesView(ctxt: DerivedAccessRulesContext)(
      info: ResolvedTableInheritanceInfo): TableInheritanceAccessRuleView = {
    def memberAccessesViewUnfiltered(rti: ResolvedTableInheritanceInfo): TableInheritanceAccessRuleView =
      TableInheritanceAccessRuleView(
        mainQueryTable = rti.mainQueryTable,
        resolvedTable = rti.resolvedTable,
        constraint = rti.constraint,
        accessRulesWithoutConstraint =
          memberAccessRulesWithoutConstraint(ctxt.userRoles, ctxt.members, rti.resolvedTable),
        accessRulesWithConstraint = memberAccessRulesWithConstraint(ctxt.userRoles, ctxt.members, rti.resolvedTable),
        subTypeConstraints = rti.subTypeConstraints.map(memberAccessesViewUnfiltered)
      )

    def applyFilter(tarv: TableInheritanceAccessRuleView): TableInheritanceAccessRuleView = {
      tarv.copy(
        accessRulesWithoutConstraint = filter(tarv.accessRulesWithoutConstraint, ctxt.alreadyAppliedAccessRules),
        accessRulesWithConstraint = filter(tarv.accessRulesWithConstraint, ctxt.alreadyAppliedAccessRules),
        subTypeConstraints = tarv.subTypeConstraints.map(applyFilter)
      )
    }

    val accessRulesUnfiltered = memberAccessesViewUnfiltered(info)
    val unfilteredAccessRulesForAllTypes = allAccessRules(accessRulesUnfiltered).toSet
    // Filtering is skipped entirely when some already-applied rule is not among the rules found
    // for this table or its subtypes. Only when every already-applied rule reappears here are
    // those rules removed, at every inheritance level.
    if (ctxt.alreadyAppliedAccessRules.diff(unfilteredAccessRulesForAllTypes).nonEmpty)
      accessRulesUnfiltered
    else
      applyFilter(accessRulesUnfiltered)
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
    * @param table A resolved table which helps to extract the entity type.
    * @param userRoles The user roles.
    * @param queryOptions The query options. This includes information if we are dealing with an object
    *                     query or not.
    * @return The applicable access rules without constraints and those with constraints.
    */
  protected def generateConstraintsData(table: ResolvedTable,
                                        userRoles: Set[String],
                                        queryOptions: QueryOptions):
  (List[ModelAccessRule], List[ModelAccessRule]) = {
    val entityType = table.entityType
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
