package com.dravivo.datastorage.oqltree

import com.dravivo.datastorage.oqltree.trees.TreeNode

package object errors {
  /** Catches any exception and rethrows it wrapped in a TreeNodeException for the given tree node */
  def attachTree[TreeType <: TreeNode, A](tree: TreeType, msg: String = "")(f: => A): A = {
    // Only Exception subclasses are wrapped; Errors pass through unchanged, and the trace is
    // printed before wrapping.
    try f catch {
      case e: Exception =>
        e.printStackTrace()
        throw new TreeNodeException(tree, msg, e)
    }
  }
}
