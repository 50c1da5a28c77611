/*
 * Expression node holding one named parameter, printed as RANGEBEGIN(param).
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}

case class RangeBegin(rangeParam: NamedParameter) extends UnaryExpression with RangeFn {
  override def toString: String = s"RANGEBEGIN($rangeParam)"

  /**
   * The new child must be a NamedParameter, or the cast throws ClassCastException.
   */
  override protected def create(r: Expression): UnaryExpression = RangeBegin(r.asInstanceOf[NamedParameter])
}
