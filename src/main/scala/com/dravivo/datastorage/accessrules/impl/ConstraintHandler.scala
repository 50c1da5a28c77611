/*
 * Enforces role-based access rules on a query plan by running four rule batches in order, each
 * repeated until the plan stops changing. The first batch records every table the plan reads into
 * a shared set, and the later batches all read that set. The second and third batches replace the
 * whole plan with DeniedSelect when the user's roles or attribute read rights do not cover it. The
 * last batch adds one security column per constrained rule and, when result restrictions apply, a
 * filter built from the rules' constraints. The collected tables, the lazily built columns and the
 * columnsAdded flag are instance state, so each handler instance serves a single query.
 */
package com.dravivo.datastorage.accessrules.impl

import java.util.concurrent.atomic.AtomicInteger

import com.dravivo.datastorage.accessrules.AccessRule.ConstraintDetails
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.accessrules.SecurityOptions
import com.dravivo.datastorage.dependentqueries.QueryExpressionType
import com.dravivo.datastorage.dependentqueries.QueryExpressionType._
import com.dravivo.datastorage.model.Model.{ModelAccessRule, ModelMemberType, SubMetaObjectNameAttrName, IdAttributeName}
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.rules.Rule
import com.dravivo.datastorage.oqltree.rules.RuleExecutor
import com.dravivo.datastorage.query.accessrules._
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedTable, ResolvedJoin}
import com.dravivo.logging.ILogNode

import scala.collection.mutable

object ConstraintHandler {
  private val rnd = new java.util.Random()

  /**
   * The result lies between 100000 and about 1e10, as a decimal string; for example, nextDouble
   * 0.5 gives 100000 + 4999950000 = 5000050000.
   */
  def randomId():String = (100000.0 + rnd.nextDouble() * 9.9999E9).toLong.toString
}

/**
  * Applies access rules with XPath constraints to the query.
  */
class ConstraintHandler (
  userRoles: Set[String], 
  securityOptions: SecurityOptions,
  getConstraintAsExpr: ModelAccessRule => Option[ConstraintDetails],
  applyResultRestrictions: Boolean = true,
  randomId: () => String = ConstraintHandler.randomId 
)(implicit logger: ILogNode)
    extends RuleExecutor[QueryPlan] {
  /**
   * Feeds the "__sec_N" alias names, so security columns get distinct names within one handler
   * instance.
   */
  private val uniqueId = new AtomicInteger()
  private val attributeIdName = IdAttributeName
  private val attributeSubMetaObjectName = SubMetaObjectNameAttrName

  /**
   * Association-id queries skip the rules entirely. Any other query returns None when the rules
   * end in DeniedSelect; otherwise the rewritten result is cast back to the input's runtime class.
   */
  def handle[A <: QueryExpr](query: A): Option[A] = {
    QueryExpressionType.apply(query) match {
      case _: AssociationIdQuery => Some(query)
      case GenericQuery | _: AssociationObjectQuery => 
        execute(query) match {
          case DeniedSelect => None
          case n            => Some(query.getClass.cast(n).asInstanceOf[A])
        }
    }
  }

  /**
   * CollectFromTables must come first because every later rule reads its tables. The val is lazy
   * because the rule instances it uses are declared further down and would still be null during
   * construction.
   */
  lazy val batches: Seq[Batch] =
    Seq(
      Batch("InfoCollecting", collectFromTables)(fixedPointStrategy),
      Batch("SecurityHandling", securityHandler)(fixedPointStrategy),
      Batch("AttributeAccessHandler", new AttributeAccessHandler)(fixedPointStrategy),
      Batch("ConstraintHandling", handleXPathConstraints)(fixedPointStrategy)
    )

  /**
   * Produces one generated value per applicable rule that has constraint text, in rule order, or
   * Nil when no rule has constraint text or shouldGenerate rejects the applicable rules.
   */
  private def processAccessRules[A](generate: (Boolean, ModelAccessRule) => A, shouldGenerate: List[ModelAccessRule] => Boolean = _ => true)(
      table: ResolvedTable): List[A] = {
    // The id attribute is left out, so rights are compared only over the entity's other owned
    // members.
    val memberUuids = table.entityType.ownedMembers.filter(_.name != attributeIdName).map(_.id).toSet
    val accessRules = table.entityType.accessRules.filter(_.isApplicable(userRoles))
    val (accessRulesWithConstraints, accessRulesWithoutConstraints) = accessRules.partition(_.constraintText.isDefined)

    // Full rights need an exact set match: the read-allowed members in read-only mode, and
    // otherwise the write-allowed members plus delete permission.
    def hasAllRights(ar: ModelAccessRule) =
      if (securityOptions.checkReadAccessOnly)
        memberUuids == ar.readAllowedMembers
      else
        memberUuids == ar.writeAllowedMembers && ar.deleteAllowed

    if (!shouldGenerate(accessRules) || accessRulesWithConstraints.isEmpty)
      Nil //no need to generate anything
    else {
      // Example: an unconstrained rule with full rights together with a constrained rule B makes
      // this true, so B's generated value carries the full-access flag.
      val fullAccessGranted = accessRulesWithoutConstraints.exists(hasAllRights)
      val canOptimizeCaseExpressions = accessRulesWithConstraints.forall(hasAllRights)
      val hasOnlyAccessRulesWithConstraints = accessRulesWithoutConstraints.isEmpty

      val hasAllMembersConstraintsAndReadAccess = hasOnlyAccessRulesWithConstraints && canOptimizeCaseExpressions

      for (accessRule <- accessRulesWithConstraints)
        yield {
          // fullAccessWithoutMemberConstraints: The access rules are combined in such a way that the user always has full access,
          //                                     so there are never cases in which the user has restricted access and should be limited to certain members.
          // hasAllMembersConstraintsAndReadAccess: All applicable access rules have constraints and each of them grants
          //                                        all rights on all members, so only the constraints themselves matter.
          val fullAccessWithoutMemberConstraints = fullAccessGranted || hasAllMembersConstraintsAndReadAccess
          generate(fullAccessWithoutMemberConstraints, accessRule)
        }
    }
  }

  private val collectFromTables = new CollectFromTables
  private val handleXPathConstraints = new HandleXPathConstraints
  private val securityHandler = new SecurityHandler

  def generateConstraint(accessRule: ModelAccessRule): ConstraintDetails = {
    // Throws when a rule has constraint text but no expression can be built for it.
    getConstraintAsExpr(accessRule).getOrElse(throw new IllegalArgumentException("Access rule does not have an XPath constraint!"))
  }

  type ConstraintCaseExpressionDetails = (Seq[ResolvedJoin], Alias)

  /**
   * Builds one aliased case column for each constrained rule of every collected table, paired with
   * the joins its constraint needs.
   */
  private def withCaseConstraints: Seq[ConstraintCaseExpressionDetails] = {
    def createCaseClause(createFullMemberAccess: Boolean, accessRule: ModelAccessRule): ConstraintCaseExpressionDetails = {
      // createFullMemberAccess: If True, the access rules are combined in such a way that the user always has full access,
      //                         so the case expression is always true and no constraint has to be generated.
      val (joins, predicate) =
        if (createFullMemberAccess) {
          (List.empty, Literal(true))
        } else {
          generateConstraint(accessRule)
        }

      val caseExpr = Alias(
        AccessRuleCase(
          Case(None, Seq(When(predicate, Literal(true))), if (!createFullMemberAccess) Some(Literal(false)) else None),
          accessRule
        ),
        s"__sec_${uniqueId.incrementAndGet()}"
      )
      (joins, caseExpr)
    }

    (for {
      table <- collectFromTables.tables
      caseExpression <- processAccessRules(createCaseClause)(table)
    }
      yield caseExpression).toSeq
  }

  /**
   * Returns the joins the constraints need and the child wrapped in a filter. For example, table
   * T1 with constrained rules c1 and c2 and table T2 with c3 give (c1 Or c2) And c3.
   */
  private def withWhereConstraints(child: Option[QueryExpr]): (List[ResolvedJoin], Option[QueryExpr]) = {
    def createWhereConstraints: Seq[(Seq[ResolvedJoin], Predicate)] = {
      def generateWhereClause(fullMemberAccess: Boolean, accessRule: ModelAccessRule): (Seq[ResolvedJoin], Predicate) = {
        generateConstraint(accessRule)
      }

      // A table's rows pass if any of its rules' constraints matches them.
      (for {
        table <- collectFromTables.tables
        // Only tables whose applicable rules all carry constraints are filtered, because an
        // unconstrained rule admits rows without any condition.
        criteria = processAccessRules(generateWhereClause, shouldGenerate = _.forall(_.constraintText.isDefined))(table)
        if criteria.nonEmpty
      }
        yield (criteria.flatMap(_._1), criteria.map(_._2).reduce[Predicate](Or.apply))).toSeq
    }

    val (extraJoins, whereConstraints) = createWhereConstraints.toList.unzip
    if (whereConstraints.isEmpty)
      (List.empty, child)
    else {
      val securityConstraint: Predicate = 
        // A row passes if each table's constraint matches it. The emptiness check above keeps
        // reduce from failing.
        whereConstraints.reduce[Predicate](And.apply)
      
      val newChild = child match {
        // An existing Where keeps its source, and its condition is ANDed with the security
        // predicate instead of being nested under a second Where.
        case Some(Where(condition, source)) => Where(And(condition, securityConstraint), source)
        case None                           => Where(securityConstraint)
        case _                              => Where(securityConstraint, child)
      }
      (extraJoins.flatten.distinct, Some(newChild))
    }
  }

  private class HandleXPathConstraints extends Rule[QueryPlan] {
    /**
     * This is evaluated on the first apply, after the collection batch has filled the tables.
     * Sorting by alias name is a string sort, so "__sec_10" comes before "__sec_2".
     */
    private[ConstraintHandler] lazy val (extraSelectJoins, extraSelectColumns) = withCaseConstraints.sortBy(_._2.name).unzip
    /**
     * Once set, every Select is returned unchanged. This stops fixed-point reruns from appending
     * the columns again and means only the first Select the transform rewrites gets them.
     */
    var columnsAdded = false

    def apply(plan: QueryPlan): QueryPlan = {
      plan.transformPlans() up {
        case select: Select if columnsAdded => select
        case Select(projections, child, distinct) =>
          columnsAdded = true;
          val fromWithConstrainedWhere = if (applyResultRestrictions) {
            child.map {
              case From(sources, source) =>
                val (extraWhereJoins, extraWhereClause) = withWhereConstraints(source)
                // The joins for the case columns and for the filter are merged, with duplicates
                // removed.
                val allExtraJoins = (extraSelectJoins.flatten ++ extraWhereJoins).distinct
                From(sources ++ allExtraJoins, extraWhereClause)
            }

          } else child.map {
            // The security columns can refer to the joins of their constraints.
            case From(sources, source) => From(sources ++ extraSelectJoins.flatten.distinct, source)
          }

          Select(
            projections ++ extraSelectColumns,
            fromWithConstrainedWhere,
            distinct
          )
      }
    }
  }

  private class SecurityHandler extends Rule[QueryPlan] {
    def apply(plan: QueryPlan): QueryPlan = {
      // For each table, this is the union of the roles named by all of its rules, whether or not
      // they apply to this user.
      val queryUserRoles = for {
        table <- collectFromTables.tables
      } yield table.entityType.accessRules.flatMap(_.userRoles).toSet

      // No collected tables, or a table with no matching role on any of its rules, means access
      // is denied.
      val accessGranted = queryUserRoles.nonEmpty && queryUserRoles.forall(_.intersect(userRoles).nonEmpty)
      if (applyResultRestrictions && !accessGranted) DeniedSelect else plan
    }
  }

  private class CollectFromTables extends Rule[QueryPlan] {
    /**
     * The set drops tables already seen on fixed-point reruns and keeps the order in which tables
     * were first found.
     */
    private[ConstraintHandler] val tables = mutable.LinkedHashSet[ResolvedTable]()

    def apply(plan: QueryPlan): QueryPlan = {
      plan.foreach {
        case t: ResolvedTable => tables += t
        case _ =>
      }

      plan
    }
  }

  private class AttributeAccessHandler extends Rule[QueryPlan] {
    /**
     * These attributes are readable regardless of any rule.
     */
    val systemAttributes = Seq(attributeIdName, attributeSubMetaObjectName)

    def apply(plan: QueryPlan): QueryPlan = {
      // A member is readable when some rule of its parent entity that shares a role with the user
      // lists the member's id as read-allowed.
      def hasAccess(member: ModelMemberType) =
        systemAttributes.contains(member.name) ||
        member.parent.accessRules
          .filter(_.userRoles intersect userRoles nonEmpty)
          .exists(_.readAllowedMembers contains member.id)

      def hasAccessToAttrs(treeNode: TreeNode[_]): Boolean = {
        treeNode match {
          case ResolvedAttribute(_, member) => hasAccess(member)
          case _ => true
        }
      }

      val canAccessAll =
        // Only attributes inside Where and GroupBy nodes are checked here; projections are not
        // inspected.
        plan forall {
          case where: Where => where.forall(hasAccessToAttrs)
          case groupBy: GroupBy => groupBy.forall(hasAccessToAttrs)
          case _ => true
        }

      if (applyResultRestrictions && !canAccessAll) DeniedSelect else plan
    }
  }
}
