package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.query.associations._
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved

class ProjectionsFromMainTableTransformer extends Transformer {

  // When selecting from a single association table, projected id attributes of inner-joined tables
  // are replaced by the matching (child) association column, so the joined table is not needed for them.
  override def transform[A <: Query](a: A): A = (a.transform {
    case select @ Select.Projections.WithFrom(projections, From(List(associationTable: AssociationTable), joins)) =>

        val equalAttributes: Map[resolved.ResolvedAttribute, AssociationColumn] = (joins collect {
          case Join(JoinType.Inner, table: resolved.ResolvedTable,
          Some(EqualTo(attribute: resolved.ResolvedAttribute, column: AssociationColumn)))
            // Only the joined table's own id, with an empty path, equated to the child column of
            // this same association table qualifies; other joins give no replacement.
            if attribute.resolvedTable == table
              && !column.parent
              && attribute.member.isIdAttribute && column.associationTable == associationTable
          =>
            attribute -> column
        }).toMap

        // Unmatched projections stay unchanged, and the joins are kept as they were.
        val newProjections = projections map { case p: resolved.ResolvedAttribute => equalAttributes.getOrElse(p, p); case p => p }

        select.copy(projections = newProjections)

  })
}
