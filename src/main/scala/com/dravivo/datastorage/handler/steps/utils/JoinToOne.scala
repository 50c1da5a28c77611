package com.dravivo.datastorage.handler.steps.utils

import com.dravivo.datastorage.accessrules.impl.InSubqueryOrExistsInfo.IdAttribute
import com.dravivo.datastorage.query.plans.{Join, JoinType}
import com.dravivo.datastorage.query.resolved.{ResolvedAssociation, ResolvedTable}
import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.query.expressions.EqualTo

/**
  * This extractor simplifies matching a Join where the target is associated to many sources by only *one*
  * (e.g. a.b_id = b.id). It extracts the JoinType, the source and target ResolvedTable, and the
  * ModelAssociationType.
  */
object JoinToOne {
  def unapply(join: Join): Option[(JoinType, ResolvedTable, ModelAssociationType, ResolvedTable)] = {
    join match {
      // Form target.id = association column on origin; the association itself must be to-one.
      case Join(joinType, target, Some(EqualTo(IdAttribute(rt), ResolvedAssociation(association, origin)))) if rt == target && association.isToOne => Some((joinType, rt, association, origin))
      // Mirrored form with the association on the target side, so its reverse must be to-one. The
      // tuple keeps the same order: target second, origin last.
      case Join(joinType, target, Some(EqualTo(ResolvedAssociation(association, rt), IdAttribute(origin)))) if rt == target && association.reverse.isToOne => Some((joinType, rt, association, origin))
      case _ => None
    }
  }
}
