// Stand-in for the host runtime's token resolvers (com.dravivo.basis.connectionbus.TokenResolver,
// TokenValueResolver, TokenTypeResolver): a token such as [%CurrentUser%] resolves to a value of the
// calling session, or, before any session, to the type that value will have.
package com.dravivo.basis.connectionbus

import java.util.Calendar

import com.dravivo.datastorage.oqltree.types.DataType
import com.dravivo.systemwideinterfaces.core.IDravivoObject

object TokenResolver {
  /** What a token resolves to. */
  sealed trait TokenValue

  /** A plain value: a string, number or boolean. */
  case class LiteralValue(value: Any) extends TokenValue

  case class DateValue(value: Calendar) extends TokenValue

  /** An object, such as the current user. */
  case class ObjectValue(value: IDravivoObject) extends TokenValue

  /** The type that a token's value has. */
  case class TokenType(dataType: DataType)
}

trait TokenValueResolver {
  def resolve(token: String): TokenResolver.TokenValue
}

trait TokenTypeResolver {
  def resolve(token: String): TokenResolver.TokenType
}
