package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.query.expressions.AutoNumber
import com.dravivo.datastorage.query.plans.Select.Projections.WithFrom
import com.dravivo.datastorage.query.plans.Query

/**
  * Clears the projection table (from) of selects whose only projection is an AutoNumber expression.
  */
object AutoNumberResolver extends Transformer {

  override def transform[A <: Query](a: A): A = {
    // Matches only when the projection list is exactly one AutoNumber; other selects are
    // unchanged.
    a.transform { case t @ WithFrom(List(_: AutoNumber), _) => t.from(None) }
  }

}
