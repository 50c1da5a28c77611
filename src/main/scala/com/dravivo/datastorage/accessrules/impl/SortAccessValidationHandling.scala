/*
 * Drops every sort order whose expression references a member that hasAccess rejects, keeping the
 * rest in order; a query without an order-by passes through unchanged.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.ResolvedMember

class SortAccessValidationHandling(userRoles : Set[String])
    extends AccessValidationHandlingBase(userRoles) {

  def execute(query: Query) =
    query.orderBy(
      query.orderByClause.map(
        orderBy =>
          OrderBy(
            orderBy.sortOrders.filter(
              sortOrder => accessIsAllowed(sortOrder)
            )
          )
      )
    )

  // check if sort order involves only 'allowed' entities and attributes
  private def accessIsAllowed(sortOrder: SortOrder) : Boolean = {
    val members = sortOrder.child.collect {
      case a : ResolvedMember => a
    }
    // A sort order with no members, such as a constant, is kept because forall over an empty list
    // is true.
    members.forall(hasAccess)
  }

}
