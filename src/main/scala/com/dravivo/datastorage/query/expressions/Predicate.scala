/*
 * Mix-in for expressions that yield truth values: their data type is always Boolean.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

trait Predicate extends Expression {
  override def dataType: DataType = DataTypes.Boolean
}
