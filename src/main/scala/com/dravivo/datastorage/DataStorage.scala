package com.dravivo.datastorage

import com.dravivo.datastorage.query.schema.QuerySchema

/**
 * The data storage service.
 */
trait DataStorage extends DataStorageExt

/**
 * Builds and runs a query in an execution context.
 */
trait QueryBuilder

object QueryBuilder {
  type Aggregate = QuerySchema.Aggregate

  val Aggregate: QuerySchema.Aggregate.type = QuerySchema.Aggregate

  /**
   * The aggregate of each column of an aggregate row, if it has one.
   */
  type AggregateRow = List[Option[Aggregate]]

  trait Column

  trait AssociationColumn extends Column
}
