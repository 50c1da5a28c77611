package com.dravivo.datastorage.handler.steps
import com.dravivo.datastorage.handler.steps.utils.AliasGenerator
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions.{AliasReference, Case, SortColumn, SubqueryExpr}
import com.dravivo.datastorage.query.plans.{OrderBy, Query, Select, SortOrder}

/**
  * This query transformer replaces complex sort expressions (subqueries, case expressions) by alias references
  * and adds a new select column for the complex sorting operator
  */
class ComplexOrderByTransformer extends Transformer {

  private val aliasGenerator = AliasGenerator.`default`("order")

  override def transform[A <: Query](plan: A): A = {
    plan.transform {
      // This guard ensures orderByClause is defined for the get in transformSelect.
      case select: Select if select.orderByClause.nonEmpty =>
        transformSelect(select)
    }
  }

  /**
    * Creates a transformation for the Select node
    */
  private def transformSelect(select: Select): Select = {
    // Unzip keeps each rewritten sort order paired with its new column; simple orders produce
    // None, which flatten drops.
    val (newSortOrders, sortColumns) =
      select.orderByClause.get.sortOrders.map(transformSortOrder).unzip

    // Sort columns go after the existing projections, so the original columns keep their
    // positions.
    select.copy(
      projections = select.projections ++ sortColumns.flatten,
      orderByClause = Some(OrderBy(newSortOrders))
    )
  }

  /**
    * Replaces the sort expression to an alias reference and keeps the original expression in a new sort column.
    * If the sort expression is not complex, then do nothing
    */
  private def transformSortOrder(sortOrder: SortOrder): (SortOrder, Option[SortColumn]) = {
    sortOrder.child match {
      case child if isComplex(child) =>
        // Each complex sort expression gets its own alias, so one select can hold several sort
        // columns.
        val aliasName      = aliasGenerator.next("")
        val aliasReference = AliasReference(alias = aliasName, dataType = child.dataType)
        val sortColumn     = SortColumn(child, aliasName)

        (sortOrder.copy(child = aliasReference), Some(sortColumn))
      case _ => (sortOrder, None)
    }
  }

  private def isComplex(expr: Expression): Boolean = {
    // Exists searches the whole expression tree, so a subquery or case nested anywhere makes the
    // sort complex.
    expr.exists {
      case _: SubqueryExpr => true
      case _: Case         => true
      case _               => false
    }
  }

}
