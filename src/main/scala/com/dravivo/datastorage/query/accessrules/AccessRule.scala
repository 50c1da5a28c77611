/*
 * Abstract base for access-rule expression nodes, each typed Boolean.
 */
package com.dravivo.datastorage.query.accessrules

import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.types.{DataTypes, DataType}

abstract class AccessRule extends Expression {
  override def dataType: DataType = DataTypes.Boolean
  /**
   * String.valueOf turns a null nodeName into "null" before trimming.
   */
  override def simpleString: String = String.valueOf(nodeName).trim
}
