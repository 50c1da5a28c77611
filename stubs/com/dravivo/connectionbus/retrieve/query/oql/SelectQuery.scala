// Stand-in for the host runtime's parsed XPath query (com.dravivo.connectionbus.retrieve.query.oql
// .SelectQuery): the entity and the conditions of the predicates in square brackets, as
// QueryParser.parseXPathQuery gives them.
package com.dravivo.connectionbus.retrieve.query.oql

case class SelectQuery(entity: String, constraints: List[SelectQuery.Condition])

object SelectQuery {
  sealed trait Condition

  case class Comparison(operator: String, left: Operand, right: Operand) extends Condition

  case class AndCondition(left: Condition, right: Condition) extends Condition

  case class OrCondition(left: Condition, right: Condition) extends Condition

  case class NotCondition(condition: Condition) extends Condition

  sealed trait Operand

  /** A path of attributes, associations and entities, e.g. `Module.Assoc/Module.Entity/Attr`. */
  case class PathOperand(path: String) extends Operand

  /** A string, number, boolean, or null for `empty`. */
  case class ValueOperand(value: Any) extends Operand

  /** A token such as `[%CurrentUser%]`. */
  case class TokenOperand(token: String) extends Operand

  /** A parameter `$name`. */
  case class ParameterOperand(name: String) extends Operand
}
