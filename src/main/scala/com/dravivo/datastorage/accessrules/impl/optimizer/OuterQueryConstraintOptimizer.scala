package com.dravivo.datastorage.accessrules.impl.optimizer

import com.dravivo.datastorage.accessrules.SecurityOptions
import com.dravivo.datastorage.accessrules.impl.AccessRulesViewHelper
import com.dravivo.datastorage.oqltree.rules.Rule
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.utils.{RedundantPredicate, RedundantPredicateRemover}

/**
  * Removes redundant security constraints from WHERE clause, which are implied by security constraints in the outer query's WHERE clause.
  * Note that it currently only removes constraints that are exactly matching (they must be an exact match of an access rule's XPath expression).
  */
class OuterQueryConstraintOptimizer(securityOptions: SecurityOptions) extends Rule[Query] with RedundantPredicateRemover[Query] with OptimizerHelpers with AccessRulesViewHelper {

  override def markRedundantPredicates(query: Query): Query = {
    query.transform {
      // Only a select whose WHERE clause is a top-level And is matched here; it is rewritten
      // operand by operand.
      case select@Select.WithFrom.AndWhere(_, Where(And(operands))) =>
        /* Access rules applied in any subqueries */
        val accessRulesInSubqueries = operands.flatMap(findAccessRulesInSubqueries)

        // With no access rules found in subqueries, no operand can match, so the select is
        // returned without rebuilding its WHERE clause.
        if(accessRulesInSubqueries.nonEmpty) {
          val newOperands = operands.map { op =>
            // Only consider predicates whose access rules all have all rights
            val outerPredicateRules = determinePredicateRules(op).filter(ars => ruleSetHasAllRights(ars))
            // Does this operand have an exact matching rule in a subquery: if so, eliminate
            if(outerPredicateRules.exists(accessRulesInSubqueries.contains))
              RedundantPredicate
            else
              op
          }
          select.where(And(newOperands))
        }
        else {
          select
        }
    }
  }

  /**
   * An empty modelRules set counts as having all rights, because forall holds on an empty
   * collection.
   */
  private def ruleSetHasAllRights(ars: AppliedRules): Boolean = {
    ars.modelRules.forall(ar => hasAllRights(ar.parent, securityOptions, ar))
  }
}
