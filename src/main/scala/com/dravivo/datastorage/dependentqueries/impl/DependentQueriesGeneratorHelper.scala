/*
 * Declares two impl-private function values that derive further queries from a Select.
 */
package com.dravivo.datastorage.dependentqueries.impl

import com.dravivo.datastorage.QueryBuilder.{AssociationColumn, AggregateRow}
import com.dravivo.datastorage.dependentqueries.QueryDef
import com.dravivo.datastorage.query.plans.logical.Select

private[impl] trait DependentQueriesGeneratorHelper {
  /**
   * Association columns may be absent; results are QueryDef values.
   */
  private[impl] val generateAssociationQueries: (Select, Option[List[AssociationColumn]]) ⇒ List[QueryDef]

  /**
   * Rows are required here, and results stay plain Selects.
   */
  private[impl] val generateAggregateRowsQueries: (Select, List[AggregateRow]) ⇒ List[Select]
}
