package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree
import com.dravivo.datastorage.oqltree.analysis.UnresolvedStar
import com.dravivo.datastorage.oqltree.expressions.{Expression, LeafExpression, NamedExpression, UnaryExpression}
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.query.plans.Query

case class SortColumn(child: Expression, name: String) extends oqltree.expressions.Alias(child, name) {
  /**
   * Rebuilding as SortColumn keeps the node a SortColumn after its child is transformed, not a
   * plain Alias.
   */
  override protected def create(c: Expression): UnaryExpression = SortColumn(c, name)
}

case class Alias(child: Expression, name: String) extends oqltree.expressions.Alias(child, name) {
  override protected def create(c: Expression): UnaryExpression = Alias(c, name)
}

/**
 * A reference to a projection by its alias name.
 */
case class AliasReference(alias: String, dataType: DataType = DataTypes.Unknown) extends LeafExpression with NamedExpression {
  override def name: String = alias

  override def toString: String = alias

  /**
   * The aliased projection of this name in the query, if there is one.
   */
  def findAlias(query: Query): Option[Alias] = query.collectFirst { case a: Alias if a.name == alias => a }
}

/**
 * An attribute name or path as the query gives it, before it is resolved against the model.
 */
case class Attr(name: String) extends LeafExpression with NamedExpression {
  override def dataType: DataType = DataTypes.Unknown

  override def toString: String = name
}

/**
 * `*` or `table.*` as the query gives it.
 */
case class Star(table: Option[String] = None) extends UnresolvedStar(table)
