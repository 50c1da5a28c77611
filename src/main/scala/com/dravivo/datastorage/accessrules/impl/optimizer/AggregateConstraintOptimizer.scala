package com.dravivo.datastorage.accessrules.impl.optimizer

import com.dravivo.datastorage.oqltree.rules.Rule
import com.dravivo.datastorage.query.expressions.{Alias, Case, Predicate, When}
import com.dravivo.datastorage.query.plans.{Query, Select}

object AggregateConstraintOptimizer extends Rule[Query] with OptimizerHelpers {

  /** Strip access rules from the case expressions that have already been applied to aggregate function inputs
    * before the aggregation.
    */
  override def apply(query: Query): Query = query.transform {
    case s: Select =>
      val alreadyAppliedAccessRules = findAlreadyAppliedAccessRules(s)

      val newProjections = s.projections.map {
        // Only a CASE with None as its first field and exactly one WHEN is unwrapped; every other
        // projection passes through unchanged.
        case Alias(Case(None, Seq(When(predicate: Predicate, expr)), _), aliasName)
            // One already-applied derived rule is enough to drop the guard; the alias name is
            // kept.
            if determineDerivedPredicateRules(predicate).exists(alreadyAppliedAccessRules.contains) =>
          Alias(expr, aliasName)

        case other =>
          other
      }

      s.copy(projections = newProjections)
  }
}
