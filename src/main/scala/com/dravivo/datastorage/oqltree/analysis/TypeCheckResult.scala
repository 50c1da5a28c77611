/*
 * Outcome of a type check: either the single success object, or a failure that carries its
 * message, with isFailure telling the two apart.
 */
package com.dravivo.datastorage.oqltree.analysis

sealed trait TypeCheckResult {
  def isFailure: Boolean
}

object TypeCheckResult {
  case object TypeCheckSuccess extends TypeCheckResult {
    override def isFailure: Boolean = false
  }

  case class TypeCheckFailure(message: String) extends TypeCheckResult {
    override def isFailure: Boolean = true
  }
}
