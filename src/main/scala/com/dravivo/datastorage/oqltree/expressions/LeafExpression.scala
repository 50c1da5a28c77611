package com.dravivo.datastorage.oqltree.expressions

import com.dravivo.datastorage.oqltree.trees.TreeNode

/**
 * Has no child expressions; a subclass may still expose a non-expression node, such as a table, as
 * its child.
 */
abstract class LeafExpression() extends Expression {
  override def children: Seq[TreeNode] = Nil
}
