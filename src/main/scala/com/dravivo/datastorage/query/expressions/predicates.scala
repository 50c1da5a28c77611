/*
 * Defines the predicate nodes of the query tree: binary comparisons tagged with their operator
 * symbol, the AND and OR operators with builders, and unary, ternary, list and subquery
 * predicates. Comparisons are rebuilt through withLeft and withRight using copy, and the unary and
 * logical nodes through create, so a node keeps its own class when a child is replaced. The
 * builders let callers combine any number of conditions: a single operand comes back unchanged,
 * and maybeApply turns an empty list into None.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.expressions.{Expression, TernaryExpression, UnaryExpression}

case class EqualTo(left: Expression, right: Expression) extends BinaryComparison("=") {
  /**
   * Each comparison overrides withLeft and withRight with copy, so replacing one side keeps the
   * class and the other side; EqualTo(a, b).withLeft(c) gives EqualTo(c, b).
   */
  override def withLeft(newLeft: Expression): EqualTo = copy(left = newLeft)
  override def withRight(newRight: Expression): EqualTo = copy(right = newRight)
}

case class UnequalTo(left: Expression, right: Expression) extends BinaryComparison("!=") {
  override def withLeft(newLeft: Expression): UnequalTo = copy(left = newLeft)
  override def withRight(newRight: Expression): UnequalTo = copy(right = newRight)
}

case class GreaterThan(left: Expression, right: Expression) extends BinaryComparison(">") {
  override def withLeft(newLeft: Expression): GreaterThan = copy(left = newLeft)
  override def withRight(newRight: Expression): GreaterThan = copy(right = newRight)
}

case class GreaterThanOrEqual(left: Expression, right: Expression) extends BinaryComparison(">=") {
  override def withLeft(newLeft: Expression): GreaterThanOrEqual = copy(left = newLeft)
  override def withRight(newRight: Expression): GreaterThanOrEqual = copy(right = newRight)
}

case class LessThan(left: Expression, right: Expression) extends BinaryComparison("<") {
  override def withLeft(newLeft: Expression): LessThan = copy(left = newLeft)
  override def withRight(newRight: Expression): LessThan = copy(right = newRight)
}

case class LessThanOrEqual(left: Expression, right: Expression) extends BinaryComparison("<=") {
  override def withLeft(newLeft: Expression): LessThanOrEqual = copy(left = newLeft)
  override def withRight(newRight: Expression): LessThanOrEqual = copy(right = newRight)
}

case class Like(left: Expression, right: Expression) extends BinaryComparison("LIKE") {
  override def withLeft(newLeft: Expression): Like = copy(left = newLeft)
  override def withRight(newRight: Expression): Like = copy(right = newRight)
}

/**
 * create rebuilds an And from the new operand list, so the operator stays an And after its
 * operands are transformed.
 */
case class And(override val operands: List[Predicate]) extends LogicalOperator("AND", operands) {
  override protected def create(ops: List[Predicate]): LogicalOperator = And(ops)
}

/**
 * The operand builders of both operators: one operand stands for itself.
 */
abstract class LogicalOperatorBuilder[O <: LogicalOperator](build: List[Predicate] => O) {
  def apply(left: Predicate, right: Predicate): O = build(List(left, right))

  /**
   * Two or more operands, e.g. List(p, q), give the operator over them; an empty list is not
   * caught here and builds an operator with no operands.
   */
  def attemptApply(operands: List[Predicate]): Predicate = operands match {
    case single :: Nil => single
    case _ => build(operands)
  }

  /**
   * Handles the case attemptApply leaves open: Nil gives None, and List(p) gives Some(p).
   */
  def maybeApply(operands: List[Predicate]): Option[Predicate] =
    if (operands.isEmpty) None else Some(attemptApply(operands))
}

object And extends LogicalOperatorBuilder[And](new And(_))

case class Or(override val operands: List[Predicate]) extends LogicalOperator("OR", operands) {
  override protected def create(ops: List[Predicate]): LogicalOperator = Or(ops)

  /**
   * The parent class's text is wrapped in parentheses, which And does not do, so an OR written
   * inside an AND keeps its grouping.
   */
  override def toString: String = s"(${super.toString})"
}

object Or extends LogicalOperatorBuilder[Or](new Or(_))

case class Not(child: Predicate) extends UnaryExpression with Predicate {
  override def toString: String = s"NOT($child)"
  /**
   * The child is cast back to Predicate, so a rule that replaces it with a non-predicate
   * expression throws ClassCastException when the node is rebuilt.
   */
  override protected def create(c: Expression): UnaryExpression = Not(c.asInstanceOf[Predicate])
}

case class IsNull(child: Expression) extends UnaryPredicate {
  override def toString: String = s"$child IS NULL"
  override protected def create(c: Expression): UnaryExpression = IsNull(c)
}

case class IsNotNull(child: Expression) extends UnaryPredicate {
  override def toString: String = s"$child IS NOT NULL"
  override protected def create(c: Expression): UnaryExpression = IsNotNull(c)
}

/**
 * A boolean expression used as a condition.
 */
case class Check(child: Expression) extends UnaryPredicate {
  /**
   * Only the child's text is written, so a Check prints exactly like the boolean expression it
   * wraps.
   */
  override def toString: String = child.toString
  override protected def create(c: Expression): UnaryExpression = Check(c)
}

case class Between(value: Expression, lower: Expression, upper: Expression) extends TernaryExpression with Predicate {
  override def toString: String = s"$value BETWEEN $lower AND $upper"
}

case class In(value: Expression, list: List[Expression]) extends Expression with Predicate {
  override def toString: String = list.mkString(s"$value IN (", ", ", ")")
}

case class InSubquery(child: Expression, subquery: SubqueryExpr) extends Expression with Predicate {
  override def toString: String = s"$child IN $subquery"
}

case class Exists(subquery: SubqueryExpr) extends Expression with Predicate {
  override def toString: String = s"EXISTS $subquery"
}
