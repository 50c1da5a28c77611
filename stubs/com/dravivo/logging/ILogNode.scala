// Stand-in for the host runtime's log node (com.dravivo.logging.ILogNode): only the members that
// this project calls. The host hands an instance in.
package com.dravivo.logging

trait ILogNode {
  def isDebugEnabled: Boolean

  def debug(message: String): Unit

  def warn(message: String): Unit
}
