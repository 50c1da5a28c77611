/*
 * Transformers that resolve a token's value text: one swaps the token for an anonymous parameter
 * carrying the resolved value, the other keeps the token and only sets its data type.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.basis.connectionbus.{TokenTypeResolver, TokenValueResolver}
import com.dravivo.datastorage.query.expressions.{ AnonymousParameter, Token }

class TokenValueResolverTransformer(resolver: TokenValueResolver) extends TokenResolverTransformer {
  /**
   * Built once per transformer and reused for every token.
   */
  private val tokenResolutionExecutor = new TokenValueResolutionExecutor(resolver)

  override def transformToken(token: Token): AnonymousParameter = token.copyValue(tokenResolutionExecutor.execute(token.value))
}

class TokenTypeResolverTransformer(tokenTypeResolver: TokenTypeResolver) extends TokenResolverTransformer {
  override def transformToken(token: Token): Token = token.copy(dataType = tokenTypeResolver.resolve(token.value).dataType)
}
