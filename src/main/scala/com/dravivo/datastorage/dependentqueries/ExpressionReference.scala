/*
 * Leaf expression nodes that point at an alias or attribute from another query scope, tagged with
 * an optional outer alias; each takes its data type from its target and builds its name from both.
 * Only the resolved-attribute form maps itself to a database column.
 */
package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.model.Model.ModelMemberType
import com.dravivo.datastorage.oqltree.expressions.{ExprId, Expression, NamedExpression}
import com.dravivo.datastorage.oqltree.types.DataType
import com.dravivo.datastorage.oqltreemodelenricher.ResolvedAttribute
import com.dravivo.datastorage.query
import com.dravivo.datastorage.query.mapping.{DatabaseNameMapper, DatabaseNameMapping}

/**
 * exprId sits in the second parameter list, so case-class equality ignores it: references with the
 * same alias and outer alias compare equal despite different ids.
 */
case class AliasReference(referencedAlias: query.expressions.Alias, superAlias: Option[String])(val exprId: ExprId = NamedExpression.newExprId()) extends Expression with NamedExpression {
  override def dataType: DataType = referencedAlias.dataType

  /**
   * With no children, tree walks never descend into the referenced alias.
   */
  override def children: Seq[Expression] = Nil

  override def name: String = q"[$superAlias.${referencedAlias.name}]"

  override def toString(): String = name
}

case class ResolvedAttributeReference(referencedAttribute: ResolvedAttribute, superAlias: Option[String])(val exprId: ExprId = NamedExpression.newExprId()) extends Expression with NamedExpression with DatabaseNameMapping {
  override def dataType: DataType = referencedAttribute.dataType

  override def children: Seq[Expression] = Nil

  override def name: String = q"[$superAlias.${referencedAttribute.member.name}]"

  /**
   * The column is looked up by entity type name and member name, with the outer alias passed on to
   * the mapper.
   */
  override def getDatabaseSpecificName(mapper: DatabaseNameMapper): String = mapper.getColumnName(referencedAttribute.resolvedTable.entityType.name,referencedAttribute.member.name, superAlias)

  override def toString(): String = name
}

case class UnresolvedAttributeReference(referencedAttribute: query.expressions.Attr, member: ModelMemberType, superAlias: Option[String])(val exprId: ExprId = NamedExpression.newExprId()) extends Expression with NamedExpression {
  override def dataType: DataType = referencedAttribute.dataType

  override def children: Seq[Expression] = Nil

  override def name: String = q"[$superAlias.${withoutTable(referencedAttribute.name)}]"

  override def toString(): String = name

  // Strips everything up to and including the last '.', leaving the bare attribute name
  private def withoutTable(name: String) = {
    // For "a.b.c", lastIndexOf gives 3, drop 4 leaves "c"; with no '.', -1 gives drop(0) and the
    // whole name.
    def dropIncludingChar(c: Char, str: String): String =
      str.drop(str.lastIndexOf(c) + 1)

    dropIncludingChar('.', name)
  }

}
