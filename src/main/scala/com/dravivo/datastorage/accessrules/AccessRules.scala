/*
 * Declares one contract that may add constraints to a query definition, given the user's roles and
 * time zone.
 */
package com.dravivo.datastorage.accessrules

import com.dravivo.datastorage.dependentqueries.QueryDef

import java.util.TimeZone

trait AccessRules {
  def addConstraints(queryDefinition: QueryDef, userRoles: Set[String], timeZone: TimeZone): Option[QueryDef]
}
