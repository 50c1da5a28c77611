/*
 * Shared attribute-name constants, plus a trait for anything exposing a Model.
 */
package com.dravivo.datastorage.modelinfo

import com.dravivo.datastorage.model.Model

object ModelInfo {
  /**
   * Reuses Model's id attribute name.
   */
  val IdAttrName = Model.IdAttributeName
  val SubMetaObjectNameAttrName = "submetaobjectname"
}

trait ModelInfo {
  def model: Model
}
