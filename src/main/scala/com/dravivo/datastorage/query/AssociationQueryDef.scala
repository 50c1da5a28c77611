/*
 * Describes how an association's records are queried: by an id Query, an object QueryDef, or both.
 * The one-function transform rewrites only the object QueryDef, while the two-function form
 * applies f to the id Query and g to the object QueryDef wherever each exists.
 */
package com.dravivo.datastorage.query

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.query.plans._

sealed trait AssociationQueryDef {
  def associationType: Model.ModelAssociationType

  def transform(f: QueryDef => QueryDef): AssociationQueryDef
  def transform(f: Query => Query, g: QueryDef => QueryDef): AssociationQueryDef
}

sealed trait AssociationIdQueryDefLike extends AssociationQueryDef {
  def idQuery: Query
}

final case class AssociationIdQueryDef(
  associationType: Model.ModelAssociationType,
  idQuery:         Query
) extends AssociationIdQueryDefLike {
  override def transform(f: QueryDef => QueryDef): AssociationQueryDef =
    // There is no QueryDef to rewrite, so the definition comes back unchanged.
    this

  override def transform(f: Query => Query, g: QueryDef => QueryDef): AssociationQueryDef =
    copy(idQuery = f(idQuery))
}

sealed trait AssociationObjectQueryDefLike extends AssociationQueryDef {
  def objectQuery: QueryDef

  def withObjectQuery(objectQuery: QueryDef): AssociationObjectQueryDefLike

  /**
   * Goes through withObjectQuery so each subclass rebuilds itself with its other fields kept.
   */
  override def transform(f: QueryDef => QueryDef): AssociationObjectQueryDefLike =
    withObjectQuery(
      f(objectQuery)
    )
}

final case class AssociationObjectQueryDef(
  associationType: Model.ModelAssociationType,
  idQuery:         Query,
  objectQuery:     QueryDef
) extends AssociationObjectQueryDefLike with AssociationIdQueryDefLike {
  /**
   * Both queries are rewritten here, though the one-function transform still changes only
   * objectQuery.
   */
  override def transform(f: Query => Query, g: QueryDef => QueryDef): AssociationQueryDef =
    copy(
      idQuery     = f(idQuery),
      objectQuery = g(objectQuery)
    )

  override def withObjectQuery(objectQuery:     QueryDef): AssociationObjectQueryDef =
    copy(objectQuery = objectQuery)
}

final case class SimpleAssociationObjectQueryDef(
  associationType: Model.ModelAssociationType,
  objectQuery:     QueryDef
) extends AssociationObjectQueryDefLike {
  override def transform(f: Query => Query, g: QueryDef => QueryDef): AssociationQueryDef =
    // There is no id query, so f is unused and only g applies.
    transform(g)

  override def withObjectQuery(objectQuery: QueryDef): SimpleAssociationObjectQueryDef =
    copy(objectQuery = objectQuery)
}
