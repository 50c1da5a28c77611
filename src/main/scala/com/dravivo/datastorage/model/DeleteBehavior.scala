package com.dravivo.datastorage.model

/**
  * The delete behavior of the [[Association]].
  *
  * @see [[com.dravivo.datastorage.model.Association]]
  */
sealed trait DeleteBehavior

/**
 * Sealed with three case objects, so a match over Keep, Restrict and Cascade is checked for
 * exhaustiveness.
 */
object DeleteBehavior {

  /** Keep dangling associations. */
  case object Keep     extends DeleteBehavior

  /** Restrict the deletion of objects which have associations with other objects. */
  case object Restrict extends DeleteBehavior

  /** Cascades the deletion of an object to its associated objects. */
  case object Cascade  extends DeleteBehavior
}
