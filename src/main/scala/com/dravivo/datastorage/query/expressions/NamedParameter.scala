/*
 * Prints a parameter as its name after a dollar sign, e.g. "$from".
 */
package com.dravivo.datastorage.query.expressions

trait NamedParameter extends Parameter {
  def name: String
  override def toString() = "$" + name
}
