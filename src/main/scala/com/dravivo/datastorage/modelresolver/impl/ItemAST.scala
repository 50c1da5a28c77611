/*
 * Defines immutable path-step nodes: entity aliases, entities and associations hold a name and an
 * optional next step, while attributes and expression aliases hold only a name. Appending builds a
 * new node with copy, and the custom extractors let a pattern match bind just a step's name.
 */
package com.dravivo.datastorage.modelresolver.impl

import com.dravivo.datastorage.modelresolver.impl.ItemResolver._

private object ItemAST {
  case class EntityAlias(name: String, child: Option[Item] = None) extends SingleChildItem {
    /**
     * Returns a new node whose child is next, replacing any child already set; the receiver is
     * unchanged, so callers must keep the returned value.
     */
    protected override def append(next: Item): EntityAlias = copy(child = Some(next))
  }

  case class Entity(name: String, child: Option[Item] = None) extends SingleChildItem {
    protected override def append(next: Item): Entity = copy(child = Some(next))
  }

  case class Association(name: String, child: Option[Item] = None) extends SingleChildItem {
    protected override def append(next: Item): Association = copy(child = Some(next))
  }

  /**
   * The steps of a path are matched by their name; the child is the rest of the path.
   */
  object EntityAlias {
    /**
     * A pattern such as EntityAlias(n) binds only the name, so the child never takes part in the
     * match.
     */
    def unapply(item: EntityAlias): Some[String] = Some(item.name)
  }

  object Entity {
    def unapply(item: Entity): Some[String] = Some(item.name)
  }

  object Association {
    def unapply(item: Association): Some[String] = Some(item.name)
  }

  /**
   * Leaf steps carry only a name and have no child field.
   */
  case class Attribute(name: String) extends LeafItem
  case class ExpressionAlias(name: String) extends LeafItem
}
