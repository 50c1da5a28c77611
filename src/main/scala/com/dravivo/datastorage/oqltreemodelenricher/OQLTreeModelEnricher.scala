/*
 * Declares one operation that takes a Select plan and returns a Select, with logging passed
 * implicitly.
 */
package com.dravivo.datastorage.oqltreemodelenricher

import com.dravivo.datastorage.query.plans.logical.Select
import com.dravivo.logging.ILogNode

trait OQLTreeModelEnricher {

  def enrichWithModel(expression: Select)(implicit logger: ILogNode): Select

}
