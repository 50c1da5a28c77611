/*
 * A leaf table node in a query tree with an optional alias; for example, Table("users",
 * "u").aliasOrName yields "u", and without an alias it yields "users".
 */
package com.dravivo.datastorage.query.plans

import com.dravivo.datastorage.oqltree.trees.{LeafTreeNode, TreeNode}

case class Table(name: String, alias: Option[String] = None) extends TreeNode with Relation with LeafTreeNode {
  def aliasOrName: String = alias.getOrElse(name)

  override def toString: String =
    q"`${name}[ AS `${alias}]"
}

object Table {
  def apply(name: String, alias: String) = new Table(name, Some(alias))
}
