package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.handler.steps.utils.RelationReplacer
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedTable}
import com.dravivo.shared.util.MiscUtils.MatchEx

object InSubqueryOrExists {

  def unapply(predicate: Predicate): Option[ResolvedTable] = {
    InSubqueryOrExistsInfo.unapply(predicate).map(_.outer)
  }
}

case class SubqueryInfo(outer: ResolvedTable, inner: ResolvedTable, joins: List[Join], condition: Option[Predicate]) {
  /**
   * Rewrites references to the inner table so the predicate refers to the outer table instead.
   */
  def replace(predicate: Predicate): Predicate = {
    RelationReplacer.replaceResolvedTable(inner, outer)(predicate)
  }
}

object InSubqueryOrExistsInfo {

  def unapply(predicate: Predicate): Option[SubqueryInfo] = {
    predicate match {
      case InSubquery(IdAttribute(outer), sq: SubqueryExpr) =>
        sq match {
          // With no linking equality the IN's own table is taken as outer; with one, it must be
          // that same table.
          case ConditionSubQuery(maybeOuter, inner, joins, condition) if maybeOuter.forall(_ == outer) => Some(
            SubqueryInfo(outer, inner, joins, condition)
          )
          case _ => None
        }
      case Exists(sq: SubqueryExpr) =>
        sq match {
          // EXISTS has no left-hand id, so the outer table comes only from a linking equality, and
          // a subquery without one is rejected.
          case ConditionSubQuery(Some(outer), inner, joins, condition) => Some(SubqueryInfo(outer, inner, joins, condition))
          case _ => None
        }
      case _ => None
    }
  }

  /**
    * Extracts the relevant parts of a subquery with conditions
    *
    * Requires the following:
    * 1. The main table in the from clause should be the same as the table that 'id' is taken from
    * 2. There should be at most 1 condition that equals an 'id' from the subquery table to an outer table
    */
  private object ConditionSubQuery {
    def unapply(sq: SubqueryExpr) = {
      sq.query match {
        case Select.Projections.WithFrom.MaybeWhere(List(IdAttribute(inner)), From(List(rt), joins), Conditions(conditions)) if rt == inner =>
          val (linkingIds, otherConditions) = conditions.partitionMap {
            // Backticks compare against the inner table already bound, so only equalities with the
            // inner id on the left count as links.
            case EqualTo(IdAttribute(`inner`), IdAttribute(outer)) => Left(outer)
            case p => Right(p)
          }
          // More than one linking equality yields None; sizeCompare avoids counting the whole
          // list.
          Option.when(linkingIds.sizeCompare(1) <= 0) {
            (linkingIds.headOption, inner, joins, And.maybeApply(otherConditions))
          }
        case _ => None
      }
    }
  }

  /**
    * Try to match a list of conditions in a where clause
    */
  private object Conditions {
    /**
     * Always returns Some, so this extractor never fails a match; a missing WHERE gives an empty
     * list.
     */
    def unapply(maybeWhere: Option[Where]) = Some {
      maybeWhere match {
        case Some(Where(And(operands))) => operands
        case Some(Where(predicate)) => List(predicate)
        case None => List.empty
      }
    }
  }

  /**
    * Use this to match an id attribute and to extract its resolved table
    */
  object IdAttribute {
    def unapply(expr: Expression): Option[ResolvedTable] = MatchEx(expr) whenMatch {
      case ResolvedAttribute(member, rt) if member.isIdAttribute => rt
    }
  }

}
