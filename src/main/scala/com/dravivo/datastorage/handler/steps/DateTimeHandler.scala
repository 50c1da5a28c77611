/*
 * Fills the handler's time zone into date functions in a query tree: DateDiff and DatePart nodes
 * with no zone get tz, and value expressions whose nearest enclosing node is a date function are
 * converted to DateTime.
 */
package com.dravivo.datastorage.handler.steps

import java.util.TimeZone

import com.dravivo.datastorage.handler.steps.utils.ValueConverterImpl
import com.dravivo.datastorage.oqltree.transformations.TransformerContext._
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.expressions.{In => _, _}
import com.dravivo.datastorage.query.plans.Query
import com.dravivo.shared.util.MiscUtils._

case class DateTimeHandler(tz: TimeZone) extends Transformer {

  /**
   * Implicit so that expr.convert below picks up a converter tied to the same zone.
   */
  implicit val converter: ValueConverter = new ValueConverterImpl()(tz)

  // Matches when the nearest enclosing node is a date function
  object DateFunctionInPredicate {
    def unapply(context: List[TreeNode]): Boolean = {
      context ifMatch {
        case (_: DateDiff | _: DatePart) :: _ =>
      }
    }
  }

  def transform[A <: Query](a: A): A = (a.transform withContext {
    // Nodes that already hold Some zone don't match and keep it.
    case In(DateDiff(dp, s, e, None), AnyContext())         => DateDiff(dp, s, e, Some(tz))
    case In(DatePart(dp, c, None), AnyContext())            => DatePart(dp, c, Some(tz))
    case In(expr : ValueExpr, DateFunctionInPredicate())    => expr.convert(DataTypes.DateTime)
  })
}
