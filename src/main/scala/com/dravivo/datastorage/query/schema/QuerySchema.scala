/*
 * Describes a query as an immutable tree: an entity query names its resolved table and selected
 * attributes, nests association queries, and carries optional count, aggregate rows, sorts and
 * limit/offset. Each association either fetches only the associated ids or recurses into a full
 * entity query for the child. Limit/offset has two forms, one recording only whether each is
 * present and one holding the values; both answer hasLimit and hasOffset, but only the value form
 * can return numbers.
 */
package com.dravivo.datastorage.query.schema

import com.dravivo.datastorage.model.Model._
import com.dravivo.datastorage.oqltree
import com.dravivo.datastorage.oqltree.expressions.NamedExpression
import com.dravivo.datastorage.query.plans.SortDirection
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedTable}
import scalaz._
import Scalaz._

object QuerySchema {
  type AttributeRef = (ModelAttributeType, List[ModelAssociationType])

  sealed trait AssociationQueryType

  case object AssociatedIdQuery extends AssociationQueryType

  /**
   * Being an AssociationQueryType itself, an entity query can sit inside an
   * AssociationQuerySchema, so association queries nest to any depth.
   */
  final case class EntityQuerySchema(
      resolvedTable: ResolvedTable,
      attributes: List[ResolvedAttribute] = Nil,
      associations: List[AssociationQuerySchema] = Nil,
      countQuery: Option[AggregationColumnSchema] = None,
      aggregateRows: List[List[AggregationColumnSchema]] = Nil,
      sorts: List[SortSchema] = Nil,
      limitOffsetSchema: Option[LimitOffsetSchemaLike] = None
  ) extends AssociationQueryType {
    val entity = resolvedTable.entityType
  }

  final case class AssociationQuerySchema(
      association: ModelAssociationType,
      queryType: AssociationQueryType
  ) {
    /**
     * An id-only query takes the child from the association's own model, while a nested query
     * takes the entity of its resolved table.
     */
    def childEntity: ModelEntityType = {
      queryType match {
        case AssociatedIdQuery => association.child
        case entityQuery: EntityQuerySchema => entityQuery.entity
      }
    }
  }

  final case class SortSchema(expression: NamedExpression, direction: SortDirection)

  final case class AggregationColumnSchema(
      columnReference: AggregationReference,
      aggregationFunction: Aggregate
  )

  sealed trait AggregationReference

  final case class AggregationColumnRef(expression: NamedExpression) extends AggregationReference

  /**
   * Stands for an aggregate over no particular column.
   */
  case object AggregationAnyRef extends AggregationReference

  sealed abstract class Aggregate

  object Aggregate {
    case object Average extends Aggregate

    case object Count extends Aggregate

    case object Max extends Aggregate

    case object Min extends Aggregate

    case object Sum extends Aggregate
  }

  sealed trait LimitOffsetSchemaLike {
    def hasLimit: Boolean
    def hasOffset: Boolean
    def limit: Option[Long]
    def offset: Option[Long]
  }

  object LimitOffsetExistenceSchema {
    // Yields None when neither a limit nor an offset is present
    def apply(hasLimit: Boolean, hasOffset: Boolean): Option[LimitOffsetExistenceSchema] = {
      Option.when(hasLimit || hasOffset)(new LimitOffsetExistenceSchema(hasLimit, hasOffset))
    }
  }

  /**
   * The private constructor leaves the companion apply as the construction path, which returns
   * None when both flags are false.
   */
  final case class LimitOffsetExistenceSchema private (hasLimit: Boolean, hasOffset: Boolean)
      extends LimitOffsetSchemaLike {
    private def fail: Nothing = {
      throw new oqltree.AnalysisException("Attempted to retrieve limit/offset value")
    }

    /**
     * Both accessors always throw AnalysisException, so callers must branch on hasLimit/hasOffset
     * and read numbers only from LimitOffsetValueSchema.
     */
    override def limit: Option[Long] = {
      fail
    }
    override def offset: Option[Long] = {
      fail
    }
  }

  final case class LimitOffsetValueSchema(limit: Option[Long], offset: Option[Long])
      extends LimitOffsetSchemaLike {
    /**
     * Flags follow the options; for example LimitOffsetValueSchema(Some(10), None) gives hasLimit
     * true and hasOffset false.
     */
    override def hasLimit: Boolean = limit.isDefined
    override def hasOffset: Boolean = offset.isDefined
  }
}
