/*
 * Models a FETCH NEXT row-limit clause as a plan node that holds one expression.
 */
package com.dravivo.datastorage.query.plans

import com.dravivo.datastorage.oqltree.queryplans.{QueryPlan, UnaryNode}
import com.dravivo.datastorage.oqltree.expressions._

case class Fetch(fetchExpr: Expression) extends UnaryNode with QueryExpr {
  /**
   * Returns no child plan, so the fetch count lives only in fetchExpr.
   */
  override def child: Option[QueryPlan] = None

  override def toString() = q"FETCH NEXT $fetchExpr ROW ONLY"
}
