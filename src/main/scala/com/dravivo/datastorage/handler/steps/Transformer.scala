/*
 * Rewrites a query, returning a result of the same query subtype.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.query.plans.Query

trait Transformer {
  def transform[A <: Query](a: A): A
}
