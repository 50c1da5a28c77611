/*
 * Renders a model as plain text, one block per entity type, joined by newlines. Each block starts
 * with a header line holding the entity's name, any supertype and a mark when it is not
 * persistable. Under it come lines indented two spaces: declared attributes, declared
 * associations, indexes, unique constraints and access rules, in that order.
 */
package com.dravivo.datastorage.example

import com.dravivo.datastorage.model.{MemberDataType, Model}
import com.dravivo.datastorage.model.Model.ModelEntityType

/** Writes a model as text, an entity at a time. */
object ModelPrinter {
  def print(model: Model): String = model.entityTypes.map(print).mkString("\n")

  private def print(e: ModelEntityType): String = {
    def names(ids: Set[java.util.UUID]) =
      // Turns the member ids of an access rule into the sorted, distinct names of this entity's
      // members with those ids. An empty set prints "none", while ids that match no member print
      // an empty string.
      if (ids.isEmpty) "none" else e.members.filter(m => ids(m.id)).map(_.name).distinct.sorted.mkString(", ")
    def dataType(t: MemberDataType) = t match {
      case MemberDataType.DateTime(Some(d)) => s"DateTime(${d.toInstant})"
      case t => t.toString
    }
    val lines =
      e.declaredAttributeTypes.map(a => s"attribute ${a.name}: ${dataType(a.dataType)}") ++
      e.declaredAssociationTypes.map(a => s"association ${a.name}: ${a.parent.name} -> ${a.child.name}, " +
        s"owner ${a.owner.name}, ${a.definedCardinality}${if (a.isOwnedBy(e)) ", owned here" else ""}") ++
      e.indexes.map(i => "index " + i.members.map(m => s"${m.member.name} ${m.direction}").mkString(", ")) ++
      e.uniqueConstraints.map(u => s"unique ${u.member.name}") ++
      e.accessRules.map(r => s"access for ${r.userRoles.toList.sorted.mkString(", ")}: create ${r.createAllowed}, " +
        s"delete ${r.deleteAllowed}, constraint ${r.constraintText.getOrElse("none")}; " +
        s"read ${names(r.readAllowedMembers)}; write ${names(r.writeAllowedMembers)}")
    val header = s"entity ${e.name}" + e.superType.map(s => s" extends ${s.name}").getOrElse("") +
      (if (e.isPersistable) "" else " (not persistable)")
    (header :: lines.map("  " + _)).mkString("\n")
  }
}
