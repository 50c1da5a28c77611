package com.dravivo.datastorage.dependentqueries

import com.dravivo.datastorage.model.Model
import com.dravivo.datastorage.model.Model.ModelAssociationType
import com.dravivo.datastorage.oqltree.expressions.{AttributeReference, ExprId, NamedExpression}
import com.dravivo.datastorage.oqltree.types.DataTypes
import com.dravivo.datastorage.query.mapping.{DatabaseNameMapper, DatabaseNameMapping}

/**
 * Case class equality ignores exprId, which is in the second parameter list. Each default call
 * draws a new id.
 */
case class AssociationColumn(associationType: ModelAssociationType, parent: Boolean)
                            (override val exprId: ExprId = NamedExpression.newExprId)
  extends AttributeReference(associationType.name + (if (parent) "Parent" else "Child"))(exprId) with DatabaseNameMapping {
  /**
   * This must match the name passed to AttributeReference. For example, association "A" on the
   * parent side gives "AParent".
   */
  override val name = associationType.name + (if (parent) "Parent" else "Child")
  override val dataType = DataTypes.Long
  override lazy val resolved = true
  override def toString = s"AssociationColumn(${associationType.name}, ${if (parent) "parent" else "child"})"

  override def getDatabaseSpecificName(mapper: DatabaseNameMapper): String = {
    if (associationType.isSimple)
    // A simple association doesn't have a table of its own, so we must get the column from the owner entity type table
      mapper.getColumnName(associationType.parent.name, associationType.name)
    else {
      // The column name is the entity name followed by the id attribute name; for recursive associations
      // it is postfixed with "1" for the parent resp. "2" for the child.
      val columnName = if (parent) associationType.parent.name else associationType.child.name
      val sameType = associationType.parent == associationType.child
      // The postfix keeps the two columns apart when parent and child are the same entity type,
      // because they would otherwise get identical names.
      val postfix = if (sameType && parent) "1" else if (sameType && !parent) "2" else ""
      mapper.getColumnName(associationType.name, columnName + Model.IdAttributeName + postfix)
    }
  }
}
