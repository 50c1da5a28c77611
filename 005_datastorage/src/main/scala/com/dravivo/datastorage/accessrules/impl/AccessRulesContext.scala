package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.accessrules.SecurityOptions
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.model.Model._
import com.dravivo.datastorage.oqltree.expressions._

/**
 * Sealed, so every context is one of the three case classes below, and the compiler can check
 * matches on them for exhaustiveness.
 */
sealed trait AccessRulesContext {
  def userRoles: Set[String]
}

final case class ColumnAccessRulesContext(
  override val userRoles: Set[String],
  val queryOptions: QueryOptions
) extends AccessRulesContext

/**
 * Unlike the derived context, all four fields take part in equality and hashing.
 */
final case class FirstClassAccessRulesContext(
  override val userRoles: Set[String],
  val securityOptions: SecurityOptions,
  val alreadyAppliedAccessRules: Set[ModelAccessRule],
  val constraintSubqueryId: Option[Expression]
) extends AccessRulesContext

// members sit in a second parameter list, so they take no part in equality, hashing or pattern matching
final case class DerivedAccessRulesContext(
  override val userRoles: Set[String],
  val alreadyAppliedAccessRules: Set[ModelAccessRule]
  )(val members: Seq[AttributeReference]) extends AccessRulesContext
