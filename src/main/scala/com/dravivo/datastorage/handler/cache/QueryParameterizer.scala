/*
 * Declares the contract for turning a query's values into generated named parameters and for
 * producing unique parameter names.
 */
package com.dravivo.datastorage.handler.cache

import com.dravivo.datastorage.handler.steps.utils.ParameterHelpers.ParametersByName
import com.dravivo.datastorage.query.plans.Query

trait QueryParameterizer {
  def parameterize(query: Query, explicitParameterMap: ParametersByName): (Query, ParametersByName)
  def generateUniqueName: String
}
