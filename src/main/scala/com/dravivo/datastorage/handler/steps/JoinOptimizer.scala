/*
 * Rewrites each Select, bottom-up, so that an entity table joined to an association table and used
 * only through its id attributes is replaced by that association table. JoinParts reads a join's
 * equality condition into a source relation and the join target. EntityToFirstAssociationMapping
 * uses it to pick, for each entity, the first qualifying association join and whether the
 * association was that join's target. transform keeps only entities whose referenced attributes
 * are all id attributes. updateFrom then rewrites the FROM list and joins, and updateAttributes
 * turns the entity's attributes into association columns. A Select holding an aggregate over a
 * star is returned unchanged.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.associations._
import com.dravivo.datastorage.query.expressions
import com.dravivo.datastorage.query.expressions.{AggregateExpr, EqualTo}
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedStar, ResolvedTable}

object JoinOptimizer extends Transformer {

  /**
   * The association table that takes an entity table's place. asTarget is true when the
   * association was the target of the join from the entity, and it is passed on to every
   * AssociationColumn built for this replacement.
   */
  case class Replacement(table: AssociationTable, asTarget: Boolean)
  
  
  object JoinParts {
    /**
     * Yields (source, target): the relation on the other side of the first attribute equality,
     * paired with the join target. Example: JOIN pg ON p.id = pg.col with target pg gives (p, pg).
     * A condition where neither side refers to the target gives None.
     */
    def unapply(join: Join): Option[(Relation, Relation)] = join.condition match {
      case Some(FindParticipatingConditions(left, right)) => findParticipatingRelation(join.target, left, right).map(_ -> join.target)
      case _ => None
    }

    private def findParticipatingRelation(target: Relation, left: Expression, right: Expression): Option[Relation] = {
      def findRelation(expr: Expression): Relation = expr match {
        case ResolvedAttribute(_, origin) => origin
        case AssociationColumn(_, associationTable) => associationTable
      }

      val leftRelation = findRelation(left)
      val rightRelation = findRelation(right)
      target match {
        case _ if leftRelation == target => Some(rightRelation)
        case _ if rightRelation == target => Some(leftRelation)
        case _ => None
      }
    }

    object FindParticipatingConditions {
      def unapply(expression: Expression): Option[(AttributeReference, AttributeReference)] = {
        expression match {
          case ParticipatingConditions(left, right) => Some(left, right)
          case and: expressions.And =>
            // Searches And operands in order, nested Ands included, and stops at the first operand
            // that yields an attribute equality.
            and.operands.iterator.map(unapply).collectFirst { case Some(parts) => parts }
          case _ => None
        }
      }
    }

  }

  object ParticipatingConditions {

    def unapply(expression: Expression): Option[(AttributeReference, AttributeReference)] = expression match {
      case EqualTo(left: AttributeReference, right: AttributeReference) => Some(left -> right)
      case _ => None
    }

  }

  case class EntityToFirstAssociationMapping(onSelect: Select, shouldInclude: (Relation, Relation) => Boolean) {
    def unapply(node: TreeNode): Option[Map[ResolvedTable, Replacement]] = node match {
      // Matches only the Select it was built for, so the mapping comes from that Select's own
      // joins and not from a nested one.
      case select@Select.WithFrom(from) if select == onSelect =>
        val joins = from.joins

        Some(joins.collect {
          case JoinParts(rt: ResolvedTable, at: AssociationTable) if shouldInclude(rt, at) => rt -> Replacement(at, asTarget = true)
          case JoinParts(at: AssociationTable, rt: ResolvedTable) if shouldInclude(at, rt) => rt -> Replacement(at, asTarget = false)
        }.groupBy(_._1).view.mapValues(_.map(_._2).head).toMap)
      case _ => None
    }
  }

  override def transform[A <: Query](a: A): A = a.transform.up {
    case select: Select =>

      // an association joined towards an entity only qualifies when that entity is the association's child
      val shouldOptimize: (Relation, Relation) => Boolean = {
        case (at: AssociationTable, rt: ResolvedTable) => at.associationType.child == rt.entityType
        case _ => true
      }

      val aggregateStar = containsAggregateStar(select)
      val attrsByTable = collectAttributesByTables(select)
      // Tables with no collected attributes also pass this filter, since forall on an empty list
      // is true.
      val entityFilter = tablesWithOnlyIdAttributeUsage(attrsByTable)
      val rtToAtExtractor = EntityToFirstAssociationMapping(select, shouldOptimize)

      val entitiesToAssociation: Map[ResolvedTable, Replacement] = select.collectFirst {
        case rtToAtExtractor(mapping) => mapping.view.filterKeys(entityFilter).toMap
      } getOrElse Map.empty

      // Both rewrites use the same map, so FROM relations and attribute references move to the
      // same association table.
      if (entitiesToAssociation.nonEmpty && !aggregateStar) {
        select.transformPlans(updateFrom(select, entitiesToAssociation))
          .transformAllExpressions(updateAttributes(entitiesToAssociation))
      } else {
        select
      }

  }

  private def containsAggregateStar(select: Select): Boolean = {
    select.collectFirst {
      case AggregateExpr(ResolvedStar(_, _), _) => true
    } getOrElse false
  }

  private def tablesWithOnlyIdAttributeUsage(attrsByTable: Map[ResolvedTable, Seq[Expression]]) =
    (table: ResolvedTable) => attrsByTable.getOrElse(table, Nil).forall {
      case ResolvedAttribute(column, _) if column.isIdAttribute => true
      case _ => false
    }

  private def collectAttributesByTables(select: Select): Map[ResolvedTable, Seq[Expression]] = {
    select.flatMap {
      case attr@ResolvedAttribute(_, table) => Seq(table -> attr)
      // A star counts once for each table it covers.
      case rs@ResolvedStar(tables, _) => tables.map(_ -> rs)
      case _ => Seq()
    }.groupBy(_._1).view.mapValues(_.map(_._2)).toMap
  }

  private def updateFrom(onSelect: Select, e2a: Map[ResolvedTable, Replacement]): PartialFunction[QueryPlan, QueryPlan] = {
    case select@Select.WithFrom(f) if select == onSelect =>
      select.copy(
        fromClause = Some(f.copy(
          relations = f.relations.map {
            case rt: ResolvedTable =>
              e2a.get(rt).map(_.table).getOrElse(rt)
            case rel => rel
          },
          joins = f.joins.flatMap {
            // Join from the entity to its own replacement: the entity now is that association, so
            // keeping the join would link the association to itself.
            case JoinParts(rt: ResolvedTable, at: AssociationTable) if e2a.contains(rt) && at == e2a(rt).table =>
              None // remove the join to the AT, that got replaced
            // Entity joined to a different association: the join stays, but its target side is now
            // compared with the replacement's association column instead of the entity side.
            case join@JoinParts(et: ResolvedTable, _: AssociationTable) if e2a.contains(et) =>
              val replacement = e2a(et)
              Some(replaceSource(join, replacement))
            case JoinParts(at: AssociationTable, rt: ResolvedTable) if e2a.contains(rt) && at == e2a(rt).table =>
              None // if target is replaced by the association, remove the join as it is not needed.
            // Association joined towards a replaced entity: the join now targets the replacement
            // association, keeping the original source side of the condition.
            case join@JoinParts(at: AssociationTable, rt: ResolvedTable) if e2a.contains(rt) =>
              Some(replaceTarget(join, at, e2a(rt)))
            case join => Some(join)
          }
        ))
      )
  }

  /**
   * Builds the condition targetSide = AssociationColumn(asTarget, replacement table). It throws
   * AnalysisException when neither side of the condition refers to the join target.
   */
  private def replaceSource(join: Join, replacement: Replacement): Join = {
    join.copy(
      condition = Some(EqualTo(
        findJoinTargetExpression(join).getOrElse {
          throw new AnalysisException("Can't find target expression in join condition")
        },
        new AssociationColumn(replacement.asTarget, replacement.table)
      )))
  }

  private def replaceTarget(join: Join, source: AssociationTable, target: Replacement): Join = {
    join.copy(
      target = target.table,
      condition = Some(EqualTo(
        new AssociationColumn(target.asTarget, target.table),
        findJoinSourceExpression(join).getOrElse {
          throw new AnalysisException("Can't find source expression in join condition")
        }
      ))
    )
  }

  /**
   * A side refers to the target through either a resolved attribute of that relation or an
   * association column of that table.
   */
  private def targetExpression(target: Relation): (Expression) => Boolean = {
    case ResolvedAttribute(_, origin) if origin == target => true
    case AssociationColumn(_, at) if at == target => true
    case _ => false
  }

  /**
   * Only a condition that is itself a single EqualTo is read. An And condition gives None, which
   * makes replaceSource throw.
   */
  private def findJoinTargetExpression(join: Join): Option[Expression] = {
    join.condition match {
      case Some(EqualTo(left, right)) => Seq(left, right).find(targetExpression(join.target))
      case _ => None
    }
  }

  /**
   * Picks the first side that does not refer to the join target. Like the target lookup, it reads
   * only a single EqualTo condition.
   */
  private def findJoinSourceExpression(join: Join): Option[Expression] = {
    def findExpressionOfSource(target: Relation, expressions: Seq[Expression]) = {
      expressions.filterNot(targetExpression(target)).headOption
    }

    join.condition match {
      case Some(EqualTo(left, right)) => findExpressionOfSource(join.target, Seq(left, right))
      case _ => None
    }
  }

  /**
   * Keeps the original attribute inside the new AssociationColumn. Attributes of tables that were
   * not replaced do not match and stay as they are.
   */
  private def updateAttributes(replacements: Map[ResolvedTable, Replacement]): PartialFunction[Expression, Expression] = {
    case attr@ResolvedAttribute(_, origin) if replacements.contains(origin) =>
      val replacement = replacements(origin)
      AssociationColumn(replacement.asTarget, replacement.table, attr)
  }
}
