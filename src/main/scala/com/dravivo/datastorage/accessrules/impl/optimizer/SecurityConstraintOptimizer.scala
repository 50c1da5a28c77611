/*
 * Gathers the security simplification rules into the rule set that the RuleExecutor base applies
 * to a Query, and builds the one rule that needs the given security options.
 */
package com.dravivo.datastorage.accessrules.impl.optimizer

import com.dravivo.datastorage.accessrules.SecurityOptions
import com.dravivo.datastorage.oqltree.rules.{Rule, RuleExecutor}
import com.dravivo.datastorage.query.plans.Query

/**
  * Removes redundant constraints and simplifies the query where possible.
  */
class SecurityConstraintOptimizer(securityOptions: SecurityOptions) extends RuleExecutor[Query] {
  /**
   * Kept in a field so every call to rules returns this same instance.
   */
  private val outerQueryConstraintOptimizer = new OuterQueryConstraintOptimizer(securityOptions)

  // Ruleset
  override protected def rules: Seq[Rule[Query]] = {
    // Rules are handed over in this order, so OrderByConstraintOptimizer comes after the rules
    // that rewrite WHERE clauses.
    Seq(
      TrivialEqualityOptimizer,
      outerQueryConstraintOptimizer,
      InheritancePredicateOptimizer,
      MemberConstraintOptimizer,
      AggregateConstraintOptimizer,
      OrderByConstraintOptimizer
    )
  }
}
