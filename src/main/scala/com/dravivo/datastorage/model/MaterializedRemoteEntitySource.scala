/*
 * Holds a remote source's type and document name, but reports isRemote as false, so it is treated
 * as already materialized locally.
 */
package com.dravivo.datastorage.model

final case class MaterializedRemoteEntitySource(
                                                 remoteSourceType: String,
                                                 remoteSourceDocumentName: String
                                               ) extends RemoteEntitySource {

  override val isRemote = false
}
