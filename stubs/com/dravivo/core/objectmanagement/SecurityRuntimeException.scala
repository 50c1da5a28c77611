// Stand-in for the host runtime's type of the same name; only the members the project calls are here.
package com.dravivo.core.objectmanagement

/**
 * Thrown when a query reads members that the user's roles may not read.
 */
class SecurityRuntimeException(message: String) extends RuntimeException(message)
