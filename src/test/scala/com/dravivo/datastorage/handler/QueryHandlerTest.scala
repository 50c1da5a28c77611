/*
 * Runs XPath queries through QueryStart with the fixture's queryDef and checks the query
 * definitions that come back. It covers the resolved select of a plain query and the association,
 * count and aggregate queries that command-line options add. It also checks that a second call on
 * the same start reuses the cached plan while still getting its own parameter values, limit and
 * offset.
 */
package com.dravivo.datastorage.handler

import com.dravivo.datastorage.example.QueryStart
import com.dravivo.datastorage.handler.QueryHandlerFixture._
import com.dravivo.datastorage.query.{AssociationIdQueryDef, AssociationObjectQueryDef}
import com.dravivo.datastorage.query.expressions.{Count, GreaterThan, Sum}
import com.dravivo.datastorage.query.plans.{From, Limit, Offset, Where}
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedTable}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Jobs 3, 4 and 5 through the QueryHandler as the start builds it. */
class QueryHandlerTest {

  @Test def aQueryBecomesAResolvedQueryDefinition(): Unit = {
    // The literal 100 is not kept inline in the where clause: the comparison's right side is
    // matched with _ and its value comes out through parameterValues as 100L.
    val query = select(queryDef("--query", "//Sales.Order[Total > 100]").query)
    val order = ResolvedTable(shippedModel("Sales.Order"))
    assertEquals(Some(From(List(order))), query.fromClause)
    // The star expands to every Sales.Order attribute in model order, each bound to the same
    // table; the backquoted pattern makes map throw a MatchError for an attribute of any other
    // table.
    assertEquals(List("ID", "Number", "OrderDate", "DeliveredAt", "Total", "Paid", "Note"),
      query.projections.map { case ResolvedAttribute(member, `order`) => member.name })
    query.whereClause match {
      case Some(Where(GreaterThan(ResolvedAttribute(total, `order`), _))) => assertEquals("Total", total.name)
      case other => fail(s"Unexpected where clause $other")
    }
    assertEquals(Seq(100L), parameterValues(query))
  }

  @Test def theRetrievalSchemaGivesAssociationCountAndAggregateQueries(): Unit = {
    // The first --assoc names a target entity and gives an object query; the second names none and
    // gives only an id query, as the match below expects.
    val qd = queryDef("--query", "//Sales.Order", "--assoc", "Sales.Order_Customer=Sales.Customer",
      "--assoc", "Sales.Order_Owner", "--count", "--aggregate", "sum:Total")
    qd.associations match {
      case List(AssociationObjectQueryDef(customer, _, objects), AssociationIdQueryDef(owner, ids)) =>
        assertEquals(("Sales.Order_Customer", "Sales.Order_Owner"), (customer.name, owner.name))
        assertEquals("Sales.Customer", qd.objectQueries.head.schema.entity.name)
        // Both checks read the rendered text: the object query contains an IN subselect, and the
        // id query labels its two columns parent and child.
        assertTrue(objects.query.toString.contains("IN (SELECT"), objects.query.toString)
        assertTrue(ids.toString.contains("AS parent") && ids.toString.contains("AS child"), ids.toString)
      case other => fail(s"Unexpected associations $other")
    }
    assertTrue(qd.countQuery.exists(_.collectFirst { case c: Count => c }.isDefined), qd.countQuery.toString)
    assertTrue(qd.aggregateQueries.head.collectFirst { case s: Sum => s }.isDefined, qd.aggregateQueries.toString)
  }

  @Test def aCachedPlanTakesEachCallsValues(): Unit = {
    val start = new QueryStart(shippedModel)
    // The part of --user after the colon, 42 and then 7, becomes the [%CurrentUser%] parameter; $$
    // in the interpolated string gives a literal $, so the query names the parameter $note.
    def call(total: String, user: String, note: String, amount: String) =
      select(queryDef(start, "--query", s"//Sales.Order[Total > $total and Sales.Order_Owner = '[%CurrentUser%]' and Note = $$note]",
        "--user", user, "--param", s"note=$note", "--amount", amount, "--offset", "5").query)
    val first = call("100", "alice:42", "urgent", "10")
    val second = call("200", "bob:7", "resend", "20")
    // The two query texts differ in their total literal, yet the second call counts as exactly one
    // cache hit, so each call's values must still reach its own plan, as checked next.
    assertEquals(1L, start.queryCacheManager.getStats.hitCount())
    // The limit is cleared before collecting, so only the condition's values are compared, in the
    // order total, user id, note.
    assertEquals((Seq(100L, 42L, "urgent"), Some(Limit(com.dravivo.datastorage.query.expressions.Literal(10L)))),
      (parameterValues(first.copy(limitClause = None)), first.limitClause))
    assertEquals(Seq(200L, 7L, "resend"), parameterValues(second.copy(limitClause = None)))
    // The offset is 5 on both calls, while the limit follows each call's own --amount.
    assertEquals((second.limitClause.map(_.toString), second.offsetClause), (Some("LIMIT 20"), Some(Offset(com.dravivo.datastorage.query.expressions.Literal(5L)))))
  }
}
