package com.dravivo.datastorage.utils

import com.dravivo.datastorage.oqltree.expressions.LeafExpression
import com.dravivo.datastorage.query.expressions._

/**
  * Special predicate to indicate that a predicate is redundant and can possibly be removed.
  * Construct used during transformations, removed again by [[RedundantPredicateRemover]].
  */
case object RedundantPredicate extends LeafExpression with Predicate {
  /**
   * Printed as "Removable" so marked predicates stand out in rendered plans.
   */
  override def toString() = "Removable"
}
