package com.dravivo.datastorage.model

/**
  * The navigability of the [[Association]].
  *
  * @see [[com.dravivo.datastorage.model.Association]]
  */
sealed trait Navigability

/**
 * Sealed, so matches must cover BothDirections and ParentToChild.
 */
object Navigability {

  /** A two-way navigable association. */
  case object BothDirections extends Navigability

  /** A one-way association from the parent to the child. */
  case object ParentToChild  extends Navigability

}
