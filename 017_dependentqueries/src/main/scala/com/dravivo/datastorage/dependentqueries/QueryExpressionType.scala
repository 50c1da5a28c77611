package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.query.plans.logical.{QueryExpr, Select}

object QueryExpressionType {

  sealed trait QueryExpressionType

  /**
    * The query returns an id value (long)
    * @param association     the association type
    */
  case class AssociationIdQuery(association: ModelAssociationType) extends QueryExpressionType

  /**
    * The query returns one or more objects
    * @param association    the association
    */
  case class AssociationObjectQuery(association: ModelAssociationType) extends QueryExpressionType

  /**
    * The query does not return associated objects / ids
    */
  case object GenericQuery extends QueryExpressionType

  /**
   * Only the first DependsOn on an association column with the flag true decides the type; a query
   * with no such dependency is a GenericQuery.
   */
  def apply(query: QueryExpr): QueryExpressionType = query.collectFirstExpression {
    case DependsOn(AssociationColumn(_, associationType, true), _) => {
      query match {
        case select: Select => {
          select.projections match {
            // projects the parent side followed by the child side of the association
            case List(AssociationColumn(_, _, true), AssociationColumn(_, _, false)) =>
              AssociationIdQuery(associationType)

            // projects only the child side of the association
            case List(AssociationColumn(_, _, false)) =>
              AssociationObjectQuery(associationType)

            // Only the exact two-column projection yields ids; every other projection list, and
            // any non-Select query, counts as an object query.
            case _ =>
              AssociationObjectQuery(associationType)
          }
        }
        case _ =>
          AssociationObjectQuery(associationType)
      }
    }
  }.getOrElse(GenericQuery)

}
