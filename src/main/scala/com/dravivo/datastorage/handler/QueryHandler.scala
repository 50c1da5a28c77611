/*
 * Turns a parsed query into a QueryDef, or into a QueryType refusal, by chaining transformation
 * steps with the ~> operator from QueryTransformationDSL. Literal and parameter values are first
 * pulled out of the query, so requests that differ only in those values share one cache key. On a
 * cache miss the cached step chain in handle builds the QueryDef. The uncached steps then put back
 * this call's token values, named parameters, limit and offset. Steps return a Query, a QueryDef
 * or an Either, and the access and source checks can produce Left(Denied) or Left(Mixed).
 */
package com.dravivo.datastorage.handler

import java.util

import com.dravivo.basis.connectionbus.{TokenTypeResolver, TokenValueResolver}
import com.dravivo.basis.connectionbus.requests.{ResultType, RetrievalSchema}
import com.dravivo.datastorage.accessrules.impl.AccessRulesHandler
import com.dravivo.datastorage.dependentqueries.impl.{AggregateQueryGenerator, AssociationQueryGenerator}
import com.dravivo.datastorage.accessrules.{ConstraintExpressionGenerator, SecurityOptions, UserRoleOptions}
import com.dravivo.datastorage.dependentqueries.{QueryModelContext, QueryOptions, QuerySchemaContext}
import com.dravivo.datastorage.handler.QueryTransformationDSL._
import com.dravivo.datastorage.handler.QueryType.{Denied, Mixed}
import com.dravivo.logging.ILogNode
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.modelresolver.impl.{NavigabilityVerification, OQLTreeIdentifierToModelResolver, TablesAndJoinVerification}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.query._
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.Query
import com.dravivo.datastorage.query.resolved.{ResolvedStar, ResolvedTable}
import com.dravivo.datastorage.query.schema.QuerySchema
import com.dravivo.datastorage.dependentqueries.QuerySchemaInterpreter.Implicits._
import com.dravivo.datastorage.query.associations.AssociationTable

import com.dravivo.datastorage.handler.cache.{QueryCacheKey, SchemaKey}
import com.dravivo.datastorage.handler.steps._
import com.dravivo.datastorage.handler.steps.ResolvedStarHandler.transformStarToResolvedAttributes
import com.dravivo.datastorage.handler.steps.utils.ParameterHelpers.ParametersByName
import com.dravivo.datastorage.handler.steps.utils.ValueConverterImpl
import com.dravivo.datastorage.accessrules.{ConstraintExpressionGeneratorFactory, SecurityOptions, UserRoleOptions}
import com.dravivo.datastorage.handler.CachedTransformationSteps._
import com.dravivo.datastorage.handler.UncachedTransformationSteps._
import com.dravivo.datastorage.handler.cache.{QueryCacheKey, QueryCacheManager, QueryParameterizerImpl}
import com.dravivo.datastorage.handler.cache.SchemaKeyInterpreter._

// bundles dependencies of query handling
class QueryHandler(queryModelResolver: OQLTreeIdentifierToModelResolver,
                   accessRulesHandler: AccessRulesHandler,
                   constraintExpressionGeneratorFactory: ConstraintExpressionGeneratorFactory,
                   queryCacheManager: QueryCacheManager,
                   tokenTypeResolver: TokenTypeResolver,
                   config: QueryHandlerConfig = QueryHandlerConfig())(implicit val logNode: ILogNode) {

  import QueryTransformationDSL._

  /**
   * Splits work into a cacheable part, keyed on the parameterized query and options, and a
   * per-call part. The per-call part re-applies the extracted parameters and the token values of
   * this resolver. The model is not part of the cache key, so a cached entry holds whatever handle
   * built with the model passed on the call that missed.
   */
  def doCachedHandling(tokenValueResolver: TokenValueResolver, query: Query,
                       schema: Option[RetrievalSchema], userRoleOpts: UserRoleOptions,
                       securityOpts: SecurityOptions, queryOpts: QueryOptions,
                       model: Model, explicitParameterValues: Map[String, ParameterValue]): Either[QueryType, QueryDef] = {

    // Built per call because it wraps this call's tokenValueResolver.
    val queryParameterizer = new QueryParameterizerImpl(tokenValueResolver)
    // extract parameter values so the query can be cached
    val (parameterizedQuery, parameters) = queryParameterizer.parameterize(query, explicitParameterValues)

    // Every field that shapes the cached result must be in the key. The schema is reduced to a
    // SchemaKey, and a missing schema stays None.
    val cacheKey = QueryCacheKey(
      parameterizedQuery,
      // transform schema to cache key
      schema map (SchemaKeyInterpreter(_).toSchemaKey),
      userRoleOpts,
      securityOpts,
      queryOpts
    )
    // The function runs only when the key is absent. It reads the query and options from the key
    // rather than from the arguments, so the stored value depends only on what the key holds, plus
    // the model.
    val result = queryCacheManager.getCache.get(cacheKey, key => {
      this.handle(model, key)
    }) ~>
      // add the token values
      resolveTokenValue(tokenValueResolver) ~>
        // add the named parameters
        withNamedParameters(parameters, queryOpts, config.dravivo10Behavior) ~>
        // apply limit and offset
        withLimitOffset(securityOpts, schema)
    // Statistics are only built and logged at debug level.
    if (logNode.isDebugEnabled) {
      logNode.debug("Cache stats: " + queryCacheManager.getStats)
    }
    result
  }

  /**
   * The order of steps is load-bearing. Up to castAverageArgument the steps work on a Query;
   * withDependentQueries turns it into a QueryDef with a schema, which star expansion, sorting and
   * the count and aggregate steps read. validateAccess and withConstraints may return
   * Left(Denied), and validateSources may return Left(Mixed). verifyNavigability runs twice, once
   * before and once after the join rewrites.
   */
  private def handle(model: Model, cacheKey: QueryCacheKey): Either[QueryType, QueryDef] = {
    // A fresh generator per cache fill. The single aggregateQueryGenerator is shared by
    // withCountQuery and withAggregateQueries.
    val constraintExpressionGenerator = constraintExpressionGeneratorFactory.createConstraintExpressionGenerator()
    val aggregateQueryGenerator = new AggregateQueryGenerator

    ((cacheKey.query
      // add model information to tables
      ~> withModel(queryModelResolver)
      // add the association tables to the query when required, and verify or convert joins
      ~> verifyTablesAndJoins(cacheKey.schemaKey, cacheKey.queryOpts, config.dravivo10Behavior)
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
      ~> validateAccess(accessRulesHandler, cacheKey.userRoleOpts, cacheKey.securityOpts, config.dravivo10Behavior)
      // add entity access to where clause
      ~> withConstraints(accessRulesHandler, constraintExpressionGenerator, cacheKey, config.dravivo10Behavior)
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

/**
 * Steps used inside handle, so their output ends up in the query cache.
 */
object CachedTransformationSteps {
  def withModel(queryModelResolver: OQLTreeIdentifierToModelResolver)(query: Query): Query =
    queryModelResolver.resolveIdentifiersToModel(query)

  /**
   * A new verifier is created on every call, configured by the schema key, the query options and
   * the behaviour flag.
   */
  def verifyTablesAndJoins(schemaKey: Option[SchemaKey], queryOptions: QueryOptions, dravivo10Behavior: Boolean)(query: Query): Query =
    new TablesAndJoinVerification(schemaKey, queryOptions, dravivo10Behavior).execute(query)

  /**
   * transformAll applies the transformer across the whole QueryDef.
   */
  def resolveTokenType(resolver: TokenTypeResolver)(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(new TokenTypeResolverTransformer(resolver))

  /**
   * Only ever sets distinct to true, and only when a schema key asks for it. With no schema, or
   * with schema.distinct false, the select is returned as is, so a distinct already present in the
   * query is kept.
   */
  def applyDistinct(maybeSchema: Option[SchemaKey])(query: Query): Query =
    query.transformSelect(s =>
      maybeSchema.collect{ case schema if schema.distinct => s.copy(distinct = schema.distinct) }.getOrElse(s))

  /**
   * Any Average whose argument is neither Float nor Decimal() gets a Decimal cast. For example,
   * Average(intColumn, d) becomes Average(Cast(intColumn, Decimal()), d), so the average is not
   * computed in an integer type.
   */
  def castAverageArgument(query: Query): Query = {
    def isFloatingPointType(e: Expression): Boolean =
      e.dataType == DataTypes.Float || e.dataType == DataTypes.Decimal()

    query.transform {
      case Average(c, d) if !isFloatingPointType(c) =>
        Average(Cast(c, DataTypes.Decimal()), d)
    }
  }

  /**
   * Finds the entity tables of the from clauses, picks a query schema, and lets
   * AssociationQueryGenerator build the QueryDef.
   */
  def withDependentQueries(maybeSchema: Option[SchemaKey], queryOptions: QueryOptions, model: Model)(query: Query): QueryDef = {
    // Walks every select's from clause and descends into subqueries. For example, FROM A, (SELECT
    // … FROM B) yields [A, B]; relations that are neither tables nor subqueries add nothing.
    val mainTables = {
      def mainEntityTables(query: Query): List[ResolvedTable] = {
        query.collectFromSelect[ResolvedTable] {
          case s => s.fromClause.map(_.relations).getOrElse(List()).collect {
            case r: ResolvedTable     => List(r)
            case q: Subquery          => mainEntityTables(q.query)
          }.flatten
        }
      }
      mainEntityTables(query)
    }
    // A query with only non-entity sources cannot be given a schema.
    if (mainTables.isEmpty)
      throw new AnalysisException(s"Query should define at least one entity to query in the from clause: $query")

    // Aliased projections by name; only computed when a schema key has to be interpreted.
    lazy val attributeAliases = query.collectFromSelect(s => s.projections.collect{ case alias @ Alias(_, name) => name -> alias }).toMap

    // With no schema key, the default schema of the first collected table is used. The call to
    // head is only reached after the empty check above.
    def schema = maybeSchema.map(_.toQuerySchema(queryOptions, QuerySchemaContext(mainTables, attributeAliases, new QueryModelContext(model.entityTypesByName))))
      .getOrElse(mainTables.head.defaultQuerySchema(queryOptions))

    new AssociationQueryGenerator().createQueryDef(query, schema)
  }

  /**
   * Replaces each ResolvedStar projection by concrete attributes, using the schema of the QueryDef
   * that owns the query. Other projections are kept in order.
   */
  def expandStarExpression(resultType: ResultType, securityOptions: SecurityOptions)(queryDef: QueryDef): QueryDef = {
    def expandStarForExpressions(query: Query, schema: QuerySchema.EntityQuerySchema): Query =
      query.transformSelect(s => {
        val expressionsWithExpandedStar = s.projections.flatMap {
          case star: ResolvedStar => transformStarToResolvedAttributes(star, schema, resultType, securityOptions)
          case expression => Seq(expression)
        }
        s.copy(projections = expressionsWithExpandedStar)
      })

    // Recursion means each association QueryDef has its stars expanded against its own schema, not
    // the parent's.
    def expandStars(qd: QueryDef): QueryDef =
      qd.copy(query = expandStarForExpressions(qd.query, qd.schema), associations = qd.associations.map(_.transform(identity, expandStars)))

    expandStars(queryDef)
  }

  /**
   * Sorting is applied level by level, each level using its own schema and the shared result type.
   */
  def applySorting(resultType: ResultType)(queryDef: QueryDef): QueryDef = {
    def applySortingForType(qd: QueryDef): QueryDef =
      qd.copy(query = OrderByHandler.applySorting(qd.query, qd.schema, resultType), associations = qd.associations.map(_.transform(applySortingForType)))
    applySortingForType(queryDef)
  }

  def parameterizeLiterals(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(LiteralParameterizer)

  def convertValuesInPredicate(tz: util.TimeZone)(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(new ValuesInPredicateConverter(tz))

  def expandLongPaths(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(new LongPathExpander)

  /**
   * This step and the following join and inheritance steps pass bottomUp = true to transformAll.
   */
  def orderByNewSortColumn(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(new ComplexOrderByTransformer, bottomUp = true)

  def joinToAssociationTables(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(new AssociationTableJoiner, bottomUp = true)

  def optimizeJoins(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(JoinOptimizer, bottomUp = true)

  def resolveInheritedAttributes(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(new InheritedAttributeResolver, bottomUp = true)

  def resolveIsInstanceOfChecks(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(IsInstanceOfCheckResolver, bottomUp = true)

  def handleDateTime(tz: util.TimeZone)(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(new DateTimeHandler(tz))

  /**
   * countQuery is None unless the schema defines one; otherwise it is generated from the current
   * query with that single schema.
   */
  def withCountQuery(aggregateColsQueryGenerator: AggregateQueryGenerator, resultType: ResultType)(queryDef: QueryDef): QueryDef =
    queryDef.copy(countQuery = queryDef.schema.countQuery.map(schema =>
      aggregateColsQueryGenerator.generate(queryDef.query, List(schema), resultType)))

  /**
   * Generates one query per entry of the schema's aggregateRows. When the schema gives no
   * aggregate rows, aggregateQueries becomes Nil, replacing any earlier value.
   */
  def withAggregateQueries(aggregateQueryGenerator: AggregateQueryGenerator, resultType: ResultType)(queryDef: QueryDef): QueryDef = {
    def aggregationQueries =
      inject(queryDef.schema).map(schema =>
        schema.aggregateRows.map(aggregateRows => aggregateQueryGenerator.generate(queryDef.query, aggregateRows, resultType)))
        .getOrElse(Nil)

    queryDef.copy(aggregateQueries = aggregationQueries)
  }

  /**
   * Checks the user's roles against the access rules. A None from the handler becomes
   * Left(Denied).
   */
  def validateAccess(accessRulesHandler: AccessRulesHandler,
                     userRoleOptions: UserRoleOptions,
                     securityOptions: SecurityOptions,
                     dravivo10Behavior: Boolean)(queryDef: QueryDef): Either[QueryType, QueryDef] =
    applySecurity(queryDef, userRoleOptions)(roles => accessRulesHandler.validateAccess(queryDef, roles, securityOptions, dravivo10Behavior))

  /**
   * Adds entity-access constraints to the where clause, using the same role gate as
   * validateAccess.
   */
  def withConstraints(accessRulesHandler: AccessRulesHandler, constraintExpressionGenerator: ConstraintExpressionGenerator, cacheKey: QueryCacheKey, dravivo10Behavior: Boolean)(queryDef: QueryDef): Either[QueryType, QueryDef] =
    applySecurity(queryDef, cacheKey.userRoleOpts)(roles => accessRulesHandler.addConstraints(queryDef, roles, cacheKey.securityOpts, cacheKey.queryOpts, constraintExpressionGenerator, dravivo10Behavior))

  /**
   * Transform that requires user role info (and the security-related options) to be applied.
   */
  private def applySecurity(queryDef: QueryDef, userRoleOptions: UserRoleOptions)
                (f: Set[String] => Option[QueryDef]): Either[Denied.type, QueryDef] = {
    // None from f means access is refused.
    def handleResult(a: Option[QueryDef]): Either[Denied.type, QueryDef] = a.map(Right(_)).getOrElse(Left(Denied))

    // When addConstraints is false, f is never called and the QueryDef passes unchanged, so no
    // access check or constraint is applied.
    userRoleOptions match {
      case options: UserRoleOptions if !options.addConstraints => Right(queryDef)
      case options: UserRoleOptions if options.addConstraints => (f andThen handleResult)(options.userRoles)
    }
  }

  def withAutoNumber(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(AutoNumberResolver)

  /**
   * Refuses queries that would have to read more than one data store, reporting the distinct
   * sources involved.
   */
  def validateSources(queryDef: QueryDef): Either[QueryType, QueryDef] = {
    def sources(qd: QueryDef): Seq[Model.ModelEntitySource] = {
      // Association tables count as their parent entity's source.
      val sources = qd.query.collect {
        case rt: ResolvedTable => rt.entityType.entitySource
        case at: AssociationTable => at.associationType.parent.entitySource
      }.toList

      Model.ModelEntitySource.distinct(sources)
    }

    // && binds tighter than ||. So local plus any remote is mixed, and two remote sources are
    // mixed. Local sources alone, or exactly one remote source alone, are not mixed.
    def isMixedSources(sources: Seq[Model.ModelEntitySource]): Boolean = {
      val (remoteSources, localSources) = sources.partition(_.isRemote)
      localSources.nonEmpty && remoteSources.nonEmpty || remoteSources.size > 1
    }

    /**
      * Determine if this QueryDef or one of its object queries combines local and remote entity sources, or uses
      * more than one remote source.
      */
    def isMixed(qd: QueryDef): Boolean =
      isMixedSources(sources(qd)) || qd.objectQueries.exists(isMixed)

    // Gathers sources from the main query and its direct object queries only. isMixed, by
    // contrast, recurses through object queries at every depth.
    def sourceList: Seq[Model.ModelEntitySource] =
      Model.ModelEntitySource.distinct(sources(queryDef) ++ queryDef.objectQueries.flatMap(sources))

    if (isMixed(queryDef))
      Left(Mixed(sourceList))
    else
      Right(queryDef)
  }

  def verifyNavigability(query: QueryDef): QueryDef =
    query.transformAll(NavigabilityVerification)
}

/**
 * Steps applied to the cached QueryDef on every call, since their inputs differ per request.
 */
object UncachedTransformationSteps {
  def resolveTokenValue(resolver: TokenValueResolver)(queryDef: QueryDef): QueryDef =
    queryDef.transformAll(new TokenValueResolverTransformer(resolver))

  /**
   * Fills named parameters, converting values with the request's time zone.
   */
  def withNamedParameters(parametersByName: ParametersByName, qo: QueryOptions, dravivo10Behavior: Boolean)(qd: QueryDef): QueryDef =
    qd.transformAll(new NamedParameterResolver(parametersByName, new ValueConverterImpl()(qo.timeZone), qo.fromXPath, dravivo10Behavior))

  /**
   * Limit and offset values are first taken from the retrieval schema into the QueryDef. They are
   * then applied under the security options, so the second call relies on the first.
   */
  def withLimitOffset(securityOpts: SecurityOptions, rs: Option[RetrievalSchema])(qd: QueryDef)(implicit logging: ILogNode): QueryDef = {
    val enrichedQd = LimitOffsetHandler.enrichQdWithLimitOffsetValues(qd, rs)
    LimitOffsetHandler.applyLimitOffsetQd(enrichedQd, securityOpts)
  }
}

/**
 * Contract for turning an XPath string into a Query.
 */
trait XPathParser {
  def parse(xpath: String): Query
}
