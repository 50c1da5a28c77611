/*
 * Expands a star selection into a list of resolved attributes, each pairing a model member with
 * the resolved table that holds it. transformStarToResolvedAttributes takes the schema's
 * attributes and simple associations as the members, or falls back to every non-binary attribute
 * and simple association of each table. It also decides whether the first table's id attribute
 * goes at the head of the list. Named members are matched by name against the tables in order. The
 * first table containing a member wins, and a name that no table has throws
 * QuerySchemaValidationException.
 */
package com.dravivo.datastorage.handler.steps

import java.{util => javautil}

import com.dravivo.datastorage.accessrules.SecurityOptions
import com.dravivo.datastorage.dependentqueries.QuerySchemaValidationException
import com.dravivo.datastorage.model.Model.{ModelAttributeType, ModelAssociationType, ModelEntityType, ModelMemberType, IdAttributeName}
import com.dravivo.datastorage.model.MemberDataType
import com.dravivo.datastorage.query.resolved.{ResolvedStar, ResolvedTable, ResolvedAttribute}
import com.dravivo.datastorage.query.schema.QuerySchema.{EntityQuerySchema, AssociationQuerySchema}
import com.dravivo.basis.connectionbus.requests.ResultType

import scala.collection.JavaConverters._

object ResolvedStarHandler {
  type ResolvedAttributes = List[ResolvedAttribute]

  def transformStarToResolvedAttributes(rs: ResolvedStar, schema: EntityQuerySchema, resultType: ResultType, securityOptions: SecurityOptions): ResolvedAttributes = {
    val rts = rs.resolvedTables

    // Schema attributes keep their order and simple associations follow, sorted by name descending
    // through sortBy then reverse, so "b", "a", "c" become "c", "b", "a".
    val modelMembers =
      schema.attributes.map(_.member) ++
      schema
        .associations
        .collect { case as: AssociationQuerySchema if as.association.isSimple => as.association }
        .sortBy(_.name)
        .reverse

    // Without schema members all attributes of all tables are selected; the id is only added for entity results or unnamed tables
    (modelMembers, rs.tableName, resultType, securityOptions.retrieveOnlyRights) match {
      // Retrieve-only rights take precedence over every other case: the result is just the id
      // attribute of the first table.
      case (_ , _ , _, true) => toIdResolvedAttribute(rts) :: Nil
      // The result follows table order, and within each table the attributes come before its
      // simple associations.
      case (Nil, _, _, false) => toFlattenedList(rts.map(rt => toAllResolvedAttributes(rt)))
      case (members, _, ResultType.ENTITY, _) => primitivesToResolvedAttributesWithId(members, rts)
      case (members, Some(name), _, _) => primitivesToResolvedAttributes(members, rts)
      case (members, None, _, _) => primitivesToResolvedAttributesWithId(members, rts)
    }
  }

  private def toScalaList(a: javautil.Collection[_]) = a.asScala.toList

  private def toFlattenedList(a: List[List[ResolvedAttribute]]) = a.flatten

  /**
   * Binary attributes are filtered out, so a full expansion never selects them.
   */
  def allModelAttributes(et: ModelEntityType): List[ModelAttributeType] = {
    et
      .attributeTypes
      .filter(_.dataType != MemberDataType.Binary)
  }

  private def simpleModelAssociations(rt: ResolvedTable): List[ModelAssociationType] = {
    val et = rt.entityType
    et
      .associationTypes
      .filter(_.isSimple)
      .sortBy(_.name)
      .reverse
  }

  private def toAllResolvedAttributes(rt: ResolvedTable): List[ResolvedAttribute] =  {
    val modelMembers = allModelAttributes(rt.entityType) ++ simpleModelAssociations(rt)
    modelMembers map { m => ResolvedAttribute(m, rt) }
  }

  private def attributeLookup(attribute: ModelAttributeType, rt: ResolvedTable) : (Option[ModelAttributeType], ResolvedTable)  = {
    val modelAttribute = rt.entityType.attributeTypes.find(_.name == attribute.name)
    (modelAttribute, rt)
  }

  private def simpleAssociationLookup(association: ModelAssociationType, rt: ResolvedTable): (Option[ModelAssociationType], ResolvedTable) = {
    val simpleAssociation = rt.entityType.associationTypes.find(_.name == association.name)
    (simpleAssociation, rt)
  }

  // Finds the member in the first resolved table that contains it
  private def lookUpInResolvedTables
  [A <: ModelMemberType]
  (member: A,memberLookUp : (A, ResolvedTable) => (Option[A], ResolvedTable), rts: List[ResolvedTable]) = {
    // The lookup runs on every table before collectFirst keeps the first hit, so if tables A and B
    // both hold "name", A is used.
    val modelMembersInfo =
      rts
        .map { rt => memberLookUp(member, rt) }
        .collectFirst { case (Some(memberType), rt) => (memberType, rt) }

    modelMembersInfo match {
      case Some((a, rt)) => (a, rt)
      // An empty table list also ends here, and the message then names no location.
      case None => throw new QuerySchemaValidationException(s"No attribute or simple association found with name ${member.name} in location(s) ${rts.map(_.name).mkString(", ")}")
    }
  }

  private def lookUpPrimitive(primitive: ModelMemberType, rts: List[ResolvedTable]): (ModelMemberType, ResolvedTable) =
    primitive match {
      // Attributes are only compared with attribute types and associations with association types,
      // so an attribute never matches an association of the same name.
      case m: ModelAttributeType => lookUpInResolvedTables(m, attributeLookup, rts)
      case a: ModelAssociationType => lookUpInResolvedTables(a, simpleAssociationLookup, rts)
    }

  private def primitivesToResolvedAttributes(primitives: List[ModelMemberType], rts: List[ResolvedTable]): List[ResolvedAttribute] =
    primitives
      .map {p => lookUpPrimitive(p, rts)}
      .collect { case (a, rt) => ResolvedAttribute(a, rt) }

  private def primitivesToResolvedAttributesWithId(primitives: List[ModelMemberType], rts: List[ResolvedTable]): List[ResolvedAttribute] =
    toIdResolvedAttribute(rts) :: primitivesToResolvedAttributes(primitives, rts)

  private def toIdResolvedAttribute(rts: List[ResolvedTable]): ResolvedAttribute =
    // Only the first table supplies the id, and an empty table list makes head throw.
    ResolvedAttribute(rts.head.entityType.attributeTypesByName(IdAttributeName), rts.head)

}
