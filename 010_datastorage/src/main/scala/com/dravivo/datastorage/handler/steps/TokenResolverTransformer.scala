package com.dravivo.datastorage.handler.steps

import java.sql.Timestamp
import java.util.Calendar

import com.dravivo.basis.connectionbus.TokenResolver
import com.dravivo.datastorage.handler.QueryHandlingException
import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions.{Literal, Token}
import com.dravivo.datastorage.query.plans.QueryExpr
import com.dravivo.systemwideinterfaces.core.IDravivoObject

class TokenResolverTransformer(tokenResolver: TokenResolver) extends Transformer {
  override def transform[A <: QueryExpr](a: A): A =
    a.transform() {
      // Each Token node becomes a Literal. The cast holds because transform keeps the node's type.
      case Token(value) => resolve(value)
    }.asInstanceOf[A]

  private def resolve(value: String): Expression =
    tokenResolver.resolveToken(value) match {
      case res: String => Literal(res)
      case res: Calendar => Literal(calendarToTimestamp(res))
      // Objects are replaced by their id as a Long.
      case res: IDravivoObject => Literal(res.getId.toLong)
      // Any other result, including null, aborts the query.
      case res => throw new QueryHandlingException(s"Found invalid resolved token $res. " +
        s"We only support tokens that either resolve to a DateTime type or a DravivoObject type.")
    }

  private def calendarToTimestamp(cal: Calendar): Timestamp = {
    // Only the instant is kept, so the calendar's time zone is dropped.
    val date = cal.getTime
    new Timestamp(date.getTime)
  }
}
