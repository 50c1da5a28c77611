package com.dravivo.datastorage.oqltree.expressions

import com.dravivo.datastorage.oqltree.OqlWriter
import com.dravivo.datastorage.oqltree.analysis.TypeCheckResult
import com.dravivo.datastorage.oqltree.analysis.TypeCheckResult.TypeCheckSuccess
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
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

  /**
   * Visits nested query plans as well as expressions; transformExpressions below visits
   * expressions only.
   */
  object transform extends Transformer[TreeNode, Expression.this.type] {

    /**
     * Top-down: the rule runs on this node first, and then the children of its result are visited,
     * so children the rule created are transformed too. The node pushed on the stack is the
     * original, not the rewritten one.
     */
    override protected[oqltree] def doDownWithContext
      (stack: List[TreeNode])
      (rule: PartialFunction[TransformationData[TreeNode], TreeNode]): Expression.this.type = {
      /* Apply rule to self */
      val newE = applyRule(Expression.this, stack, rule).asInstanceOf[Expression.this.type]

      /* Transform any parts of the expression that were not transformed already */
      newE.mapPlansAndExpressions(
        (x: QueryPlan) => x.transform.doDownWithContext(Expression.this :: stack)(rule),
        (x: Expression) => x.transform.doDownWithContext(Expression.this :: stack)(rule)
      )
    }

    /**
     * Bottom-up: children are rebuilt first, so the rule sees already transformed children; the
     * stack is ordered nearest parent first.
     */
    override protected[oqltree] def doUpWithContext
      (stack: List[TreeNode])
      (rule: PartialFunction[TransformationData[TreeNode], TreeNode]): Expression.this.type = {
      val newE = mapPlansAndExpressions(
        (x: QueryPlan) => x.transform.doUpWithContext(Expression.this :: stack)(rule),
        (x: Expression) => x.transform.doUpWithContext(Expression.this :: stack)(rule)
      )

      applyRule(newE, stack, rule).asInstanceOf[Expression.this.type]
    }
  }

  object transformExpressions extends Transformer[Expression, Expression.this.type] {

    override protected[oqltree] def doDownWithContext
      (stack: List[TreeNode])
      (rule: PartialFunction[TransformationData[Expression], Expression]): Expression.this.type = {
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

      applyRule(newE, stack, rule).asInstanceOf[Expression.this.type]
    }
  }

  /**
   * Only parts of Expression type are mapped; any other parts are passed to nodeMapper without a
   * mapping case.
   */
  private def mapExpressions(f: Expression => Expression): this.type =
    Transformer.nodeMapper(this) {
      case e: Expression => f(e)
    }

  private def mapPlansAndExpressions(fQ: QueryPlan => QueryPlan, fE: Expression => Expression): this.type =
    Transformer.nodeMapper(this) {
      // A query plan is mapped only when containsChild holds for it.
      case qP: QueryPlan if containsChild(qP) => fQ(qP)
      case e: Expression => fE(e)
    }

}
