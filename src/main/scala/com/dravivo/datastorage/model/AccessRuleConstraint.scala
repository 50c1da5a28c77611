/*
 * Wraps constraint text so it prints as the bare text.
 */
package com.dravivo.datastorage.model

case class AccessRuleConstraint(text: String) {
  /**
   * Yields the raw text instead of the default AccessRuleConstraint(...) form.
   */
  override def toString() = text
}
