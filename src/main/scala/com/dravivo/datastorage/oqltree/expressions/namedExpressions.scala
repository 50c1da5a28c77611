/*
 * Named expressions: attribute references compared by name and type, aliases giving a child a new
 * name, and a star whose name and type cannot be read.
 */
package com.dravivo.datastorage.oqltree.expressions

import com.dravivo.datastorage.oqltree.analysis.UnresolvedException
import com.dravivo.datastorage.oqltree.types.DataTypes.Unknown
import com.dravivo.datastorage.oqltree.types._

trait NamedExpression extends Expression {

  def name: String

}

abstract class Attribute extends LeafExpression with NamedExpression

/**
 * dataType defaults to Unknown, and equals and hashCode both use the pair of name and data type.
 */
abstract class AttributeReference(private[this] val name: String, val dataType: DataType = Unknown)
  extends Attribute {

  override def toString: String = s"$name"

  override def equals(other: Any): Boolean = other match {
    case r: AttributeReference => name == r.name && dataType == r.dataType
    case _ => false
  }

  override def hashCode: Int = (name, dataType).hashCode()
}

abstract class Alias(child: Expression, name: String) extends UnaryExpression with NamedExpression {

  override def dataType = child.dataType

  override def toString: String = s"$child AS $name"

  override def equals(other: Any): Boolean = other match {
    case o: Alias => name == o.name && child == o.child
    case _ => false
  }

  /**
   * Only the child's data type is hashed, so aliases that differ in name can share a hash.
   */
  override def hashCode: Int = dataType.hashCode()

}

abstract class Star extends LeafExpression with NamedExpression {
  /**
   * Both members throw UnresolvedException, so asking a Star for its name or type fails.
   */
  override def name: String = throw new UnresolvedException(this, "name")
  override def dataType: DataType = throw new UnresolvedException(this, "dataType")
}
