/*
 * Exposes an attribute of a subquery's table as a leaf expression that takes its data type and
 * member name from the referenced attribute. Its name, built with the q interpolator from the
 * optional alias, is also its string form.
 */
package com.dravivo.datastorage.query.associations

import com.dravivo.datastorage.oqltree.expressions.{Expression, NamedExpression}
import com.dravivo.datastorage.oqltree.trees.LeafTreeNode
import com.dravivo.datastorage.oqltree.types.DataType
import com.dravivo.datastorage.query.resolved.ResolvedAttribute

/**
 * An attribute of a subquery's table, reached through the subquery's alias.
 */
case class ResolvedAttributeReference(referencedAttribute: ResolvedAttribute, alias: Option[String]) extends Expression with NamedExpression with LeafTreeNode {
  override def dataType: DataType = referencedAttribute.dataType

  override def name: String = q"[$alias.]${referencedAttribute.member.name}"

  override def toString(): String = name
}
