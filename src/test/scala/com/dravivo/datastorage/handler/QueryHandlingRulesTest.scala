/*
 * Sends queries through the fixture that either break the model's rules or need rewriting, and
 * checks what comes out. Unknown names and bad paths become analysis errors with set messages, and
 * association paths become inner joins. Inherited attributes are read from the super entity's
 * table, and a query that mixes local and remote entities gives a Mixed result. A limit adds
 * ordering by ID with per-call amounts, and range parameters become pairs of comparisons. Some
 * tests build a small model from text with MxRuntime.parse and ModelConverter.convert instead of
 * using the shipped model.
 */
package com.dravivo.datastorage.handler

import com.dravivo.basis.component.MxRuntime
import com.dravivo.connectionbus.{ConnectionBusExt, QueryParser}
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.example.QueryStart
import com.dravivo.datastorage.handler.QueryHandlerFixture._
import com.dravivo.datastorage.model.{Model, ModelConverter}
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.query.associations.AssociationTable
import com.dravivo.datastorage.query.expressions.{And, EqualTo, GreaterThanOrEqual, IsInstanceOf, LessThan, Parameter, Star, Subquery}
import com.dravivo.datastorage.query.plans.{Ascending, From, Join, JoinType, Select, SortOrder, Table, Where}
import com.dravivo.datastorage.query.resolved.{LongPathMember, ResolvedAttribute, ResolvedTable}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The rules of query handling that a wrong query or schema runs into. */
class QueryHandlingRulesTest {

  @Test def unknownEntitiesAndAttributesAreAnalysisErrors(): Unit = {
    // Each bad query throws during analysis inside queryDef, so assertThrows receives the
    // exception itself and no Either is ever returned.
    val entity = assertThrows(classOf[AnalysisException], () => queryDef("--query", "//Sales.Quote"))
    assertTrue(entity.getMessage.contains("Can't find entity by name 'Sales.Quote' in domain model"), entity.getMessage)
    val attribute = assertThrows(classOf[AnalysisException], () => queryDef("--query", "//Sales.Order[Colour = 'red']"))
    assertTrue(attribute.getMessage.contains("Can't find attribute with name 'Colour' in entity 'Sales.Order'"), attribute.getMessage)
    // The step over Sales.Order_Customer reaches Sales.Customer, so naming Sales.Order as that
    // step's entity fails the inheritance check, as the message says.
    val path = assertThrows(classOf[AnalysisException], () => queryDef("--query", "//Sales.Order[Sales.Order_Customer/Sales.Order/Total = 1]"))
    assertTrue(path.getMessage.contains("Entity 'Sales.Order' is not a generalization nor specialization of entity 'Sales.Customer'"), path.getMessage)
    // Built as a plan instead of XPath so that the table name itself is a path, and its last step,
    // Status, is an attribute rather than an entity.
    val entityPath = assertThrows(classOf[AnalysisException], () => handle(shippedModel, Select(Star(None)).from(Table("Sales.Order/Sales.Order_Customer/Status"))))
    assertTrue(entityPath.getMessage.contains("is not a valid entity path"), entityPath.getMessage)
  }

  @Test def aLongPathBecomesJoinsThroughTheAssociationTable(): Unit = {
    // Resolution must leave no LongPathMember behind: the path becomes two inner joins, the
    // association table and then Sales.Customer, and the Status condition must point at that
    // joined customer table.
    val query = select(queryDef("--query", "//Sales.Order[Sales.Order_Customer/Sales.Customer/Status = 'Active']").query)
    assertTrue(query.collectFirst { case m: LongPathMember => m }.isEmpty, query.toString)
    query.fromClause.get.joins match {
      case List(Join(JoinType.Inner, at: AssociationTable, Some(_)), Join(JoinType.Inner, customer: ResolvedTable, Some(_))) =>
        assertEquals(("Sales.Order_Customer", "Sales.Customer", None), (at.associationType.name, customer.name, customer.resolvedPath))
        assertEquals(Some(customer), query.whereClause.get.collectFirst { case ResolvedAttribute(status, table) if status.name == "Status" => table })
      case other => fail(s"Unexpected joins $other")
    }
  }

  @Test def pathsThatBeginWithAnotherPathJoinItsTablesOnce(): Unit = {
    // A chain of entities from A through B to C; in the query below, all three conditions share
    // the prefix M.A_B/M.B, and the last two also share the step on to M.C.
    val core = MxRuntime.parse(
      """entity M.A
        |entity M.B
        |  attribute Y String
        |entity M.C
        |  attribute Z String
        |  attribute W String
        |association M.A_B reference M.A M.B
        |association M.B_C reference M.B M.C""".stripMargin).getMainComponent.core
    val model = ModelConverter.convert(core.getMetaObjects, core.getMetaAssociations)
    val query = select(queryDef(new QueryStart(model), "--query", "//M.A[M.A_B/M.B/Y = '1' and M.A_B/M.B/M.B_C/M.C/Z = '2' and M.A_B/M.B/M.B_C/M.C/W = '3']").query)
    // Only entity tables are collected and association tables are skipped: B and C each appear
    // once, although three conditions pass through B and two through C.
    assertEquals(List("M.B", "M.C"), query.fromClause.get.joins.collect { case Join(_, t: ResolvedTable, _) => t.name }, query.toString)
  }

  @Test def anAggregateQuerysSubselectHoldsThePathJoinsOfItsCondition(): Unit = {
    // The aggregate wraps the filtered select as a subquery aliased AGGR_QUERY, so the path's
    // joins must sit inside that inner select, next to the where clause that uses them.
    val query = select(queryDef("--query", "//Sales.Order[Sales.Order_Customer/Sales.Customer/Status = 'Active']",
      "--aggregate", "sum:Total").aggregateQueries.head)
    query.fromClause.get match {
      // The Nil second field leaves the outer from clause with no joins of its own.
      case From(List(Subquery(inner: Select, Some("AGGR_QUERY"))), Nil) =>
        val customer = inner.fromClause.get.joins.collectFirst { case Join(JoinType.Inner, table: ResolvedTable, _) => table }
        assertEquals(Some("Sales.Customer"), customer.map(_.name), inner.toString)
        assertEquals(customer, inner.whereClause.get.collectFirst { case ResolvedAttribute(status, table) if status.name == "Status" => table })
      case other => fail(s"Unexpected from clause $other")
    }
  }

  @Test def theStarBecomesTheSchemasAttributesWithTheId(): Unit = {
    // --attrs narrows the star to Total and Note, and ID is still put in front although it was not
    // asked for.
    val query = select(queryDef("--query", "//Sales.Order", "--attrs", "Total,Note").query)
    assertEquals(List("ID", "Total", "Note"), query.projections.map { case a: ResolvedAttribute => a.member.name })
  }

  @Test def inheritedAttributesAndInstanceChecksGoToTheSuperEntity(): Unit = {
    // Name is read through the super entity Sales.Party: the query joins that table on equal IDs
    // and the Name condition refers to it, not to the customer table.
    val query = select(queryDef("--query", "//Sales.Customer[Name = 'Smith']").query)
    val customer = ResolvedTable(shippedModel("Sales.Customer"))
    val party = query.fromClause.get.joins match {
      // The guard p == party ties the left side of the join condition to the table being joined.
      case List(Join(JoinType.Inner, party: ResolvedTable, Some(EqualTo(ResolvedAttribute(id1, p), ResolvedAttribute(id2, `customer`))))) if p == party =>
        assertEquals(("Sales.Party", "ID", "ID"), (party.name, id1.name, id2.name))
        party
      case other => fail(s"Unexpected joins $other")
    }
    assertEquals(Some(party), query.whereClause.get.collectFirst { case ResolvedAttribute(name, table) if name.name == "Name" => table })

    val parties = ResolvedTable(shippedModel("Sales.Party"))
    // An instance check on the super entity's table becomes an equality on its submetaobjectname
    // column, with the subtype's name passed as a parameter value.
    val isCustomer = Select(Star(None)).from(Table("Sales.Party")).where(IsInstanceOf(parties, shippedModel("Sales.Customer")))
    select(handle(shippedModel, isCustomer).toOption.get.query).whereClause match {
      case Some(Where(EqualTo(ResolvedAttribute(subType, `parties`), p: Parameter))) =>
        assertEquals(("submetaobjectname", "Sales.Customer"), (subType.name, p.value))
      case other => fail(s"Unexpected where clause $other")
    }
  }

  @Test def localAndRemoteSourcesDoNotMix(): Unit = {
    val core = MxRuntime.parse(
      """entity M.Order
        |  attribute Total Decimal
        |entity M.Contact
        |  attribute Name String
        |association M.Order_Contact reference M.Order M.Contact""".stripMargin).getMainComponent.core
    val local = ModelConverter.convert(core.getMetaObjects, core.getMetaAssociations)
    // Only M.Contact is given a remote source, by copying its definition, so that a path from
    // M.Order to M.Contact spans a local and a remote entity.
    val model = Model(local.entityTypesDefs.map(e => if (e.name == "M.Contact") e.copy(remoteSource = Some("crm")) else e), local.associationTypeDefs)
    val start = new QueryStart(model)
    run(start, "--query", "//M.Order[M.Order_Contact/M.Contact/Name = 'x']") match {
      // The Mixed result lists one local source followed by one remote source.
      case Left(QueryType.Mixed(sources)) => assertEquals(List(false, true), sources.map(_.isRemote))
      case other => fail(s"Not mixed: $other")
    }
    // A query that stays on one side, either remote or local, still gives a query definition.
    assertTrue(run(start, "--query", "//M.Contact[Name = 'x']").isRight)
    assertTrue(run(start, "--query", "//M.Order").isRight)
  }

  @Test def aLimitOrOffsetSortsObjectsByIdAndTakesEachCallsAmount(): Unit = {
    val start = new QueryStart(shippedModel)
    // With no sort in the query, a limit adds an ascending order on ID, checked below as the only
    // sort direction.
    val first = select(queryDef(start, "--query", "//Sales.Order", "--amount", "10").query)
    val second = select(queryDef(start, "--query", "//Sales.Order", "--amount", "20").query)
    // The two texts are identical apart from --amount, so the second call is a cache hit but its
    // limit still comes from its own amount.
    assertEquals(1L, start.queryCacheManager.getStats.hitCount())
    assertEquals(List("ORDER BY Sales.Order/ID ASC", "LIMIT 10", "LIMIT 20"),
      List(first.orderByClause.get.toString, first.limitClause.get.toString, second.limitClause.get.toString))
    // No --offset was given, so neither query has an offset clause; likewise, an offset on its own
    // gives no limit.
    assertEquals((None, None), (first.offsetClause, second.offsetClause))
    assertEquals(Seq(Ascending), first.collect { case SortOrder(_, direction) => direction })
    val offset = select(queryDef(start, "--query", "//Sales.Order", "--offset", "3").query)
    assertEquals((None, Some("OFFSET 3")), (offset.limitClause, offset.offsetClause.map(_.toString)))
  }

  @Test def rangeParametersBecomeComparisonsOfTheirLimits(): Unit = {
    // Parsed and converted by the connection bus directly, with r declared as a parameter name, so
    // that a ParameterValue can be bound to $r through handle.
    val byTotal = new ConnectionBusExt().convertToSelect(new QueryParser().parseXPathQuery("//Sales.Order[Total = $r]", Set("r"), true), QueryOptions.default.timeZone)
    def where(value: ParameterValue) = select(handle(shippedModel, byTotal, Map("r" -> value)).toOption.get.query).whereClause
    // A range with neither end drops the condition entirely, leaving no where clause at all.
    assertEquals(None, where(ParameterValue.Range(None, None)))
    // A collection holding one two-element array acts as the range 10 to 20: it becomes Total >=
    // 10 and Total < 20, so the upper limit is excluded.
    where(ParameterValue.Collection(Seq(Array[Any](10L, 20L)))) match {
      case Some(Where(And(List(GreaterThanOrEqual(_, from: Parameter), LessThan(_, to: Parameter))))) =>
        // The limits are compared through their text as BigDecimal, so the check does not depend
        // on which number class holds them.
        assertEquals(Seq(BigDecimal(10), BigDecimal(20)), Seq(from.value, to.value).map(v => BigDecimal(v.toString)))
      case other => fail(s"Unexpected where clause $other")
    }
  }
}
