package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException

/**
  * Exception thrown when a query fails schema validation
  * @param message    The exception message
  */
class QuerySchemaValidationException(val message: String) extends DravivoDataStorageRuntimeException(message)
