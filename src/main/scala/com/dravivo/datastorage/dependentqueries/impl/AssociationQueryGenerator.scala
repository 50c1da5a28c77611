/*
 * Builds the follow-up queries that load the associations a schema asks for. generate picks one of
 * three query shapes for each association. createIdQuery builds the parent-to-child id join and
 * draws fresh table aliases from aliasGen on each call. associatedObjectQuery goes back through
 * createQueryDef, so the associations of an associated schema get their own queries, as deep as
 * the schemas nest.
 */
package com.dravivo.datastorage.dependentqueries.impl

import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.query._
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.{Query, Select}
import com.dravivo.datastorage.query.resolved.ResolvedPath.Step
import com.dravivo.datastorage.query.resolved.{ ResolvedAttribute, ResolvedPath, ResolvedStar, ResolvedTable }
import com.dravivo.datastorage.query.associations.DependsOn
import com.dravivo.datastorage.query.schema.QuerySchema.{ AssociatedIdQuery, EntityQuerySchema }

class AssociationQueryGenerator(aliasGen: AliasGenerator = AliasGenerator.default("aqg")) {

  /**
   * The query with the queries of the associations that the schema asks for, recursively.
   */
  def createQueryDef(query: Query, schema: EntityQuerySchema): QueryDef =
    QueryDef(query, schema, associations = generate(schema))

  def generate(schema: EntityQuerySchema): List[AssociationQueryDef] = {
    schema.associations.map({ assoc =>
      assoc.queryType match {
        // This guarded simple case must stay before the unguarded EntityQuerySchema case, or
        // simple associations would fall into the join-based object query.
        case eqs: EntityQuerySchema if assoc.association.isSimple =>
          simpleAssociationAssociatedObjectQuery(assoc.association, eqs)
        case AssociatedIdQuery =>
          associatedIdQuery(assoc.association, None)
        case eqs: EntityQuerySchema =>
          associatedObjectQuery(assoc.association, eqs)
      }
    })
  }

  private def associatedIdQuery(associationType: ModelAssociationType, schema: Option[EntityQuerySchema]): AssociationQueryDef = {
    val idQuery: Select = createIdQuery(associationType, schema, true)
    AssociationIdQueryDef(associationType, idQuery)
  }

  /**
   * Joins the parent table to the child table along the association's one-step path and keeps the
   * rows that DependsOn ties to the parent id; the columns are aliased parent and child, or only
   * child when bothColumns is false.
   */
  private def createIdQuery(associationType: ModelAssociationType,
                            schema: Option[EntityQuerySchema],
                            bothColumns: Boolean): Select = {
    val parent = associationType.parent
    val parentTable = ResolvedTable(parent, aliasGen.next(parent.name))
    val parentColumn = Alias(ResolvedAttribute(parent.idAttribute, parentTable), "parent")
    // With no schema the child entity comes from the association itself, which is how
    // associatedIdQuery calls this.
    val child = schema.map(_.entity).getOrElse(associationType.child)
    val pathToChild = ResolvedPath(parentTable, List(Step(associationType, child)))
    val childTable = ResolvedTable(child, aliasGen.next(child.name), pathToChild)
    val childColumn = Alias(ResolvedAttribute(child.idAttribute, childTable), "child")
    Select((if (bothColumns) List(parentColumn, childColumn) else List(childColumn)): _*).from(parentTable).innerJoin(childTable) where (DependsOn(ResolvedAttribute(parent.idAttribute, parentTable)))
  }

  /**
   * Reads the associated table directly, without joining the parent, and filters it by DependsOn
   * on its own id; its QueryDef gets no nested association queries from generate.
   */
  private def simpleAssociationAssociatedObjectQuery(associationType: ModelAssociationType,
                                                     eqs: EntityQuerySchema): AssociationQueryDef = {
    val query = Select(
      ResolvedStar(eqs.resolvedTable)
    ).from(eqs.resolvedTable).where(
        DependsOn(ResolvedAttribute(eqs.entity.idAttribute, eqs.resolvedTable))
      )
    val queryDef = QueryDef(query = query, schema = eqs)
    SimpleAssociationObjectQueryDef(associationType, queryDef)
  }

  private def associatedObjectQuery(assocType: ModelAssociationType, schema: EntityQuerySchema): AssociationQueryDef = {
    val idQuery: Select = createIdQuery(assocType, Some(schema), true)
    val queryResolvedTable: ResolvedTable = schema.resolvedTable
    val attribute: ResolvedAttribute = ResolvedAttribute(schema.entity.idAttribute, queryResolvedTable)
    // When both ends share a provider, the child ids come from an IN subquery, which needs the
    // single child column; otherwise the filter is left to DependsOn on the id.
    val isSameSource = assocType.parent.entitySource.hasSameProvider(assocType.child.entitySource)
    val whereExpr: Predicate =
      if (isSameSource) InSubquery(attribute, SubqueryExpr(createIdQuery(assocType, Some(schema), false)))
      else DependsOn(attribute)
    val query = Select(ResolvedStar(queryResolvedTable, queryResolvedTable.entityType.name)).from(queryResolvedTable).where(whereExpr)
    val queryDef = createQueryDef(query, schema)
    AssociationObjectQueryDef(assocType, idQuery, queryDef)
  }

}
