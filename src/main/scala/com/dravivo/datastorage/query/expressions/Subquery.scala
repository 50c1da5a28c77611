/*
 * Wraps a Query in two tree nodes: SubqueryExpr, used where an expression is expected, and
 * Subquery, a from-clause relation with an optional alias. Both read only what collectFromSelect
 * yields first: the expression takes its type from the first projection found, and the relation
 * labels its columns from the first select.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.modelresolver.impl.NamedColumn
import com.dravivo.datastorage.query.plans.{Query, Relation}

case class SubqueryExpr(query: Query) extends Expression {
  /**
   * Takes the head of the collected projection types, so a subquery selecting (price, name) has
   * price's type; Unknown when nothing is collected.
   */
  override def dataType: DataType = query.collectFromSelect(s => s.projections.map(_.dataType)).headOption.getOrElse(DataTypes.Unknown)

  override def children: Seq[TreeNode] = query :: Nil

  override def toString = q"($query)"

  /**
   * Rebuilds around the transformed query so rules reach inside the subquery.
   */
  override def mapChildren(rule: Rule): TreeNode = SubqueryExpr(Transformer.transformNode(query, rule))

  override def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = {
    SubqueryExpr(Transformer.transformNode(query, context, contextOp, rule))
  }
}

/**
 * A query in the from clause, with the alias its columns are reached by.
 */
case class Subquery(query: Query, alias: Option[String] = None) extends Relation {
  override def toString: String = q"($query)[ AS $alias]"

  /**
   * The named columns of the (first) select, by the name they go by.
   */
  def columnLabels: List[(String, Expression)] =
    // Only the first collected select counts; projections that are not a NamedColumn are dropped,
    // and no select gives an empty list.
    query.collectFromSelect(s => List(s)).headOption.toList.flatMap(_.projections.collect { case e @ NamedColumn(name) => name -> e })
}

object Subquery {
  def apply(query: Query, alias: String): Subquery = Subquery(query, Some(alias))
}
