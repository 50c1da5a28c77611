/*
 * Defines the two sort directions and a sort-key expression that pairs a child expression with a
 * direction. The key reports its child's data type as its own and rebuilds itself around a new
 * child, so expression rewrites keep the direction.
 */
package com.dravivo.datastorage.query.plans

import com.dravivo.datastorage.oqltree.analysis.TypeCheckResult
import com.dravivo.datastorage.oqltree.analysis.TypeCheckResult.{TypeCheckFailure, TypeCheckSuccess}
import com.dravivo.datastorage.oqltree.expressions.{Expression, UnaryExpression}
import com.dravivo.datastorage.oqltree.types._
import com.dravivo.datastorage.query.expressions.UnaryExpr

/**
 * Sealed, so the two case objects below are the only directions; isAscending is true only for the
 * Ascending singleton.
 */
abstract sealed class SortDirection {
  def isAscending: Boolean = this == Ascending
}

case object Ascending extends SortDirection {
  override def toString: String = "ASC"
}

case object Descending extends SortDirection {
  override def toString: String = "DESC"
}

/**
  * An expression that can be used to sort a tuple.  This class extends expression primarily so that transformations
  * over expression will descend into its child.
  */
case class SortOrder(
                      child: Expression,
                      direction: SortDirection = Ascending)
  extends UnaryExpr("Sort" + direction.toString) {

  /**
   * For a child that prints as price with Descending, this renders "price DESC".
   */
  override def toString: String = s"$child $direction"

  implicit object RowOrdering extends Ordering[DataType] {
    def isOrderable(x: DataType) = true
    override def compare(x: DataType, y: DataType) = 0
  }

  override def checkInputDataTypes(): TypeCheckResult = {
    if(RowOrdering.isOrderable(dataType)) {
      TypeCheckSuccess
    } else {
      TypeCheckFailure(s"cannot sort data type ${dataType.simpleString}")
    }
  }

  /**
   * The key orders values of the child's type, so its type is taken straight from the child.
   */
  override def dataType: DataType = child.dataType

  def isAscending: Boolean = direction == Ascending

  /**
   * copy keeps direction, so swapping the child of a DESC key yields another DESC key.
   */
  override protected def create(c: Expression): UnaryExpression = this.copy(child = c)
}
