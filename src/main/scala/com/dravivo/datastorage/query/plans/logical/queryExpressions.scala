/*
 * Models a query as a chain of clause nodes. Each node holds its own expressions and an optional
 * child for the clause that follows it. The children derived from that option let generic plan
 * traversal walk the chain. A node counts as resolved only when its own expressions and all its
 * children are resolved. Offset accepts only a Fetch as its child, and Fetch ends the chain.
 */
package com.dravivo.datastorage.query.plans.logical

import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.oqltree.OqlWriter
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.plans.logical.{
  LogicalPlan,
  UnaryNode
}
import com.dravivo.datastorage.query.expressions.Predicate
import com.dravivo.datastorage.query.plans.{
  SortOrder,
  Relation
}

trait QueryExpr extends UnaryNode with OqlWriter {

  /**
   * Clause nodes carry no value type of their own, so they report DataTypes.Nothing unless a node
   * overrides this.
   */
  def dataType: DataType = DataTypes.Nothing

  override def children: Seq[LogicalPlan] =
    // Turns the optional next clause into zero or one child, so the last clause in a chain has no
    // children.
    if (child.isDefined) Seq(child.get) else Nil
}

case class Select(projections: List[Expression],
                  child: Option[QueryExpr] = None,
                  distinct: Boolean = false)
    extends UnaryNode
    with QueryExpr {
  override def toString = q"SELECT ,${projections} $child"

  override lazy val resolved: Boolean = !projections.exists(!_.resolved) && childrenResolved
}

case class From(relations: List[Relation], child: Option[QueryExpr] = None)
    extends UnaryNode
    with QueryExpr {

  override def toString = q"FROM ,${relations} ${child}"

  /**
   * The relations come first and the following clause after them, so a From with two relations and
   * a Where child has three children.
   */
  override def children: Seq[LogicalPlan] = relations ++ super.children

  override lazy val resolved: Boolean = childrenResolved
}

case class Where(condition: Predicate, child: Option[QueryExpr] = None)
    extends UnaryNode
    with QueryExpr {
  override def toString = q"WHERE $condition ${child}"

  override lazy val resolved: Boolean = condition.resolved && childrenResolved
}

case class GroupBy(projections: Seq[Expression], child: Option[QueryExpr] = None)
    extends UnaryNode
    with QueryExpr {
  override def toString = q"GROUP BY ,$projections ${child}"

  override lazy val resolved: Boolean = !projections.exists(!_.resolved) && childrenResolved
}
case class Having(condition: Predicate, child: Option[QueryExpr] = None)
    extends UnaryNode
    with QueryExpr {
  override def toString = q"HAVING $condition ${child}"

  override lazy val resolved: Boolean = condition.resolved && childrenResolved
}
case class OrderBy(sortOrders: Seq[SortOrder], child: Option[QueryExpr] = None)
    extends UnaryNode
    with QueryExpr {

  override def toString = q"ORDER BY ,$sortOrders ${child}"
  override lazy val resolved: Boolean =
    !sortOrders.exists(!_.resolved) && childrenResolved
}
case class Offset(offsetExpr: Expression, child: Option[Fetch] = None)
    extends UnaryNode
    with QueryExpr {
  override def toString = q"OFFSET $offsetExpr ROW $child"

  override lazy val resolved: Boolean =
    offsetExpr.resolved && childrenResolved
}
case class Fetch(fetchExpr: Expression) extends UnaryNode with QueryExpr {
  override def toString = q"FETCH NEXT $fetchExpr ROW ONLY"

  /**
   * This is fixed to None rather than taken as a parameter, so no clause can follow a Fetch.
   */
  override def child: Option[LogicalPlan] = None
  override lazy val resolved: Boolean =
    fetchExpr.resolved
}
