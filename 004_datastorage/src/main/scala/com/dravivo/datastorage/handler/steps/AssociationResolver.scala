package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.oqltree.transformations._
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.{Join, QueryExpr}
import com.dravivo.datastorage.query.resolved.ResolvedPath.Step
import com.dravivo.datastorage.query.resolved._

class AssociationResolver extends Transformer {
  override def transform[A <: QueryExpr](a: A): A = {
    // Nodes are rewritten bottom-up; the context lists ancestors, nearest first.
    val result = a.transform().upWithContext {
      case In(ResolvedAssociation(associationType, oldPath), context: List[TreeNode])
        if !inJoinCondition(associationType, oldPath, context) =>

        val child = associationType.child
        // The association reference becomes the child's id attribute, reached by one extra step
        // along the association.
        val newPath = ResolvedPath(oldPath.origin, oldPath.path :+ Step(associationType, child))
        ResolvedAttribute(child.idAttribute, newPath)
    }
    result.asInstanceOf[A]
  }

  private def inJoinCondition(associationType: ModelAssociationType, oldPath: ResolvedPath, context: List[TreeNode]): Boolean = {
    // Only a reference straight from the origin that the origin entity owns stays unresolved.
    def inOwner = oldPath.path.isEmpty && associationType.isOwnedBy(oldPath.origin.entityType)

    context match {
      // Applies only when the reference is an operand of an equality placed directly in a join
      // condition.
      case EqualTo(_, _) :: (_: Join) :: _ => inOwner
      case _ => false
    }
  }
}
