/*
 * Expression node holding one named parameter, printed as RANGEEND(param).
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}

case class RangeEnd(rangeParam: NamedParameter) extends UnaryExpression with RangeFn {

  override def toString: String = s"RANGEEND($rangeParam)"

  /**
   * Any child other than a NamedParameter fails the cast with ClassCastException.
   */
  override protected def create(r: Expression): UnaryExpression = RangeEnd(r.asInstanceOf[NamedParameter])
}
