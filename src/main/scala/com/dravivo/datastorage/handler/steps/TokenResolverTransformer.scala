package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.oqltree.expressions.Expression
import com.dravivo.datastorage.query.expressions.Token
import com.dravivo.datastorage.query.plans.Query

abstract class TokenResolverTransformer extends Transformer {
  override def transform[A <: Query](a: A): A =
    a.transform() {
      // Each Token node is replaced by what the subclass makes of it.
      case t: Token => transformToken(t)
    }

  def transformToken(token: Token): Expression
}
