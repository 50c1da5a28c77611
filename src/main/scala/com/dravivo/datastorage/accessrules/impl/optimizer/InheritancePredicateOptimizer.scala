package com.dravivo.datastorage.accessrules.impl.optimizer

import com.dravivo.datastorage.oqltree.rules.Rule
import com.dravivo.datastorage.query.accessrules.{DerivedMemberAccessRulePredicate, PredicateAccessRule}
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.Query
import com.dravivo.datastorage.query.resolved.ResolvedTable
import com.dravivo.datastorage.utils.{RedundantPredicate, RedundantPredicateRemover}
import com.dravivo.shared.util.MiscUtils.MatchEx

object InheritancePredicateOptimizer extends Rule[Query] with RedundantPredicateRemover[Query] {

  override def markRedundantPredicates(query: Query): Query =
    query.transform {
      // The whole OR becomes the RedundantPredicate marker rather than a rewritten predicate.
      case Or(predicates) if optimizePredicates(predicates) => RedundantPredicate
    }

  /** Removes redundant type checks for inheritance.
    *
    * For entity A and subentities A1 and A2, the inheritance is equivalent to
    * Predicate(A1) OR Predicate(A2) OR Predicate(A)
    *
    * Hence, if we detect Predicate(A1) OR Predicate(A2) for subentities A1..An, we should
    * remove these predicates as the type check Predicate(A) is independent of subdomain.
    *
    * @param predicates the operands of an OR expression to optimize
    * @return true (as in, RedundantPredicate) if a condition is detected that makes the predicate redundant
    */
  private def optimizePredicates(predicates: List[Predicate]): Boolean = {
    def subMetaObjectPredicatesWithTables(
        par: PredicateAccessRule,
        maybeResolvedTable: Option[ResolvedTable]
    ): Option[(PredicateAccessRule, ResolvedTable)] =
      par.predicate.whenMatch {
        // A derived-member predicate counts under its own table, not the table named in its
        // IsInstanceOf check.
        case IsInstanceOf(rt, _) => par -> maybeResolvedTable.getOrElse(rt)
      }

    // Operands without an IsInstanceOf predicate are dropped here and do not block the match.
    val (subMetaObjectPredicates, tables) = predicates.flatMap {
      case par: DerivedMemberAccessRulePredicate =>
        subMetaObjectPredicatesWithTables(par, Some(par.rt))

      case par: PredicateAccessRule =>
        subMetaObjectPredicatesWithTables(par, None)

      case _ => None
    }.unzip

    // One for the base type plus the subtypes of each distinct table. If tables are A, A1 and A2,
    // A has subtypes A1 and A2, and those have none, the count is 3.
    val involvedTypesCount = tables.distinct
      .flatMap { rt =>
        rt.entityType.subTypes
      }
      .size + 1

    // All predicates on subtypes of X may be removed as long as there also a predicate on X.
    involvedTypesCount == subMetaObjectPredicates.size
  }
}
