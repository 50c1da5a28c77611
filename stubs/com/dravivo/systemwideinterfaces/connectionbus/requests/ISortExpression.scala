// Stand-in for the host runtime's sort expression of a retrieval schema (com.dravivo.
// systemwideinterfaces.connectionbus.requests.ISortExpression): only the members that this project
// calls.
package com.dravivo.systemwideinterfaces.connectionbus.requests

trait ISortExpression {
  /** The attribute (or path) to sort on. */
  def getMemberName: String

  def getDirection: ISortExpression.SortDirection
}

object ISortExpression {
  sealed trait SortDirection

  object SortDirection {
    case object ASC extends SortDirection

    case object DESC extends SortDirection
  }
}
