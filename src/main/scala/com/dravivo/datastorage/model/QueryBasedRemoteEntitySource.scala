/*
 * Holds a queried remote source's type, document name and primary-key attributes, which default to
 * empty, and reports isRemote as true.
 */
package com.dravivo.datastorage.model

final case class QueryBasedRemoteEntitySource(
                                               remoteSourceType: String,
                                               remoteSourceDocumentName: String,
                                               remotePrimaryKeyAttributes: List[AttributeType] = Nil,
                                             ) extends RemoteEntitySource {

  override val isRemote = true
}
