/*
 * Defines query expression nodes for SQL aggregates, casts, auto-numbers, CASE/WHEN and date
 * arithmetic. The create and copyAggregateExpr overrides let the parent expression classes rebuild
 * a node with a new child while the node's other fields, such as distinct, the target type or the
 * time zone, carry over unchanged.
 */
package com.dravivo.datastorage.query.expressions

import java.util.TimeZone

import com.dravivo.datastorage.oqltree.expressions.{BinaryExpression, Expression, UnaryExpression}
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

/**
 * The SQL function name and the distinct flag go to AggregateExpr, and the result type is Long
 * whatever the type of the child.
 */
case class Count(child: Expression, override val distinct: Boolean = false) extends AggregateExpr("COUNT", distinct) {
  override def dataType: DataType = DataTypes.Long
  /**
   * copy keeps distinct, so rewriting the child of a distinct COUNT still counts distinct values.
   */
  override def copyAggregateExpr(child: Expression): AggregateExpr = copy(child = child)
}

case class Average(child: Expression, override val distinct: Boolean = false) extends AggregateExpr("AVG", distinct) {
  override def copyAggregateExpr(child: Expression): AggregateExpr = copy(child = child)
}

case class Min(child: Expression, override val distinct: Boolean = false) extends AggregateExpr("MIN", distinct) {
  override def copyAggregateExpr(child: Expression): AggregateExpr = copy(child = child)
}

case class Max(child: Expression, override val distinct: Boolean = false) extends AggregateExpr("MAX", distinct) {
  override def copyAggregateExpr(child: Expression): AggregateExpr = copy(child = child)
}

case class Sum(child: Expression, override val distinct: Boolean = false) extends AggregateExpr("SUM", distinct) {
  override def copyAggregateExpr(child: Expression): AggregateExpr = copy(child = child)
}

case class Cast(child: Expression, dataType: DataType) extends UnaryExpression {
  override def toString: String = s"CAST($child AS $dataType)"
  /**
   * Only the child is replaced; the target dataType stays.
   */
  override protected def create(c: Expression): UnaryExpression = copy(child = c)
}

/**
 * The next value of an auto-number attribute.
 */
case class AutoNumber(child: Expression) extends UnaryExpr("AUTONUMBER") {
  override def dataType: DataType = DataTypes.Long
  override protected def create(c: Expression): UnaryExpression = copy(child = c)
}

case class Case(operand: Option[Expression], branches: Seq[When], default: Option[Expression]) extends Expression {
  /**
   * The type comes from the first branch's result, so a Case needs at least one branch, since head
   * throws on an empty branches list.
   */
  override def dataType: DataType = branches.head.dataType
  /**
   * With operand None, one branch When(a, b) and default Some(d), this gives CASE WHEN a THEN b
   * ELSE d END; a Some operand x adds x and a space after CASE.
   */
  override def toString: String = s"CASE ${operand.fold("")(_.toString + " ")}${branches.mkString(" ")}${default.fold("")(" ELSE " + _)} END"
}

case class When(condition: Expression, result: Expression) extends Expression {
  override def dataType: DataType = result.dataType
  override def toString: String = s"WHEN $condition THEN $result"
}

/**
 * A part of a date-time; the time zone is set from the query options before the query runs.
 */
case class DatePart(datePartType: DatePartType, child: Expression, timeZone: Option[TimeZone]) extends UnaryExpression {
  override def dataType: DataType = DataTypes.Integer
  /**
   * The time zone is not printed, so two DatePart nodes that differ only in zone show the same
   * text.
   */
  override def toString: String = s"DATEPART(${datePartType.toString.toUpperCase}, $child)"
  override protected def create(c: Expression): UnaryExpression = copy(child = c)
}

/**
 * The number of date parts from start to end.
 */
case class DateDiff(datePartType: DatePartType, start: Expression, end: Expression, timeZone: Option[TimeZone]) extends BinaryExpression {
  override def left: Expression = start
  override def right: Expression = end
  override def dataType: DataType = DataTypes.Long
  override def toString: String = s"DATEDIFF(${datePartType.toString.toUpperCase}, $start, $end)"
  /**
   * start and end are the left and right children, so create rebuilds both while datePartType and
   * timeZone carry over.
   */
  override protected def create(l: Expression, r: Expression): BinaryExpression = copy(start = l, end = r)
}
