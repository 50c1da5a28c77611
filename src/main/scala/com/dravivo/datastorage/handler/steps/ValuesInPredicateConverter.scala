/*
 * Walks a query plan and converts literal values in predicates to the data type of the expression
 * they are compared with, using a value converter built from the given time zone. Check predicates
 * must have a Boolean operand, and every argument of Upper, Lower and Replace must be a string.
 * Otherwise an AnalysisException is thrown. Nodes not matched by the partial function are left as
 * they are.
 */
package com.dravivo.datastorage.handler.steps

import java.util.TimeZone

import com.dravivo.datastorage.handler.steps.utils.ValueConverterImpl
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.oqltree
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.Query

class ValuesInPredicateConverter(tz: TimeZone) extends Transformer {

  /**
   * The converter is created from the constructor's time zone and held as an implicit in the
   * class.
   */
  implicit val converter: ValueConverter = new ValueConverterImpl()(tz)

  override def transform[QE <: Query](a: QE): QE = {
    a.transform {
      case bc: BinaryComparison => transformComparison(bc)
      case is: InSubquery => transformInSubquery(is)
      case check: Check => transformCheckPredicate(check)
      case up: Upper => verifyStringArguments(up)
      case low: Lower => verifyStringArguments(low)
      case repl: Replace => verifyStringArguments(repl)
    }
  }

  // Converts the value side of a comparison to the data type of the other side; between two values the one with the higher precedence decides
  private def transformComparison(comparison: BinaryComparison): BinaryComparison = comparison match {
    // Like comparisons keep their values as written, even when one side is a literal.
    case like: Like => like
    // For example, a Long literal (5) against a String literal (2) gives a compare result above
    // zero, so the right side becomes a Long. Equal precedence leaves both sides unchanged.
    case BinaryComparison(left: ValueExpr, right: ValueExpr) => Integer.compare(precedence(left), precedence(right)) match {
      case cmp if cmp > 0 => comparison.withRight(right.convert(left.dataType))
      case cmp if cmp < 0 => comparison.withLeft(left.convert(right.dataType))
      case _ => comparison
    }
    // When exactly one side is a value, that side takes the other side's data type whatever the
    // precedence.
    case BinaryComparison(left: Expression, right: ValueExpr) => comparison.withRight(right.convert(left.dataType))
    case BinaryComparison(left: ValueExpr, right: Expression) => comparison.withLeft(left.convert(right.dataType))
    case _ => comparison
  }

  /**
   * A higher number wins. Nothing ranks highest and Unknown ranks lowest.
   */
  private def precedence(expr: ValueExpr): Int = expr.dataType match {
    case DataTypes.Nothing => 9
    case DataTypes.DateTime => 8
    case DataTypes.Boolean => 7
    case DataTypes.Decimal(_) => 6
    case DataTypes.Long => 5
    case DataTypes.Integer => 4
    case DataTypes.Float => 3
    case DataTypes.String(_) => 2
    case DataTypes.Binary => 1
    case DataTypes.Unknown => 0
  }

  private def transformInSubquery(inSubquery: InSubquery) = {
    inSubquery match {
      // The value is converted only when its type differs from the subquery's type. Non-value left
      // sides are kept.
      case InSubquery(c: ValueExpr, q: SubqueryExpr) if c.dataType != q.dataType =>
        InSubquery(c.convert(q.dataType), q)
      case _ =>
        inSubquery
    }
  }

  private def transformCheckPredicate(checkPredicate: Check) = {
    // A non-Boolean operand stops the whole transform with an error that names the offending
    // child.
    if (!(checkPredicate.child.dataType sameType DataTypes.Boolean)) {
      throw new oqltree.AnalysisException(s"Illegal Expression ${checkPredicate.child}. Unary Operations are only allowed for Boolean values.")
    }
    checkPredicate
  }

  private def verifyStringArguments(function: Expression) = {
    // Only Expression children are checked. Any type other than String, including Unknown, raises
    // the error, which names the function.
    function.children.collect { case e: Expression => e }.foreach( _.dataType match {
      case DataTypes.String(_) =>
      case _ => throw new oqltree.AnalysisException(s"Argument of ${function.nodeName}() must be a string")
    })
    function
  }
}
