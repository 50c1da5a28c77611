package com.dravivo.datastorage.query.plans

/**
  * Sort direction helper class.
  */
abstract class SortDirection {
  /**
   * Only the Ascending object counts; every other direction is false.
   */
  def isAscending: Boolean = this == Ascending
}
