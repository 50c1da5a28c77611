/*
 * Describes an index as a list of member ids, each carrying a sort direction that defaults to
 * ascending.
 */
package com.dravivo.datastorage.model

import java.util.UUID

case class Index(id: UUID, members: List[IndexMember])

object Index {
  sealed abstract class SortDirection
  case object Ascending extends SortDirection
  case object Descending extends SortDirection
}

case class IndexMember(memberId: UUID, direction: Index.SortDirection = Index.Ascending)

object IndexMember {
  /**
   * Maps true to Ascending and false to Descending.
   */
  def apply(memberId: UUID, ascending: Boolean): IndexMember = IndexMember(memberId, if (ascending) Index.Ascending else Index.Descending)
}
