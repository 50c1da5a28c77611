/*
 * Declares how logical names become database names: a mapper resolves table, column and sequence
 * names, and mappable values render themselves through a supplied mapper.
 */
package com.dravivo.datastorage.query.mapping

import java.util.UUID

trait DatabaseNameMapper {
  def getTableName(name: String): String
  def getColumnName(objectId: UUID, objectName: String, memberName: String, objectAlias: Option[String] = None): String
  def getSequenceName(objectId: UUID, name: String, memberName: String): String
}

trait DatabaseNameMapping {
  def getDatabaseSpecificName(mapper: DatabaseNameMapper): String
}
