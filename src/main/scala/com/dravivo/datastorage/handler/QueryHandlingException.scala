package com.dravivo.datastorage.handler

import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException

/**
 * A query that cannot be handled.
 */
class QueryHandlingException(message: String) extends DravivoDataStorageRuntimeException(message)
