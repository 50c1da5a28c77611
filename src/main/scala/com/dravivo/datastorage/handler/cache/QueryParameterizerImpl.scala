/*
 * Rewrites a query so that its literals, tokens and named parameters become generated named
 * parameters, and returns the query with a map from each generated name to its held value. One
 * context-aware transformation replaces each such node, and IN lists collapse to one parameter.
 * The name counter and the value map belong to the instance and persist between calls.
 */
package com.dravivo.datastorage.handler.cache

import com.dravivo.basis.connectionbus.TokenValueResolver
import com.dravivo.datastorage.handler._
import com.dravivo.datastorage.handler.steps.TokenValueResolutionExecutor
import com.dravivo.datastorage.handler.steps.utils.ParameterHelpers
import com.dravivo.datastorage.handler.steps.utils.ParameterHelpers.{Name, ParametersByName}
import com.dravivo.datastorage.oqltree.transformations.TransformerContext.{AnyContext, In}
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.expressions.{In => InExpression, _}
import com.dravivo.datastorage.query.plans.Query
import com.dravivo.datastorage.query.util.DataTypeConverter

class QueryParameterizerImpl(tokenResolver: TokenValueResolver) extends QueryParameterizer with ParameterHelpers {
  private val tokenResolutionExecutor = new TokenValueResolutionExecutor(tokenResolver)
  /**
   * Never cleared, so each call's result also holds the values from earlier calls on this
   * instance.
   */
  private val parametersByName        = collection.mutable.Map[Name, ParameterValue]()
  private var parameterNr             = 0L

  private object NonInListContext {
    /**
     * True unless the nearest enclosing node is an IN expression, so IN list members are left to
     * the two IN cases.
     */
    def unapply(context: Seq[TreeNode]): Boolean = context match {
      case InExpression(_, _) :: _ => false
      case _ => true
    }
  }

  /**
   * Names are consecutive decimal numbers: a new instance first returns "1", then "2".
   */
  override def generateUniqueName: String = {
    parameterNr += 1
    parameterNr.toString
  }

  override def parameterize(query: Query, explicitParameterMap: ParametersByName): (Query, ParametersByName) = {
    /**
      * @return generated parameterName
      */
    def hold(value: ParameterValue): String = {
      val uniqueName = generateUniqueName
      parametersByName += uniqueName -> value
      uniqueName
    }

    def holdLiteralOrTokenValue(value: Any): String = hold(ParameterValue.Single(value))

    // Flattens members to plain values, resolving tokens and taking named parameters' single
    // values; a named parameter without a value throws.
    def holdInListValues(valueExprs: List[Expression], explicitParameterMap: ParametersByName): String = {
      val values: List[Any] = valueExprs map {
        case Literal(value) => value
        case Token(value, _, _) => tokenResolutionExecutor.execute(value)
        case UnresolvedNamedParameter(name, _, _) => getSingleParameterValue(name, explicitParameterMap) getOrElse throwNoValue(name)
      }
      hold(ParameterValue.InCollection(values))
    }

    // None when the name has no value, so callers keep the original parameter.
    def holdParameterValue(name: String, explicitParameterMap: ParametersByName): Option[String] = {
      getParameterValue(name, explicitParameterMap).map(hold)
    }

    val parameterizedQuery = query.transform.withContext {
      // A single named parameter in an IN list is renamed to a held copy of its value
      case In(in @ InExpression(_, List(parameter: UnresolvedNamedParameter)), AnyContext()) =>
        val newUnp = holdParameterValue(parameter.name, explicitParameterMap)
          .map(name => parameter.copy(name = name))
          .getOrElse(parameter)
        in.copy(list = List(newUnp))

      // Any other IN list is replaced by one parameter holding all its values
      case In(in @ InExpression(_, values), AnyContext()) =>
        // For example, if no name was generated before, the list (1, 2) becomes one parameter
        // named "1" holding InCollection(List(1, 2)).
        val newList = List(UnresolvedNamedParameter(holdInListValues(values, explicitParameterMap)))
        in.copy(list = newList)
      case In(in @ Literal(_), NonInListContext()) => UnresolvedNamedParameter(holdLiteralOrTokenValue(in.value), in.dataType)
      case In(in @ Token(_, _, _), NonInListContext()) =>
        val resolvedTokenValue = tokenResolutionExecutor.execute(in.value)
        // The parameter's data type is derived from the resolved value rather than taken from the
        // token.
        UnresolvedNamedParameter(holdLiteralOrTokenValue(resolvedTokenValue), DataTypeConverter.apply(resolvedTokenValue))
      case In(in @ UnresolvedNamedParameter(_, _, _), NonInListContext()) =>
        holdParameterValue(in.name, explicitParameterMap)
          .map(name => in.copy(name = name, dataType = getParameterType(in.name, explicitParameterMap)))
          .getOrElse(in)
    }

    (parameterizedQuery, parametersByName.toMap)
  }
}
