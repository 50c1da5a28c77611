package com.dravivo.datastorage.oqltree.types

import com.dravivo.datastorage.oqltree.expressions.Expression

/**
  * Super class for all types of OQL expressions
  */
abstract class AbstractDataType {
  /**
    * Name of the data type
    */
  private[oqltree] def simpleString: String

  /**
    * Checks if the data type accepts other data type
    *
    * @param other Data type to check
    */
  private[oqltree] def acceptsType(other: DataType): Boolean
}

protected[oqltree] abstract class AtomicType extends DataType

protected[oqltree] object AtomicType {
  /**
   * Matches an expression whose data type is atomic.
   */
  def unapply(e: Expression): Boolean = e.dataType.isInstanceOf[AtomicType]
}

protected[oqltree] abstract class NumericType extends AtomicType

/**
 * Used where any numeric type is accepted; it matches every concrete NumericType subclass.
 */
object NumericType extends AbstractDataType {
  /**
   * Extractor overloads let patterns match either an expression by its data type or a data type
   * directly.
   */
  def unapply(e: Expression): Boolean = e.dataType.isInstanceOf[NumericType]

  def unapply(dt: DataType): Boolean = dt.isInstanceOf[NumericType]

  override private[oqltree] def simpleString = "numeric"

  override private[oqltree] def acceptsType(other: DataType): Boolean =
    other.isInstanceOf[NumericType]
}
