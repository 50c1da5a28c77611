package com.dravivo.datastorage.handler

import java.nio.file.Paths

import com.dravivo.datastorage.accessrules.{SecurityOptions, UserRoleOptions}
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.example.{Host, QueryOptionsOnCommandLine, QueryStart, Session}
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.QueryDef
import com.dravivo.datastorage.query.expressions.Parameter
import com.dravivo.datastorage.query.plans.{Query, Select}
import org.junit.jupiter.api.Assertions.fail

/** The QueryHandler as the start builds it, over the shipped model. */
object QueryHandlerFixture {
  lazy val shippedModel: Model = Host.load(Paths.get("example/model.txt")).modelInfo.model

  /** The query definition of a query given as on the start's command line. */
  def run(start: QueryStart, args: String*): Either[QueryType, QueryDef] =
    start.run(QueryOptionsOnCommandLine.parse(args.toList))

  def queryDef(start: QueryStart, args: String*): QueryDef =
    run(start, args: _*).fold(t => fail(s"No query definition but $t"), identity)

  def queryDef(args: String*): QueryDef = queryDef(new QueryStart(shippedModel), args: _*)

  /** The query definition of a query that is built directly, with its parameters' values, for an anonymous user. */
  def handle(model: Model, query: Query, parameters: Map[String, ParameterValue] = Map.empty): Either[QueryType, QueryDef] =
    new QueryStart(model).queryHandler.doCachedHandling(new Session("anonymous", 1L, Set.empty, QueryOptions.default.timeZone).tokenValueResolver,
      query, None, UserRoleOptions(), SecurityOptions(), QueryOptions.default, model, parameters)

  def select(query: Query): Select = query.asInstanceOf[Select]

  def parameterValues(query: Query): Seq[Any] = query.collect { case p: Parameter => p.value }
}
