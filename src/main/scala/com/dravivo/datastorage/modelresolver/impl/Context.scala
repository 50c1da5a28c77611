/*
 * Carries the tables, subqueries and referenceable aliases in scope during resolution, and turns
 * the tables or aliases into quoted text, naming each table's alias beside its name when one is
 * present.
 */
package com.dravivo.datastorage.modelresolver.impl

import com.dravivo.datastorage.query.expressions.{Alias, Subquery}
import com.dravivo.datastorage.query.resolved._

final case class Context(tables: List[ResolvedTable], subqueries: List[Subquery], referenceableAliases: Map[String, Alias]) {

  def rts: List[ResolvedTable] = tables

  def sqs: List[Subquery] = subqueries

  def aliasMap: Map[String, Alias] = referenceableAliases

  private def describeRt(rt: ResolvedTable): String =
    rt.alias.map(a => s"'$a' (alias for '${rt.name}')").getOrElse(s"'${rt.name}'")

  private def describeAlias(alias: String): String =
    // The map lookup throws on an unknown key; describeAliases only passes keys taken from the map
    // itself.
    s"'$alias' (alias for expression '${aliasMap(alias).child}')"

  def describeTables: String =
    rts match {
      case Nil => "empty context"
      case rt :: Nil => s"entity ${describeRt(rt)}"
      case rts => s"entities ${rts.map(describeRt).mkString(", ")}"
    }

  def describeAliases: String =
    // Listed aliases follow the map's key iteration order.
    aliasMap.keys.toList match {
      case Nil => "empty context"
      case alias :: Nil => s"alias ${describeAlias(alias)}"
      case aliases => s"aliases ${aliases.map(describeAlias).mkString(", ")}"
    }

}
