/*
 * Rewrites each IsInstanceOf check in a query into a plain equality predicate.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions.{AnonymousParameter, EqualTo, IsInstanceOf, Literal}
import com.dravivo.datastorage.query.plans.Query
import com.dravivo.datastorage.query.resolved.ResolvedAttribute

object IsInstanceOfCheckResolver extends Transformer {

  private val alwaysTrue = EqualTo(Literal(true), Literal(true))

  override def transform[A <: Query](a: A): A = a.transform {
    case IsInstanceOf(resolvedTable, entityType) =>
      // With no sub-type name attribute, every row matches, giving true = true; otherwise that
      // attribute must equal the checked type's name, sent as an anonymous parameter.
      resolvedTable.entityType.subMetaObjectNameAttribute.fold(alwaysTrue: Expression) { attribute =>
        EqualTo(ResolvedAttribute(attribute, resolvedTable), AnonymousParameter(entityType.name))
      }
  }

}
