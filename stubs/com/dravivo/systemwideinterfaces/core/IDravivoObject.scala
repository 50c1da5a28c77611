// Stand-in for the host runtime's object and identifier types (com.dravivo.systemwideinterfaces.core
// .IDravivoObject, IDravivoIdentifier): only the members that this project calls.
package com.dravivo.systemwideinterfaces.core

trait IDravivoObject {
  def getId: IDravivoIdentifier
}

trait IDravivoIdentifier {
  def toLong: Long
}
