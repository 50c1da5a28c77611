/*
 * Describes a retrieval of one meta object: its primitive names, a distinct flag, an association
 * depth, nested association schemas and aggregate row definitions.
 */
package com.dravivo.basis.connectionbus.requests

import java.util
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema

trait RetrievalSchema extends IRetrievalSchema {

  def getAssociationDepth: Int

  def setAssociationDepth(depth: Int): Unit

  /**
   * Each nested entry holds its own RetrievalSchema, so schemas can nest as a tree.
   */
  def getMetaAssociationSchemas: util.List[_ <: MetaAssociationSchema]

  def getMetaObjectName: String

  def setMetaObjectName(name: String): Unit

  def isDistinct: Boolean

  def setDistinct(distinct: Boolean): Unit

  def getMetaPrimitiveNames: util.Collection[String]

  def addMetaPrimitiveName(name: String): Unit

  def addAllMetaPrimitiveNames(names: util.List[String]): Unit

  def clearMetaPrimitiveNames(): Unit

  def addMetaAssociationSchema(metaAssociationSchema: MetaAssociationSchema): Unit

  /**
   * A LinkedHashMap keeps its keys in insertion order, but the getter returns plain Maps.
   */
  def addAggregateRowDefinition(aggregateRowDefinition: util.LinkedHashMap[String, AggregateFunction]): Unit

  def getAggregateRowDefinitions: util.List[util.Map[String, AggregateFunction]]

  /**
   * Returns Unit, so it fills this instance from source.
   */
  def copyFrom(source: RetrievalSchema): Unit

}
