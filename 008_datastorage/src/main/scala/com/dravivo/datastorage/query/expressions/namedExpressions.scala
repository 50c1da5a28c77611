package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Alias, Expression, UnaryExpression}

case class SortColumn(child: Expression, name: String) extends Alias(child, name) {
  /**
   * Rebuilding as SortColumn keeps the node a SortColumn after its child is transformed, not a
   * plain Alias.
   */
  override protected def create(c: Expression): UnaryExpression = SortColumn(c, name)
}
