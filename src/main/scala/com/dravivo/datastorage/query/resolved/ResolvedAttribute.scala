/*
 * Represents a model attribute resolved against a table. It derives its query-tree data type from
 * the model type, compares by member name, member data type and table, and asks a supplied mapper
 * for its column name.
 */
package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.model.Model.ModelMemberType
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.query.mapping.{DatabaseNameMapper, DatabaseNameMapping}

// It has been resolved:
// 1. To which entity this attribute belongs.
// 2. That an attribute with the given name belongs to the entity.
// 3. The type of the attribute.
case class ResolvedAttribute(override val member: ModelMemberType,
                             resolvedTable: ResolvedTable) extends ResolvedMember(member) with DatabaseNameMapping {

  /**
   * Fixed at construction by the companion's mapping from model types.
   */
  override val dataType: DataType = ResolvedAttribute.toOqlTreeDataType(member.dataType)

  /**
   * Only the member's name and data type are compared, not the whole member.
   */
  override def equals(other: Any): Boolean = other match {
    case that: ResolvedAttribute =>
      member.name == that.member.name &&
      member.dataType == that.member.dataType &&
      resolvedTable == that.resolvedTable
    case _ => false
  }

  /**
   * Hashes exactly the fields equals compares, so equal attributes hash alike.
   */
  override def hashCode(): Int = {
    java.util.Objects.hash(member.name, member.dataType, resolvedTable)
  }

  /**
   * The mapper receives entity id, table name, member name and alias, and decides the column name.
   */
  override def getDatabaseSpecificName(mapper: DatabaseNameMapper): String =
    mapper.getColumnName(resolvedTable.entityType.id, resolvedTable.name, member.name, resolvedTable.alias)

}

object ResolvedAttribute {

  /**
   * Wildcards drop each case's arguments; for example, Enum and String both map to a default
   * String.
   */
  private[resolved] def toOqlTreeDataType(modelDataType: MemberDataType): DataType = modelDataType match {
    case MemberDataType.Autonumber(_)  => DataTypes.Long
    case MemberDataType.Binary         => DataTypes.Binary
    case MemberDataType.Boolean(_)     => DataTypes.Boolean
    case MemberDataType.DateTime(_)    => DataTypes.DateTime
    case MemberDataType.Decimal(_)     => DataTypes.Decimal()
    case MemberDataType.Enum(_, _)     => DataTypes.String()
    case MemberDataType.Float(_)       => DataTypes.Float
    case MemberDataType.Integer(_)     => DataTypes.Integer
    case MemberDataType.Long(_)        => DataTypes.Long
    case MemberDataType.String(_, _)   => DataTypes.String()
  }

}
