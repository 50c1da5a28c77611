/*
 * Groups a query with its schema key and its role, security and query options; because this is a
 * case class, every field takes part in key equality.
 */
package com.dravivo.datastorage.handler.cache

import com.dravivo.datastorage.accessrules.{SecurityOptions, UserRoleOptions}
import com.dravivo.datastorage.dependentqueries.QueryOptions
import com.dravivo.datastorage.query.plans.Query

final case class QueryCacheKey(
  query: Query,
  schemaKey: Option[SchemaKey],
  userRoleOpts: UserRoleOptions,
  securityOpts: SecurityOptions,
  queryOpts: QueryOptions
)
