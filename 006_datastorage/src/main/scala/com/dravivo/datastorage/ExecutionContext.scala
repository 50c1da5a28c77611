package com.dravivo.datastorage

/**
 * Session context is associated with requests to the data storage that
 * originate from a context that can be traced back to a specific user.
 */
case class SessionContext(userName: String)
