package com.dravivo.datastorage.dependentqueries.impl

import com.dravivo.datastorage.model.Model

// provides SQL names for entity attributes and associations
trait NameMapping {
  def mapMemberName(member: Model.ModelMemberType): String // returns SQL name for member
}
