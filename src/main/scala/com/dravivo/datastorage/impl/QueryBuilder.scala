package com.dravivo.datastorage.impl

import com.dravivo.connectionbus.ConnectionBus
import com.dravivo.datastorage.ExecutionContext

/**
 * A query of the data storage, bound to the connection bus and execution context it runs with.
 */
final case class QueryBuilder(connectionBus: ConnectionBus, executionContext: ExecutionContext, query: String)
  extends com.dravivo.datastorage.QueryBuilder
