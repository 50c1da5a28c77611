package com.dravivo.datastorage.oqltree.trees

import com.dravivo.datastorage.oqltree.transformations.Transformer.{ ContextOp, ContextRule, Rule }

/**
 * Because mapChildren returns this, a rule applied through mapChildren stops at a leaf.
 */
trait LeafTreeNode extends TreeNode {
  /** A leaf node has no children */
  override def children: Seq[TreeNode] = Seq.empty
  /** Returns itself; there are no children to map */
  override def mapChildren(rule: Rule): TreeNode = this
  /** Returns itself; there are no children to map */
  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = this
}
