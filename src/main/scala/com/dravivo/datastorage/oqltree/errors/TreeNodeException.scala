package com.dravivo.datastorage.oqltree.errors

import com.dravivo.datastorage.oqltree.trees.TreeNode

/**
 * Exception raised for a tree node.
 *
 * @param tree  current node
 * @param msg   the error message
 * @param cause the exception that caused this error
 */
class TreeNodeException[TreeType <: TreeNode](@transient val tree: TreeType, msg: String, cause: Throwable)
  extends Exception(msg, cause) {

  /**
   * Constructor without a cause.
   *
   * @param tree current node
   * @param msg  the error message
   */
  def this(tree: TreeType, msg: String) = {
    // None.orNull passes a null cause, so getCause returns null and a later initCause call throws
    // IllegalStateException.
    this(tree, msg, None.orNull)
  }

}
