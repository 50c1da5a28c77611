package com.dravivo.datastorage.dependentqueries


object QueryExpressionType {

  sealed trait QueryExpressionType

  /**
    * The query returns the id values (long) of associated objects
    */
  case object AssociationIdQuery extends QueryExpressionType

  /**
    * The query returns one or more associated objects
    */
  case object AssociationObjectQuery extends QueryExpressionType

  /**
    * The query does not return associated objects / ids
    */
  case object GenericQuery extends QueryExpressionType

  /**
    * The query computes a count or other aggregates over the main query
    */
  case object AggregationQuery extends QueryExpressionType
}
