package com.dravivo.datastorage.exception

/**
 * The base of the data storage's own runtime errors.
 */
class DravivoDataStorageRuntimeException(message: String) extends RuntimeException(message)
