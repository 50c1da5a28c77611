// Stand-in for the host runtime's retrieval schema interface (com.dravivo.systemwideinterfaces.
// connectionbus.requests.IRetrievalSchema): only the members that this project calls.
package com.dravivo.systemwideinterfaces.connectionbus.requests

trait IRetrievalSchema {
  /** The number of objects to retrieve; 0 or less for all of them. */
  def getAmount: Long

  /** The number of objects to skip; 0 or less for none. */
  def getOffset: Long

  def getSortExpressions: java.util.List[ISortExpression]
}
