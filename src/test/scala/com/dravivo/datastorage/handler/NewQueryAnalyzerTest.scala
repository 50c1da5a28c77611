/*
 * Checks NewQueryAnalyzer.isSupported on resolved selects built over the example model. A plain
 * one-table select is supported, while a table reached by a path, a grouped select or an
 * AutoNumber projection is not. Grouping is accepted only for an aggregation query.
 */
package com.dravivo.datastorage.handler

import java.nio.file.Paths

import com.dravivo.datastorage.dependentqueries.QueryExpressionType
import com.dravivo.datastorage.example.Host
import com.dravivo.datastorage.query.expressions.AutoNumber
import com.dravivo.datastorage.query.plans.{From, GroupBy, Select}
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedPath, ResolvedTable}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Job 8: whether the new query engine supports a resolved query. */
class NewQueryAnalyzerTest {
  private val model = Host.load(Paths.get("example/model.txt")).modelInfo.model
  private val order = ResolvedTable(model("Sales.Order"), "o")
  private val number = ResolvedAttribute(order.entityType.attributeTypesByName("Number"), order)
  /**
   * The projection rebinds number's member to the given table, so the select reads Number from
   * whichever table it gets, plain or on a path.
   */
  private def select(table: ResolvedTable) = Select(false, List(ResolvedAttribute(number.member, table)), Some(From(List(table))))

  @Test def aPlainQueryIsSupported(): Unit =
    assertTrue(NewQueryAnalyzer.isSupported(select(order)))

  @Test def pathsGroupingAndAutoNumbersAreNotSupportedExceptInAggregations(): Unit = {
    val customer = ResolvedTable(model("Sales.Customer"), "c")
    // The order table is reached from customer in one step over the Sales.Order_Customer
    // association.
    val onPath = order.copy(resolvedPath = Some(ResolvedPath(customer, List(ResolvedPath.Step(customer.entityType.associationTypesByName("Sales.Order_Customer"), order.entityType)))))
    assertFalse(NewQueryAnalyzer.isSupported(select(onPath)))

    val grouped = select(order).groupBy(GroupBy(List(number)))
    assertFalse(NewQueryAnalyzer.isSupported(grouped))
    assertTrue(NewQueryAnalyzer.isSupported(grouped, QueryExpressionType.AggregationQuery))

    assertFalse(NewQueryAnalyzer.isSupported(select(order).copy(projections = List(AutoNumber(number)))))
  }
}
