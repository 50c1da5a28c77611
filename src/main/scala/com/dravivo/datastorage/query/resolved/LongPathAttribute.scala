/*
 * Column reference reached through a non-empty resolved path that ends at a plain model attribute,
 * typed from that attribute's own data type.
 */
package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.model.Model
import Model.ModelMemberType
import com.dravivo.datastorage.oqltree.types.DataType
import ResolvedAttribute.toOqlTreeDataType

case class LongPathAttribute(override val member: ModelMemberType,
                             resolvedPath: ResolvedPath) extends LongPathMember(member) {
  require(resolvedPath.path.nonEmpty)

  /**
   * Converts the model's type representation into the OQL tree's DataType.
   */
  override val dataType: DataType = toOqlTreeDataType(member.dataType)
}
