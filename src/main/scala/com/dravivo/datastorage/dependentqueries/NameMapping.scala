/*
 * Declares the contract that turns a model member into a name string.
 */
package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.model.Model._

trait NameMapping {
  def mapMemberName(member: ModelMemberType): String
}
