/*
 * Defines the base of the expression tree: each expression reports the data type of its result and
 * a type check that succeeds unless a subclass overrides it. transformExpressions rewrites the
 * tree with a partial-function rule. The rewrite descends only into expression children and passes
 * a stack of ancestor nodes so that the rule sees its context. The top-down walk applies the rule
 * before visiting the children, and the bottom-up walk rewrites the children first.
 */
package com.dravivo.datastorage.oqltree.expressions

import com.dravivo.datastorage.oqltree.OqlWriter
import com.dravivo.datastorage.oqltree.analysis.TypeCheckResult
import com.dravivo.datastorage.oqltree.analysis.TypeCheckResult.TypeCheckSuccess
import com.dravivo.datastorage.oqltree.transformations.Transformations.TransformationData
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.DataType

abstract class Expression() extends TreeNode with OqlWriter {

  /** Returns the [[DataType]] of the result of evaluating this expression. */
  def dataType: DataType

  /**
   * Returns the TypeCheckResult for an expression.
   * This defaults to success, but can be overridden.
   */
  def checkInputDataTypes(): TypeCheckResult = TypeCheckSuccess

  object transformExpressions extends Transformer[Expression, Expression.this.type] {

    override protected[oqltree] def doDownWithContext
      (stack: List[TreeNode])
      (rule: PartialFunction[TransformationData[Expression], Expression]): Expression.this.type = {
      // The rule runs on this node first, then the result's children are rewritten with the
      // original node, not the rewritten one, pushed onto the stack.
      val newE = applyRule(Expression.this, stack, rule).asInstanceOf[Expression.this.type]
      newE.mapExpressions(
        (x: Expression) => x.transformExpressions.doDownWithContext(Expression.this :: stack)(rule)
      )
    }

    override protected[oqltree] def doUpWithContext
      (stack: List[TreeNode])
      (rule: PartialFunction[TransformationData[Expression], Expression]): Expression.this.type = {
      val newE = mapExpressions(
        (x: Expression) => x.transformExpressions.doUpWithContext(Expression.this :: stack)(rule)
      )

      // The rule runs last, on the node rebuilt from already-rewritten children, with the
      // unextended stack.
      applyRule(newE, stack, rule).asInstanceOf[Expression.this.type]
    }
  }

  /**
   * The partial function matches only children that are Expressions, so f is never given other
   * tree nodes.
   */
  private def mapExpressions(f: Expression => Expression): this.type =
    Transformer.nodeMapper(this) {
      case e: Expression => f(e)
    }

}
