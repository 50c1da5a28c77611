package com.dravivo.datastorage.example

import java.util.{Calendar, TimeZone}

import com.dravivo.basis.connectionbus.TokenResolver.{DateValue, ObjectValue, TokenType}
import com.dravivo.basis.connectionbus.{TokenTypeResolver, TokenValueResolver}
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject}

/**
 * The host's session of a user: the user's object (an account with an id) and the user's roles.
 * Its token value resolver gives the session's values of the tokens.
 */
class Session(val userName: String, val userId: Long, val userRoles: Set[String], timeZone: TimeZone) {

  private val user = new IDravivoObject {
    override def getId: IDravivoIdentifier = new IDravivoIdentifier {
      override def toLong: Long = userId
    }
  }

  val tokenValueResolver: TokenValueResolver = {
    case "[%CurrentUser%]" => ObjectValue(user)
    case "[%CurrentDateTime%]" => DateValue(Calendar.getInstance(timeZone))
    case token => Session.unknown(token)
  }
}

object Session {
  /**
   * The host's resolver of the tokens' types, which needs no session.
   */
  val tokenTypeResolver: TokenTypeResolver = {
    case "[%CurrentUser%]" => TokenType(DataTypes.Long)
    case "[%CurrentDateTime%]" => TokenType(DataTypes.DateTime)
    case token => unknown(token)
  }

  private def unknown(token: String): Nothing = throw new DravivoRuntimeException(s"Unknown token $token", null)
}

/**
 * The host's log node: prints warnings, and debug messages when asked to.
 */
class PrintingLogNode(override val isDebugEnabled: Boolean) extends ILogNode {
  override def debug(message: String): Unit = println(s"DEBUG $message")

  override def warn(message: String): Unit = println(s"WARN $message")
}
