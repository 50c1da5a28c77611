/*
 * Models one foreign-key column of an association table as an attribute reference of type Long,
 * pointing at either the parent side or the child side. The column can record which resolved id
 * attribute it stands in for, and it turns itself into a database column name through a
 * DatabaseNameMapper. Simple associations and self-associations are named differently from other
 * associations.
 */
package com.dravivo.datastorage.query.associations

import com.dravivo.datastorage.model.Model.{ModelAssociationType, _}
import com.dravivo.datastorage.oqltree.expressions.AttributeReference
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.query.mapping.{DatabaseNameMapper, DatabaseNameMapping}
import com.dravivo.datastorage.query.resolved.ResolvedAttribute

case class AssociationColumn(parent: Boolean, associationTable: AssociationTable) extends AttributeReference(associationTable.associationType.name + (if (parent) "Parent" else "Child")) with DatabaseNameMapping {
  private val associationType: ModelAssociationType = associationTable.associationType

  /**
   * Overrides the name given to AttributeReference: the association name followed by the member
   * name chosen below.
   */
  override val name = associationType.name + determineMemberName

  override val dataType: DataType = DataTypes.Long

  /**
   * Set only through withReplaces, which can be called after construction; None until then.
   */
  private var replacesAttr: Option[ResolvedAttribute] = None

  /**
   * Records the id attribute this column replaces and returns the same instance, so calls can be
   * chained as in the companion apply. It fails if the attribute is not an id attribute.
   */
  private[associations] def withReplaces(resolvedAttribute: ResolvedAttribute) = {
    require(resolvedAttribute.member.isIdAttribute)

    replacesAttr = Some(resolvedAttribute)
    this
  }

  def replaces = replacesAttr

  override def toString = associationTable.alias + "/" + determineMemberName

  /**
   * For a simple association the member is the association name on both sides; otherwise it is the
   * parent or child type name plus IdAttributeName.
   */
  private def determineMemberName = {
    (associationTable.associationType.isSimple, parent) match {
      case (true, _) =>
        associationTable.associationType.name
      case (false, true) =>
        associationTable.associationType.parent.name + IdAttributeName
      case (false, false) =>
        associationTable.associationType.child.name + IdAttributeName
    }
  }

  /**
   * Simple associations map to a column owned by the parent type. Other associations map to a
   * column owned by the association itself.
   */
  override def getDatabaseSpecificName(mapper: DatabaseNameMapper): String = {
    if (associationType.isSimple) {
      mapper.getColumnName(associationType.parent.id, associationType.parent.name, associationType.name, Some(associationTable.alias))
    }
    else {
      val columnName = if (parent) associationType.parent.name else associationType.child.name

      val parentType = associationType.parent
      val childType = associationType.child
      // A self-association needs a suffix to keep its two columns apart: when not reversed, parent
      // gets "1" and child "2"; when reversed, parent gets "2" and child "1".
      val postfix =
        if (parentType == childType) {
          if (parent == associationType.isReversed) "2" else "1"
        }
        else ""

      mapper.getColumnName(associationType.id, associationType.name, columnName + IdAttributeName + postfix, Some(associationTable.alias))
    }
  }
}

object AssociationColumn {
  def apply(parent: Boolean, associationTable: AssociationTable, replaces: ResolvedAttribute): AssociationColumn = {
    AssociationColumn(parent, associationTable).withReplaces(replaces)
  }
}
