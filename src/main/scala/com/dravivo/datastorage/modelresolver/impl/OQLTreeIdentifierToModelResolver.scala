/*
 * Resolves the identifiers in a query plan against the given model by building a fresh
 * IdentifierToModelResolver on each call and returning its output.
 */
package com.dravivo.datastorage.modelresolver.impl

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.plans.Query

class OQLTreeIdentifierToModelResolver(model: Model) {
  def resolveIdentifiersToModel(expression: Query): Query = {
    val modelResolver = new IdentifierToModelResolver(model)
    modelResolver.execute(expression)
  }
}
