package com.dravivo.datastorage.dependentqueries.impl

import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.query.{ AssociationQueries, QueryDef }
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.Select
import com.dravivo.datastorage.query.resolved.ResolvedPath.Step
import com.dravivo.datastorage.query.resolved.{ ResolvedAttribute, ResolvedPath, ResolvedStar, ResolvedTable }
import com.dravivo.datastorage.query.associations.DependsOn
import com.dravivo.datastorage.query.schema.QuerySchema.{ AssociatedIdQuery, EntityQuerySchema }

class AssociationQueryGenerator(createQueryDef: (Select, EntityQuerySchema) => QueryDef,
                                aliasGen: AliasGenerator = AliasGenerator.default_("aqg")) {

  def generate(schema: EntityQuerySchema): List[AssociationQueries] = {
    schema.associations.map({ assoc =>
      assoc.queryType match {
        // This guard must stay before the general EntityQuerySchema case, or simple associations
        // would get an id query and subquery. Query types matched by no case throw a MatchError.
        case eqs: EntityQuerySchema if assoc.association.isSimple =>
          simpleAssociationAssociatedObjectQuery(assoc.association, eqs)
        case AssociatedIdQuery =>
          associatedIdQuery(assoc.association, scala.None)
        case eqs: EntityQuerySchema =>
          associatedObjectQuery(assoc.association, eqs)
      }
    })
  }

  private def associatedIdQuery(associationType: ModelAssociationType, schema: Option[EntityQuerySchema]): AssociationQueries = {
    val idQuery: Select = createIdQuery(associationType, schema, true)
    AssociationQueries(associationType, schema, Some(idQuery), scala.None)
  }

  private def createIdQuery(associationType: ModelAssociationType,
                            schema: Option[EntityQuerySchema],
                            bothColumns: Boolean): Select = {
    val parent = associationType.parent
    val parentTable = ResolvedTable(parent, aliasGen.next(parent.name))
    val parentColumn = Alias(ResolvedAttribute(parent.idAttribute, ResolvedPath(parentTable)), "parent")
    // The schema's entity, when given, overrides the association's declared child.
    val child = schema.map(_.entity).getOrElse(associationType.child)
    val pathToChild = ResolvedPath(parentTable, List(Step(associationType, child)))
    val childTable = ResolvedTable(child, aliasGen.next(child.name), pathToChild)
    val childColumn = Alias(ResolvedAttribute(child.idAttribute, ResolvedPath(childTable)), "child")
    // With bothColumns false, only the child id is selected. This is the single-column form used
    // inside the IN subquery.
    Select((if (bothColumns) List(parentColumn, childColumn) else List(childColumn)): _*).from(parentTable).innerJoin(childTable) where (DependsOn(parentColumn))
  }

  private def simpleAssociationAssociatedObjectQuery(associationType: ModelAssociationType,
                                                     eqs: EntityQuerySchema): AssociationQueries = {
    // A simple association gets no id query. It filters the schema's own table on its id and
    // builds the QueryDef directly, bypassing createQueryDef.
    val query = Select(
      ResolvedStar(eqs.resolvedTable)
    ).from(eqs.resolvedTable).where(
        DependsOn(ResolvedAttribute(eqs.entity.idAttribute, ResolvedPath(eqs.resolvedTable)))
      )
    val queryDef = QueryDef(query = query, schema = Some(eqs))
    AssociationQueries(associationType, Some(eqs), scala.None, Some(queryDef))
  }

  private def associatedObjectQuery(assocType: ModelAssociationType, schema: EntityQuerySchema): AssociationQueries = {
    val idQuery: Select = createIdQuery(assocType, Some(schema), true)
    val queryResolvedTable: ResolvedTable = schema.resolvedTable
    val attribute: ResolvedAttribute = ResolvedAttribute(schema.entity.idAttribute, ResolvedPath(queryResolvedTable))
    // When both ends share a provider, the objects are filtered in one statement by an IN over
    // child ids. Otherwise only a DependsOn on the id is emitted.
    val isSameSource = assocType.parent.entitySource.hasSameProvider(assocType.child.entitySource)
    val whereExpr: Predicate =
      if (isSameSource) InSubquery(attribute, SubqueryExpr(createIdQuery(assocType, Some(schema), false)))
      else DependsOn(attribute)
    val query = Select(ResolvedStar(queryResolvedTable, queryResolvedTable.entityType.name)).from(queryResolvedTable).where(whereExpr)
    val queryDef = createQueryDef(query, schema)
    AssociationQueries(assocType, Some(schema), Some(idQuery), Some(queryDef))
  }

}
