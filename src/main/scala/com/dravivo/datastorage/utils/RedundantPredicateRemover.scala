package com.dravivo.datastorage.utils

import com.dravivo.datastorage.oqltree.transformations.Rule
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.accessrules.PredicateAccessRule
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.Select.WithFrom
import com.dravivo.datastorage.query.plans._

/**
  *
  * Removes predicates which are marked to be redundant and collapses expressions that are no longer necessary.
  * This transforms e.g.
  * {{{
  * SELECT \* FROM employees WHERE TRUE
  * }}}
  * Into
  * {{{
  * SELECT \* FROM Employees
  * }}}
  */
trait RedundantPredicateRemover[T <: TreeNode] extends Rule[T] {

  override def apply(plan: T): T = {
    // Marking must run first; removal only acts on predicates already marked.
    removeRedundantPredicates(markRedundantPredicates(plan))
  }

  def markRedundantPredicates(plan: T): T

  def removeRedundantPredicates(plan: T): T = {
    plan.transform {
      case select@WithFrom.AndWhere(_, Where(RedundantPredicate)) =>
        select.where(None)
      // general predicate collapsing
      case And(operands) =>
        // If no operands remain once the markers are filtered out, the whole conjunction is itself
        // redundant.
        And.maybeApply(operands.filterNot(_ eq RedundantPredicate)).getOrElse(RedundantPredicate)
      case Or(List(oldPredicate)) =>
        oldPredicate
      // A single redundant operand makes the whole disjunction redundant.
      case Or(operands) if operands.exists(_ eq RedundantPredicate) =>
        RedundantPredicate
      case PredicateAccessRule(_, RedundantPredicate, _) =>
        RedundantPredicate
      // Remove when statements with a redundant condition
      case Case(None, Seq(When(RedundantPredicate, newExpression)), _) =>
        newExpression
    }
  }
}
