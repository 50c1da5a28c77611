package com.dravivo.datastorage.oqltreemodelenricher.impl

import com.dravivo.datastorage.oqltree.{AnalysisException}
import com.dravivo.datastorage.oqltree.analysis.TypeCheckResult.TypeCheckFailure
import com.dravivo.datastorage.oqltree.expressions.Star
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.query.expressions.{Attr}
import com.dravivo.datastorage.query.plans.{Join, Table}

/**
 * Checks that a query plan is fully resolved and that its expressions have valid input types,
 * and marks the checked plan as analyzed.
 */
trait CheckAnalysis {

  /**
   * Override to provide additional checks for correct analysis.
   * These rules will be evaluated after our built-in check rules.
   */
  val extendedCheckRules: Seq[QueryPlan => Unit] = Nil

  protected def failAnalysis(msg: String): Nothing = {
    throw new AnalysisException(msg)
  }

  def checkAnalysis(plan: QueryPlan): Unit = {
    // We transform up and order the rules so as to catch the first possible failure instead
    // of the result of cascading resolution failures.
    plan.foreachUp {

      // Sub-plans already marked analyzed are not checked again.
      case p if p.analyzed // Skip already analyzed sub-plans
      => {}

      case p: QueryPlan =>{
        p.transformExpressionsUp {
          case a: Attr if !a.resolved =>
            a.failAnalysis(s"Cannot resolve attribute '${a.toString}'.")
          case s: Star if !s.resolved =>
            s.failAnalysis(s"Cannot resolve star '${s.toString}'.")
          // Listed after the attribute and star cases, so unresolved references report as such
          // rather than as type mismatches.
          case e: com.dravivo.datastorage.oqltree.expressions.Expression if e.checkInputDataTypes().isFailure =>
            e.checkInputDataTypes() match {
              case TypeCheckFailure(message) =>
                e.failAnalysis(
                  s"cannot resolve expression '${e.toString}' due to " +
                  s"data type mismatch: $message")
            }
        }

        p match {
          case p: Table
          if !p.resolved =>
            p.failAnalysis(s"Cannot resolve table '${p.toString}'.")

          case p: Join
            if !p.resolved =>
            p.failAnalysis(s"Cannot resolve join '${p.toString}'.")

          case _ =>
        }
      }
    }

    // Extended rules run on the whole plan only after every built-in check has passed.
    extendedCheckRules.foreach(_(plan))
    // Nodes are marked only after all checks pass; any failure throws first and leaves the plan
    // unmarked.
    plan.foreach(_.setAnalyzed())
  }
}
