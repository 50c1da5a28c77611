package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.trees.LeafTreeNode
import com.dravivo.datastorage.query.mapping.{DatabaseNameMapper, DatabaseNameMapping}

/**
 * These overloads wrap alias and path in Some, so callers never build the Options themselves.
 */
object ResolvedTable {
  def apply(entityType: ModelEntityType): ResolvedTable = new ResolvedTable(entityType, None, None)
  def apply(entityType: ModelEntityType, alias: String): ResolvedTable = new ResolvedTable(entityType, Some(alias), None)
  def apply(entityType: ModelEntityType, resolvedPath: ResolvedPath): ResolvedTable = new ResolvedTable(entityType, None, Some(resolvedPath))
  def apply(entityType: ModelEntityType, alias: String, resolvedPath: ResolvedPath): ResolvedTable = new ResolvedTable(entityType, Some(alias), Some(resolvedPath))
}

case class ResolvedTable(
  entityType: ModelEntityType,
  alias: Option[String],
  resolvedPath: Option[ResolvedPath]) extends RootLevelDomainElement with LeafTreeNode with DatabaseNameMapping {

  val name: String = entityType.name

  /**
   * References use the alias when one is set and otherwise the entity name.
   */
  def aliasOrName: String = alias.getOrElse(name)

  /**
   * Returns a copy with only the alias replaced; the entity type and resolved path stay the same.
   */
  def withAlias(alias: String): ResolvedTable = copy(alias = Some(alias))

  override def toString: String = {
    q"${resolvedPath.map(_.name.init).getOrElse(name)}[ AS `$alias]"
  }

  /**
    * The DatabaseNameMapping trait is used to get the source-specific (qualified) name of the entity.
    *
    * @param mapper Used to get the mapped (qualified) name
    * @return The database-safe qualified name of the entity
    */
  override def getDatabaseSpecificName(mapper: DatabaseNameMapper): String = {
    // Maps the entity name and ignores the alias, so aliased and unaliased tables resolve to the
    // same database table.
    mapper.getTableName(entityType.name)
  }
}
