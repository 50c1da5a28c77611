// Stand-in for the host runtime's type of the same name; only the members the project calls are here.
package com.dravivo.systemwideinterfaces

/**
 * The cause may be null.
 */
class DravivoRuntimeException(message: String, cause: Throwable) extends RuntimeException(message, cause)
