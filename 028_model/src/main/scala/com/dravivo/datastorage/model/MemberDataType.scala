package com.dravivo.datastorage.model

/**
 * Pattern extractor that fails the match when defaultValue is None.
 */
object DefaultValueDataType {
  def unapply(a: DefaultValueDataType): Option[Any] = a.defaultValue
}
trait DefaultValueDataType {
  def defaultValue: Option[Any]
}
