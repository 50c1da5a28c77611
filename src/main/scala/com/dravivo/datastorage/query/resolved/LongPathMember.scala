/*
 * Shared base for references reached through a resolved path: it builds the display name from the
 * path and the member, and its extractor lets callers match both subclasses as one case.
 */
package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.model.Model.ModelMemberType
import com.dravivo.datastorage.oqltree.expressions.AttributeReference

abstract class LongPathMember(val member: ModelMemberType)
  extends AttributeReference(member.name) {

  def resolvedPath: ResolvedPath

  /**
   * The path's string form is joined straight onto the member name, with no separator added here.
   */
  override val name: String = s"${resolvedPath}${member.name}"
  override def toString() = name
}

object LongPathMember {
  /**
   * Returns Some rather than Option, so a pattern on this extractor always matches any
   * LongPathMember.
   */
  def unapply(rm: LongPathMember): Some[(ModelMemberType, ResolvedPath)] =
    Some((rm.member, rm.resolvedPath))
}
