/*
 * Defines a predicate node that pairs a resolved table with a model entity type. The table is its
 * only tree child, and the entity type rides along unchanged.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.expressions.LeafExpression
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.resolved.ResolvedTable

case class IsInstanceOf(resolvedTable: ResolvedTable, entityType: ModelEntityType) extends LeafExpression with Predicate {
  override def children: Seq[TreeNode] = Seq(resolvedTable)

  /**
   * Only the table goes through the transformer before the node is rebuilt. The entity type is not
   * a TreeNode child, so rules never visit or replace it.
   */
  override def mapChildren(rule: Rule): TreeNode = {
    val rt = Transformer.transformNode(resolvedTable, rule)
    IsInstanceOf(rt, entityType)
  }

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = {
    val rt = Transformer.transformNode(resolvedTable, context, contextOp, rule)
    IsInstanceOf(rt, entityType)
  }

}
