package com.dravivo.datastorage.oqltree.types

import java.util.Locale

/**
  * The base type of all OQL data types.
  */
abstract class DataType extends AbstractDataType {

  /** Lower-cased simple class name, without the trailing `$` of objects. */
  def typeName: String = this.getClass.getSimpleName.stripSuffix("$").toLowerCase(Locale.ROOT)

  def simpleString: String = typeName

  /**
    * Check if `this` and `other` are the same data type.
    */
  private[datastorage] def sameType(other: DataType): Boolean =
    if (this == null) other == null else this == other

  /**
   * Equality includes case class fields, so String(Some(10)) does not accept String(None), nor
   * Decimal(10) accept Decimal().
   */
  override private[oqltree] def acceptsType(other: DataType): Boolean = sameType(other)
}
