/*
 * OSGi component that answers queries by handing the injected ConnectionBus, a non-null
 * ExecutionContext and the raw query string to a QueryBuilder, so the bus must be set before query
 * is called.
 */
package com.dravivo.datastorage.impl

import com.dravivo.connectionbus.ConnectionBus
import com.dravivo.datastorage.{ExecutionContext, DataStorage => JDataStorage}
import org.osgi.service.component.annotations.{Component, Reference}

@Component
class DataStorage extends JDataStorage {
  private var _connectionBus: ConnectionBus = _

  private def connectionBus: ConnectionBus = _connectionBus

  @Reference
  def setConnectionBus_=(connectionBus: ConnectionBus): Unit = {
    _connectionBus = connectionBus
  }

  override def query(executionContext: ExecutionContext, query: String): com.dravivo.datastorage.QueryBuilder = {
    // A null context throws IllegalArgumentException here, but the query string is passed on
    // unchecked.
    require(Option(executionContext).isDefined, "ExecutionContext parameter should not be null")
    // Reads the bus field at call time, so a call made before injection passes null to the
    // builder.
    QueryBuilder(connectionBus, executionContext, query)
  }

}
