package com.dravivo.datastorage

trait DataStorageExt {

  /**
   * Creates a query builder for the given query in the given execution context.
   */
  def query(executionContext: ExecutionContext, query: String): QueryBuilder
  
}
