/*
 * A predicate with one child expression, which the companion extractor exposes for pattern
 * matching.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}

trait UnaryPredicate extends UnaryExpression with Predicate

object UnaryPredicate {
  def unapply(unaryPredicate: UnaryPredicate): Option[Expression] = Some(unaryPredicate.child)
}
