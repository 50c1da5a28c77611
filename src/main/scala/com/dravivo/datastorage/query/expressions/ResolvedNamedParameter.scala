/*
 * A named parameter that carries its bound value; copyValue rebinds it under the same name.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions._

case class ResolvedNamedParameter(name: String, val value: Any) extends LeafExpression with NamedParameter {
  override def copyValue(newValue: Any): ValueExpr = copy(value = newValue)
}
