package com.dravivo.datastorage.query.plans

import com.dravivo.datastorage.oqltree.OqlWriter
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.trees.TreeNode

/**
  * A trait marking all sorts of queries.
  */
sealed trait Query extends QueryPlan with OqlWriter {
  def orderByClause: Option[OrderBy]
  def offsetClause: Option[Offset]
  def limitClause: Option[Limit]

  def orderBy(orderBy: Option[OrderBy]): Query
  def offset(offset: Option[Offset]): Query
  def limit(limit: Option[Limit]): Query

  /**
    * Collect from selects in this query.
    * @param f The yielder.
    * @tparam A The yield type.
    * @return A list of yielded elements.
    */
  def collectFromSelect[A](f: Select => List[A]): List[A]

  /**
    * Check if a condition holds for all queries.
    * @param f The condition to check.
    * @return Whether the condition is true for all select statements.
    */
  def forallSelect(f: Select => Boolean): Boolean

  def transformSelect(f: Select => Select): Query
}

final case class Union(
    queries: List[Query],
    all: Boolean = false,
    orderByClause: Option[OrderBy] = None,
    limitClause: Option[Limit] = None,
    offsetClause: Option[Offset] = None)
    extends Query {

  /**
   * Each member query is wrapped in parentheses and joined by UNION, or UNION ALL when all is set;
   * queries a and b give "(a)\nUNION ALL\n(b)".
   */
  override def toString: String = q"""${queries
    .map(s => s"($s)")
    .mkString(s"\nUNION ${if (all) "ALL" else ""}\n")}
       | $orderByClause
       | $limitClause
       | $offsetClause""".stripMargin

  /**
   * Lists member queries first, then order, limit and offset, the same order mapChildren rebuilds
   * them in.
   */
  override def children: Seq[TreeNode] = queries ++ orderByClause ++ limitClause ++ offsetClause

  override def mapChildren(rule: Transformer.Rule): TreeNode = {
    val newQueries = Transformer.transformSeq(queries, rule)
    val newOrderBy = Transformer.transformOption(orderByClause, rule)
    val newLimit   = Transformer.transformOption(limitClause, rule)
    val newOffset  = Transformer.transformOption(offsetClause, rule)
    // The all flag is not a child, so rules never change it.
    new Union(newQueries, all, newOrderBy, newLimit, newOffset)
  }

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode = {
    val newQueries = Transformer.transformSeq(queries, context, contextOp, rule)
    val newOrderBy = Transformer.transformOption(orderByClause, context, contextOp, rule)
    val newLimit   = Transformer.transformOption(limitClause, context, contextOp, rule)
    val newOffset  = Transformer.transformOption(offsetClause, context, contextOp, rule)
    new Union(newQueries, all, newOrderBy, newLimit, newOffset)
  }

  override def orderBy(orderBy: Option[OrderBy]): Union = copy(orderByClause = orderBy)

  override def offset(offset: Option[Offset]): Union = copy(offsetClause = offset)

  override def limit(limit: Option[Limit]): Union = copy(limitClause = limit)

  /**
   * Recurses through nested unions, keeping member order; an empty union yields Nil.
   */
  override def collectFromSelect[A](f: Select => List[A]): List[A] = queries.flatMap(_.collectFromSelect(f))

  /**
   * An empty union is vacuously true.
   */
  override def forallSelect(f: Select => Boolean): Boolean = queries.forall(_.forallSelect(f))

  /**
   * Only member selects change; this union's order, limit and offset stay as they are.
   */
  override def transformSelect(f: Select => Select): Union = copy(queries = queries.map(_.transformSelect(f)))
}
