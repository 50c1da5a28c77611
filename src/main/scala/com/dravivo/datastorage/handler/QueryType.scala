package com.dravivo.datastorage.handler

import com.dravivo.datastorage.model.Model

/**
 * Why a query gives no query definition.
 */
sealed trait QueryType

object QueryType {
  /**
   * The user's roles give no access.
   */
  case object Denied extends QueryType

  /**
   * The query combines local and remote sources, or more than one remote source.
   */
  case class Mixed(sources: Seq[Model.ModelEntitySource]) extends QueryType
}
