// Stand-in for the host runtime's result type of a retrieval (com.dravivo.basis.connectionbus.
// requests.ResultType): objects of an entity, or raw rows.
package com.dravivo.basis.connectionbus.requests

sealed trait ResultType

object ResultType {
  case object ENTITY extends ResultType

  case object RAW extends ResultType
}
