/*
 * Wraps one Caffeine cache, bounded to maxCacheSize entries, that maps query cache keys to either
 * a query type or a query definition.
 */
package com.dravivo.datastorage.handler.cache

import com.github.benmanes.caffeine.cache.{Cache, Caffeine}
import com.github.benmanes.caffeine.cache.stats.CacheStats
import com.dravivo.datastorage.handler.QueryType
import com.dravivo.datastorage.query.QueryDef

class QueryCacheManager(maxCacheSize: Long) {
  private val queryPlanCache: Cache[QueryCacheKey, Either[QueryType, QueryDef]] = Caffeine.newBuilder()
    .maximumSize(maxCacheSize)
    .recordStats()
    .build()

  def getCache: Cache[QueryCacheKey, Either[QueryType, QueryDef]] = {
    queryPlanCache
  }

  /**
   * These statistics are recorded only because the builder calls recordStats.
   */
  def getStats: CacheStats = {
    queryPlanCache.stats()
  }
}
