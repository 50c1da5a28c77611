/*
 * Rejects any join whose condition uses a parent-to-child-only association from the child side,
 * and otherwise returns the query unchanged. transform collects the first such join in the plan
 * and throws AnalysisException naming the association. ReversedJoin supplies the association type
 * from the left side of the condition's equality.
 */
package com.dravivo.datastorage.modelresolver.impl

import com.dravivo.datastorage.handler.steps.Transformer
import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.model.Navigability.ParentToChild
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.query.expressions.{And, EqualTo}
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved._
import com.dravivo.datastorage.oqltree.expressions.Expression

object NavigabilityVerification extends Transformer {
  
  override def transform[A <: Query](query:A):A = {

    query collectFirst {
      case ReversedJoin(at: ModelAssociationType) if at.navigability == ParentToChild => at
    } foreach { at =>
      throw new AnalysisException(s"Found single-sided association being used from child to parent: ${at.name}")
    }

    query
  }

  // Association type of the association on the left of the join condition's (first) equality
  private object ReversedJoin {
    def unapply(join: Join): Option[ModelAssociationType] = {
      def check(e: Expression): Option[ModelAssociationType] = {
        e match {
          case la: ResolvedAssociation => Some(la.associationType)
          case _ => None
        }
      }
      val simple = join.condition match {
        case Some(e: EqualTo) => check(e.left)
        case _ => None
      }
      // A bare equality is tried first. Only when it yields nothing is the head of an And list
      // checked, so second and later conjuncts are never inspected, and a non-association left
      // side yields None.
      if (simple.isDefined) {
        simple
      } else {
        join.condition match {
          case Some(And(EqualTo(e, _) :: _)) => check(e)
          case _ => None
        }
      }
    }
  }

}
