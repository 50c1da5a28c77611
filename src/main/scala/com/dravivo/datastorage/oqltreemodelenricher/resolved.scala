/*
 * Defines the plan and expression nodes of a query tree after names have been bound to model
 * entities, associations and members. Joins, tables and associations are relation nodes that
 * report themselves as resolved, and a join lists its left and right relations as children. A
 * ResolvedAttribute ties a model member to its table and an optional chain of table and
 * association pairs. That chain yields both its display name and its database-specific name.
 */
package com.dravivo.datastorage.oqltreemodelenricher

import java.util.UUID

import com.google.common.base.Objects
import com.dravivo.datastorage.model.{MemberDataType, Model}
import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.queryplans.{QueryPlan, UnaryNode}
import com.dravivo.datastorage.oqltree.types.DataType
import com.dravivo.datastorage.query.mapping.{DatabaseNameMapper, DatabaseNameMapping}
import com.dravivo.datastorage.query.plans.{JoinType, Relation}

/**
  * A join between two resolved relations.
  */
case class ResolvedJoin(resolvedLeftRelation: Relation, joinType: JoinType, resolvedRightRelation: Relation, resolvedCondition: Option[Expression] = None)
  extends UnaryNode with Relation {
  override lazy val resolved: Boolean = true
  override def children: Seq[QueryPlan] = Seq(resolvedLeftRelation, resolvedRightRelation)

  override def toString: String = s"ResolvedJoin($resolvedLeftRelation $joinType JOIN $resolvedRightRelation)"
}

case class ResolvedTable(entityType: Model.ModelEntityType, alias: Option[String] = None, longPath: Option[String] = None)
    extends UnaryNode with Relation with DatabaseNameMapping {
  override def children: Seq[QueryPlan] = Nil
  override lazy val resolved: Boolean = true
  val name: String = entityType.name
  /**
   * The mapper gets the entity name; the alias plays no part here.
   */
  override def getDatabaseSpecificName(mapper: DatabaseNameMapper): String = mapper.getTableName(entityType.name)

  override def toString: String = {
    def path = longPath.getOrElse(entityType.name)
    q"ResolvedTable($path)[ AS `$alias]"
  }
}

case class ResolvedAssociation(associationType: Model.ModelAssociationType) extends UnaryNode with Relation {
  override def children: Seq[QueryPlan] = Nil
  override lazy val resolved: Boolean = true
  val name: UUID = associationType.id
  override def toString: String = s"ResolvedAssociation(${associationType.id})"
}

case class ResolvedAttribute(member: Model.ModelMemberType, resolvedTable: ResolvedTable, resolvedRelations: Option[Seq[(ResolvedTable, ResolvedAssociation)]] = None)(override val exprId: ExprId = NamedExpression.newExprId)
    extends AttributeReference(member.name)(exprId)
    with DatabaseNameMapping {
  override lazy val resolved: Boolean = true
  /**
   * Without a relation chain, alias or table name is joined to the member name: table "Order" with
   * no alias and member "total" gives "Order/total".
   */
  override lazy val name: String = determineLongPath.getOrElse(s"${resolvedTable.alias.getOrElse(resolvedTable.name)}/${member.name}")

  override def getDatabaseSpecificName(mapper: DatabaseNameMapper): String =
    // A non-empty relation chain wins over the mapper, so the mapper is consulted only when no
    // long path exists.
    determineLongPath.getOrElse(
      mapper.getColumnName(
        resolvedTable.entityType.name,
        member.name,
        resolvedTable.alias))

  private def convertRelationPair(rt: ResolvedTable, ra: ResolvedAssociation): String = {
    s"${rt.alias.getOrElse(rt.name)}/${ra.associationType.name}"
  }

  // Path through the non-empty chain of relations, ending in the table and member name
  private def determineLongPath: Option[String] = {
    // Some(Nil) is treated like None. Example: the pair (table aliased "c", association "orders")
    // with table "Order" and member "total" gives "c/orders/Order/total".
    resolvedRelations.collect { case rr if rr.nonEmpty =>
      (rr.map(pair => convertRelationPair(pair._1, pair._2)) ++ Seq(resolvedTable.name, member.name)).mkString("/")
    }
  }

  /**
   * exprId is left out, so two attributes built separately for the same member, table and chain
   * compare equal.
   */
  override def equals(other: Any): Boolean = other match {
    case a: ResolvedAttribute =>
      // Only the member's name and data type are compared, not the whole member.
      this.member.name == a.member.name && this.member.dataType == a.member.dataType &&
      this.resolvedTable == a.resolvedTable &&
      this.resolvedRelations == a.resolvedRelations
    case _ => false
  }

  override def hashCode(): Int = Objects.hashCode(member, resolvedTable, resolvedRelations)

  private def toOqlTreeDataType(modelDataType: MemberDataType): DataType = {
    import com.dravivo.datastorage.oqltree.types.DataTypes._
    // Enum and String members both become String(), and Autonumber becomes Long.
    modelDataType match {
      case _: MemberDataType.Autonumber => Long
      case MemberDataType.Binary => Binary
      case _: MemberDataType.Boolean => Boolean
      case _: MemberDataType.DateTime => DateTime
      case _: MemberDataType.Decimal => Decimal()
      case _: MemberDataType.Enum => String()
      case _: MemberDataType.Float => Float
      case _: MemberDataType.Integer => Integer
      case _: MemberDataType.Long => Long
      case _: MemberDataType.String => String()
    }
  }

  /**
   * Computed once, when the attribute is constructed, from the member's model data type.
   */
  override val dataType: DataType = toOqlTreeDataType(member.dataType)

  override def toString: String = s"ResolvedAttribute($name)"
}

/**
 * Expands to every column of the listed tables; tableName optionally records the qualifier the
 * star was written with.
 */
case class ResolvedStar(resolvedTables: List[ResolvedTable], tableName: Option[String] = None) extends Star {
  override lazy val resolved: Boolean = true
  override def toString: String = resolvedTables.mkString("ResolvedStar(", ", ", ")")
}
