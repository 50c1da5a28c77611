package com.dravivo.datastorage.handler

import com.dravivo.datastorage.dependentqueries.QueryExpressionType
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.associations.AssociationTable
import com.dravivo.datastorage.query.expressions.{AutoNumber, Subquery}
import com.dravivo.datastorage.query.plans.{From, GroupBy, Having, Join, Limit, Offset, OrderBy, Relation, Select, Table, Where}
import com.dravivo.datastorage.query.resolved.{ResolvedAttribute, ResolvedTable}

/** analyzes a generic query to decide whether it is supported by the new query engine */
object NewQueryAnalyzer {

  /**
    * Decides whether the new query engine supports the query
    *
    * @param select              the query
    * @param queryExpressionType the sub type of query
    * @return true when the new query engine supports the query
    */
  def isSupported(select: Select, queryExpressionType: QueryExpressionType.QueryExpressionType = QueryExpressionType.GenericQuery): Boolean = {
    def areExpressionsSupported: Boolean = select.forall(isSupportedExpression)
    def arePlansSupported: Boolean = select.forall(isSupportedPlan)

    queryExpressionType match {
      case QueryExpressionType.GenericQuery | QueryExpressionType.AssociationIdQuery | QueryExpressionType.AssociationObjectQuery =>
        arePlansSupported && areExpressionsSupported

      // Aggregation queries are accepted without inspecting their plans or expressions.
      case QueryExpressionType.AggregationQuery => true
    }
  }

  private def isSupportedExpression(node: TreeNode): Boolean = node match {
    case exp: ResolvedAttribute if exp.dataType == DataTypes.Binary => false
    case e: AutoNumber => false
    case _ => true
  }

  private def isSupportedPlan(node: TreeNode): Boolean = node match {
    case _: Select => true
    // A From whose relations fail the check falls through to the later cases.
    case e: From if isSupportedRelations(e.relations) => true
    case _: ResolvedTable => true
    case _: Join => true
    case _: AssociationTable => true
    case _: Where => true
    case _: OrderBy => true
    case _: Offset => true
    case _: Limit => true
    case _: GroupBy => false
    case _: Having => true
    case _: Subquery => true
    case _: Table => true
    // Any plan type not matched above, GroupBy included, is rejected; this case must stay after
    // the specific plan cases, and a node matching no case throws a MatchError.
    case _: QueryPlan => false
    case _: Expression => true
  }

  /** a query with a resolvedPath on the root table is NOT supported */
  private def isSupportedRelations(relations: List[Relation]): Boolean =
    relations match {
      // A leading ResolvedTable passes only when it has no resolvedPath and is the sole relation.
      case (t: ResolvedTable)::_ => t.resolvedPath.isEmpty && relations.tail.isEmpty
      // Any other list, including an empty one, passes unless it holds a Subquery.
      case r => !r.exists(_.isInstanceOf[Subquery])
    }
}
