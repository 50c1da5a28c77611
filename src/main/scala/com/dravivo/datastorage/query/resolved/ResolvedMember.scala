/*
 * Base for references to a member of a resolved table: the name is the table's alias-or-name, a
 * slash, then the member name, and the table is the node's only child.
 */
package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.model.Model.ModelMemberType
import com.dravivo.datastorage.oqltree.expressions.AttributeReference
import com.dravivo.datastorage.oqltree.trees.TreeNode

abstract class ResolvedMember(val member: ModelMemberType)
  extends AttributeReference(member.name) {

  def resolvedTable: ResolvedTable

  /**
   * For example, a table whose aliasOrName is t with a member age gives t/age.
   */
  override val name: String = s"${resolvedTable.aliasOrName}/${member.name}"
  /**
   * Making the table a child lets tree walks reach it from this reference; LongPathMember doesn't
   * override this.
   */
  override def children: Seq[TreeNode] = resolvedTable :: Nil
  override def toString() = name
}

object ResolvedMember {
  /**
   * Always yields Some, so matching on this extractor never fails for a ResolvedMember.
   */
  def unapply(rm: ResolvedMember): Some[(ModelMemberType, ResolvedTable)] =
    Some((rm.member, rm.resolvedTable))
}
