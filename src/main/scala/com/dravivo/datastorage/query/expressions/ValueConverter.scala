/*
 * Converts a raw value to a target DataType; ValueExpr.convert takes one as an implicit.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.types.DataType

trait ValueConverter {
  def convert(value: Any, target: DataType) : Any
}
