/*
 * Holds a predicate derived from model access rules, together with the resolved table it applies
 * to and the rules it came from.
 */
package com.dravivo.datastorage.query.accessrules

import com.dravivo.datastorage.query.expressions.Predicate
import com.dravivo.datastorage.query.resolved.ResolvedTable
import com.dravivo.datastorage.model.Model.ModelAccessRule

/**
  * A predicate which is derived due member access rules.
  *
  */
case class DerivedWhereMemberAccessRulePredicate(rt: ResolvedTable, predicate: Predicate, accessRules: Seq[ModelAccessRule])
  extends AccessRule with PredicateAccessRule {

  /**
   * Prints the inherited string form, then the predicate between start and end marker lines, each
   * on its own line.
   */
  override def toString() = "DerivedRules(s): " + super.toString + "\n----DerivedPredicate----\n" + predicate + "\n----End of DerivedPredicate----\n"
}
