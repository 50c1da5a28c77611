/*
 * Holds user role names and an addConstraints flag, defaulting to none and false.
 */
package com.dravivo.datastorage.accessrules

case class UserRoleOptions(userRoles: Set[String] = Set.empty, addConstraints: Boolean = false) {
  override def toString =
    s"User roles=${userRolesPrettyPrint}, Add Constraints=${addConstraints}"

  /**
   * Sorting keeps the printed order stable; an empty set prints a dash.
   */
  private def userRolesPrettyPrint =
    if (userRoles.isEmpty) "-"
    else userRoles.toList.sorted.mkString(", ")
}
