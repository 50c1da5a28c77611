/*
 * Loads the example host and checks that the data storage's query call returns a QueryBuilder
 * equal to one built from the host's connection bus, the given context and the query text. A null
 * context is rejected with a require failure, whose message carries the requirement-failed prefix.
 */
package com.dravivo.datastorage.impl

import java.nio.file.Paths

import com.dravivo.datastorage.example.Host
import com.dravivo.datastorage.{ExecutionContext, SessionContext}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Job 7: the data storage gives a query builder for a query in an execution context. */
class DataStorageTest {
  private val host = Host.load(Paths.get("example/model.txt"))

  @Test def queryIsBoundToTheContextAndTheConnectionBus(): Unit = {
    val context = ExecutionContext(null, SessionContext("alice"))
    assertEquals(QueryBuilder(host.connectionBus, context, "//Sales.Order"), host.dataStorage.query(context, "//Sales.Order"))

    val e = assertThrows(classOf[IllegalArgumentException], () => host.dataStorage.query(null, "//Sales.Order"))
    assertEquals("requirement failed: ExecutionContext parameter should not be null", e.getMessage)
  }
}
