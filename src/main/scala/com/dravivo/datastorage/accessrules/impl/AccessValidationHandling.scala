/*
 * Checks a resolved query against the user's roles in two passes: entity access for every table
 * named in select FROM clauses, recursing into subqueries, then attribute access for security
 * members and directly aliased projections. A denied entity makes execute return false, while a
 * denied attribute throws SecurityRuntimeException naming the members.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.query.expressions.{Alias, Subquery}
import com.dravivo.datastorage.query.plans.Select.Projections
import com.dravivo.datastorage.query.plans.{Query, Relation, Select}
import com.dravivo.datastorage.query.resolved.{ResolvedMember, ResolvedTable}

import scala.language.postfixOps

class AccessValidationHandling(userRoles: Set[String])
    extends AccessValidationHandlingBase(userRoles) {

  def execute(query: Query): Boolean = {
    // && short-circuits, so the attribute check, which can throw, runs only after entity access
    // passes.
    EntityAccessVerifier(query) && AttributeAccessVerifier(query)
  }

  private object EntityAccessVerifier {
    def apply(query: Query): Boolean = {
      // Access needs just one granting rule on the entity or any subtype; an entity whose types
      // carry no rules is denied.
      def hasEntityAccess(entity: ModelEntityType): Boolean = {
        entity.withSubTypes
          .flatMap(_.accessRules)
          .exists(AccessRuleEx(_).hasAccess)
      }

      val relations = query.collectFromSelect { select =>
        select.fromClause.fold[List[Relation]](Nil)(_.relations)
      }
      relations forall {
        case ResolvedTable(entity, _, _) => hasEntityAccess(entity)
        // FROM-clause subqueries are checked recursively; any other relation kind passes.
        case Subquery(query, _)          => apply(query)
        case _                           => true
      }
    }
  }

  private object AttributeAccessVerifier {
    def apply(query: Query): Boolean = {
      val members = query.collectFromSelect(SecurityUtil.securityMembers) ++ aliasedMembers(query)
      // toSet drops duplicate members before the error message is built.
      val membersWithNoAccess = members filterNot hasAccess toSet

      if (membersWithNoAccess.nonEmpty) {
        val message = "No access rights for " + membersWithNoAccess.map(_.name).mkString(", ")
        throw new SecurityRuntimeException(message)
      }
      true
    }
  }

  /**
   * Picks members that are the direct target of an Alias in a projection, so renamed columns are
   * still checked.
   */
  private def aliasedMembers(query: Query): Seq[ResolvedMember] = {
    query.collect {
      case Projections(projections) =>
        projections collect {
          case Alias(member: ResolvedMember, _) => member
        }
    }.flatten
  }
}
