/*
 * Declares the contract for turning a constraint string into a query Predicate. It can build one
 * for a resolved table and entity subtype, or for an incoming association.
 */
package com.dravivo.datastorage.accessrules

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.expressions.Predicate
import com.dravivo.datastorage.query.resolved.ResolvedTable
import com.dravivo.datastorage.query.schema.QuerySchema.AssociationQuerySchema

object ConstraintExpressionGenerator {
  /**
   * A plain alias, so any String is accepted wherever a Constraint is expected.
   */
  type Constraint = String
}

/**
  * Generate a Query expression based on a XPath constraint
  */
trait ConstraintExpressionGenerator {
  import ConstraintExpressionGenerator._

  def getConstraintAsExpr(constraint: Constraint,
                          table: ResolvedTable,
                          subType: Model.ModelEntityType,
                          useCorrelatedSubquery: Boolean): Predicate

  /**
   * Takes the association's query schema in place of a subtype and correlation flag.
   */
  def getIncomingAssociationConstraintAsExpr(constraint: Constraint,
                                             table: ResolvedTable,
                                             associationSchema: AssociationQuerySchema): Predicate
}
