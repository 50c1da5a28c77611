package com.dravivo.datastorage.oqltreemodelenricher.impl

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.plans.{Select}
import com.dravivo.logging.ILogNode

/*
 *  Enriches the query object model with the system model by running the analyzer on it.
 */
class OQLTreeModelEnricher(model: Model) {
  def enrichWithModel(expression: Select)(implicit logging: ILogNode): Select = {
    // A new Analyzer is built for each call, over the same model.
    val analyzer = new Analyzer(model)
    // The cast assumes the analyzer returns a Select for a Select input.
    analyzer.execute(expression).asInstanceOf[Select]
  }
}
