/*
 * Runtime error for a failed parameter resolution, whose message quotes the parameter name, then
 * the reason.
 */
package com.dravivo.datastorage.handler.steps

import com.dravivo.datastorage.exception.DravivoDataStorageRuntimeException

case class OqlParameterResolutionException(paramName: String, error: String)
    extends DravivoDataStorageRuntimeException(
      s"""Parameter resolution error for parameter "$paramName": $error"""
    )
