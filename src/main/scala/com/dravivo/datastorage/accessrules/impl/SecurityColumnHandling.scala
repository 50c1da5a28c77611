package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.accessrules.{ConstraintExpressionGenerator, SecurityOptions}
import com.dravivo.datastorage.accessrules.impl.AccessRulesViewGenerator.ColumnAccessRulesViewer
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.rules.{Rule, RuleExecutor}
import com.dravivo.datastorage.query.accessrules.{AccessRule, ConditionalAccessRule, FullAccessRule}
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.plans.Select.Projections.WithFrom
import com.dravivo.datastorage.query.resolved.ResolvedTable
import com.dravivo.datastorage.query.schema.QuerySchema.EntityQuerySchema
import com.dravivo.datastorage.accessrules.impl.IncomingAssociationHelper._
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.query.schema.QuerySchema

/**
 * Rule executor that appends access-rule columns to the projections of each select, so the rules
 * can be evaluated per row.
 */
class SecurityColumnHandling(
  schema: EntityQuerySchema,
  queryOptions: QueryOptions,
  userRoles: Set[String],
  securityOptions: SecurityOptions,
  constraintGenerator: ConstraintExpressionGenerator,
  applyResultRestrictions: Boolean = true)
    extends AccessRuleHandlingBase(constraintGenerator)
    with ColumnAccessRulesViewHelper
    with RuleExecutor[Query] {

  private val addSecurityColumns = new AddSecurityColumns

  override protected val rules: Seq[Rule[Query]] = List(addSecurityColumns)

  private class AddSecurityColumns extends Rule[Query] {
    def apply(query: Query): Query = query transformSelect {
      case select @ (p WithFrom f) ⇒
        val extraSelectColumns = if (hasAggregates(p)) {
          //Note: Access Rules are not applied/grouped for select statements with aggregates.
          Nil
        } else {
          // Only the first relation of the FROM is checked; anything other than a resolved table
          // gets no security columns.
          f.relations.head match {
            case rt: ResolvedTable ⇒ generateCaseConstraints(rt)
            case _                 ⇒ Nil
          }
        }
        // Security columns go after the original projections, so existing column positions stay
        // the same.
        select.copy(projections = p ++ extraSelectColumns)
      // Selects without a FROM are returned unchanged.
      case select ⇒ select
    }
  }

  private def hasAggregates(expressionList: List[Expression]): Boolean = {
    expressionList exists {
      case _: AggregateExpr ⇒ true
      // Only top-level or directly aliased aggregates are detected here.
      case Alias(_: AggregateExpr, _) ⇒ true
      case _ ⇒ false
    }
  }

  private def generateCaseConstraints(rt: ResolvedTable): Seq[AccessRule] = {

    def convertToAccessRules(tableAccessRuleView: TableAccessRuleView): List[AccessRule] = {
      val mainQueryTable = tableAccessRuleView.mainQueryTable
      val subTypes = tableAccessRuleView.subTypes
      // This is an optimization for the common case: Entities without subtypes
      subTypes match {
        case List(view) ⇒
          // A lone view is assumed to carry no subtype predicate; any other shape makes this
          // destructuring throw a MatchError.
          val AccessRuleView(_, None, arsNoConstraints, arsWithConstraints) = view
          generateConstraints(mainQueryTable, arsNoConstraints, arsWithConstraints)

        case _ ⇒
          subTypes.flatMap { view ⇒
            val AccessRuleView(subType, constraint, arsNoConstraints, arsWithConstraints) = view
            generateSpecializationConstraints(mainQueryTable, subType, constraint, arsNoConstraints, arsWithConstraints)
          }
      }
    }

    val mainTableAccessRules = convertToAccessRules(ColumnAccessRulesViewer.toAccesses(ColumnAccessRulesContext(userRoles, queryOptions), rt))

    // Association rules follow the main table's rules in the projection order.
    mainTableAccessRules ++ incomingAssociationAccessRules(rt)

  }

  /**
   * A specialization is made on a (from) association, for which access rules also apply and which should be considered
   */
  private def incomingAssociationAccessRules(table: ResolvedTable): Seq[AccessRule] = {

    def incomingAssociationAccessRulesForSchema(associationSchema: QuerySchema.AssociationQuerySchema) = {
      val accessRules = accessRulesForSchema(associationSchema)
      groupAccessRules(accessRules).map {
        constraint =>
          val predicate = ConstraintEx(constraint).generateIncomingAssociationConstraint(table, associationSchema)
          ConditionalAccessRule(predicate, constraint.accessRules)
      }
    }

    schema.incomingAssociations(table).flatMap(incomingAssociationAccessRulesForSchema)
  }

  /**
   * A rule takes part only if it applies to the user's roles, lets the association be read and has
   * a constraint; unconstrained rules add no condition here.
   */
  private def accessRulesForSchema(associationSchema: QuerySchema.AssociationQuerySchema): Seq[Model.ModelAccessRule] = {
    associationSchema.childEntity.accessRules
      .filter(_.isApplicable(userRoles))
      .filter(_.readAllowedMembers.contains(associationSchema.association.id))
      .filter(_.constraintText.isDefined)
  }

  /**
   * Generate case expressions for a list of access rules
   *
   * @param rt                 The table to which the access rules must be applied
   * @param arsNoConstraints   The list of applicable access rules without constraints
   * @param arsWithConstraints The list of applicable access rules with constraints
   * @return The list of access rules for which constraints must be generated
   */
  private def generateConstraints(rt: ResolvedTable,
                                  arsNoConstraints: List[Model.ModelAccessRule],
                                  arsWithConstraints: List[Model.ModelAccessRule]): List[AccessRule] = {
    // The shortcut check ignores the group, so either every group becomes full access or none
    // does.
    groupAccessRules(arsWithConstraints).map { constraint =>
      // if this rule is allowed -> all access rules allowed
      if (canOptimizeCaseExpressions(rt.entityType, arsNoConstraints, arsWithConstraints)) {
        FullAccessRule(constraint.accessRules)
      } else {
        generateConditionalAccessRule(rt, constraint)
      }
    }
  }

  /**
   * Generate case expressions for a list of access rules for a specialization
   *
   * @param mainQueryTable        The table to which the access rules must be applied
   * @param subType               The specialization
   * @param maybeSubTypePredicate An expression that checks that the result is of the correct subType. None if all subtypes must be selected.
   * @param arsNoConstraints      The list of applicable access rules without constraints
   * @param arsWithConstraints    The list of applicable access rules with constraints
   * @return The list of access rules for which case expressions must be generated
   */
  private def generateSpecializationConstraints(mainQueryTable: ResolvedTable,
                                                subType: Model.ModelEntityType,
                                                maybeSubTypePredicate: Option[IsInstanceOf],
                                                arsNoConstraints: List[Model.ModelAccessRule],
                                                arsWithConstraints: List[Model.ModelAccessRule]): List[AccessRule] = {
    val queryEntityWithSubTypes = mainQueryTable.entityType.withSubTypes
    // The shortcut for a subtype is judged against the applicable rules of the whole hierarchy,
    // not only this subtype's constrained rules.
    val applicableArs = applicableColumnAccessRules(queryEntityWithSubTypes, userRoles, queryOptions)

    // Computed once outside the loop because it does not depend on the group being mapped.
    val optimizeCaseExpressions = canOptimizeCaseExpressions(subType, arsNoConstraints, applicableArs)

    groupAccessRules(arsWithConstraints).map { constraint =>
      if (optimizeCaseExpressions) {
        FullAccessRule(constraint.accessRules)
      } else {
        val conditionalAccessRule = generateConditionalAccessRule(mainQueryTable, constraint, maybeSubType = Some(subType))
        maybeSubTypePredicate.map { subTypePredicate =>
          // ANDing the subtype check in front limits the constraint to rows of that subtype; with
          // None it applies to all subtypes.
          conditionalAccessRule.copy(predicate = And(subTypePredicate, conditionalAccessRule.predicate))
        }.getOrElse(conditionalAccessRule)
      }
    }
  }

  /**
   * With result restrictions on, every group may be marked full access in two cases. The first is
   * when no unconstrained rule applies, every constrained rule grants all rights and the query is
   * not retrieve-only. The second is when any unconstrained rule grants all rights. With
   * restrictions off, only the second case counts.
   */
  private def canOptimizeCaseExpressions(
    subType: Model.ModelEntityType,
    arsNoConstraints: List[Model.ModelAccessRule],
    arsWithConstraints: List[Model.ModelAccessRule]): Boolean = {

    def hasAllRightsForSecurityOptions(rule: Model.ModelAccessRule) = hasAllRights(subType, securityOptions, rule)

    if (applyResultRestrictions) {
      (arsNoConstraints.isEmpty && arsWithConstraints.forall(hasAllRightsForSecurityOptions) && !securityOptions.retrieveOnlyRights) ||
        arsNoConstraints.exists(hasAllRightsForSecurityOptions)
    } else {
      arsNoConstraints.exists(hasAllRightsForSecurityOptions)
    }
  }

  /**
   * Generate a conditional access rule (using a case expression)
   *
   * @param table        The table to which the constraint must be applied
   * @param constraint   The constraints that must be grouped in the case expression
   * @param maybeSubType The subtype for whom this case expression is relevant
   */
  private def generateConditionalAccessRule(table: ResolvedTable, constraint: Constraint, maybeSubType: Option[ModelEntityType] = None): ConditionalAccessRule = {
    // The subtype's rules are checked against the main query table when a subtype is given.
    val entity = maybeSubType.getOrElse(table.entityType)
    val predicate = ConstraintEx(constraint).generateConstraint(table, entity, useCaseExpression = true)
    ConditionalAccessRule(predicate, constraint.accessRules)
  }

}
