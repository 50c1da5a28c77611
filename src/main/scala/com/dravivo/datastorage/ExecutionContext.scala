package com.dravivo.datastorage

import java.util.UUID

/**
  * Default context instance which is passed to each persistence action.
  * The execution context can wrap a raw underlying context instance (for example a JDBC connection or H2 Store) that is used for sending the statements over the line.
  * Alternatively, it can also carry other data that can be used for communicating aspects of the session or transaction.
  *
  * @param underlyingContext Field with a single instance depending on the store used. This can be a SQLConnection but also the H2Store.
  * @param transactionContext Optional field with a preset context that is inside a running transaction.
  */
case class ExecutionContext(
                             underlyingContext: Any,
                             sessionContext: SessionContext,
                             transactionContext: Option[TransactionContext] = None,
                             queryContext: Option[QueryContext] = None
                           ) {
  /**
   * Shares the field's name as an overload; replaces any existing transaction context rather than
   * nesting, and leaves this instance unchanged.
   */
  def transactionContext(newTransactionContext: TransactionContext): ExecutionContext = {
    this.copy(transactionContext = Some(newTransactionContext))
  }

  /**
   * Holds for any set context, whatever its isolation level.
   */
  def isInTransaction: Boolean = transactionContext.isDefined

  /**
   * Replaces any earlier query context; the uuid is used as given.
   */
  def withQueryContext(uuid: String): ExecutionContext = {
    this.copy(queryContext = Some(QueryContext(uuid)))
  }
}

/** Optional context for distinguishing separate transactions at the datastorage level.
  *
  * This does not nessecarily map directly to the SQL transactions.
  * The default datastorage implementation does map a transactioncontext to a SQL transaction.
  * However this might not hold for distributed data stores.
  * Two transactioncontexts can be put into the same SQL transaction if this would increase performance.
  * The changes made within one transaction context should always be visible to that transaction itself.
  *
  * */
case class TransactionContext(id: UUID = UUID.randomUUID(), isolationLevel: TransactionIsolationLevel.Value = TransactionIsolationLevel.Default)

/*
  If there's a context that involves multiple queries, the query context allows separation of the statistics of those queries
  e.g. when the items of a list view widget are shown, the offset that is used is increased for every row rendered,
  which also increases the query count. This query count is not meaningfull. It is of more interest to accumulate the separate rows.
 */
case class QueryContext(uuid: String) {
  /**
   * Prefixes the statement with the format label and the uuid in brackets, so queries sharing one
   * context can be grouped, e.g. withQuery("Query", "SELECT 1") with uuid "q1" gives "Query:
   * [q1]\nSELECT 1".
   */
  def withQuery(format: String, query: String): String = s"$format: [$uuid]\n$query"
}

/**
 * Session context is associated with requests to the data storage that
 * originate from a context that can be traced back to a specific user.
 */
case class SessionContext(userName: String)
