package com.dravivo.datastorage.dependentqueries

import com.dravivo.basis.connectionbus.requests.AggregateFunction
import com.dravivo.datastorage.handler.cache.SchemaKey
import com.dravivo.datastorage.handler.steps.utils.RelationReplacer
import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.modelresolver.impl.{Context, PathParser}
import com.dravivo.datastorage.oqltree.expressions.NamedExpression
import com.dravivo.datastorage.query.plans.{Ascending, Descending}
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedTable}
import com.dravivo.datastorage.query.schema.QuerySchema._
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection.ASC

/**
 * Turns the schema that a retrieval asks for into the query schema of the query's main table.
 */
object QuerySchemaInterpreter {

  object Implicits {

    /**
     * Counts rows, since it references no column.
     */
    private def countQuery(queryOptions: QueryOptions) =
      if (queryOptions.createCountQuery) Some(AggregationColumnSchema(AggregationAnyRef, Aggregate.Count)) else None

    /**
     * Depth -1 yields nothing. Depth 0 yields an ID-only query, except for simple associations,
     * which are left out. A larger depth nests a full entity query whose own owned associations
     * use depth d - 1.
     */
    private def schemaByDepth(at: ModelAssociationType, d: Int, sorts: List[SortSchema]): Option[AssociationQuerySchema] = d match {
      case -1 => None
      case 0 =>
        if (at.isSimple) None else Some(AssociationQuerySchema(at, AssociatedIdQuery))
      case _ =>
        val child = ResolvedTable(at.child)
        // Sorts are passed down only through self-references, where the child has the attributes
        // the sort names; they then sort the child's table.
        val derivedSorts = if (at.isSelfReference) sorts.map(s => s.copy(expression = retarget(s.expression, child))) else Nil
        Some(AssociationQuerySchema(at, EntityQuerySchema(child, sorts = derivedSorts, associations = ownedSchemasByDepth(child, d - 1, derivedSorts))))
    }

    private def retarget(expression: NamedExpression, table: ResolvedTable): NamedExpression =
      expression.collectFirst { case ResolvedAttribute(_, from) => from }
        .fold(expression)(from => RelationReplacer.replaceResolvedTable(from, table)(expression))

    /**
     * Sorted by name, so the order does not depend on the model's.
     */
    private def ownedSchemasByDepth(table: ResolvedTable, d: Int, sorts: List[SortSchema]): List[AssociationQuerySchema] =
      table.entityType.ownedAssociationTypes.sortBy(_.name).flatMap(schemaByDepth(_, d, sorts))

    implicit class ResolvedTableExtension(table: ResolvedTable) {
      /**
       * The schema of a query without a retrieval schema: its own columns, and the ids of the
       * associations that the entity owns.
       */
      def defaultQuerySchema(queryOptions: QueryOptions): EntityQuerySchema =
        EntityQuerySchema(table, associations = ownedSchemasByDepth(table, 0, Nil), countQuery = countQuery(queryOptions))
    }

    implicit class SchemaKeyExtension(key: SchemaKey) {

      def toQuerySchema(queryOptions: QueryOptions, context: QuerySchemaContext): EntityQuerySchema = {
        val table = findTable(context.mainTables)
        val sorts = key.sorts.map(s => SortSchema(resolve(s.getMemberName, context), if (s.getDirection == ASC) Ascending else Descending))
        EntityQuerySchema(
          resolvedTable = table,
          attributes = key.primitives.map(attribute(_, context)),
          associations = associationSchemas(table, context, sorts),
          countQuery = countQuery(queryOptions),
          aggregateRows = key.aggregates.map(_.map { case (name, function) =>
            AggregationColumnSchema(AggregationColumnRef(resolve(name, context)), asAggregate(function))
          }),
          sorts = sorts,
          limitOffsetSchema = key.limitOffsetKey.flatMap(k => LimitOffsetExistenceSchema(k.hasLimit, k.hasOffset)))
      }

      /**
       * A name as in the query: an attribute, a path to one, or an alias of a projection.
       */
      private def resolve(name: String, context: QuerySchemaContext): NamedExpression =
        PathParser.parseAttribute(name).resolve(context.modelContext.entityTypesByName,
          Context(context.mainTables, Nil, context.attributeAliases))

      private def attribute(name: String, context: QuerySchemaContext): ResolvedAttribute =
        resolve(name, context) match {
          case attribute: ResolvedAttribute => attribute
          case other => throw new QuerySchemaValidationException(s"'$name' is not an attribute of the queried entities but $other")
        }

      /**
       * The main table of the schema's entity, or of one of its super or sub types; with no entity
       * name, the first main table.
       */
      private def findTable(tables: List[ResolvedTable]): ResolvedTable =
        Option(key.entityName).filter(_.nonEmpty).map { name =>
          tables.find(_.name == name)
            .orElse(tables.find(t => t.entityType.withSubTypes.exists(_.name == name) || t.entityType.superTypes.exists(_.name == name)))
            .getOrElse(throw new QuerySchemaValidationException(s"Entity '$name' not found neither in list of entities ${tables.map(_.name).mkString(", ")} nor in their super-type and sub-type entities"))
        }.orElse(tables.headOption).getOrElse(throw new QuerySchemaValidationException("Invalid main query. It must specify at least one entity"))

      /**
       * The associations the schema names first, then the others that the entity owns, as far as
       * the depth asks.
       */
      private def associationSchemas(table: ResolvedTable, context: QuerySchemaContext, sorts: List[SortSchema]): List[AssociationQuerySchema] = {
        val entity = table.entityType
        val specified = key.associations.map { a =>
          val association = entity.associationTypesByName.getOrElse(a.name, throw new QuerySchemaValidationException(
            s"Association '${a.name}' not found in entity ${entity.name}"))
          if (!association.isOwnedBy(entity))
            throw new UnsupportedOperationException("Incoming association support is not yet available")
          // Without a schema of its own only the ids are retrieved; a schema's entity may be one of
          // the association's entity types, otherwise the child is used.
          val queryType = a.schemaKey.fold[AssociationQueryType](AssociatedIdQuery) { nested =>
            val child = association.associatedEntityTypes.find(_.name == nested.entityName).getOrElse(association.child)
            nested.toQuerySchema(QueryOptions.default, QuerySchemaContext(List(ResolvedTable(child)), Map.empty, context.modelContext))
          }
          association -> AssociationQuerySchema(association, queryType)
        }
        val specifiedByAssociation = specified.toMap
        (specified.map(_._1) ::: entity.associationTypes.sortBy(_.name)).distinct.flatMap { association =>
          specifiedByAssociation.get(association).orElse {
            if (association.isOwnedBy(entity)) schemaByDepth(association, key.depth, sorts) else None
          }
        }
      }
    }

    private def asAggregate(function: AggregateFunction): Aggregate = {
      import com.dravivo.basis.connectionbus.requests.AggregateFunction._
      function match {
        case AVG   => Aggregate.Average
        case COUNT => Aggregate.Count
        case MAX   => Aggregate.Max
        case MIN   => Aggregate.Min
        case SUM   => Aggregate.Sum
      }
    }
  }
}
