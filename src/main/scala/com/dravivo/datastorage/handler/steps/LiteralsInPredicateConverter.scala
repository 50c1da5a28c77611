/*
 * Rewrites a query's comparison, LIKE and IN-subquery predicates so that a literal on one side
 * takes the data type of the expression on the other side. transform walks every expression and
 * sends each matched predicate to typed, which selects a per-predicate Typer instance through an
 * implicit resolved at compile time. Each Typer finds which side holds the literal and rebuilds
 * the predicate with a converted literal. The shared conversion helpers in the Typer trait throw
 * an AnalysisException when a string literal cannot be parsed into the target type.
 */
package com.dravivo.datastorage.handler.steps

import java.time.format.DateTimeFormatter

import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.QueryExpr
import org.apache.commons.lang3.math.NumberUtils

import scala.util.{Failure, Success, Try}

/**
  * Transformer for Query Expressions that will type all literals in predicates
  * that have another Expression on the other side of the predicate for which the
  * data type is known.
  */
object LiteralsInPredicateConverter extends Transformer {

  /**
    * Transforms the given Query Expression and types all literals in predicates
    * for which the other side of the predicate is known. The type of the literal
    * will tried to be coerced to the type of the other expression.
    * @param a the Query Expression that will be transformed / typed
    * @tparam A type of QueryExpr
    * @return a typed Query Expression of the same type as the input
    */
  override def transform[A <: QueryExpr](a: A): A = a.transformAllExpressions {
    // Each case names its predicate type explicitly so that typed is resolved with the matching
    // implicit Typer instance defined below.
    case e: EqualTo            => typed[EqualTo](e)
    case e: GreaterThanOrEqual => typed[GreaterThanOrEqual](e)
    case e: GreaterThan        => typed[GreaterThan](e)
    case e: InSubquery         => typed[InSubquery](e)
    case e: LessThanOrEqual    => typed[LessThanOrEqual](e)
    case e: LessThan           => typed[LessThan](e)
    case e: Like               => typed[Like](e)
    case e: UnequalTo          => typed[UnequalTo](e)
  }.asInstanceOf[A]

  private def typed[B <: Predicate : Typer](p: B): B = p match {
    // When both sides already share a data type, the predicate is returned unchanged. For example,
    // an Integer column compared with an Integer literal skips conversion entirely.
    case c: BinaryComparison if c.left.dataType == c.right.dataType => p
    case s: InSubquery if s.child.dataType == s.subquery.dataType   => p
    // Otherwise the implicit Typer for B does the work, which needs a Typer instance in scope for
    // every predicate type listed in transform.
    case _                                                          => implicitly[Typer[B]].typed(p)
  }

  private trait Typer[T] {
    def typed(untyped: T): T

    /**
     * These curried constructor shapes let typeRight and typeLeft rebuild a predicate with its
     * operands in their original order. TR takes the expression first and TL takes the literal
     * first.
     */
    type TR[X] = Expression => Literal => X
    type TL[X] = Literal => Expression => X

    /**
     * The converter is by-name, so it is first evaluated inside Try. A parse failure therefore
     * becomes an AnalysisException carrying the original exception as its cause.
     */
    def toType(literal: String, converter: => Any, dt: DataType): Literal =
      Try(converter) match {
        case Success(v) =>
          new Literal(v, dt)
        case Failure(e) =>
          throw new AnalysisException(s"The value '$literal' does not have a valid $dt format.", cause = Some(e))
      }

    def toDateTime(literal: String): Literal = {
      def converter =
        // A numeric string is stored as a Long, so "1500" becomes 1500L. isNumber also accepts
        // forms such as "1.5", which toLong rejects, and those end in an AnalysisException.
        if (NumberUtils.isNumber(literal)) {
          literal.toLong // throws NumberFormatException that is catched in `toType`
        } else {
          // The parse result is discarded. It only validates the ISO date-time syntax, and the
          // literal keeps its original string value.
          DateTimeFormatter.ISO_DATE_TIME.parse(literal)
          literal
        }

      toType(literal, converter, DataTypes.DateTime)
    }

    def toInteger(literal: String): Literal =
      toType(literal, literal.toInt, DataTypes.Integer)

    def toLong(literal: String): Literal =
      toType(literal, literal.toLong, DataTypes.Long)

    def toFloat(literal: String): Literal =
      toType(literal, literal.toFloat, DataTypes.Float)

    /**
     * The caller's Decimal type is passed through, so the literal keeps the column's Decimal
     * parameters.
     */
    def toDecimal(literal: String, dt: DataTypes.Decimal): Literal =
      toType(literal, BigDecimal(literal), dt)

    /**
     * The literal is converted to the type of expr and placed on the right, with expr kept on the
     * left.
     */
    def typeRight[B <: Predicate](expr: Expression, literal: Literal)(f: TR[B]): B =
      f(expr)(typeLiteral(expr, literal))

    def typeLeft[B <: Predicate](literal: Literal, expr: Expression)(f: TL[B]): B =
      f(typeLiteral(expr, literal))(expr)

    def typeLiteral(expr: Expression, literal: Literal): Literal =
      typeLiteral(expr.dataType, literal)

    /**
     * Only two kinds of literal change. A String literal is parsed into the target type, so "42"
     * against an Integer column becomes Literal(42, Integer). A Long literal is retagged as
     * DateTime without altering its value.
     */
    def typeLiteral(dataType: DataType, literal: Literal): Literal = literal match {
      case Literal(value: String, _: DataTypes.String) =>
        dataType match {
          case DataTypes.Integer    => toInteger(value)
          case DataTypes.Long       => toLong(value)
          case DataTypes.Float      => toFloat(value)
          case d: DataTypes.Decimal => toDecimal(value, d)
          case DataTypes.DateTime   => toDateTime(value)
          // String literals compared with any other target type are left as strings.
          case _                    => literal
        }
      case Literal(value: Long, DataTypes.Long)        =>
        dataType match {
          case DataTypes.DateTime => new Literal(value, DataTypes.DateTime)
          case _                  => literal
        }
      case _ => literal
    }
  }

  private implicit val typedLessThan: Typer[LessThan] = new Typer[LessThan] {
    override def typed(untyped: LessThan): LessThan = untyped match {
      // Because Expression matches any operand, this case wins whenever the right side is a
      // Literal. If both sides are literals, the right one is typed to the left literal's type.
      case LessThan(expr: Expression, l: Literal) => typeRight(expr, l)(a => b => LessThan(a, b))
      case LessThan(l: Literal, expr: Expression) => typeLeft(l, expr)(a => b => LessThan(a, b))
      // Predicates with no literal operand are returned as they came.
      case unTouched                              => unTouched
    }
  }

  private implicit val typedGreaterThan: Typer[GreaterThan] = new Typer[GreaterThan] {
    override def typed(untyped: GreaterThan): GreaterThan = untyped match {
      case GreaterThan(expr: Expression, l: Literal) => typeRight(expr, l)(a => b => GreaterThan(a, b))
      case GreaterThan(l: Literal, expr: Expression) => typeLeft(l, expr)(a => b => GreaterThan(a, b))
      case unTouched                                 => unTouched
    }
  }

  private implicit val typedEqualTo: Typer[EqualTo] = new Typer[EqualTo] {
    override def typed(untyped: EqualTo): EqualTo = untyped match {
      case EqualTo(expr: Expression, l: Literal) => typeRight(expr, l)(a => b => EqualTo(a, b))
      case EqualTo(l: Literal, expr: Expression) => typeLeft(l, expr)(a => b => EqualTo(a, b))
      case unTouched                             => unTouched
    }
  }

  private implicit val typedUnequalTo: Typer[UnequalTo] = new Typer[UnequalTo] {
    override def typed(untyped: UnequalTo): UnequalTo = untyped match {
      case UnequalTo(expr: Expression, l: Literal) => typeRight(expr, l)(a => b => UnequalTo(a, b))
      case UnequalTo(l: Literal, expr: Expression) => typeLeft(l, expr)(a => b => UnequalTo(a, b))
      case unTouched                               => unTouched
    }
  }

  private implicit val typedGreaterThanOrEqual: Typer[GreaterThanOrEqual] = new Typer[GreaterThanOrEqual] {
    override def typed(untyped: GreaterThanOrEqual): GreaterThanOrEqual = untyped match {
      case GreaterThanOrEqual(expr: Expression, l: Literal) => typeRight(expr, l)(a => b => GreaterThanOrEqual(a, b))
      case GreaterThanOrEqual(l: Literal, expr: Expression) => typeLeft(l, expr)(a => b => GreaterThanOrEqual(a, b))
      case unTouched                                        => unTouched
    }
  }

  private implicit val typedLessThanOrEqual: Typer[LessThanOrEqual] = new Typer[LessThanOrEqual] {
    override def typed(untyped: LessThanOrEqual): LessThanOrEqual = untyped match {
      case LessThanOrEqual(expr: Expression, l: Literal) => typeRight(expr, l)(a => b => LessThanOrEqual(a, b))
      case LessThanOrEqual(l: Literal, expr: Expression) => typeLeft(l, expr)(a => b => LessThanOrEqual(a, b))
      case unTouched                                     => unTouched
    }
  }

  private implicit val typedLike: Typer[Like] = new Typer[Like] {
    override def typed(untyped: Like): Like = untyped match {
      // LIKE is typed only when the literal is on the right. A literal on the left is left
      // untouched.
      case Like(expr: Expression, l: Literal) => typeRight(expr, l)(a => b => Like(a, b))
      case unTouched                          => unTouched
    }
  }

  private implicit val typedInSubquery: Typer[InSubquery] = new Typer[InSubquery] {
    override def typed(untyped: InSubquery): InSubquery = untyped match {
      // Only a literal child is converted, using the subquery's data type. Any other child is
      // returned unchanged.
      case InSubquery(l: Literal, subquery: Subquery) => new InSubquery(typeLiteral(subquery.dataType, l), subquery)
      case unTouched                                  => unTouched
    }
  }
}
