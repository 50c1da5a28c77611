/*
 * Turns a connection-bus RetrievalSchema, or just an entity type, into an immutable tree of
 * query-schema case classes for the dependent-query planner. toQuerySchema picks the main entity
 * with findEntityType and resolves attribute, aggregate and sort names with attributeType.
 * associationSchemas calls toQuerySchema again for each nested retrieval schema and falls back to
 * depth-driven schemas built by the private schemaByDepth extensions. Names that cannot be
 * resolved raise QuerySchemaValidationException, and unsupported requests raise
 * UnsupportedOperationException.
 */
package com.dravivo.datastorage.dependentqueries

import com.dravivo.basis.connectionbus.requests.{AggregateFunction, RetrievalSchema}
import com.dravivo.datastorage.QueryBuilder.Aggregate
import com.dravivo.datastorage.model.Model._
import com.dravivo.datastorage.oqltreemodelenricher.{
  ResolvedAssociation,
  ResolvedAttribute,
  ResolvedTable
}
import com.dravivo.datastorage.query.plans._
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection.ASC

import scala.collection.JavaConverters._

object QuerySchema {
  /**
   * An attribute reference pairs the attribute with a path of (entity, association) hops; the
   * attributeType resolver in this object always starts and returns that path as Nil.
   */
  type AttributePathEntry = (ModelEntityType, ModelAssociationType)
  type AttributeRef       = (ModelAttributeType, List[AttributePathEntry])

  /**
   * An association is queried either for associated ids only or through a full nested
   * EntityQuerySchema.
   */
  sealed trait AssociationQueryType
  case object AssociatedIdQuery                                  extends AssociationQueryType
  final case class EntityQuerySchema(entity: ModelEntityType,
                                     attributes: List[AttributeQuerySchema] = Nil,
                                     associations: List[AssociationQuerySchema] = Nil,
                                     countQuery: Option[AggregationColumnSchema] = None,
                                     aggregateRows: List[List[AggregationColumnSchema]] = Nil,
                                     sorts: List[SortSchema] = Nil,
                                     limit: Option[Long] = None,
                                     offset: Option[Long] = None)
      extends AssociationQueryType
  final case class AttributeQuerySchema(attribute: ModelAttributeType, path: List[AttributePathEntry] = Nil) {

    private def toResolvedRelation(ae: AttributePathEntry) = ae match {
      case (entityType, associationType) => (ResolvedTable(entityType), ResolvedAssociation(associationType))
    }

    /**
     * An empty path becomes None rather than Some(Nil), so a direct attribute reaches
     * ResolvedAttribute without relations.
     */
    private def toResolvedRelations: Option[List[(ResolvedTable, ResolvedAssociation)]] =
      if (path.isEmpty) None else Some(path.map(toResolvedRelation))

    def toResolvedAttribute(resolvedTable: ResolvedTable): ResolvedAttribute =
      ResolvedAttribute(attribute, resolvedTable, toResolvedRelations)

  }
  final case class AssociationQuerySchema(association: ModelAssociationType, queryType: AssociationQueryType)
  final case class SortSchema(attributeSchema: AttributeQuerySchema, direction: SortDirection)

  sealed trait AggregationReference
  final case class AggregationColumnSchema(columnReference: AggregationReference,
                                           aggregationFunction: Aggregate,
  )

  /**
   * column always keeps the requested name; attribute is None when that name did not resolve to a
   * model attribute.
   */
  final case class AggregationColumnRef(attribute: Option[AttributeQuerySchema], column: String)
      extends AggregationReference
  /**
   * Reference used by the count query, which counts rows rather than any particular column.
   */
  case object AggregationAnyRef extends AggregationReference
  object Implicits {
    private implicit class ModelAssociationTypeExtension(at: ModelAssociationType) {
      /**
       * Depth -1 yields nothing, and depth 0 yields an ids-only query for any non-simple
       * association. A larger depth nests the child's schema with its own associations built at d
       * - 1. Example: d = 2 gives the child entity, whose associations are nested at depth 1,
       * whose children are ids-only at depth 0.
       */
      def schemaByDepth(d: Int, sorts: List[SortSchema]): Option[AssociationQuerySchema] = d match {
        case -1 => None
        case 0 =>
          if (at.isSimple)
            None
          else
            Some(AssociationQuerySchema(at, AssociatedIdQuery))
        case _ =>
          // Sorts are handed down only through self-referencing associations; once they become
          // Nil, every deeper level also gets Nil.
          lazy val derivedSorts = if (at.isSelfReference) sorts else Nil
          Some(
            AssociationQuerySchema(at,
                                   EntityQuerySchema(
                                     entity = at.child,
                                     sorts = derivedSorts,
                                     associations = at.child.schemaByDepth(d - 1, derivedSorts)
                                   )))
      }

      /**
       * Associations not owned by et get no fallback schema, so callers drop them.
       */
      def fallbackSchema(et: ModelEntityType, d: Int, sorts: List[SortSchema]): Option[AssociationQuerySchema] =
        if (at.isOwnedBy(et))
          schemaByDepth(d, sorts)
        else
          None
    }

    private def countQuery() = AggregationColumnSchema(AggregationAnyRef, Aggregate.Count)
    implicit class ModelEntityTypeExtension(entityType: ModelEntityType) {

      /**
       * Produces no attributes, only ids-only queries for the entity's non-simple owned
       * associations, plus a count column when the options ask for one.
       */
      def defaultQuerySchema(queryOptions: QueryOptions = QueryOptions.default): EntityQuerySchema =
        EntityQuerySchema(entity = entityType,
                          associations = schemaByDepth(0, Nil),
                          countQuery = if (queryOptions.createCountQuery) Some(countQuery()) else None)

      /**
       * Sorting by name keeps the association order stable, and flatMap drops the associations for
       * which the depth gives no schema.
       */
      private[dependentqueries] def schemaByDepth(d: Int, sorts: List[SortSchema]): List[AssociationQuerySchema] =
        entityType.ownedAssociationTypes
          .sortBy(_.name)
          .flatMap { _.schemaByDepth(d, sorts) }
    }

    implicit class RetrievalSchemaExtension(oldSchema: RetrievalSchema) {

      /**
       * The main entity comes from the meta object name, or is the first entity when no name is
       * given. A limit or offset that is not positive becomes None, meaning unbounded.
       */
      def toQuerySchema(entityTypes: List[ModelEntityType], queryOptions: QueryOptions): EntityQuerySchema =
        EntityQuerySchema(entity = findEntityType(Option(oldSchema.getMetaObjectName))(entityTypes),
                          attributes = attributeSchemas(entityTypes),
                          associations = associationSchemas(entityTypes),
                          countQuery = if (queryOptions.createCountQuery) Some(countQuery()) else None,
                          aggregateRows = aggregationSchemas(entityTypes),
                          sorts = sorts(entityTypes),
                          limit = Option(oldSchema.getAmount).filter(_ > 0),
                          offset = Option(oldSchema.getOffset).filter(_ > 0))

      /**
       * Collects matches from every entity in the given order; callers use the first one.
       */
      private def associationTypeByName(entities: List[ModelEntityType], name: String): List[ModelAssociationType] =
        entities.flatMap(_.associationTypesByName.get(name))

      private def attributeType(name: String, entityTypes: List[ModelEntityType]): Either[String, AttributeRef] = {
        // Only the id attribute name is matched without regard to case; every other name must
        // match exactly.
        def normalizeName(name: String) =
          if (name.equalsIgnoreCase(IdAttributeName))
            IdAttributeName
          else
            name

        def attributeTypeByName(entities: List[ModelEntityType], name: String) =
          entities.flatMap(_.attributeTypesByName.get(normalizeName(name))).headOption

        // Resolves "Attribute" or "Entity/Attribute" names
        def attributeType(entities: List[ModelEntityType], nameSegments: List[String], path: List[AttributePathEntry]): Option[AttributeRef] =
          // A bare name searches all entities, while "Entity/Attribute" searches only entities
          // with exactly that name; for example "Person/ID" looks only in Person and resolves to
          // IdAttributeName.
          nameSegments match {
            case Nil => None
            case attribute :: Nil => attributeTypeByName(entities, attribute).map((_, path))
            case entityName :: attribute :: Nil => attributeTypeByName(entities.filter(_.name == entityName), attribute).map((_, path))
            case _ :: _ :: _ => ???
          }

        // On failure the Left message lists the names of all entities that were searched.
        attributeType(entityTypes, name.split('/').toList, Nil)
          .toRight(s"Attribute '$name' not found in entities ${entityTypes.map(_.name).mkString(", ")}")
      }

      private def attributeSchemas(entityTypes: List[ModelEntityType]): List[AttributeQuerySchema] =
        // Each requested primitive name must resolve, otherwise the Left is raised as
        // QuerySchemaValidationException through toTry.get.
        oldSchema.getMetaPrimitiveNames.asScala.toList.map { a =>
          val (attr, path) = attributeType(a, entityTypes)
            .left.map(new QuerySchemaValidationException(_))
            .toTry.get
          AttributeQuerySchema(attr, path)
        }

      private[dependentqueries] def associationSchemas(entityTypes: List[ModelEntityType]): List[AssociationQuerySchema] = {

        // Keyed by model association; when the request names the same association twice, toMap
        // keeps the later entry.
        val specifiedSchemas: Map[ModelAssociationType, AssociationQuerySchema] = (for {
          mas <- oldSchema.getMetaAssociationSchemas.asScala.toList
        } yield {
          val modelAssoc = associationTypeByName(entityTypes, mas.getMetaAssociationName)
            .headOption
            .getOrElse(throw new QuerySchemaValidationException(
              s"Association '${mas.getMetaAssociationName}' not found in entities ${entityTypes.map(_.name).mkString(", ")}"))

          // The association must be owned by at least one of the queried entities, so associations
          // that only point into them are rejected.
          if (!entityTypes.exists(modelAssoc.isOwnedBy))
            throw new UnsupportedOperationException("Incoming association support is not yet available");

          val retrievalSchema = mas.getRetrievalSchema
          // A nested schema may name one of the association's associated entity types; if it names
          // none of them, or there is no nested schema, the association's child is used.
          val childOrFoundEntity = Option(retrievalSchema).map { schema =>
            Option(schema.getMetaObjectName).flatMap { name =>
              modelAssoc.associatedEntityTypes.find(_.name == name)
            }.getOrElse(modelAssoc.child)
          }.getOrElse(modelAssoc.child)

          val mayBeEntityName = Option(retrievalSchema).flatMap(schema => Option(schema.getMetaObjectName))
          // Searching the single candidate with findEntityType also accepts a name found among its
          // sub- or super-types, and throws if the name matches none of them.
          val entity = findEntityType(mayBeEntityName)(List(childOrFoundEntity))
          // Nested queries always use the default options, not the caller's; without a nested
          // schema only the ids are queried.
          val qs = Option(retrievalSchema).fold[AssociationQueryType](AssociatedIdQuery)(_.toQuerySchema(List(entity), QueryOptions.default))

          modelAssoc -> AssociationQuerySchema(modelAssoc, qs)
        }).toMap

        // For each entity, explicitly requested associations come first, then its other
        // associations by name, with duplicates removed. A requested schema wins; otherwise the
        // request's depth decides through fallbackSchema. With several entity types, each
        // requested schema is emitted once per entity.
        for {
          entity <- entityTypes
          association <- (specifiedSchemas.keys.toList ::: entity.associationTypes.sortBy(_.name)).distinct
          schema <- specifiedSchemas.get(association).orElse {
            association.fallbackSchema(entity, oldSchema.getAssociationDepth, sorts(entityTypes))
          }.toList
        } yield
          schema

      }

      /**
       * Each aggregate-row definition becomes one list of columns, and rows with no columns are
       * dropped.
       */
      private[dependentqueries] def aggregationSchemas(entities: List[ModelEntityType]): List[List[AggregationColumnSchema]] = {
        def asAggregate(function: AggregateFunction): Aggregate = {
          import com.dravivo.basis.connectionbus.requests.AggregateFunction._
          function match {
            case AVG   => Aggregate.Average
            case COUNT => Aggregate.Count
            case MAX   => Aggregate.Max
            case MIN   => Aggregate.Min
            case SUM   => Aggregate.Sum
          }
        }

        def toAggregationColumnSchemas(columnDefinitions: Map[String, AggregateFunction],
        ): List[AggregationColumnSchema] =
          columnDefinitions
            .map {
              case (attrRef, fn) => {
                // A name that does not resolve is not an error here; it is kept as a raw column
                // reference.
                val ref = attributeType(attrRef, entities) match {
                  case Left(_) => AggregationColumnRef(None, attrRef)
                  case Right((attr, path)) => AggregationColumnRef(Some(AttributeQuerySchema(attr, path)), attrRef)
                }
                AggregationColumnSchema(ref, asAggregate(fn))
              }
            }.toList

        oldSchema.getAggregateRowDefinitions.asScala
          .map(_.asScala.toMap)
          .map { columnDefinitions => toAggregationColumnSchemas(columnDefinitions) }
          .filter(_.nonEmpty)
          .toList
      }

      /**
       * Any sort expression aborts with UnsupportedOperationException. This method is also called
       * for every fallback association, so the same check applies there.
       */
      private def sorts(entityTypes: List[ModelEntityType]): List[SortSchema] = {

        if (oldSchema.getSortExpressions.asScala.nonEmpty)
          throw new UnsupportedOperationException("Sorting not completely supported yet");

        oldSchema.getSortExpressions.asScala.toList.map { se =>
          val (attr, path) = attributeType(se.getMemberName, entityTypes)
            .left.map(new QuerySchemaValidationException(_))
            .toTry.get
          val schema = AttributeQuerySchema(attr, path)
          // Every direction other than ASC maps to Descending.
          val direction = if (se.getDirection == ASC) Ascending else Descending
          SortSchema(schema, direction)
        }
      }

      /**
       * Lookup order is an exact name among the given entities, then their direct sub-types, then
       * their whole super-type chains. Without a name the first entity is used, and an empty
       * entity list raises QuerySchemaValidationException.
       */
      private def findEntityType(entityName: Option[String])(entityTypes: List[ModelEntityType]): ModelEntityType = {
        def superTypes(entity: ModelEntityType): List[ModelEntityType] =
          // Walks the super-type chain up to its root, nearest ancestor first.
          entity.superType.map(st => st :: superTypes(st)).getOrElse(Nil)

        entityName.map(name => entityTypes.find(_.name == name)
          .orElse(entityTypes.flatMap(e => e.subTypes.find(_.name == name)).headOption)
          .orElse(entityTypes.flatMap(x => superTypes(x).find(_.name == name)).headOption)
          .getOrElse(throw new QuerySchemaValidationException(s"Entity '$name' not found neither in list of entities ${entityTypes.map(_.name).mkString(", ")} nor in their super-type and sub-type entities"))
        ).orElse(entityTypes.headOption).getOrElse(throw new QuerySchemaValidationException(s"Invalid main query. It must specify at least one entity"))
      }

    }

  }

}
