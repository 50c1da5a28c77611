/*
 * Rewrites a resolved tree to put one table in place of another, wherever the table appears or a
 * path, association, attribute or star refers to it.
 */
package com.dravivo.datastorage.handler.steps.utils

import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.resolved._

object RelationReplacer {

  def replaceResolvedTable[A <: TreeNode](from: ResolvedTable, to: ResolvedTable)(child: A): A = {
    child.transform {
      case in: ResolvedTable if in == from                             => to
      // Matches only paths that start at from; the table reached keeps its identity, and only the
      // path's origin changes.
      case in @ ResolvedTable(_, _, Some(ResolvedPath(`from`, path))) => {
            in.copy(resolvedPath = Some(ResolvedPath(to, path)))
          }
      case in: ResolvedAssociation if in.resolvedTable == from =>
        in.copy(resolvedTable = to)
      case in: ResolvedAttribute if in.resolvedTable == from =>
        in.copy(resolvedTable = to)
      case in: ResolvedStar if in.resolvedTables.contains(from) =>
        // Swaps each occurrence of from and keeps the other tables in their order.
        in.copy(resolvedTables = in.resolvedTables.map {
          case `from` => to
          case other  => other
        })
    }
  }
}
