/*
 * Rejects query trees with too deeply nested Or or And nodes by throwing
 * UnsupportedOperationException, walking the tree depth-first once per node type and tracking each
 * node's run of matching ancestors.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.expressions.{And, Or}

import scala.annotation.tailrec

object DeepASTPrevention {
  private case class NodeDepth(node: TreeNode, depth: Int)

  /**
   * A node at depth 25 fails, so 25 nested Or nodes with any child throw.
   */
  private val depthThreshold: Int = 25

  private val OrNodeMatcher: PartialFunction[TreeNode, Boolean] = {
    case _: Or   => true
  }

  private val AndNodeMatcher: PartialFunction[TreeNode, Boolean] = {
    case _: And   => true
  }

  def checkViolation(root: TreeNode): Unit = {

    // Or is checked first, so a tree too deep in both reports the Or message.
    findDepthViolation(root, OrNodeMatcher, s"The depth of the OR node violated the safe threshold ($depthThreshold) !")
    findDepthViolation(root, AndNodeMatcher, s"The depth of the And node violated the safe threshold ($depthThreshold) !")
  }

  private def findDepthViolation(root: TreeNode,
      nodeMatcher: PartialFunction[TreeNode, Boolean],
      violationMessage: String): Unit = {

    // Depth counts consecutive matching nodes; children of a non-matching node start again at 0.
    @tailrec
    def dfsTraverse(queue: List[NodeDepth]): Unit = queue match {
      case NodeDepth(node, depth) :: rest =>
        // Tested before the node's type, so even a non-matching child of the 25th matching
        // ancestor fails.
        if (depth >= depthThreshold) {
          throw new UnsupportedOperationException(violationMessage)
        }
        if (completeNodeMatcher(node))
          // Prepending children to the explicit list keeps depth-first order without growing the
          // call stack.
          dfsTraverse(node.children.map(child => NodeDepth(child, depth + 1)).toList ::: rest)
        else
          dfsTraverse(node.children.map(child => NodeDepth(child, 0)).toList ::: rest)
      case Nil => ()
    }

    def completeNodeMatcher(node: TreeNode): Boolean = {
      // Unmatched nodes yield false instead of a MatchError.
      nodeMatcher.applyOrElse(node, (_: TreeNode) => {
        false
      })
    }

    dfsTraverse(List(NodeDepth(root, 0)))
  }
}
