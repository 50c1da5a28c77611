// Stand-in for the host runtime's XPath parser (com.dravivo.connectionbus.QueryParser): parses a
// plain subset of XPath queries, `//Module.Entity[condition][condition]...`. A condition compares two
// operands (= != < <= > >=) and combines with and, or, not(...) and parentheses; an operand is a path
// (`Attr`, `Module.Assoc`, `Module.Assoc/Module.Entity/Attr`), a string in single or double quotes
// (`'[%Token%]'` is a token), a number, true(), false(), empty, or a parameter `$name`.
package com.dravivo.connectionbus

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class QueryParser {

  /**
   * @param parameterNames the parameters that the query may use
   * @param allowTokens    whether the query may use tokens
   */
  def parseXPathQuery(xpath: String, parameterNames: Set[String], allowTokens: Boolean): SelectQuery =
    new XPathReader(xpath, parameterNames, allowTokens).query()

  private class XPathReader(text: String, parameterNames: Set[String], allowTokens: Boolean) {
    private var pos = 0

    def query(): SelectQuery = {
      expect("//")
      val entity = name()
      var constraints = List.empty[Condition]
      while (skipSpaces().startsWith("[")) {
        expect("[")
        constraints :+= or()
        expect("]")
      }
      if (pos < text.length) fail("unexpected text")
      SelectQuery(entity, constraints)
    }

    private def or(): Condition = {
      var c = and()
      while (keyword("or")) c = OrCondition(c, and())
      c
    }

    private def and(): Condition = {
      var c = unary()
      while (keyword("and")) c = AndCondition(c, unary())
      c
    }

    private def unary(): Condition =
      if (keyword("not")) {
        expect("(")
        val c = or()
        expect(")")
        NotCondition(c)
      } else if (skipSpaces().startsWith("(")) {
        expect("(")
        val c = or()
        expect(")")
        c
      } else {
        val left = operand()
        val operator = List("!=", "<=", ">=", "=", "<", ">").find(skipSpaces().startsWith)
          .getOrElse(fail("expected a comparison operator"))
        pos += operator.length
        Comparison(operator, left, operand())
      }

    private def operand(): Operand = {
      val rest = skipSpaces()
      if (rest.startsWith("'") || rest.startsWith("\"")) {
        val end = text.indexOf(rest.head, pos + 1)
        if (end < 0) fail("unterminated string")
        val value = text.substring(pos + 1, end)
        pos = end + 1
        if (value.startsWith("[%") && value.endsWith("%]")) {
          if (!allowTokens) fail(s"token $value not allowed")
          TokenOperand(value)
        } else ValueOperand(value)
      } else if (rest.startsWith("$")) {
        pos += 1
        val parameter = name()
        if (!parameterNames(parameter)) fail(s"unknown parameter $$$parameter")
        ParameterOperand(parameter)
      } else if (rest.nonEmpty && (rest.head.isDigit || rest.head == '-')) {
        val number = rest.takeWhile(c => c.isDigit || c == '.' || c == '-')
        pos += number.length
        ValueOperand(if (number.contains('.')) new java.math.BigDecimal(number) else java.lang.Long.valueOf(number))
      } else if (keyword("true()")) ValueOperand(true)
      else if (keyword("false()")) ValueOperand(false)
      else if (keyword("empty")) ValueOperand(null)
      else {
        var path = name()
        while (text.startsWith("/", pos)) {
          pos += 1
          path += "/" + name()
        }
        PathOperand(path)
      }
    }

    private def name(): String = {
      val n = skipSpaces().takeWhile(c => c.isLetterOrDigit || c == '_' || c == '.')
      if (n.isEmpty) fail("expected a name")
      pos += n.length
      n
    }

    /** Reads the keyword if it comes next as a whole word. */
    private def keyword(word: String): Boolean = {
      val rest = skipSpaces()
      val found = rest.startsWith(word) && !rest.drop(word.length).headOption.exists(c => c.isLetterOrDigit || c == '_' || c == '.')
      if (found) pos += word.length
      found
    }

    private def expect(s: String): Unit =
      if (skipSpaces().startsWith(s)) pos += s.length else fail(s"expected '$s'")

    /** Skips white space and gives the rest of the text. */
    private def skipSpaces(): String = {
      while (pos < text.length && text(pos).isWhitespace) pos += 1
      text.substring(pos)
    }

    private def fail(message: String): Nothing =
      throw new DravivoRuntimeException(s"Invalid XPath query at position ${pos + 1}: $message: $text", null)
  }
}
