/*
 * A star expression bound to one association table, printed through it.
 */
package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.oqltree.expressions._

case class AssociationStar(associationTable: AssociationTable) extends Star {
  override def toString = s"AssociationStar($associationTable)"
}
