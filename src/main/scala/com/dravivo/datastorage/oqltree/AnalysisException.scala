package com.dravivo.datastorage.oqltree

/**
 * A query that cannot be analysed: unknown names, wrong types or a shape that is not supported.
 */
class AnalysisException(message: String, cause: Option[Throwable] = None) extends Exception(message, cause.orNull) {
  def this(message: String, cause: Throwable) = this(message, Option(cause))
}
