/*
 * Models SQL-like queries as immutable trees: a Select with optional clauses, a Union of queries,
 * and one case class per clause. Each node lists its children and rebuilds itself in mapChildren
 * by passing every child through Transformer, with or without a threaded context, so rewrites
 * return new nodes instead of mutating. Select's builder methods return copies with one clause
 * replaced, and joins attach only to an existing from clause. The collectFromSelect, forallSelect
 * and transformSelect operations recurse through Union until they reach each Select. Extractor
 * objects in the Select companion let pattern matches pull projections, from and where out
 * together.
 */
package com.dravivo.datastorage.query.plans

import com.dravivo.datastorage.oqltree.OqlWriter
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.oqltree.transformations._
import com.dravivo.datastorage.query.expressions.Predicate

/**
  * A trait marking all sorts of queries.
  */
sealed trait Query extends QueryPlan with OqlWriter {
  /**
   * Clauses any query kind may carry after its body; None means the clause is absent.
   */
  def orderByClause: Option[OrderBy]
  def offsetClause: Option[Offset]
  def limitClause: Option[Limit]

  /**
   * Each setter returns a copy with that clause replaced, and passing None removes it; Union and
   * Select override these with narrower return types.
   */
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

  /**
   * Union maps this over its member queries recursively, while Select applies f to itself, so
   * every Select leaf gets rewritten.
   */
  def transformSelect(f: Select => Select): Query
}

/**
 * With all = true the members are combined as UNION ALL. The trailing order by, limit and offset
 * belong to the combined result, not to any member.
 */
final case class Union(
    queries: List[Query],
    all: Boolean = false,
    orderByClause: Option[OrderBy] = None,
    limitClause: Option[Limit] = None,
    offsetClause: Option[Offset] = None)
    extends Query {

  /**
   * Each member is wrapped in parentheses and the members are joined by the UNION keyword. With
   * all = false the separator is "\nUNION \n", so two queries a and b render as "(a)\nUNION \n(b)"
   * before the trailing clauses.
   */
  override def toString: String = q"""${queries
    .map(s => s"($s)")
    .mkString(s"\nUNION ${if (all) "ALL" else ""}\n")}
       | $orderByClause
       | $limitClause
       | $offsetClause""".stripMargin

  /**
   * Queries come first, then order by, limit and offset, the same order mapChildren rebuilds them
   * in; Select instead puts offset before limit.
   */
  override def children: Seq[TreeNode] = queries ++ orderByClause ++ limitClause ++ offsetClause

  /**
   * Every child goes through the rule and the all flag is carried over unchanged, so the result
   * has the same shape with possibly rewritten parts.
   */
  override def mapChildren(rule: Transformer.Rule): TreeNode = {
    val newQueries = Transformer.transformSeq(queries, rule)
    val newOrderBy = Transformer.transformOption(orderByClause, rule)
    val newLimit   = Transformer.transformOption(limitClause, rule)
    val newOffset  = Transformer.transformOption(offsetClause, rule)
    new Union(newQueries, all, newOrderBy, newLimit, newOffset)
  }

  /**
   * Same as the plain variant, but the context is handed to Transformer along with contextOp for
   * each child.
   */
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
   * flatMap concatenates the results in member order, descending through nested unions until
   * Select leaves are reached.
   */
  override def collectFromSelect[A](f: Select => List[A]): List[A] = queries.flatMap(_.collectFromSelect(f))

  /**
   * Stops at the first member that yields false; a union with no members yields true.
   */
  override def forallSelect(f: Select => Boolean): Boolean = queries.forall(_.forallSelect(f))

  override def transformSelect(f: Select => Select): Union = copy(queries = queries.map(_.transformSelect(f)))
}

/**
 * Clause nodes report DataTypes.Nothing as their type unless they override dataType.
 */
trait QueryExpr extends QueryPlan with OqlWriter {
  def dataType: DataType = DataTypes.Nothing
}

/**
 * Only distinct and projections are required; every clause defaults to None, and the builder
 * methods below fill them in.
 */
case class Select(
  distinct: Boolean,
  projections: List[Expression],
  fromClause: Option[From] = None,
  whereClause: Option[Where] = None,
  groupByClause: Option[GroupBy] = None,
  havingClause: Option[Having] = None,
  orderByClause: Option[OrderBy] = None,
  offsetClause: Option[Offset] = None,
  limitClause: Option[Limit] = None)
    extends QueryPlan
    with QueryExpr
    with Query {

  /**
   * The relations in the from clause, the joined ones after the others.
   */
  def allRelations: List[Relation] = fromClause.toList.flatMap(f => f.relations ++ f.joins.map(_.target))

  /**
   * A Select is a leaf for these three operations: f is applied once to this node, without
   * searching its from clause or predicates for further selects.
   */
  override def collectFromSelect[A](f: Select => List[A]): List[A] = f(this)

  override def forallSelect(f: Select => Boolean): Boolean = f(this)

  override def transformSelect(f: Select => Select): Select = f(this)

  override def toString() =
    // DISTINCT is passed as an Option, so when distinct is false nothing is rendered for it.
    q"""SELECT [${if (distinct) Some("DISTINCT") else None} ],$projections[
        | $fromClause][
        | $whereClause][
        | $groupByClause][
        | $havingClause][
        | $orderByClause][
        | $offsetClause][
        | $limitClause]""".stripMargin

  /**
   * Children follow SQL clause order, projections first, and absent clauses are skipped, so a bare
   * Select has only its projections as children.
   */
  override def children: Seq[TreeNode] = {
    val builder = Seq.newBuilder[TreeNode]
    builder ++= projections
    fromClause foreach (builder += _)
    whereClause foreach (builder += _)
    groupByClause foreach (builder += _)
    havingClause foreach (builder += _)
    orderByClause foreach (builder += _)
    offsetClause foreach (builder += _)
    limitClause foreach (builder += _)
    builder.result()
  }

  /**
   * Each clause has three overloads that end in the Option version, which does the copy.
   * from(relations*) replaces the whole from clause, dropping any joins already on it.
   */
  def from(relations: Relation*): Select = from(From(relations.toList))
  def from(fromClause: From): Select = from(Some(fromClause))
  def from(from: Option[From]): Select = copy(fromClause = from)

  /**
   * A new condition replaces any existing where clause instead of being combined with it.
   */
  def where(condition: Predicate): Select = where(Where(condition))
  def where(whereClause: Where): Select = where(Some(whereClause))
  def where(where: Option[Where]): Select = copy(whereClause = where)

  def groupBy(projections: Expression*): Select = groupBy(GroupBy(projections.toList))
  def groupBy(groupByClause: GroupBy): Select = groupBy(Some(groupByClause))
  def groupBy(groupBy: Option[GroupBy]): Select = copy(groupByClause = groupBy)

  def having(condition: Predicate): Select = having(Having(condition))
  def having(havingClause: Having): Select = having(Some(havingClause))
  def having(having: Option[Having]): Select = copy(havingClause = having)

  def orderBy(sortOrders: SortOrder*): Select = orderBy(OrderBy(sortOrders.toList))
  def orderBy(orderByClause: OrderBy): Select = orderBy(Some(orderByClause))
  def orderBy(orderBy: Option[OrderBy]): Select = copy(orderByClause = orderBy)

  def offset(offsetExpr: Expression): Select = offset(Offset(offsetExpr))
  def offset(offsetClause: Offset): Select = offset(Some(offsetClause))
  def offset(offset: Option[Offset]): Select = copy(offsetClause = offset)

  def limit(limitExpr: Expression): Select = limit(Limit(limitExpr))
  def limit(limitClause: Limit): Select = limit(Some(limitClause))
  def limit(limit: Option[Limit]): Select = copy(limitClause = limit)

  /**
   * Each join kind comes with and without an ON predicate; the form without one stores None as the
   * join condition.
   */
  def innerJoin(relation: Relation): Select = join(JoinType.Inner, relation, None)
  def innerJoin(relation: Relation, on: Predicate): Select = join(JoinType.Inner, relation, Some(on))
  def leftJoin(relation: Relation): Select = join(JoinType.Left, relation, None)
  def leftJoin(relation: Relation, on: Predicate): Select = join(JoinType.Left, relation, Some(on))
  def rightJoin(relation: Relation): Select = join(JoinType.Right, relation, None)
  def rightJoin(relation: Relation, on: Predicate): Select = join(JoinType.Right, relation, Some(on))
  def fullJoin(relation: Relation): Select = join(JoinType.Full, relation, None)
  def fullJoin(relation: Relation, on: Predicate): Select = join(JoinType.Full, relation, Some(on))
  // appends the join to the existing from clause; without a from clause nothing changes
  private def join(joinType: JoinType, relation: Relation, on: Option[Predicate]): Select =
    // Joins keep call order: from(a).innerJoin(b).leftJoin(c) gives joins [Inner b, Left c] after
    // relation a.
    from(fromClause map { f => f.copy(joins = f.joins :+ Join(joinType, relation, on)) })

  /**
   * Children are transformed in constructor order and distinct is carried over, so a rule sees
   * projections before any clause.
   */
  override def mapChildren(rule: Transformer.Rule): TreeNode =
    Select(
      distinct,
      Transformer.transformSeq(projections, rule),
      Transformer.transformOption(fromClause, rule),
      Transformer.transformOption(whereClause, rule),
      Transformer.transformOption(groupByClause, rule),
      Transformer.transformOption(havingClause, rule),
      Transformer.transformOption(orderByClause, rule),
      Transformer.transformOption(offsetClause, rule),
      Transformer.transformOption(limitClause, rule))

  /**
   * Context-carrying counterpart of the plain mapChildren, with the same child order and the same
   * handling of distinct.
   */
  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode = {
    Select(
      distinct,
      Transformer.transformSeq(projections, context, contextOp, rule),
      Transformer.transformOption(fromClause, context, contextOp, rule),
      Transformer.transformOption(whereClause, context, contextOp, rule),
      Transformer.transformOption(groupByClause, context, contextOp, rule),
      Transformer.transformOption(havingClause, context, contextOp, rule),
      Transformer.transformOption(orderByClause, context, contextOp, rule),
      Transformer.transformOption(offsetClause, context, contextOp, rule),
      Transformer.transformOption(limitClause, context, contextOp, rule))
  }
}

/**
 * Shorthand constructors build a non-distinct Select with no clauses.
 */
object Select {
  def apply(projections: Expression*): Select = Select(false, projections.toList)
  def apply(projections: List[Expression]): Select = Select(false, projections)

  object Projections {
    /**
     * Always matches, yielding the projections whatever clauses are present.
     */
    def unapply(select: Select): Option[List[Expression]] = Some(select.projections)

    object WithFrom {
      /**
       * Matches only when a from clause exists, yielding (projections, from).
       */
      def unapply(select: Select) = select.fromClause map ((select.projections, _))

      object MaybeWhere {
        /**
         * Requires a from clause; the where clause comes back as an Option, so a select without
         * one still matches with None.
         */
        def unapply(select: Select) = select.fromClause map ((select.projections, _, select.whereClause))
      }
      object AndWhere {
        def unapply(select: Select) = select match {
          // Requires both clauses: Select(x).from(r) matches MaybeWhere as (List(x),
          // From(List(r)), None) but fails here.
          case MaybeWhere(p, f, Some(w)) => Some((p, f, w))
          case _ => None
        }
      }
    }
  }

  object WithFrom {
    /**
     * Yields the From alone, and only when one is present.
     */
    def unapply(select: Select) = select.fromClause

    object MaybeWhere {
      /**
       * Like the nested MaybeWhere, but without the projections: the result is (from, optional
       * where).
       */
      def unapply(select: Select) = select.fromClause map ((_, select.whereClause))
    }
    object AndWhere {
      def unapply(select: Select) = select match {
        // Matches only when both from and where are present, giving (from, where) with the Where
        // unwrapped from its Option.
        case MaybeWhere(f, Some(w)) => Some((f, w))
        case _ => None
      }
    }
  }
}

/**
 * Plain relations come before joins in children and in the rebuilt node, and joins keep their list
 * order.
 */
case class From(relations: List[Relation], joins: List[Join] = Nil) extends QueryPlan with QueryExpr {
  override def toString() = q"FROM ,${relations} $joins"

  override def children: Seq[TreeNode] = relations ++ joins

  override def mapChildren(rule: Transformer.Rule): TreeNode =
    From(Transformer.transformSeq(relations, rule), Transformer.transformSeq(joins, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    From(Transformer.transformSeq(relations, context, contextOp, rule), Transformer.transformSeq(joins, context, contextOp, rule))
}

/**
 * Holds a single predicate, which mapChildren passes to the rule as one node.
 */
case class Where(condition: Predicate) extends QueryPlan with QueryExpr {
  override def toString() = q"WHERE $condition"

  override def children: Seq[TreeNode] = Seq(condition)

  override def mapChildren(rule: Transformer.Rule): TreeNode =
    Where(Transformer.transformNode(condition, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    Where(Transformer.transformNode(condition, context, contextOp, rule))
}

/**
 * Grouping expressions keep their list order through children and mapChildren.
 */
case class GroupBy(projections: List[Expression]) extends QueryPlan with QueryExpr {
  override def toString() = q"GROUP BY ,$projections"

  override def children: Seq[TreeNode] = projections

  override def mapChildren(rule: Transformer.Rule): TreeNode =
    GroupBy(Transformer.transformSeq(projections, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    GroupBy(Transformer.transformSeq(projections, context, contextOp, rule))
}

/**
 * Same structure as Where: one predicate, transformed as a single node.
 */
case class Having(condition: Predicate) extends QueryPlan with QueryExpr {
  override def toString() = q"HAVING $condition"

  override def children: Seq[TreeNode] = Seq(condition)

  override def mapChildren(rule: Transformer.Rule): TreeNode =
    Having(Transformer.transformNode(condition, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    Having(Transformer.transformNode(condition, context, contextOp, rule))
}

/**
 * Sort orders keep their list order, which is the order of precedence when sorting.
 */
case class OrderBy(sortOrders: List[SortOrder]) extends QueryPlan with QueryExpr {
  override def toString() = q"ORDER BY ,$sortOrders"

  override def children: Seq[TreeNode] = sortOrders

  override def mapChildren(rule: Transformer.Rule): TreeNode =
    OrderBy(Transformer.transformSeq(sortOrders, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    OrderBy(Transformer.transformSeq(sortOrders, context, contextOp, rule))
}

/**
 * The offset is an expression rather than a number, so rules can rewrite it like any other child.
 */
case class Offset(offsetExpr: Expression) extends QueryPlan with QueryExpr {
  override def toString() = q"OFFSET $offsetExpr"

  override def children: Seq[TreeNode] = Seq(offsetExpr)

  override def mapChildren(rule: Transformer.Rule): TreeNode =
    Offset(Transformer.transformNode(offsetExpr, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    Offset(Transformer.transformNode(offsetExpr, context, contextOp, rule))
}

/**
 * The limit is also an expression and is transformed as a single child node.
 */
case class Limit(limitExpr: Expression) extends QueryPlan with QueryExpr {
  override def toString() = q"LIMIT $limitExpr"

  override def children: Seq[TreeNode] = Seq(limitExpr)

  override def mapChildren(rule: Transformer.Rule): TreeNode =
    Limit(Transformer.transformNode(limitExpr, rule))

  override def mapChildren[A](context: A, contextOp: Transformer.ContextOp[A], rule: Transformer.ContextRule[A]): TreeNode =
    Limit(Transformer.transformNode(limitExpr, context, contextOp, rule))
}
