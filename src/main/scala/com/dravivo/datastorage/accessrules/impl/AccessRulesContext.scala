/*
 * Holds the role names an access-rule check runs with, in three variants: one adds query options,
 * one adds a resolved member, and one carries only the roles.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.query.resolved.ResolvedMember

/**
 * Sealed, so the compiler checks that a match over these variants covers all of them.
 */
sealed trait AccessRulesContext {
  def userRoles: Set[String]
}

final case class ColumnAccessRulesContext(
  override val userRoles: Set[String],
  val queryOptions: QueryOptions
) extends AccessRulesContext

final case class FirstClassAccessRulesContext(
  override val userRoles: Set[String]
) extends AccessRulesContext

// the member whose read rights are viewed
final case class DerivedAccessRulesContext(
  override val userRoles: Set[String],
  val member: ResolvedMember
  ) extends AccessRulesContext
