/*
 * Immutable security flags, all false by default; toString prints labelled values for the first
 * three flags.
 */
package com.dravivo.datastorage.accessrules

case class SecurityOptions(
  checkReadAccessOnly: Boolean = false,
  retrieveOnlyRights: Boolean = false,
  restrictAssociatedObjects: Boolean = false,
  enableOrderByEntityAccess: Boolean = false
) {
  override def toString =
    s"Read Access Only=${checkReadAccessOnly}, Retrieve Access Only=${retrieveOnlyRights}, Restrict Associated Objects=${restrictAssociatedObjects}"
}
