/*
 * Turns a final path-parsing state into a resolved expression or table, through an implicit class
 * that adds conversion methods to StateAST.State. The trail's last element becomes the path's
 * origin table. Each Table, Association, Table hop in the reversed trail becomes one step of a
 * long path. Failure states become AnalysisExceptions that quote the parsed path, and unrecognised
 * states become parser definition errors.
 */
package com.dravivo.datastorage.modelresolver.impl

import com.dravivo.datastorage.model._
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.query.expressions.AliasReference
import com.dravivo.datastorage.query.resolved._

private object StateResolver {

  implicit class StateResolvers(state: StateAST.State) {

    import ItemResolver.parserDefinitionError
    import StateAST._

    // The trail alternates Table and Association states; each Table -> Association -> Table window becomes one step.
    private def trailToLongPath(trail: List[State]): List[ResolvedPath.Step] =
      // A reversed trail [T0, A1, T1, A2, T2] gives the windows [T0, A1, T1] and [T1, A2, T2], so
      // two steps. A shorter trailing window fails the pattern and is dropped.
      trail.reverse.sliding(3, 2).flatMap {
        case State.Table(_, _, _) :: State.Association(association, _) :: State.Table(table, _, _) :: Nil =>
          Some(ResolvedPath.Step(association, table.entityType))
        case _ => None
      }.toList

    private def origin(trail: List[State]): ResolvedTable =
      // The trail's last element must be a Table; a different state or an empty trail throws
      // IllegalStateException.
      trail.lastOption.map {
        case t: State.Table => t.rt
        case other => throw new IllegalStateException(s"Expected Table but found $other")
      }.getOrElse(throw new IllegalStateException(s"Expected Table, but found nothing"))

    /**
     * A member of a table of the query, or, when the trail went through associations, at the end
     * of that long path.
     */
    private def member(m: Model.ModelMemberType, trail: List[State]): NamedExpression = (m, trailToLongPath(trail)) match {
      // Only non-simple associations become association expressions; simple ones fall through and
      // resolve like plain attributes.
      case (a: Model.ModelAssociationType, Nil) if !a.isSimple => ResolvedAssociation(a, origin(trail))
      case (a: Model.ModelAssociationType, steps) if !a.isSimple => LongPathAssociation(a, ResolvedPath(origin(trail), steps))
      case (_, Nil) => ResolvedAttribute(m, origin(trail))
      case (_, steps) => LongPathAttribute(m, ResolvedPath(origin(trail), steps))
    }

    def toResolvedExpression(path: String): NamedExpression = state match {
      case s: State.Attribute => member(s.a, s.trail)
      case s: State.AssociationTarget => member(s.association.a, s.association.trail)
      // A bare table resolves to its id attribute by recursing through the Attribute case.
      case s: State.Table => s.attribute(Model.IdAttributeName).toResolvedExpression(path)
      case s: State.AliasReferenceExpression => AliasReference(s.alias.name, s.alias.dataType)
      case FailState(reason) =>
        throw new AnalysisException(s"$reason while parsing path '$path'")
      case unexpected => throw parserDefinitionError(s"Unexpected state: $unexpected")
    }

    def toResolvedTable(path: String): ResolvedTable = state match {
      case s: State.Table => s.rt
      case State.Attribute(a, _) =>
        throw new AnalysisException(s"'${a.name}' is not a valid entity type.")
      case State.AssociationTarget(s) =>
        throw new AnalysisException(s"'${s.a.name}' is not a valid entity type.")
      case FailState(reason) =>
        throw new AnalysisException(s"$reason while parsing path '$path'")
      case unexpected => throw parserDefinitionError(s"Unexpected state: $unexpected")
    }

  }

}
