/*
 * Rewrites a query's expressions so that string-typed and DateTime literals become anonymous
 * parameters carrying the same value and type.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.query.expressions.{AnonymousParameter, Literal}
import com.dravivo.datastorage.oqltree.types.DataTypes.{DateTime, String}
import com.dravivo.datastorage.query.plans.QueryExpr

object LiteralTransformer {
  // Replaces string and date-time literals by anonymous parameters
  def transform[A <: QueryExpr](a : A) : A = {
      a.transformAllExpressions({
          // String types match by isInstanceOf, DateTime by equality; any other literal stays
          // inline.
          case lit @ Literal(v) if lit.dataType.isInstanceOf[String] => new AnonymousParameter(v, lit.dataType)
          case lit @ Literal(v) if lit.dataType == DateTime => new AnonymousParameter(v, DateTime)
        })
  }
}
