/*
 * Unary expression wrapping a named parameter. The child and the data type both come from that
 * parameter, and the extractor returns it.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}
import com.dravivo.datastorage.oqltree.types.DataType

trait RangeFn extends UnaryExpression {
  def rangeParam: NamedParameter
  override def child: Expression = rangeParam
  override def dataType: DataType = rangeParam.dataType
}

object RangeFn {
  def unapply(arg: RangeFn): Option[NamedParameter] = Some(arg.rangeParam)
}
