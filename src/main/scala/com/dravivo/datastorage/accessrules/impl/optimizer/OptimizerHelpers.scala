package com.dravivo.datastorage.accessrules.impl.optimizer

import cats.implicits._
import com.dravivo.datastorage.accessrules.impl.{InSubqueryOrExistsInfo, SubqueryInfo}
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.accessrules.{DerivedMemberAccessRulePredicate, FirstClassAccessRulePredicate, PredicateAccessRule}
import com.dravivo.datastorage.query.expressions.{And, Or, Predicate}
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.resolved.ResolvedTable

/** Helper functions concerned with finding information about existing (= already applied) access rules in a query's
  * predicate tree */
trait OptimizerHelpers {

  case class AppliedRules(resolvedTable: ResolvedTable, modelRules: Set[Model.ModelAccessRule])


  /** Returns a set of already applied rules for each table.
    */
  private[optimizer] def findAlreadyAppliedAccessRules(select: Select): Set[AppliedRules] = {
    // Without a where clause no rules are applied.
    select.whereClause.fold(Set.empty[AppliedRules])(w => findAlreadyAppliedAccessRules(w.condition))
  }

  /** Returns a set of already applied rules for each table.
    * Each AppliedRules contains all rules that have been found present for that table.
    * Does consider subqueries.
    */
  private[optimizer] def findAlreadyAppliedAccessRules(predicate: Predicate): Set[AppliedRules] =
    findAccessRulesInWhereClause(predicate) ++ findAccessRulesInSubqueries(predicate)


  private def findAccessRulesInWhereClause(predicate: Predicate): Set[AppliedRules] = predicate match {
    case And(operands) =>
      // Only direct operands are checked; operands that are not access-rule predicates contribute
      // nothing.
      operands.flatMap(determinePredicateRules(_)).toSet
    case pred          =>
      determinePredicateRules(pred).toSet
  }

  protected[optimizer] def findAccessRulesInSubqueries(predicate: Predicate): Set[AppliedRules] = predicate match {
    case InSubqueryOrExistsInfo(SubqueryInfo(outer, _, _, Some(condition))) =>
      findAlreadyAppliedAccessRules(condition) map {
        // Rules found inside the subquery condition are credited to the outer table.
        r => r.copy(resolvedTable = outer)
      }
    case And(operands)                                                      =>
      // Operands must be non-empty or reduce throws.
      operands.map(findAccessRulesInSubqueries).reduce(_ union _)
    case Or(operands)                                                       =>
      // A rule counts as applied through an Or only if every branch applies it; operands must be
      // non-empty or reduce throws.
      operands.map(findAccessRulesInSubqueries).reduce(_ intersect _)
    case _                                                                  =>
      Set()
  }


  protected[optimizer] def determinePredicateRules(predicate: Predicate): Option[AppliedRules] =
    determinePredicateRules(predicate, {
      case PredicateAccessRule(rt, _, rules) => (rt, rules)
    })

  protected[optimizer] def determineFirstClassPredicateRules(predicate: Predicate): Option[AppliedRules] =
    determinePredicateRules(predicate, {
      case FirstClassAccessRulePredicate(rt, _, rules) => (rt, rules)
    })

  protected[optimizer] def determineDerivedPredicateRules(predicate: Predicate): Option[AppliedRules] =
    determinePredicateRules(predicate, {
      case DerivedMemberAccessRulePredicate(rt, _, accessRules) => (rt, accessRules)
    })

  /** Collects the rules selected by the matcher; an Or only yields rules when every operand does, all on one table. */
  private def determinePredicateRules(predicate: Predicate,
                                      matcher: PartialFunction[PredicateAccessRule, (ResolvedTable, Seq[Model.ModelAccessRule])]): Option[AppliedRules] = {
    def rules(pred: Predicate): Option[AppliedRules] =
      pred match {
        // The matcher acts as an extractor, so only the predicate kind it selects counts.
        case matcher(rt, modelRules) =>
          Some(AppliedRules(rt, modelRules.toSet))
        case Or(operands)            =>
          operands.traverse(rules)
            .filter(_.map(_.resolvedTable).distinct.sizeIs == 1)
            .map(ars => AppliedRules(assertListEqual(ars.map(_.resolvedTable)), ars.map(_.modelRules).reduce(_ union _)))
        case _                       => None
      }

    rules(predicate)
  }

  private def assertListEqual[A](xs: List[A]): A = {
    // An empty list fails this pattern with a MatchError.
    val h :: t = xs
    require(t.forall(_ == h))
    h
  }

}
