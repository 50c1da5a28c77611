/*
 * Replaces every equality predicate whose two sides compare equal with the RedundantPredicate
 * marker, which the mixed-in RedundantPredicateRemover then handles.
 */
package com.dravivo.datastorage.accessrules.impl.optimizer

import com.dravivo.datastorage.oqltree.rules.Rule
import com.dravivo.datastorage.query.expressions.EqualTo
import com.dravivo.datastorage.query.plans.Query
import com.dravivo.datastorage.utils.{RedundantPredicate, RedundantPredicateRemover}

object TrivialEqualityOptimizer extends Rule[Query] with RedundantPredicateRemover[Query] {
  override def markRedundantPredicates(query: Query) = query transform {
    // For example, EqualTo(x, x) is replaced, while EqualTo(x, y) is left as it is.
    case EqualTo(left, right) if left == right => RedundantPredicate
  }
}
