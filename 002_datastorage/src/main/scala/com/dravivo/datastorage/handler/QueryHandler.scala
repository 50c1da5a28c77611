package com.dravivo.datastorage.handler

import com.dravivo.basis.connectionbus.{TokenTypeResolver, TokenValueResolver}
import com.dravivo.basis.connectionbus.requests.RetrievalSchema
import com.dravivo.datastorage.accessrules.impl.AccessRulesHandler
import com.dravivo.datastorage.accessrules.{ConstraintExpressionGeneratorFactory, SecurityOptions, UserRoleOptions}
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.dependentqueries.impl.AggregateQueryGenerator
import com.dravivo.datastorage.handler.CachedTransformationSteps._
import com.dravivo.datastorage.handler.UncachedTransformationSteps._
import com.dravivo.datastorage.handler.cache.{QueryCacheKey, QueryCacheManager, QueryParameterizerImpl}
import com.dravivo.datastorage.handler.cache.SchemaKeyInterpreter._
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.modelresolver.impl.OQLTreeIdentifierToModelResolver
import com.dravivo.datastorage.query.plans.Query
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.logging.ILogNode

// bundles dependencies of query handling
class QueryHandler(queryModelResolver: OQLTreeIdentifierToModelResolver,
                   accessRulesHandler: AccessRulesHandler,
                   constraintExpressionGeneratorFactory: ConstraintExpressionGeneratorFactory,
                   queryCacheManager: QueryCacheManager,
                   tokenTypeResolver: TokenTypeResolver)(implicit val logNode: ILogNode) {

  import QueryTransformationDSL._

  def doCachedHandling(tokenValueResolver: TokenValueResolver, query: Query,
                       schema: Option[RetrievalSchema], userRoleOpts: UserRoleOptions,
                       securityOpts: SecurityOptions, queryOpts: QueryOptions,
                       model: Model, explicitParameterValues: Map[String, ParameterValue]): Either[QueryType, QueryDef] = {

    // A fresh parameterizer per call, bound to this call's token resolver.
    val queryParameterizer = new QueryParameterizerImpl(tokenValueResolver)
    // extract parameter values so the query can be cached
    val (parameterizedQuery, parameters) = queryParameterizer.parameterize(query, explicitParameterValues)

    // Schema is reduced to a schema key so equal schemas give equal cache keys.
    val cacheKey = QueryCacheKey(
      parameterizedQuery,
      // transform schema to cache key
      schema map (SchemaKeyInterpreter(_).toSchemaKey),
      userRoleOpts,
      securityOpts,
      queryOpts
    )
    // Only the parameterized query and options form the key, so queries differing only in literal
    // values share one cached result; token values, named parameters and limit/offset are applied
    // after lookup for that reason.
    val result = queryCacheManager.getCache.get(cacheKey, key => {
      // Computed only on a cache miss; the result is reused for every later equal key, so anything
      // that changes the output must be part of QueryCacheKey.
      this.handle(model, key)
    }) ~>
      // add the token values
      resolveTokenValue(tokenValueResolver) ~>
        // add the named parameters
        withNamedParameters(parameters, queryOpts) ~>
        // apply limit and offset
        withLimitOffset(securityOpts, schema)
    // Guarded so the stats string is not built when debug logging is off.
    if (logNode.isDebugEnabled) {
      logNode.debug("Cache stats: " + queryCacheManager.getStats)
    }
    result
  }

  /**
   * Steps run in order and each sees the previous output; literals in predicates and dates are
   * converted before the remaining literals become placeholders, and navigability is checked both
   * before and after the join rewrites.
   */
  private def handle(model: Model, cacheKey: QueryCacheKey): Either[QueryType, QueryDef] = {
    val constraintExpressionGenerator = constraintExpressionGeneratorFactory.createConstraintExpressionGenerator()
    // One instance is shared by the count-query and aggregate-query steps of this run.
    val aggregateQueryGenerator = new AggregateQueryGenerator

    ((cacheKey.query
      // add model information to tables
      ~> withModel(queryModelResolver)
      // add the association tables to the query when required, and verify or convert joins
      ~> verifyTablesAndJoins(cacheKey.schemaKey, cacheKey.queryOpts)
      // remove duplicate names from the output
      ~> applyDistinct(cacheKey.schemaKey)
      // convert literals in average functions to correct type
      ~> castAverageArgument
      // create dependent queries
      ~> withDependentQueries(cacheKey.schemaKey, cacheKey.queryOpts, model)
      // expand star expressions
      ~> expandStarExpression(cacheKey.queryOpts.resultType,  cacheKey.securityOpts)
      // adjust sorting
      ~> applySorting(cacheKey.queryOpts.resultType)
      // generate extra count query when aggregate sources are added
      ~> withCountQuery(aggregateQueryGenerator, cacheKey.queryOpts.resultType)
      // generate extra queries for aggregate sources when they are added
      ~> withAggregateQueries(aggregateQueryGenerator, cacheKey.queryOpts.resultType)
      // split paths in where clause
      ~> expandLongPaths
      // handle access rights
      ~> validateAccess(accessRulesHandler, cacheKey.userRoleOpts, cacheKey.securityOpts)
      // add entity access to where clause
      ~> withConstraints(accessRulesHandler, constraintExpressionGenerator, cacheKey)
      // resolve token types
      ~> resolveTokenType(tokenTypeResolver)
      // convert the values in an in predicate
      ~> convertValuesInPredicate(cacheKey.queryOpts.timeZone)
      // replace datetime literal with start-of-day if it only has a date
      ~> handleDateTime(cacheKey.queryOpts.timeZone)
        // replace (other) literals with placeholders
      ~> parameterizeLiterals
      // add autonumber
      ~> withAutoNumber
      // check navigability
      ~> verifyNavigability
      // order non-simple sort columns
      ~> orderByNewSortColumn
      // join to new association tables
      ~> joinToAssociationTables
      // remove redundant joins
      ~> optimizeJoins
      // resolve attributes on generalization entities
      ~> resolveInheritedAttributes
      // resolve IsInstanceOf checks
      ~> resolveIsInstanceOfChecks
      // check for unexpected navigability
      ~> verifyNavigability)
        // check for access to missing attributes, tables, etc.
        ~> validateSources)
    }
}
