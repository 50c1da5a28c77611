/*
 * Wraps a long-path attribute as a named leaf expression under an outer alias, taking its data
 * type from the attribute and using its name as its string form.
 */
package com.dravivo.datastorage.query.associations

import com.dravivo.datastorage.oqltree.expressions.{Expression, NamedExpression}
import com.dravivo.datastorage.oqltree.trees.LeafTreeNode
import com.dravivo.datastorage.oqltree.types.DataType
import com.dravivo.datastorage.query.resolved._


case class LongPathAttributeReference(referencedAttribute: LongPathAttribute, superAlias: String) extends Expression with NamedExpression with LeafTreeNode {
  override def dataType: DataType = referencedAttribute.dataType

  /**
   * The name is built with the q interpolator from the alias, a dot, and the attribute.
   */
  override def name: String = { q"$superAlias.$referencedAttribute" }

  override def toString(): String = name

}
