package com.dravivo.datastorage.accessrules.impl.optimizer

import com.dravivo.datastorage.accessrules.impl.SecurityUtil
import com.dravivo.datastorage.oqltree.rules.Rule
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._

/**
  * Simplifies security constraints in the order by clause that are already implied by the access rules in the WHERE clause.
  */
object OrderByConstraintOptimizer extends Rule[Query] with OptimizerHelpers {
  override def apply(query: Query): Query = {
    val selects = query.collectFromSelect(x => List(x))
    val accessRulesPerSelect = selects.map(findAlreadyAppliedAccessRules)
    // A rule counts only if every select already applies it, because the ORDER BY covers all of
    // them. With no selects the set is empty, so nothing is unwrapped.
    val whereClauseAccessRules = accessRulesPerSelect.reduceOption(_ intersect _).getOrElse(Set.empty)

    SecurityUtil.transformOrderBy(query) { case
      // (CASE WHEN 1==1 THEN member1 ELSE NULL END)
      Case(None, Seq(When(p: Predicate, member)), _)
        // derived from accessRule defined in WHERE clause
        if determineDerivedPredicateRules(p).exists(whereClauseAccessRules.contains) => member
    }
  }

}
