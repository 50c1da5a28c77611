package com.dravivo.datastorage.oqltree.expressions

import com.dravivo.datastorage.oqltree.analysis.TypeCheckResult
import com.dravivo.datastorage.oqltree.analysis.TypeCheckResult._
import com.dravivo.datastorage.oqltree.types._

private[oqltree] object BinaryOperator {
  /**
   * Lets any operator be matched as BinaryOperator(left, right).
   */
  def unapply(e: BinaryOperator): Option[(Expression, Expression)] = Some((e.left, e.right))
}

/**
 * A BinaryOperator is a [[BinaryExpression]] that is an infix operator.
 */
abstract class BinaryOperator() extends BinaryExpression with ExpectsInputTypes {

  def inputType: AbstractDataType

  def symbol: String

  override def toString: String = s"($left $symbol $right)"

  override def inputTypes: Seq[AbstractDataType] = Seq(inputType, inputType)

  /**
   * The same-type check runs first, so a mismatch names both types; only then is the shared type
   * checked against inputType, replacing the per-argument check of ExpectsInputTypes.
   */
  override def checkInputDataTypes(): TypeCheckResult = {
    // First check whether left and right have the same type, then check if the type is acceptable.
    if (!left.dataType.sameType(right.dataType)) {
      TypeCheckFailure(s"differing types in '$this' " +
        s"(${left.dataType.simpleString} and ${right.dataType.simpleString}).")
    } else if (!inputType.acceptsType(left.dataType)) {
      TypeCheckFailure(s"'$this' requires ${inputType.simpleString} type," +
        s" not ${left.dataType.simpleString}")
    } else {
      TypeCheckSuccess
    }
  }

}
