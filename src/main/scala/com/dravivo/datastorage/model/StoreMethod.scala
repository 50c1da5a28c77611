package com.dravivo.datastorage.model

/**
  * Store methods
  */
sealed abstract class StoreMethod
/**
 * JoinTable values compare equal when their names match; RightSide and BothSides are singletons.
 */
object StoreMethod {

  /** The association is stored in a dedicated join table */
  case class JoinTable(name: String) extends StoreMethod

  /** The association is stored at the right side of the association */
  case object RightSide extends StoreMethod

  /** The association is stored at both sides of the association */
  case object BothSides extends StoreMethod
}
