/*
 * Implements RetrievalSchema with plain mutable fields and Java lists.
 * QueryOptionsOnCommandLine.retrievalSchema fills it through the add and set methods and hands it
 * to the QueryHandler. MetaAssociationSchemaImpl and SortExpression are immutable case classes for
 * the associations and sort orders it holds.
 */
package com.dravivo.datastorage.example

import java.util

import com.dravivo.basis.connectionbus.requests.{AggregateFunction, MetaAssociationSchema, RetrievalSchema}
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression

import scala.jdk.CollectionConverters._

/**
 * The host's retrieval schema: which members, associations, aggregates, sorting and page of the
 * objects of an entity a retrieval asks for. Depth -1 asks for no other associations.
 */
class RetrievalSchemaImpl(entityName: String) extends RetrievalSchema {
  private var metaObjectName = entityName
  /**
   * Stays -1 unless setAssociationDepth or copyFrom changes it.
   */
  private var depth = -1
  private var distinct = false
  private val primitives = new util.ArrayList[String]()
  private val associations = new util.ArrayList[MetaAssociationSchema]()
  private val aggregateRows = new util.ArrayList[util.Map[String, AggregateFunction]]()
  private val sorts = new util.ArrayList[ISortExpression]()
  /**
   * Both default to 0, which QueryOptionsOnCommandLine treats as not given.
   */
  var amount = 0L
  var offset = 0L

  override def getAmount: Long = amount

  override def getOffset: Long = offset

  /**
   * The getters return the internal lists themselves, so a caller that adds to them changes this
   * schema.
   */
  override def getSortExpressions: util.List[ISortExpression] = sorts

  def addSortExpression(sortExpression: ISortExpression): Unit = sorts.add(sortExpression)

  override def getAssociationDepth: Int = depth

  override def setAssociationDepth(depth: Int): Unit = this.depth = depth

  override def getMetaAssociationSchemas: util.List[MetaAssociationSchema] = associations

  override def getMetaObjectName: String = metaObjectName

  override def setMetaObjectName(name: String): Unit = metaObjectName = name

  override def isDistinct: Boolean = distinct

  override def setDistinct(distinct: Boolean): Unit = this.distinct = distinct

  override def getMetaPrimitiveNames: util.Collection[String] = primitives

  override def addMetaPrimitiveName(name: String): Unit = primitives.add(name)

  override def addAllMetaPrimitiveNames(names: util.List[String]): Unit = primitives.addAll(names)

  override def clearMetaPrimitiveNames(): Unit = primitives.clear()

  override def addMetaAssociationSchema(metaAssociationSchema: MetaAssociationSchema): Unit = associations.add(metaAssociationSchema)

  /**
   * The LinkedHashMap parameter keeps each row's column order, and the row is stored as passed,
   * not copied.
   */
  override def addAggregateRowDefinition(aggregateRowDefinition: util.LinkedHashMap[String, AggregateFunction]): Unit =
    aggregateRows.add(aggregateRowDefinition)

  override def getAggregateRowDefinitions: util.List[util.Map[String, AggregateFunction]] = aggregateRows

  /**
   * Replaces every field with the source's values. The lists are emptied and refilled, so they
   * keep their identity, but the association schemas, aggregate maps and sort expressions are
   * shared with the source rather than copied.
   */
  override def copyFrom(source: RetrievalSchema): Unit = {
    metaObjectName = source.getMetaObjectName
    depth = source.getAssociationDepth
    distinct = source.isDistinct
    primitives.clear()
    primitives.addAll(source.getMetaPrimitiveNames)
    associations.clear()
    associations.addAll(source.getMetaAssociationSchemas)
    aggregateRows.clear()
    aggregateRows.addAll(source.getAggregateRowDefinitions)
    sorts.clear()
    sorts.addAll(source.getSortExpressions)
    amount = source.getAmount
    offset = source.getOffset
  }

  /**
   * Shows only the entity, the primitive names, the association names and the depth. Aggregates,
   * sorts, paging and distinct are left out.
   */
  override def toString: String =
    s"RetrievalSchema($metaObjectName, primitives ${primitives.asScala.mkString(",")}, associations " +
      associations.asScala.map(_.getMetaAssociationName).mkString(",") + s", depth $depth)"
}

/**
 * An association to retrieve: only the ids of the associated objects without a schema, the objects
 * with one.
 */
case class MetaAssociationSchemaImpl(getMetaAssociationName: String, getRetrievalSchema: RetrievalSchema) extends MetaAssociationSchema

/**
 * A case class, so that equal sorts give equal cache keys.
 */
case class SortExpression(getMemberName: String, getDirection: ISortExpression.SortDirection) extends ISortExpression
