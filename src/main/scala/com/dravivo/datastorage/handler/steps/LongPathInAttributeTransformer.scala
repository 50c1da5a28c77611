package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.dependentqueries.impl.AggregateQueryGenerator
import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.model.Model.ModelEntityType
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.transformations.TransformerContext
import com.dravivo.datastorage.oqltree.transformations.TransformerContext.HierarchyContext.ContextHasNot
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.associations.LongPathAttributeReference
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans._
import com.dravivo.datastorage.query.resolved.ResolvedPath.Step
import com.dravivo.datastorage.query.resolved._

/**
  * Transforms [[LongPathAttribute]] into joins. Removing Remote attributes from the query.
  * {{{
  * SELECT OO.UnqualifiedName as "name"
  *   FROM model$class    AS O
  *   LEFT OUTER JOIN model$class    AS OO ON OO.ID = O.Meta_superClass
  *   WHERE O.UnqualifiedName = 'Order'
  *   ORDER BY OO.UnqualifiedName
  * }}}
  * Translated into:
  * {{{
  *  SELECT XoO.UnqualifiedName as "name"
  *   FROM model$class    AS O
  *   LEFT OUTER JOIN model$class    AS XoO ON XoO.ID = O.Meta_superClass
  *   WHERE O.UnqualifiedName = 'Order'
  *   ORDER BY (SELECT MIN(XoOX.UnqualifiedName)
  *   FROM model$class    AS XO
  *   INNER JOIN model$class    AS XoOX ON XoOX.ID = XO.Meta_superClass
  *   WHERE XO.ID  = OXO.ID)
  * }}}
  *
  * Note: LongPathAttribute in AggregateExpr is replaced by a subquery.
  * The other LongPathAttribute in the projections is turned into a left join.
  * In the order by clause a LongPathAttribute is put inside a min expr within a subquery.
  * @param aliasGen [[AliasGenerator]] for new joins
  */
class LongPathInAttributeTransformer(aliasGen: AliasGenerator) extends Transformer {

  override def transform[A <: Query](a: A): A = a.transform {

    case union: Union =>
      // A union has no from clause of its own, so only its order by is rewritten, always into
      // subqueries.
      val newOrderBy = union.orderByClause map (_ transform lpAttrToSubqueryInOrderBy)
      union.copy(orderByClause = newOrderBy)

    case select @ Select.WithFrom(f @ From(_, joins)) =>
      // Shared by every clause of this select, so a path joined for one clause is reused by the
      // others.
      var newJoins = List.empty[Join]

      def transformLpAttrToJoin(ra: LongPathAttribute, jt: JoinType): ResolvedAttribute = {
        val resolvedPath = ra.resolvedPath
        val steps        = resolvedPath.path
        val (maybeJoin, destinationTable) =
          // Existing joins plus the ones already added for this select are searched, so a second
          // attribute on the same path reuses the first one's join instead of joining again.
          generateJoinToEntity(jt, resolvedPath, steps.last.destination, joins ::: newJoins)
        // Appended in creation order, because a join built on a remaining path uses an earlier
        // join's table as its origin.
        maybeJoin.foreach(join => newJoins = newJoins :+ join)
        ResolvedAttribute(ra.member, destinationTable)
      }

      // In projections and group by: a long path attribute inside an aggregate function
      // is replaced by a subquery, any other long path attribute is joined through a left join.
      val longPathAttrToJoinInProjections: PartialFunction[TreeNode, TreeNode] = {
        case LongPathAttributeInAggregate(ra, attrToAggr) =>
          generateSubquery(ra, attrToAggr)

        case ra: LongPathAttribute =>
          transformLpAttrToJoin(ra, JoinType.Left)
      }

      // the long path attr which are not in the projections will be joined
      // through an inner join
      val longPathAttrToJoin: PartialFunction[TreeNode, TreeNode] = {
        case attr: LongPathAttribute =>
          transformLpAttrToJoin(attr, JoinType.Inner)
      }

      // Reuse ignores the join type, so whichever clause joins a path first decides it. From,
      // where and having run before group by and projections, so a path already inner-joined there
      // stays inner in the projections.
      // A subquery in the from clause is a select of its own: its paths are joined inside it when
      // the transformation reaches it.
      val newFrom        = f.transform.withContext {
        case TransformerContext.In(attr: LongPathAttribute, OutsideSubquery()) => transformLpAttrToJoin(attr, JoinType.Inner)
      }
      val newWhere       = select.whereClause map (_ transform longPathAttrToJoin)
      val newGroupBy     = select.groupByClause map (_ transform longPathAttrToJoinInProjections)
      val newHaving      = select.havingClause map (_ transform longPathAttrToJoin)
      val newOrderBy     = select.orderByClause map (_ transform lpAttrToSubqueryInOrderBy)
      val newProjections = select.projections map (_ transform longPathAttrToJoinInProjections)

      val newSelect = select.copy(
        projections = newProjections,
        fromClause = Some(newFrom.copy(joins = newFrom.joins ::: newJoins)),
        whereClause = newWhere,
        groupByClause = newGroupBy,
        havingClause = newHaving,
        orderByClause = newOrderBy
      )

      // New joins sit after every existing join, so an earlier join's ON clause that refers to one
      // of their tables is moved into WHERE.
      newSelect.apply(moveJoinConditionsToWhere(newJoins))
  }

  private val OutsideSubquery = ContextHasNot { case _: Subquery => true }

  // separate alias generator for the aggregates in the order by subqueries
  private val orderbyAliasGen = AliasGenerator.default("x")

  private val lpAttrToSubqueryInOrderBy: PartialFunction[TreeNode, TreeNode] = {
    case ra: LongPathAttribute =>
      // MIN reduces the correlated subquery to one value, as ORDER BY needs.
      generateSubquery(ra, attr => Alias(Min(attr), orderbyAliasGen.next("MIN")))
  }

  private val LongPathAttributeInAggregate
    : PartialFunction[AggregateExpr, (LongPathAttribute, (ResolvedAttribute) => AggregateExpr)] = {
    // Min(cast(lpAttrReference)) (in projections)
    case ag @ AggregateExpr(c @ Cast(AggregateReferenceAttribute(ra), _), _) =>
      (ra, attr => ag.copyAggregateExpr(c.copy(attr)))

    // Min(lpAttrReference)
    case ag @ AggregateExpr(AggregateReferenceAttribute(ra), _) =>
      (ra, attr => ag.copyAggregateExpr(attr))
  }

  private def generateJoinToEntity(
      joinType: JoinType,
      resolvedPath: ResolvedPath,
      destination: ModelEntityType,
      joins: List[Join]): (Option[Join], ResolvedTable) = {
    // An empty path has no destination to join to.
    require(resolvedPath.path.nonEmpty)

    def generateNewJoin(path: ResolvedPath): (Option[Join], ResolvedTable) = {
      val rt = ResolvedTable(destination, aliasGen.next(destination.name), path)
      val join = Join(
        joinType,
        rt
      )

      Some(join) -> rt
    }

    findExistingJoin(joins, resolvedPath)
      .fold(generateNewJoin(resolvedPath)) {
        case Join(_, table @ TableWithPath(ResolvedPath(_, joinPath)), _) =>
          table match {
            case resolvedTable: ResolvedTable =>
              // Example: the path is A→B→C and an existing join covers A→B, so only [B→C] is
              // joined, starting from that join's table, or a join that already covers it is used.
              val remainingPath = resolvedPath.path.drop(joinPath.length)
              // The existing join already reaches the destination, so its table is used and no
              // join is added.
              if (remainingPath.isEmpty) {
                (None, resolvedTable)
              } else {
                generateJoinToEntity(joinType, ResolvedPath(resolvedTable, remainingPath), destination, joins)
              }
            // A target that isn't a ResolvedTable cannot serve as an origin, so the full path is
            // joined anew.
            case _ =>
              generateNewJoin(resolvedPath)
          }
      }
  }

  /**
    * We can reuse existing joins if:
    * - The join has no condition
    * - The join origin is the same as the `resolvedPath` origin
    * - the join path is a prefix of the full resolvedPath
    * - the join path contains only isToOne steps
    */
  private def findExistingJoin(joins: List[Join], resolvedPath: ResolvedPath): Option[Join] = {
    joins.find {
      // Only joins without a condition, with the same origin, whose path is a prefix of this one
      // and has only to-one steps, can be reused.
      case Join(_, TableWithPath(ResolvedPath(origin, path)), None) =>
        origin == resolvedPath.origin &&
          (resolvedPath.path startsWith path) &&
          isUnique(path)

      case _ => false
    }
  }

  private def isUnique(steps: List[Step]): Boolean = steps.forall(_.association.isToOne)

  /**
    * Generate new query with single join and projection to retrieve the longpath attribute.
    * It is used either in an aggregate function such as MIN(X0.name),
    * or in the orderby clause, where we have to use a min function.
    *
    * The subquery will look like
    * {{{
    *   SELECT projection(O2'.id)
    *   FROM Order AS O2'
    *   INNER JOIN OrderLine O1' ON O2'.parentOrderId = O1'.id
    *   WHERE O2'.id = O2.id
    * }}}
    * @param attribute [[LongPathAttribute]] to retrieve
    * @param projector builds the projected `Expression` from the [[ResolvedAttribute]]
    * @return the subquery expression
    */
  private def generateSubquery(attribute: LongPathAttribute,
                               projector: ResolvedAttribute => Expression): SubqueryExpr = {
    val resolvedPath = attribute.resolvedPath

    val initialTable     = resolvedPath.origin
    // A fresh alias for the origin keeps the subquery's tables apart from the outer query's. The
    // WHERE below ties the copy to the outer row by ID.
    val initialTableCopy = initialTable.withAlias(aliasGen.next(initialTable.name))

    val path             = resolvedPath.path
    val finalEntity      = path.last.destination

    val destinationTable =
      ResolvedTable(finalEntity,
                    aliasGen.next(finalEntity.name),
                    ResolvedPath(initialTableCopy, path))

    val subQuery = Select(projector(ResolvedAttribute(attribute.member, destinationTable)))
      .from(initialTableCopy)
      .innerJoin(destinationTable)
      .where(
        EqualTo(ResolvedAttribute(initialTableCopy.entityType.idAttribute, initialTableCopy),
                ResolvedAttribute(initialTable.entityType.idAttribute, initialTable)))

    SubqueryExpr(subQuery)
  }

  private def moveJoinConditionsToWhere(joins: List[Join])(select: Select): Select = {

    def removeConditionsFromJoins(select: Select) = {
      var conditions = List.empty[Predicate]
      val newSelect = select.from(
        select.fromClause.map(
          f =>
            f.copy(joins = f.joins.map {
              // Matches when any attribute inside the condition belongs to a table added by a new
              // join.
              case j @ Join(_, _, Some(condition)) if condition.exists(refersToNewJoins)  =>
                conditions ::= condition
                j.copy(condition = None)
              case x => x
            })
        ))

      (conditions, newSelect)
    }

    def addConditionsToWhere(condition: Predicate, select: Select): Select =
      select.where(
        select.whereClause.map(w => Where(And(w.condition, condition))).getOrElse(Where(condition)))

    def refersToNewJoins(node: TreeNode): Boolean = node match {
      case AttributeOrigin(origin) =>
        joins exists (_.target == origin)
      case _ =>
        false
    }

    def toSinglePredicate(conditions: List[Predicate]) = {
      And.attemptApply(conditions)
    }

    val (conditions, selectWithoutConditionsInJoin) = removeConditionsFromJoins(select)

    // When nothing moved, the select is returned unchanged.
    if (conditions.isEmpty) {
      select
    } else {
      addConditionsToWhere(toSinglePredicate(conditions), selectWithoutConditionsInJoin)
    }
  }

  private object TableWithPath {
    def unapply(table: ResolvedTable): Option[ResolvedPath] = table.resolvedPath
  }

  private object AttributeOrigin {
    /**
     * Always matches a ResolvedAttribute, so other nodes fall to the default case.
     */
    def unapply(attribute: ResolvedAttribute): Some[ResolvedTable] =
      Some(attribute.resolvedTable)
  }

  private val AggregateReferenceAttribute: PartialFunction[LongPathAttributeReference, LongPathAttribute] = {
    // Only references tagged "AGGR_QUERY" count as inside an aggregate. Any other long path
    // attribute becomes a left join.
    case LongPathAttributeReference(attr, AggregateQueryGenerator.SUBQUERY_ALIAS) => attr
  }

  private implicit class SelectEx(select: Select) {
    def apply(fn: Select => Select): Select = fn(select)
  }

}
