/*
 * Checks that a plan is fully resolved, walking it children first. It throws AnalysisException at
 * the first leftover attribute, star, table, join or expression whose input types fail their
 * check. Only when the walk passes do extendedCheckRules run, in order, on the whole plan.
 */
package com.dravivo.datastorage.modelresolver.impl

import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.analysis.{TypeCheckResult, UnresolvedStar}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.query.expressions.Attr
import com.dravivo.datastorage.query.plans.{Join, Table}

trait CheckModelResolution {

  /**
   * Empty by default, and an implementer may override it to add further checks.
   */
  val extendedCheckRules: Seq[QueryPlan => Unit] = Nil

  /**
   * Returning Nothing lets each match arm below call this in any typed position.
   */
  protected def failAnalysis(msg: String): Nothing = {
    throw new AnalysisException(msg)
  }

  def checkModelResolution(plan: QueryPlan): Unit = {
    plan.foreachUp {
      // A plain Attr, Table or Join still present in the plan counts as unresolved.
      case attr: Attr =>
        failAnalysis(s"Cannot resolve attribute '${attr.toString}'.")

      case u: UnresolvedStar =>
        failAnalysis(s"Cannot resolve star '${u.toString}'.")

      case expr: Expression if expr.checkInputDataTypes().isFailure =>
        // The guard already saw a failure, so this match only extracts its message.
        expr.checkInputDataTypes() match {
          case TypeCheckResult.TypeCheckFailure(message) =>
            failAnalysis(s"Cannot resolve expression '${expr.toString}' due to data type mismatch: $message")
        }

      case table: Table =>
        failAnalysis(s"Cannot resolve table '${table.toString}'.")

      case join: Join =>
        failAnalysis(s"Cannot resolve join '${join.toString}'.")

      case _ => // Analysis successful!
    }

    // Reached only if no node above threw.
    extendedCheckRules.foreach(_ (plan))

  }
}
