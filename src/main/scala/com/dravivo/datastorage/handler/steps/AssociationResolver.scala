/*
 * Rewrites each association reference in a query, whether on a query table or at the end of a long
 * path, into the child entity's id attribute, reached by a path one step longer through that
 * association. The tree is rewritten bottom-up with its list of enclosing nodes, which
 * inJoinCondition uses to leave some associations in join equality conditions unchanged.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.oqltree.transformations.Transformations.In
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.{Join, Query}
import com.dravivo.datastorage.query.resolved.ResolvedPath.Step
import com.dravivo.datastorage.query.resolved._

class AssociationResolver extends Transformer {
  override def transform[A <: Query](a: A): A = {
    a.transform().upWithContext {
      case In(AssociationPath(associationType, oldPath), context: List[TreeNode])
        if !inJoinCondition(associationType, oldPath, context) =>

        val child = associationType.child
        val newPath = ResolvedPath(oldPath.origin, oldPath.path :+ Step(associationType, child))
        LongPathAttribute(child.idAttribute, newPath)
    }
  }

  /**
   * An association on a table of the query, or at the end of a long path, with its path.
   */
  private object AssociationPath {
    def unapply(node: TreeNode): Option[(ModelAssociationType, ResolvedPath)] = node match {
      case ResolvedAssociation(associationType, table) => Some((associationType, ResolvedPath(table)))
      case LongPathAssociation(associationType, path) => Some((associationType, path))
      case _ => None
    }
  }

  private def inJoinCondition(associationType: ModelAssociationType, oldPath: ResolvedPath, context: List[TreeNode]): Boolean = {
    // Only an association used directly on a table, not at the end of a long path, and owned by
    // that table's entity type is kept.
    def inOwner = oldPath.path.isEmpty && associationType.isOwnedBy(oldPath.origin.entityType)

    context match {
      case EqualTo(_, _) :: (_: Join) :: _ => inOwner
      case _ => false
    }
  }
}
