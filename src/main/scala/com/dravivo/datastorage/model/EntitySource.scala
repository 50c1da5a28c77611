/*
 * Defines a sealed type for an entity's origin, with optional descriptors and a remote flag.
 */
package com.dravivo.datastorage.model

/**
 * Being sealed, implementations must be declared in this same file.
 */
sealed trait EntitySource {
  def sourceType: Option[String]
  def sourceDocumentName: Option[String]
  def isRemote: Boolean
}
