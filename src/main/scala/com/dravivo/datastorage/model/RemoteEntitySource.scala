/*
 * Models an entity source that is always remote, with optional type and document name, plus a
 * companion taking plain strings.
 */
package com.dravivo.datastorage.model

case class RemoteEntitySource(
  sourceType:                  Option[String],
  sourceDocumentName:          Option[String],
  remotePrimaryKeyAttributes:  List[AttributeType]
) extends EntitySource {
  override val isRemote: Boolean = true
}
object RemoteEntitySource {
  /**
   * Wraps both strings in Some, so null arrives as Some(null), not None; key attributes start
   * empty.
   */
  def apply(
    sourceType:                 String,
    sourceDocumentName:         String
  ): RemoteEntitySource = {
    RemoteEntitySource(
      Some(sourceType), Some(sourceDocumentName), Nil
    )
  }
}
