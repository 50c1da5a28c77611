/*
 * Runs five validation rules over a resolved query tree; each rule returns the query unchanged or
 * throws an AnalysisException. The checks cover four things. Joined tables must originate from
 * relations of the same from clause, and from-tables carry no path. Table aliases or names must be
 * unique per select, and outer join conditions must avoid long paths and associations. Top-level
 * column names must be unique, and a complex schema or non-RAW result type must not meet a complex
 * query. The constructor's schema key and query options feed only the complex-schema rule.
 */
package com.dravivo.datastorage.modelresolver.impl

import com.dravivo.basis.connectionbus.requests.ResultType
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.handler.cache.SchemaKey
import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.rules.{Rule, RuleExecutor}
import com.dravivo.datastorage.query.expressions.{Predicate, Subquery}
import com.dravivo.datastorage.query.plans.Select.WithFrom
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{LongPathMember, ResolvedAssociation, ResolvedTable}

import scala.annotation.tailrec

class TablesAndJoinVerification(schemaKey: Option[SchemaKey], queryOptions: QueryOptions, dravivo10Behavior: Boolean) extends RuleExecutor[Query] {
  private val verifyJoinOrigins = new VerifyJoinOrigins
  private val verifyTableUniqueness = new VerifyTableUniqueness
  private val verifyComplexSchema = new VerifyComplexSchema

  override protected val rules = scala.collection.immutable.Seq(verifyJoinOrigins,
    verifyTableUniqueness,
    verifyComplexSchema,
    VerifyJoinLongPaths,
    VerifyColumnUniqueness)

  /**
    * Outer joins may not have conditions that refer to long paths or associations.
    */
  private object VerifyJoinLongPaths extends Rule[Query] {
    override def apply(query: Query): Query = {
      val outerJoinConditions: Seq[Predicate] = query.collect {
        // Only non-inner joins that carry a condition are collected; joins without a condition
        // always pass.
        case Join(joinType, _, Some(condition)) if joinType != JoinType.Inner => condition
      }
      // A condition is emitted once per offending node, so a condition holding two long paths
      // appears twice in the error message.
      val prohibitedConditions = outerJoinConditions.flatMap(condition => condition.collect {
        case _: LongPathMember | _: ResolvedAssociation => condition
      })
      if (prohibitedConditions.nonEmpty){
        throw new AnalysisException("Found outer join(s) with long paths: " + prohibitedConditions.mkString(", ") + "; consider moving the condition to the where clause")
      }
      query
    }
  }

  /**
    * Every joined table must originate from a table in the same from clause,
    * and tables in the from clause may not have path definitions.
    */
  private class VerifyJoinOrigins extends Rule[Query] {
    private def verifyJoinOrigin(select: Select): Unit = {
      val tables: Seq[Relation] = select.collectFirst {case From(tables, _) => tables}.getOrElse(Nil)
      val joins: Seq[Join] = select.collectFirst {case From(_, joins) => joins}.getOrElse(Nil)
      // Join targets are included, so a join may take its origin from another joined table as well
      // as from a from-table.
      val all: Set[Relation] = (tables ++ joins.map(_.target)).toSet
      val joinsWithoutOrigin = joins.filterNot {
        // A joined ResolvedTable passes when it has no resolved path or its path's origin is in
        // the set; join targets of any other kind are never reported.
        case Join(_, rt: ResolvedTable, _) => rt.resolvedPath.forall(rp => all(rp.origin))
        case _ => true
      }
      val tablesWithOrigin = tables.filterNot {
        // A from-table is reported only if it is a ResolvedTable whose resolved path is non-empty.
        case rt: ResolvedTable => rt.resolvedPath.isEmpty
        case _ => true
      }
      if (joinsWithoutOrigin.nonEmpty) {
        throw new AnalysisException("Found join(s) without correct origin: " + joinsWithoutOrigin.mkString(","))
      }
      if (tablesWithOrigin.nonEmpty) {
        throw new AnalysisException("Found table(s) with long path definitions: " + tablesWithOrigin.mkString(","))
      }
    }
    def apply(query: Query): Query = {
      // Each collected Select is checked against its own from clause only.
      query.collect {case s: Select => s}.foreach(verifyJoinOrigin)
      query
    }
  }

  /**
    * Checks whether aliases and/or names of tables have a unique identifier/name.
    * If this is not the case tables can't be addressed.
    */
  private class VerifyTableUniqueness extends Rule[Query] {
    private def verifyTableUniqueness(select: Select): Unit = {
      val duplicateIdentifiers = select.collectFirst {
        // Both from-tables and join targets count, but only ResolvedTables; two tables both
        // aliased "a" yield "a is used 2 times".
        case From(rels, joins) => (rels ++ joins.map(_.target)).collect {
          case rt: ResolvedTable => rt
        }
      }.getOrElse(Nil)
        .groupBy(_.aliasOrName)
        .filter(_._2.length > 1)
      if (duplicateIdentifiers.nonEmpty) {
        val identifiers = duplicateIdentifiers.map {
          case (name, rels) => s"$name is used ${rels.length} times (as ${rels.mkString(", ")})"
        }
        throw new AnalysisException(s"Found tables with the same alias or name: ${identifiers.mkString(", ")} in query: $select")
      }
    }

    def apply(query: Query): Query = {
      query.collect { case s: Select => s }.foreach(verifyTableUniqueness)
      query
    }
  }

  /**
    *  Column names in a query must be unique.
    *  Only the projections of the first select at the highest level are checked.
    */
  private object VerifyColumnUniqueness extends Rule[Query] {
    override def apply(query: Query): Query = {
      val names = firstSelect(query).projections.collect {
        case NamedColumn(name) => name
      }
      // Counts occurrences per name, e.g. projections a, b, a give a -> 2, so only "a" is
      // reported; projections that are not NamedColumn are ignored.
      val nameCounts = names.groupMapReduce(identity)(_ => 1)(_+_)
      val duplicates = nameCounts.collect {case (name, count) if count > 1 => name}
      if (duplicates.nonEmpty) {
        throw new AnalysisException(s"Duplicate column name: ${duplicates.mkString(",")}")
      }
      query
    }

    @tailrec
    private def firstSelect(query: Query): Select = query match {
      // A union is followed through its first query, repeatedly, until a Select is reached.
      case u: Union => firstSelect(u.queries.head)
      case s: Select => s
    }
  }

  /**
    * A complex schema or feature consists of:
    * - meta primitives
    * - meta association schemas
    * - association depth != -1
    * - aggregates
    * - sorting
    * - a result type other than RAW
    * Combining such a schema or feature with a complex query
    * (union, multiple tables or a subquery in the from clause) is rejected.
    */
  private class VerifyComplexSchema extends Rule[Query] {
    override def apply(query: Query): Query = {
      // Checked before the combination test, so an empty aggregate row is rejected even for a
      // simple query.
      if (schemaKey.exists(_.aggregates.exists(_.isEmpty))) {
        throw new AnalysisException("Empty aggregate row not allowed")
      }
      // The throw runs only when both a query reason and a feature reason exist; for example a
      // union with RAW result type and no schema key passes.
      for {
        queryReason <- complexQuery(query)
        schemaReason <- complexFeature
      } throw new AnalysisException(s"Cannot combine $queryReason with $schemaReason")
      query
    }

    private def complexQuery(query: Query): Option[String] = query match {
      case _: Union => Some("union")
      case WithFrom(From(rels, _)) =>
        // A single plain table gives None; two relations report "multiple tables in from" even if
        // one is a subquery.
        if (rels.size > 1) Some("multiple tables in from")
        else if (rels.exists(_.isInstanceOf[Subquery])) Some("subquery in from")
        else None
    }

    private def complexFeature: Option[String] = {
      // A non-RAW result type is reported in place of any schema reason.
      if (queryOptions.resultType != ResultType.RAW) {
        Some("resultType != RAW")
      } else {
        schemaKey.flatMap(complexSchema)
      }
    }

    /**
     * Guards are tried in order and only the first matching reason is returned, e.g. a schema with
     * primitives and sorts reports "metaPrimitives".
     */
    private def complexSchema(schema: SchemaKey): Option[String] = schema match {
      case _ if schema.primitives.nonEmpty => Some("metaPrimitives")
      case _ if schema.associations.nonEmpty => Some("metaAssociationSchema")
      case _ if schema.depth != -1 => Some("association depth != -1")
      case _ if schema.aggregates.nonEmpty => Some("schema aggregates")
      case _ if schema.sorts.nonEmpty => Some("schema sort expressions")
      case _ => None
    }
  }
}
