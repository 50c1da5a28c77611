/*
 * Runs queries for given roles against the shipped model through the fixture's queryDef and select
 * helpers and checks which access rules end up in them. The helpers read the access-rule
 * predicates out of the where clause and pair each one's class name with its constraint texts, so
 * rule kind and text compare as plain lists. The tests cover row constraints and the rights
 * column, denial and refused members, per-call token values under the query cache, subtype type
 * checks and dropped redundant member constraints.
 */
package com.dravivo.datastorage.accessrules

import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.datastorage.example.QueryStart
import com.dravivo.datastorage.handler.QueryHandlerFixture._
import com.dravivo.datastorage.handler.QueryType
import com.dravivo.datastorage.query.accessrules.{ConditionalAccessRule, DerivedMemberAccessRulePredicate, PredicateAccessRule}
import com.dravivo.datastorage.query.expressions.And
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.resolved.ResolvedAttribute
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Job 6: the access rules of the shipped model applied to queries for the user's roles. */
class AccessRulesTest {
  /**
   * The token in this constraint is filled in from each call's --user argument, which the
   * parameter checks below rely on.
   */
  private val ownOrders = "[Sales.Order_Owner = '[%CurrentUser%]']"
  private val activeCustomers = "[Status = 'Active']"

  /** The access-rule predicates among the operands of the query's where clause. */
  private def predicates(query: Select) = query.whereClause.toList.flatMap(_.condition match {
    // Only a top-level And is split into operands; any other condition, including a lone
    // access-rule predicate, counts as a single operand.
    case And(operands) => operands
    case condition => List(condition)
  }).collect { case p: PredicateAccessRule => p }

  private def constraints(query: Select) = predicates(query).map(p => (p.getClass.getSimpleName, p.accessRules.flatMap(_.constraintText)))

  @Test def theUsersRolesConstrainTheRowsAndAddTheirRightsColumns(): Unit = {
    // The number after the colon in the --user value is what the test later expects among the
    // parameter values, as 42L.
    val userQueryDef = queryDef("--query", "//Sales.Order", "--roles", "User", "--user", "alice:42", "--count")
    val user = select(userQueryDef.query)
    assertEquals(List(("FirstClassAccessRulePredicate", List(ownOrders))), constraints(user))
    // The count query, made from the query before its constraints, counts only the rows the user may see.
    assertEquals(constraints(user), constraints(select(userQueryDef.countQuery.get)))
    assertTrue(parameterValues(user).contains(42L), user.toString)
    // The rights column is expected as the last projection, carrying the same constraint text as
    // the row predicate.
    user.projections.last match {
      case rights: ConditionalAccessRule => assertEquals(List(ownOrders), rights.accessRules.flatMap(_.constraintText))
      case other => fail(s"No rights column but $other")
    }
    val administrator = select(queryDef("--query", "//Sales.Order", "--roles", "Administrator").query)
    assertEquals((Nil, None), (predicates(administrator), administrator.projections.collectFirst { case r: ConditionalAccessRule => r }))
  }

  @Test def noApplicableRuleIsDeniedAndAnUnreadableMemberRefused(): Unit = {
    // A role with no rule for the type gets Left(Denied) from run rather than an exception.
    assertEquals(Left(QueryType.Denied), run(new QueryStart(shippedModel), "--query", "//Sales.Order", "--roles", "Manager"))
    val unreadable = assertThrows(classOf[SecurityRuntimeException],
      () => queryDef("--query", "//Sales.Order[Note = 'urgent']", "--roles", "User"))
    assertEquals("No access rights for Sales.Order/Note", unreadable.getMessage)
    assertThrows(classOf[SecurityRuntimeException],
      () => queryDef("--query", "//Sales.Order", "--roles", "User", "--aggregate", "max:Sales.Order_Customer/Sales.Customer/Discount"))
    // An unreadable member in the sort order is dropped instead.
    val sorted = select(queryDef("--query", "//Sales.Customer", "--roles", "Manager", "--sort", "CustomerSince", "--sort", "Name").query)
    // CustomerSince is dropped from the requested sort, Name is kept, and ID follows it.
    assertEquals(List("Name", "ID"), sorted.orderByClause.get.sortOrders.map { case so => so.child.collect { case a: ResolvedAttribute => a.member.name }.mkString })
  }

  @Test def aConstraintsTokenTakesEachCallsValue(): Unit = {
    val start = new QueryStart(shippedModel)
    def ownOrdersOf(user: String) = select(queryDef(start, "--query", "//Sales.Order", "--roles", "User", "--user", user).query)
    val (alice, bob) = (ownOrdersOf("alice:42"), ownOrdersOf("bob:7"))
    // Both calls share one start, so the second finds the first's query in the cache; the next
    // line shows that each call still gets its own user's number.
    assertEquals(1L, start.queryCacheManager.getStats.hitCount())
    assertEquals((Set(42L), Set(7L)), (parameterValues(alice).toSet, parameterValues(bob).toSet))
  }

  @Test def aSubtypesRulesGiveItsTypeCheck(): Unit = {
    val manager = select(queryDef("--query", "//Sales.Party", "--roles", "Manager").query)
    assertEquals(List(("FirstClassAccessRulePredicate", List(activeCustomers))), constraints(manager))
    // Clearing the projections leaves only the where clause's parameters: the type name from the
    // subtype check and the status value.
    assertEquals(Set("Sales.Customer", "Active"), parameterValues(manager.copy(projections = Nil)).toSet)
    // The User may read every type of party, so the type checks of all of them are dropped.
    assertEquals(None, select(queryDef("--query", "//Sales.Party", "--roles", "User").query).whereClause)
  }

  @Test def aMemberConstraintThatTheRowConstraintAlreadyAppliesIsDropped(): Unit = {
    // The filter on Total reads a member whose constraint the row constraint already covers, so
    // only the row predicate remains.
    val query = select(queryDef("--query", "//Sales.Order[Total > 100]", "--roles", "User").query)
    assertEquals(List(("FirstClassAccessRulePredicate", List(ownOrders))), constraints(query))
    assertTrue(query.collectFirst { case p: DerivedMemberAccessRulePredicate => p }.isEmpty, query.toString)
  }
}
