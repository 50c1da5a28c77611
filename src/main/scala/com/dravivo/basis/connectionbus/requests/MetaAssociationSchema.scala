/*
 * Pairs a meta association name with a nested retrieval schema.
 */
package com.dravivo.basis.connectionbus.requests

trait MetaAssociationSchema {

  def getMetaAssociationName: String

  def getRetrievalSchema: RetrievalSchema

}
