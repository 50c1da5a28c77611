/*
 * Supports access-rule handlers in two ways. groupAccessRules merges rules that share a constraint
 * text, and the implicit ConstraintEx lets each resulting Constraint build its predicate through
 * the generator passed to the constructor.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.accessrules.ConstraintExpressionGenerator
import com.dravivo.datastorage.model.Model.{ModelAccessRule, ModelEntityType}
import com.dravivo.datastorage.query.expressions.Predicate
import com.dravivo.datastorage.query.resolved.ResolvedTable
import com.dravivo.datastorage.query.schema.QuerySchema.AssociationQuerySchema
import com.dravivo.shared.util.SeqEx._

abstract class AccessRuleHandlingBase(constraintGenerator: ConstraintExpressionGenerator) {

  /**
   * One constraint per distinct constraint text, with the rules that share it, in the order of the
   * text's first rule; rules without a constraint are left out.
   */
  def groupAccessRules(accessRules: Seq[ModelAccessRule]): List[Constraint] =
    // For example, rules A with text x, B without a text, C with y and D with x give Constraint(x,
    // A, D) and then Constraint(y, C).
    accessRules
      .flatMap(rule => rule.constraintText.map(_ -> rule))
      .groupByPreserving(_._1)
      .map { case (constraintText, rules) => Constraint(constraintText, rules.map(_._2)) }
      .toList

  /**
   * Both methods pass on only the constraint's text, not its rules.
   */
  implicit class ConstraintEx(constraint: Constraint) {
    def generateConstraint(table: ResolvedTable, entity: ModelEntityType, useCaseExpression: Boolean): Predicate =
      constraintGenerator.getConstraintAsExpr(constraint.constraintText, table, entity, useCaseExpression)

    def generateIncomingAssociationConstraint(table: ResolvedTable, associationSchema: AssociationQuerySchema): Predicate =
      constraintGenerator.getIncomingAssociationConstraintAsExpr(constraint.constraintText, table, associationSchema)
  }
}
