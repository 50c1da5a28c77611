package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.query.expressions.Alias
import com.dravivo.datastorage.query.resolved.ResolvedTable

/**
 * The entities of the model, by name.
 */
class QueryModelContext(val entityTypesByName: Map[String, ModelEntityType])

/**
 * What the names in a retrieval schema are resolved against: the tables in the query's from
 * clause, the aliased projections of the query, and the model.
 */
case class QuerySchemaContext(mainTables: List[ResolvedTable], attributeAliases: Map[String, Alias], modelContext: QueryModelContext)
