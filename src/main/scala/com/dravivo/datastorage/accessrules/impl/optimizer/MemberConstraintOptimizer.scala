/*
 * Marks conjuncts that another conjunct implies as RedundantPredicate, only in selects with a FROM
 * and an And-shaped WHERE. Implication compares the rules each predicate is found to apply.
 */
package com.dravivo.datastorage.accessrules.impl.optimizer

import com.dravivo.datastorage.oqltree.rules._
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._

import com.dravivo.datastorage.utils.{RedundantPredicate, RedundantPredicateRemover}

object MemberConstraintOptimizer extends Rule[Query] with RedundantPredicateRemover[Query] with OptimizerHelpers {
  override def markRedundantPredicates(query: Query): Query =
    query.transform() {
      // Match on FROM to make sure we only handle the new style queries
      case op @ Select.WithFrom.AndWhere(_, Where(And(operands))) =>
        op.where(And(transformOperands(operands)))
    }

  private def transformOperands(operands: List[Predicate]): List[Predicate] = {
    operands match {
      case Nil => Nil
      case head :: tail =>
        // The tail is marked first, so the head is compared against an already marked newTail.
        val newTail = transformOperands(tail) map {
          // Operands that are implied by head are redundant
          case p if isImpliedBy(p, head) => RedundantPredicate
          case p => p
        }

        val newHead =
          // With equal operands a and b, a marks b, and a stays unless something else still in
          // newTail implies it.
          if(newTail exists(isImpliedBy(head, _)))
            RedundantPredicate
          else
            head

        newHead :: newTail
    }
  }

  private def isImpliedBy(pred1: Predicate, pred2: Predicate): Boolean = {
    (for {
      AppliedRules(rt1, rules1) <- determinePredicateRules(pred1)
      AppliedRules(rt2, rules2) <- determinePredicateRules(pred2)
    } yield rt1 == rt2 && (rules2 diff rules1).isEmpty) getOrElse false
  }
}
