// Stand-in for the host runtime's aggregate function of a retrieval schema's aggregate row
// (com.dravivo.basis.connectionbus.requests.AggregateFunction).
package com.dravivo.basis.connectionbus.requests

sealed trait AggregateFunction

object AggregateFunction {
  case object AVG extends AggregateFunction

  case object COUNT extends AggregateFunction

  case object MAX extends AggregateFunction

  case object MIN extends AggregateFunction

  case object SUM extends AggregateFunction
}
