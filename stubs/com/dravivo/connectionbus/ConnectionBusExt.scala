// Stand-in for the host runtime's connection bus extension (com.dravivo.connectionbus
// .ConnectionBusExt): only the member that this project calls, the conversion of a parsed XPath
// query into the data storage's own unresolved query.
package com.dravivo.connectionbus

import java.util.TimeZone

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery._
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.{Select, Table}

class ConnectionBusExt {

  /**
   * All objects of the query's entity (`SELECT *`) that satisfy every condition. The subset has no
   * date values, so the time zone leaves the query as it is.
   */
  def convertToSelect(query: SelectQuery, timeZone: TimeZone): Select = {
    val select = Select(Star(None)).from(Table(query.entity))
    And.maybeApply(query.constraints.map(condition)).fold(select)(select.where)
  }

  private def condition(c: Condition): Predicate = c match {
    case Comparison(operator, l, r) =>
      val (left, right) = (operand(l), operand(r))
      operator match {
        case "=" => EqualTo(left, right)
        case "!=" => UnequalTo(left, right)
        case "<" => LessThan(left, right)
        case "<=" => LessThanOrEqual(left, right)
        case ">" => GreaterThan(left, right)
        case ">=" => GreaterThanOrEqual(left, right)
      }
    case AndCondition(l, r) => And(condition(l), condition(r))
    case OrCondition(l, r) => Or(condition(l), condition(r))
    case NotCondition(n) => Not(condition(n))
  }

  private def operand(o: Operand): Expression = o match {
    case PathOperand(path) => Attr(path)
    case ValueOperand(value) => Literal(value)
    case TokenOperand(token) => Token(token)
    case ParameterOperand(name) => UnresolvedNamedParameter(name)
  }
}
