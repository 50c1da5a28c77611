/*
 * Declares one contract: build a QueryDef from a Select plan, its columns and its aggregate rows.
 */
package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.QueryBuilder.{Column, AggregateRow}
import com.dravivo.datastorage.query.plans.logical.Select

trait DependentQueriesGenerator {
  def dependentQueries(select: Select, columns: List[Column], aggregateRows: List[AggregateRow]): QueryDef
}
