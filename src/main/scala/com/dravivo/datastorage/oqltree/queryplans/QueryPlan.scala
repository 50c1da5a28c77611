/*
 * Query plan nodes that can be rewritten in three ways: over sub-plans only, over each plan's own
 * expressions, or over every expression node the generic transform reaches. Plan rewriting
 * recurses through mapPlans, while expression rewriting reuses it and rewrites each visited plan's
 * arguments through mapExpressions. Each step passes down a stack of ancestor nodes as context.
 * The subclasses differ only in how children combines a node's expressions with its child plans.
 */
package com.dravivo.datastorage.oqltree
package queryplans

import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.transformations.Transformations.TransformationData
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.trees.TreeNode

abstract class QueryPlan extends TreeNode {

  /**
    * Applies `f` to every expression that is a direct argument of this query plan.
    */
  private def mapExpressions(f: Expression => Expression): this.type = {
    Transformer.nodeMapper(this) {
      case e: Expression => f(e)
    }
  }

  /**
    * Applies `rule` to this plan and all its sub-plans.
    */
  object transformPlans extends Transformer[QueryPlan, QueryPlan.this.type] {

    /**
     * Pre-order: the rule runs on this plan first, then the rewritten plan's sub-plans are
     * visited. The stack pushed for them holds the original plan, not newQp.
     */
    override protected[oqltree] def doDownWithContext(stack: List[TreeNode])(rule: PartialFunction[TransformationData[QueryPlan], QueryPlan]): QueryPlan.this.type = {
      val newQp = applyRule(QueryPlan.this, stack, rule)

      newQp.mapPlans {
        _.transformPlans.doDownWithContext(QueryPlan.this :: stack)(rule)
      }.asInstanceOf[QueryPlan.this.type]
    }

    /**
     * Post-order: sub-plans are rewritten first, then the rule sees the rebuilt node, still with
     * the unchanged stack.
     */
    override protected[oqltree] def doUpWithContext(stack: List[TreeNode])(rule: PartialFunction[TransformationData[QueryPlan], QueryPlan]): QueryPlan.this.type = {
      val afterRecursion = mapPlans {
        _.transformPlans.doUpWithContext(QueryPlan.this :: stack)(rule)
      }

      applyRule(afterRecursion, stack, rule).asInstanceOf[QueryPlan.this.type]
    }
  }

  /**
    * Applies `rule` to the expressions of this plan and of all its sub-plans.
    */
  object transformExpressions extends Transformer[Expression, QueryPlan.this.type] {

    override protected[oqltree] def doDownWithContext(stack: List[TreeNode])(rule: PartialFunction[TransformationData[Expression], Expression]): QueryPlan.this.type = {
      // The inner pattern matches every plan, so every visited plan gets its expressions
      // rewritten. The rule sees the owning plan followed by that plan's ancestors as context.
      transformPlans.doDownWithContext(stack) { case TransformationData(plan: QueryPlan, context) =>
        plan.mapExpressions {
          _.transformExpressions.doDownWithContext(plan :: context)(rule)
        }
      }
    }

    override protected[oqltree] def doUpWithContext(stack: List[TreeNode])(rule: PartialFunction[TransformationData[Expression], Expression]): QueryPlan.this.type = {
      // Sub-plans' expressions are rewritten before this plan's own expressions.
      transformPlans.doUpWithContext(stack) { case TransformationData(plan: QueryPlan, context) =>
        plan.mapExpressions {
          _.transformExpressions.doUpWithContext(plan :: context)(rule)
        }
      }
    }
  }

  /**
    * Applies `rule` to every expression node reached by [[transform]].
    */
  object transformAllExpressions extends Transformer[Expression, QueryPlan.this.type] {

    override protected[oqltree] def doDownWithContext(stack: List[TreeNode])(rule: PartialFunction[TransformationData[Expression], Expression]): QueryPlan.this.type = {
      transform.doDownWithContext(stack) {
        // The guard makes this partial function defined only where the rule is, so transform
        // leaves non-expression nodes and unmatched expressions to its own handling.
        case TransformationData(e: Expression, context) if rule.isDefinedAt(TransformationData(e, context)) =>
          rule(TransformationData(e, context))
      }
    }

    override protected[oqltree] def doUpWithContext(stack: List[TreeNode])(rule: PartialFunction[TransformationData[Expression], Expression]): QueryPlan.this.type = {
      transform.doUpWithContext(stack) {
        case TransformationData(e: Expression, context) if rule.isDefinedAt(TransformationData(e, context)) =>
          rule(TransformationData(e, context))
      }
    }
  }

  /**
    * Applies `f` to every direct argument of this node that is one of its child plans.
    */
  private def mapPlans(f: QueryPlan => QueryPlan): this.type = {
    Transformer.nodeMapper(this) {
      case plan: QueryPlan if containsChild(plan) => f(plan)
    }
  }

  /**
    * All the top-level expressions in this operator, including those inside options and
    * (nested) collections. Expressions of child operators are not included.
    */
  final def expressions: Seq[Expression] = {
    // Flattens nested collections to any depth and drops elements that are not expressions.
    def seqToExpressions(seq: Traversable[Any]): Traversable[Expression] =
      seq.flatMap {
        case e: Expression => e :: Nil
        case s: Traversable[_] => seqToExpressions(s)
        case other => Nil
      }

    // Walks the constructor arguments in order. For example, arguments (Some(e1), List(List(e2),
    // 3)) yield Seq(e1, e2). A None argument falls through to the last case and yields nothing.
    productIterator.flatMap {
      case e: Expression => e :: Nil
      case s: Some[_] => seqToExpressions(s.toSeq)
      case s: Traversable[_] => seqToExpressions(s)
      case other => Nil
    }.toSeq
  }

  /**
   * Base children are expressions only; the subclasses append or prepend their child plans.
   */
  override def children: Seq[TreeNode] = expressions
}

abstract class LeafNode extends QueryPlan

abstract class UnaryNode extends QueryPlan {

  def child: Option[QueryPlan]

  /**
   * Expressions come first, then the child plan if it is defined.
   */
  override def children: Seq[TreeNode] = super.children ++ child.toSeq
}

abstract class BinaryNode extends QueryPlan {

  def left: QueryPlan

  def right: QueryPlan

  /**
   * Unlike UnaryNode, the two plans come before the expressions.
   */
  override def children: Seq[TreeNode] = Seq(left, right) ++ super.children
}
