/*
 * Provides the error raised when a function is called on an unresolved node, and the unresolved
 * star projection.
 */
package com.dravivo.datastorage.oqltree.analysis

import com.dravivo.datastorage.oqltree.errors.TreeNodeException
import com.dravivo.datastorage.oqltree.expressions.Star
import com.dravivo.datastorage.oqltree.trees.TreeNode

class UnresolvedException[TreeType <: TreeNode](tree: TreeType, function: String)
  extends TreeNodeException(tree, s"Invalid call to $function on unresolved object")

/**
  * A `*` or `table.*` projection that has not been resolved yet
  */
abstract class UnresolvedStar(table: Option[String]) extends Star {
  /**
   * Example: Some("orders") renders as orders.*, and None renders as a bare *.
   */
  override def toString: String = table.map(_ + ".").getOrElse("") + "*"
}
