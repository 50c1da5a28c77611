/*
 * Runs an XPath query given on the command line through the data storage's QueryHandler and prints
 * what comes back. QueryOptionsOnCommandLine.parse folds the argument list into one immutable
 * options value. From that value, retrievalSchema builds a RetrievalSchemaImpl when any schema
 * option is present. QueryStart wires one QueryHandler, and start builds a fresh QueryStart for
 * each call, runs it and prints the refusal or the query definition tree.
 */
package com.dravivo.datastorage.example

import java.util.TimeZone

import com.dravivo.basis.connectionbus.requests.{AggregateFunction, ResultType, RetrievalSchema}
import com.dravivo.connectionbus.{ConnectionBusExt, QueryParser}
import com.dravivo.datastorage.accessrules.impl.{AccessRulesHandler, ConstraintExpressionGeneratorFactoryImpl}
import com.dravivo.datastorage.accessrules.{SecurityOptions, UserRoleOptions}
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.handler.{NewQueryAnalyzer, ParameterValue, QueryHandler, QueryType, XPathParser}
import com.dravivo.datastorage.handler.cache.QueryCacheManager
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.modelresolver.impl.OQLTreeIdentifierToModelResolver
import com.dravivo.datastorage.query._
import com.dravivo.datastorage.query.expressions.Parameter
import com.dravivo.datastorage.query.plans.{Query, Select}
import com.dravivo.datastorage.shared.util.{NumberUtils, StringUtils}
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression.SortDirection

/**
 * The query part of the start: the options of a query on the command line, and the run of it
 * through the QueryHandler, as the host does it.
 */
case class QueryOptionsOnCommandLine(
  query: String,
  user: String = "anonymous",
  userId: Long = 1L,
  roles: Set[String] = Set.empty,
  parameters: Map[String, Any] = Map.empty,
  associations: List[(String, Option[String])] = Nil,
  depth: Option[Int] = None,
  attributes: List[String] = Nil,
  aggregateRows: List[List[(String, AggregateFunction)]] = Nil,
  sorts: List[SortExpression] = Nil,
  count: Boolean = false,
  amount: Long = 0L,
  offset: Long = 0L,
  distinct: Boolean = false,
  raw: Boolean = false) {

  /**
   * A retrieval schema when any of its options is given.
   */
  def retrievalSchema(entityName: String): Option[RetrievalSchema] =
    // Only these options ask for a schema. Count, raw, roles, user and parameters never do, so
    // with only --count the handler gets None, and an amount or offset of 0 counts as not given.
    if (associations.isEmpty && depth.isEmpty && attributes.isEmpty && aggregateRows.isEmpty && sorts.isEmpty &&
      amount == 0 && offset == 0 && !distinct) None
    else {
      val schema = new RetrievalSchemaImpl(entityName)
      // An association with an entity, as in --assoc orders=Order, gets a nested schema for that
      // entity. Without one, as in --assoc orders, the schema passed is null.
      associations.foreach { case (name, entity) =>
        schema.addMetaAssociationSchema(MetaAssociationSchemaImpl(name, entity.map(new RetrievalSchemaImpl(_)).orNull))
      }
      depth.foreach(schema.setAssociationDepth)
      attributes.foreach(schema.addMetaPrimitiveName)
      aggregateRows.foreach { row =>
        // The LinkedHashMap keeps the columns of one --aggregate value in the order they were
        // written.
        val definition = new java.util.LinkedHashMap[String, AggregateFunction]()
        row.foreach { case (attribute, function) => definition.put(attribute, function) }
        schema.addAggregateRowDefinition(definition)
      }
      sorts.foreach(schema.addSortExpression)
      schema.amount = amount
      schema.offset = offset
      schema.setDistinct(distinct)
      Some(schema)
    }
}

object QueryOptionsOnCommandLine {
  val usage: String =
    """--query XPATH [--user NAME[:ID]] [--roles ROLE,...] [--param NAME=VALUE]... [--assoc NAME[=ENTITY]]...
      |  [--depth N] [--attrs ATTR,...] [--aggregate FN:ATTR[,FN:ATTR...]]... [--sort ATTR[:desc]]... [--count]
      |  [--amount N] [--offset N] [--distinct] [--raw]""".stripMargin

  /**
   * Reads the options; a value of a parameter is a number, true, false, or else a string.
   */
  def parse(args: List[String], options: QueryOptionsOnCommandLine = QueryOptionsOnCommandLine("")): QueryOptionsOnCommandLine =
    // Takes options from the front and recurses with an updated copy. A repeated --query, --user,
    // --roles, --depth, --amount or --offset keeps its last value, while --param, --assoc,
    // --attrs, --aggregate and --sort accumulate. Without --query the query stays the default
    // empty string.
    args match {
      case Nil => options
      case "--query" :: q :: rest => parse(rest, options.copy(query = q))
      // With --user ann:7 the user is ann with id 7, and with --user ann the id stays 1. A
      // non-numeric id makes toLong throw NumberFormatException.
      case "--user" :: u :: rest => parse(rest, u.split(":", 2) match {
        case Array(name, id) => options.copy(user = name, userId = id.toLong)
        case Array(name) => options.copy(user = name)
      })
      case "--roles" :: r :: rest => parse(rest, options.copy(roles = r.split(",").toSet))
      case "--param" :: p :: rest =>
        val (name, value) = (StringUtils.substringBefore(p, "="), StringUtils.substringAfter(p, "="))
        parse(rest, options.copy(parameters = options.parameters + (name -> typed(value))))
      case "--assoc" :: a :: rest => parse(rest, options.copy(associations = options.associations :+ (a.split("=", 2) match {
        case Array(name, entity) => (name, Some(entity))
        case Array(name) => (name, None)
      })))
      case "--depth" :: d :: rest => parse(rest, options.copy(depth = Some(d.toInt)))
      case "--attrs" :: a :: rest => parse(rest, options.copy(attributes = options.attributes ++ a.split(",")))
      case "--aggregate" :: a :: rest => parse(rest, options.copy(aggregateRows = options.aggregateRows :+ a.split(",").toList.map { column =>
        // A column is written FN:ATTR but stored as attribute -> function, so --aggregate
        // sum:price,count:id gives the row List(price -> SUM, id -> COUNT).
        val Array(function, attribute) = column.split(":", 2)
        attribute -> aggregateFunction(function)
      }))
      case "--sort" :: s :: rest => parse(rest, options.copy(sorts = options.sorts :+ (s.split(":", 2) match {
        // Only the exact suffix desc sorts descending, and price, price:asc and price:DESC all
        // give ASC. The second pattern matches any array with at least one element.
        case Array(attribute, "desc") => SortExpression(attribute, SortDirection.DESC)
        case Array(attribute, _*) => SortExpression(attribute, SortDirection.ASC)
      })))
      case "--count" :: rest => parse(rest, options.copy(count = true))
      case "--amount" :: n :: rest => parse(rest, options.copy(amount = number(n)))
      case "--offset" :: n :: rest => parse(rest, options.copy(offset = number(n)))
      case "--distinct" :: rest => parse(rest, options.copy(distinct = true))
      case "--raw" :: rest => parse(rest, options.copy(raw = true))
      // Reached by any unknown option, and also by a valued option that comes last without its
      // value, so a trailing --depth is reported as unknown.
      case other :: _ => throw new IllegalArgumentException(s"Unknown option $other; the options: $usage")
    }

  private def number(value: String): Long =
    NumberUtils.parseLong(value).getOrElse(throw new IllegalArgumentException(s"Not a number: $value; the options: $usage"))

  private def typed(value: String): Any =
    // The checks run in order: 42 and -7 become Long, 3.50 becomes a BigDecimal that keeps its
    // scale, and true or false become Boolean. Anything else, such as 1e3, 1. or TRUE, stays a
    // String.
    if (value.matches("-?\\d+")) java.lang.Long.valueOf(value)
    else if (value.matches("-?\\d+\\.\\d+")) new java.math.BigDecimal(value)
    else if (value == "true" || value == "false") value.toBoolean
    else value

  private def aggregateFunction(name: String): AggregateFunction = name.toLowerCase match {
    case "avg" => AggregateFunction.AVG
    case "count" => AggregateFunction.COUNT
    case "max" => AggregateFunction.MAX
    case "min" => AggregateFunction.MIN
    case "sum" => AggregateFunction.SUM
  }
}

/**
 * The host's query handling: the QueryHandler with its parts, and the parser of XPath queries.
 */
class QueryStart(model: Model, timeZone: TimeZone = TimeZone.getTimeZone("UTC"), debug: Boolean = false) {
  /**
   * Placed in implicit scope for this class's calls. Its isDebugEnabled follows the debug
   * argument, which defaults to off.
   */
  private implicit val logNode: PrintingLogNode = new PrintingLogNode(debug)
  private val queryParser = new QueryParser
  private val connectionBus = new ConnectionBusExt
  private val queryModelResolver = new OQLTreeIdentifierToModelResolver(model)

  /**
   * The parser that the data storage gets for the XPath constraints of access rules.
   */
  val xpathParser: XPathParser = (xpath: String) =>
    // Uses the same parser, ConnectionBusExt and time zone as run, so access-rule constraints
    // become selects the same way user queries do. No parameter names are declared for them.
    connectionBus.convertToSelect(queryParser.parseXPathQuery(xpath, Set.empty, true), timeZone)

  /**
   * Each QueryStart owns its cache, and start builds a new QueryStart per call, so nothing cached
   * outlives one start.
   */
  val queryCacheManager = new QueryCacheManager(100)

  val queryHandler = new QueryHandler(
    queryModelResolver,
    new AccessRulesHandler,
    new ConstraintExpressionGeneratorFactoryImpl(xpathParser, queryModelResolver),
    queryCacheManager,
    Session.tokenTypeResolver)

  /**
   * Handles the query for the user, with the access rules' constraints on when the user has roles;
   * without roles it runs in the host's system context, where the access rules are off.
   */
  def run(options: QueryOptionsOnCommandLine): Either[QueryType, QueryDef] = {
    // The parameter names go to the parser so the XPath may refer to them. Their values reach the
    // handler separately in the last argument, each wrapped as a single value.
    val selectQuery = queryParser.parseXPathQuery(options.query, options.parameters.keySet, true)
    val session = new Session(options.user, options.userId, options.roles, timeZone)
    // The retrieval schema is named after the entity the parsed query selects. --raw switches the
    // result type from ENTITY to RAW, and --count is passed on as the options' count flag.
    queryHandler.doCachedHandling(
      session.tokenValueResolver,
      connectionBus.convertToSelect(selectQuery, timeZone),
      options.retrievalSchema(selectQuery.entity),
      UserRoleOptions(session.userRoles, addConstraints = session.userRoles.nonEmpty),
      SecurityOptions(),
      QueryOptions(if (options.raw) ResultType.RAW else ResultType.ENTITY, options.count, timeZone, fromXPath = true),
      model,
      options.parameters.map { case (name, value) => name -> ParameterValue.Single(value) })
  }
}

object QueryStart {
  /**
   * Runs the query that the options give, and prints its query definition, or why there is none.
   */
  def start(model: Model, queryOptions: QueryOptionsOnCommandLine): Unit = {
    println(s"Query ${queryOptions.query} for user ${queryOptions.user}:")
    println(print(new QueryStart(model).run(queryOptions)))
  }

  /**
   * The query definition as text: its queries, with the values of their parameters.
   */
  def print(result: Either[QueryType, QueryDef]): String = result match {
    case Left(QueryType.Denied) => "Denied: the user's roles give no access"
    case Left(QueryType.Mixed(sources)) => s"Mixed: the query combines the sources ${sources.mkString(", ")}"
    // When the main query is a Select, one more line reports whether NewQueryAnalyzer supports it.
    // Other query kinds add nothing.
    case Right(queryDef) => print(queryDef, "") + (queryDef.query match {
      case select: Select => s"\nsupported by the new query engine: ${NewQueryAnalyzer.isSupported(select)}"
      case _ => ""
    })
  }

  private def print(queryDef: QueryDef, indent: String): String = {
    def query(label: String, q: Query, indent: String) = {
      // Collects the value of every Parameter node in the query, so the bound values are listed
      // under the query's text.
      val values = q.collect { case p: Parameter => p.value }
      s"$indent$label:\n" + q.toString.split("\n").map(indent + "  " + _).mkString("\n") +
        (if (values.isEmpty) "" else s"\n$indent  parameter values: ${values.map(show).mkString(", ")}")
    }
    val lines =
      query("query", queryDef.query, indent) ::
        queryDef.countQuery.map(query("count query", _, indent)).toList :::
        queryDef.aggregateQueries.map(query("aggregate query", _, indent)) :::
        queryDef.associations.map {
          case a: AssociationIdQueryDef =>
            s"${indent}association ${a.associationType.name}, ids:\n" + query("id query", a.idQuery, indent + "  ")
          case a: AssociationObjectQueryDef =>
            // An object association prints its id query and then its whole object QueryDef, two
            // spaces deeper, through this same method. Nested associations therefore indent
            // further at each level.
            s"${indent}association ${a.associationType.name}, objects:\n" + query("id query", a.idQuery, indent + "  ") +
              "\n" + print(a.objectQuery, indent + "  ")
          case a: SimpleAssociationObjectQueryDef =>
            s"${indent}association ${a.associationType.name}, objects:\n" + print(a.objectQuery, indent + "  ")
        }
    lines.mkString("\n")
  }

  /**
   * Strings are quoted so that a string '42' can be told from a Long 42. Null is matched before
   * the last case, whose toString would fail on it.
   */
  private def show(value: Any): String = value match {
    case s: String => s"'$s'"
    case null => "null"
    case v => v.toString
  }
}
