/*
 * Rewrites query plans so that a join whose target table carries a multi-step association path
 * becomes a chain of single-association joins, then strips the resolved path from every table,
 * attribute and association column. The JoinWithLongPath extractor finds such joins, and
 * createIntermediateJoins is folded over the path's associations. Each fold step hands the next
 * one the attribute the following join must match. createJoinConditionAttribute and clearPath
 * supply the path-free endpoints on both ends. All generated tables get fresh aliases from
 * aliasGen.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.handler.steps.utils._
import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.query.expressions.{And, EqualTo, Predicate}
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedPath, ResolvedTable, RootLevelDomainElement}
import com.dravivo.datastorage.query.associations.{AssociationColumn, AssociationTable}

/*
  Transform joins that contain a path with multiple associations to multiple joins with one simple association path.
  Also clear the path in attributes
 */
class LongPathInJoinResolver(aliasGen: AliasGenerator = AliasGenerator.default("a")) extends Transformer {
  import Model._

  override def transform[A <: Query](a: A): A = {
    a.transform {
      case from: From =>
        // flatMap lets one path join expand into several joins in place, keeping their order;
        // joins without a path pass through unchanged.
        val newJoins = from.joins.flatMap {

          // transform join with (association1 / association2 / association3) path to joins
          case JoinWithLongPath(jt, target, origin, path, condition) =>
            val firstJoinConditionAttr = createJoinConditionAttribute(origin)
            // The fold starts from the origin's key attribute and threads the growing join list
            // and the current match attribute. For example, path b (composite) then c (simple)
            // joins table b1 on b1.parent = origin id, then joins c's parent table on its id =
            // b1's child column, leaving c's attribute to match.
            val (joins, lastJoinConditionAttr, _) = path.foldLeft((List.empty[Join], firstJoinConditionAttr, jt)) { (prev, association) =>
              createIntermediateJoins(prev, association)
            }

            // The original target is finally tied to whatever attribute the last association
            // produced, so the chain ends at the table the query already refers to.
            val finalJoinCondition = EqualTo(createJoinConditionAttribute(target), lastJoinConditionAttr)
            // A condition the join already had is kept and ANDed with the path condition rather
            // than replaced.
            val joinCondition = condition.map(And(finalJoinCondition, _)).orElse(Some(finalJoinCondition))

            val finalJoin = Join(jt, clearPath(target), joinCondition)
            joins :+ finalJoin
          case join => join :: Nil
        }
        from.copy(joins = newJoins)

      case attribute: ResolvedAttribute =>
        attribute.copy(resolvedTable = clearPath(attribute.resolvedTable))

      // clear path
      case column: AssociationColumn =>
        column.copy(associationTable = clearPath(column.associationTable))
    }
  }

  private object JoinWithLongPath {
    /**
     * Matches only joins to a ResolvedTable or AssociationTable whose resolvedPath is set,
     * returning the association of each path step.
     */
    def unapply(rj: Join): Option[(JoinType, Relation, RootLevelDomainElement, Seq[ModelAssociationType], Option[Predicate])] =
      rj match {
        case Join(joinType, te: RootLevelDomainElement, condition) => te match {
          case TablePath(origin, mats) => Some((joinType, te, origin, mats, condition))
          case _ => None
        }
        case _ => None
      }

    private object TablePath {
      def unapply(relation: RootLevelDomainElement): Option[(RootLevelDomainElement, Seq[ModelAssociationType])] = relation match {
        case rt: ResolvedTable => rt.resolvedPath match {
          case Some(ResolvedPath(origin, steps)) => Some((origin, steps.map(_.association)))
          case _ => None
        }
        case at: AssociationTable => at.resolvedPath match {
          case Some(ResolvedPath(origin, steps)) => Some((origin, steps.map(_.association)))
          case _ => None
        }
        case _ => None
      }
    }
  }

  private def createIntermediateJoins(prev: (List[Join], Attribute, JoinType), association: ModelAssociationType): (List[Join], Attribute, JoinType) = {
    val (joins, prevJoinConditionAttribute, joinType) = prev

    // A simple association needs a new table only when the previous step ended on an association
    // table's column. When it ended on an entity attribute, the association is read from that same
    // table.
    if (association.isSimple) {
      prevJoinConditionAttribute match {
        //Considering possibility of joining on table path with simple association:
        // A / B -> A / B / C
        // ---  <- - simple association table path
        // AAAAA <- - composite association table path
        // In this condition no join needs to be created
        case column: AssociationColumn =>
          val target = ResolvedTable(association.parent, aliasGen.next(association.parent.name))
          val joinConditionAttr = createJoinConditionAttribute(target)
          val join = Join(joinType, target, joinConditionAttr, column)
          (joins :+ join, ResolvedAttribute(association, target), joinType)
        case prevRA: ResolvedAttribute => (joins, ResolvedAttribute(association, prevRA.resolvedTable), joinType)
      }
    } else {
      // A composite association is joined through its own association table: its parent column
      // meets the previous attribute, and its child column becomes the next match attribute.
      val newTable = AssociationTable(association, aliasGen.next(association.name), None)
      val newJoinConditionAttribute = AssociationColumn(parent = true, newTable)
      val join = Join(joinType, newTable, newJoinConditionAttribute, prevJoinConditionAttribute)
      (joins :+ join, AssociationColumn(parent = false, newTable), joinType)
    }
  }

  private def createJoinConditionAttribute(table: Relation): Attribute = {
    table match {
      case tt: ResolvedTable =>
        val newRt = clearPath(tt)
        // Entity tables are matched by their id attribute, and association tables by their parent
        // column.
        ResolvedAttribute(newRt.entityType.attributeTypesByName(IdAttributeName), newRt)
      case at: AssociationTable => AssociationColumn(parent = true, at.copy(resolvedPath = None))
    }
  }

  private def clearPath[A <: Relation](table: A): A = {
    val withoutPath: Relation = table match {
      case tt: ResolvedTable => tt.copy(resolvedPath = None)
      case at: AssociationTable => at.copy(resolvedPath = None)
    }
    // Each branch copies the same runtime class with resolvedPath set to None, so the cast back to
    // A holds.
    withoutPath.asInstanceOf[A]
  }
}
