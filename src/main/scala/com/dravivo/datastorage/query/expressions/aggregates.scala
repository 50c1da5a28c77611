/*
 * Base for aggregate functions over one child expression. The result type is the child's type, and
 * the flag records whether DISTINCT was requested.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}
import com.dravivo.datastorage.oqltree.types.DataType

abstract class AggregateExpr(val symbol: String, val distinct : Boolean) extends UnaryExpr(symbol) {
  override def dataType: DataType = child.dataType
  override def toString() = q"$symbol([${if(distinct) Some("DISTINCT") else None} ]$child)"

  def copyAggregateExpr(child: Expression): AggregateExpr

  /**
   * Rebuilding the node after its child changes goes through copyAggregateExpr, so each subclass
   * decides how it is copied.
   */
  override protected def create(c: Expression): UnaryExpression = copyAggregateExpr(c)
}

object AggregateExpr {
  def unapply(expr: AggregateExpr): Option[(Expression, Boolean)] = Some((expr.child, expr.distinct))
}
