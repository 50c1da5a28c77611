/*
 * Converts meta objects and meta associations into a storage Model of entity types and association
 * types. convert first builds every association type and groups each association's name and id
 * under the entity type ids on its sides. It then converts each meta object to an entity type and
 * attaches that group to it. Each entity type gets a generated id attribute, attributes with data
 * types and defaults parsed from strings, indexes, unique constraints and access rules. Nothing is
 * shared between calls, and a date default that cannot be parsed ends in a
 * DravivoRuntimeException.
 */
package com.dravivo.datastorage.modelinfo.impl

import java.util.UUID

import com.dravivo.datastorage.model
import com.dravivo.datastorage.model.Association.Cardinality
import com.dravivo.datastorage.model.{AccessRule, AssociationType, Association, AttributeType, EntityType, Model, _}
import com.dravivo.datastorage.modelinfo.ModelInfo.IdAttrName
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta.{IMetaAssociation, IMetaObject, IMetaObjectAccess, IMetaObjectIndex, IMetaPrimitive}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType => MxAssociationType}

import scala.collection.JavaConverters._
import scala.util.Try

object ModelConverter {
    /**
     * sideIds are the entity type ids under which name and the association type id are registered;
     * name is the key they are listed under.
     */
    case class AssociationTypeInfo(associationType: AssociationType, sideIds: Seq[UUID], name: String)

    type AssociationNameWithId = (String, UUID)

    type AssociationTypesPerEntityTypeId = Map[UUID, Seq[AssociationNameWithId]]

    /**
     * These patterns are chosen by length alone in parseDateTime: 10, 16 and 19 characters
     * respectively.
     */
    val DatePattern = "yyyy-MM-dd"
    val TimestampWithMinutesPattern = "yyyy-MM-dd HH:mm"
    val TimestampWithSecondsPattern = "yyyy-MM-dd HH:mm:ss"

    /**
     * Capitalised vals, so parseDateTime's match compares against their values instead of binding
     * new variables.
     */
    val DatePatternSize = DatePattern.size
    val TimestampWithMinutesPatternSize = TimestampWithMinutesPattern.size
    val TimestampWithSecondsPatternSize = TimestampWithSecondsPattern.size

    def convert(metaObjects: Seq[IMetaObject], metaAssociations: Seq[IMetaAssociation]): Model = {

        val (associationTypes, associationTypesPerEntityTypeId) = getAssociationTypes(metaAssociations)

        // Entity types that appear on no association's side are returned unchanged.
        def withAssociationTypes(a: EntityType): EntityType = {
            associationTypesPerEntityTypeId.get(a.id)
                .map(a.associationTypeIdsByName(_))
                .getOrElse(a)
        }

        val entityTypes = metaObjects.map(toEntityType).map(withAssociationTypes)

        Model(entityTypes, associationTypes)
    }

    private[impl] def toEntityType(metaObject: IMetaObject): EntityType = {

        // A def, so each entity type gets a fresh random UUID for its id attribute, and converting
        // the same meta model twice gives different id attribute ids.
        def idAttributeType: AttributeType =
            model.AttributeType(UUID.randomUUID(), IdAttrName, MemberDataType.Long())

        def types = metaObject.getNonVirtualDeclaredMetaPrimitives.asScala.map(toAttributeType)

        // The generated id attribute always comes first, ahead of the declared primitives in their
        // source order.
        val attributeTypes = idAttributeType :: types.toList
        // A null super object becomes None.
        val superTypeIdOption = Option(metaObject.getSuperObject).map(_.getModelGUID)

        val indexes = metaObject.getIndices.asScala.toList.map(toIndex)
        val uniqueConstraints = getUniqueConstraints(metaObject)
        val accessRules = getAccessRules(metaObject)

        EntityType(
            metaObject.getModelGUID,
            metaObject.getName,
            attributeTypes,
            isPersistable = metaObject.isPersistable,
            superTypeId = superTypeIdOption,
            indexes = indexes,
            uniqueConstraints = uniqueConstraints,
            accessRules = accessRules)
    }

    /**
     * Example: association A with parent P and child C yields (P, (name, A)) and (C, (name, A)),
     * so grouping gives P -> [(name, A)] and C -> [(name, A)]. When parent and child are the same
     * type, that key gets the pair twice.
     */
    private[impl] def getAssociationTypes(metaAssociations: Seq[IMetaAssociation]): (Seq[AssociationType], AssociationTypesPerEntityTypeId) = {

        def toSideIdsWithInfo(a: AssociationTypeInfo): Seq[(UUID, AssociationNameWithId)] = {
            a.sideIds.map(sideId => (sideId, a.name -> a.associationType.id))
        }

        def entityTypeId(a: (UUID, AssociationNameWithId)): UUID = a._1

        def toAssociationNameWithId(a: (UUID, AssociationNameWithId)): AssociationNameWithId = a._2

        def toAssociationIdsByName(a: Seq[(UUID, AssociationNameWithId)]): Seq[AssociationNameWithId] = {
            a.map(toAssociationNameWithId)
        }

        val associationTypeInfos = metaAssociations.map(toAssociationTypeInfo)
        val associationTypeSideIdsByEntityTypeId = associationTypeInfos.flatMap(toSideIdsWithInfo).groupBy(entityTypeId)
        // In Scala 2 mapValues returns a view that reapplies toAssociationIdsByName on each
        // lookup; the function has no side effects, so results stay the same.
        val associationTypesByEntityTypeId = associationTypeSideIdsByEntityTypeId.mapValues(toAssociationIdsByName)

        (associationTypeInfos.map(_.associationType), associationTypesByEntityTypeId)
    }

    private[impl] def toAssociationTypeInfo(metaAssociation: IMetaAssociation): AssociationTypeInfo = {

        val parentTypeId = metaAssociation.getParent.getModelGUID
        val childTypeId = metaAssociation.getChild.getModelGUID
        val name = metaAssociation.getName

        // System.owner and System.changedBy are handled as system associations
        val isSystemAssociation = name == "System.owner" || name == "System.changedBy"

        // The two system associations are registered only on the parent side (see sideIds) and use
        // RightSide instead of a join table.
        val cardinality: Cardinality = if (isSystemAssociation) {
            Association.OneToMany(Association.RightSide())
        } else {
            (metaAssociation.getType, metaAssociation.getOwner) match {
                case (MxAssociationType.REFERENCE, AssociationOwner.DEFAULT) => Association.OneToMany(Association.JoinTable(name))
                case (MxAssociationType.REFERENCE, AssociationOwner.BOTH)    => Association.OneToOne(Association.JoinTable(name))

                case (MxAssociationType.REFERENCESET, _)                     => Association.ManyToMany(Association.JoinTable(name))
            }
        }

        // The child type id is passed before the parent type id.
        val associationType = AssociationType(metaAssociation.getModelGUID, childTypeId, parentTypeId, cardinality)

        // System associations are listed only under the parent type.
        val sideIds = if (isSystemAssociation) Seq(parentTypeId) else Seq(parentTypeId, childTypeId)

        AssociationTypeInfo(associationType, sideIds, name)
    }

    private[impl] def toAttributeType(metaPrimitive: IMetaPrimitive): AttributeType =
        model.AttributeType(metaPrimitive.getModelGUID, metaPrimitive.getName, dataType(metaPrimitive))

    private[impl] def dataType(metaPrimitive: IMetaPrimitive): MemberDataType = {
        // Example: null or "" both give None, so no default is parsed.
        val default = Option(metaPrimitive.getDefaultValue).filter(_.nonEmpty) // comes in as null or "" if missing
        metaPrimitive.getType match {
            // A non-numeric default throws NumberFormatException here instead of a
            // DravivoRuntimeException.
            case PrimitiveType.AutoNumber => default.map(s => MemberDataType.Autonumber(s.toLong)).getOrElse(MemberDataType.Autonumber())
            case PrimitiveType.Binary     => MemberDataType.Binary
            // toBoolean accepts only "true" or "false", in any letter case; anything else throws
            // IllegalArgumentException.
            case PrimitiveType.Boolean    => MemberDataType.Boolean(default.map(_.toBoolean))
            // Currency is stored as a Float holding a double default.
            case PrimitiveType.Currency   => MemberDataType.Float(default.map(_.toDouble))
            case PrimitiveType.DateTime   =>
                if (default.exists(_.startsWith("[%"))) {
                    // Consider timestamps that start with '[%' to be dynamic defaults
                    MemberDataType.DateTime()
                } else {
                    MemberDataType.DateTime(default.map(parseDateTime(_, metaPrimitive)))
                }
            case PrimitiveType.Decimal    => MemberDataType.Decimal(default.map(new java.math.BigDecimal(_)))
            // The default is kept as a raw string and is not checked against the enum identifiers.
            case PrimitiveType.Enum       => MemberDataType.Enum(metaPrimitive.getEnumValues.asScala.map(_.getIdentifier).toSeq, default)
            case PrimitiveType.Float      => MemberDataType.Float(default.map(_.toDouble))
            case PrimitiveType.Integer    => MemberDataType.Integer(default.map(_.toInt))
            case PrimitiveType.Long       => MemberDataType.Long(default.map(_.toLong))
            // A length of zero or less gives None.
            case PrimitiveType.String     => MemberDataType.String(length = if (metaPrimitive.getLength > 0) Some(metaPrimitive.getLength) else None, default)
            // HashString is mapped exactly like String.
            case PrimitiveType.HashString => MemberDataType.String(length = if (metaPrimitive.getLength > 0) Some(metaPrimitive.getLength) else None, default)
        }
    }

    // Parses the default value in UTC with the pattern whose length matches that of the value
    private def parseDateTime(value: String, metaPrimitive: IMetaPrimitive): java.util.Date = {

        // Always throws, so its result type is Nothing and it can stand in any branch; the cause
        // is null when none is given.
        def throwFormatException(e: Option[Throwable] = None) = {
            val entityName = metaPrimitive.getParent.getName
            val attributeName = metaPrimitive.getName
            throw new DravivoRuntimeException(s"Failed to parse date default value \'$value\' for attribute $entityName.$attributeName", e.orNull)
        }

        def format(pattern: String): Try[java.util.Date] = {
            // A new formatter is built for each call, so no formatter is shared.
            val formatter = new java.text.SimpleDateFormat(pattern)
            formatter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"))
            // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
            // over instead of failing.
            Try(formatter.parse(value))
        }

        // Example: a 16-character value uses the minutes pattern. A 12-character value throws
        // inside Try, leaving a Failure that flatMap skips and recoverWith does not catch because
        // it is not a ParseException.
        val date = (value.length match {
            case TimestampWithSecondsPatternSize => Try(TimestampWithSecondsPattern)
            case TimestampWithMinutesPatternSize => Try(TimestampWithMinutesPattern)
            case DatePatternSize                 => Try(DatePattern)
            case _                      => Try(throwFormatException())
        })
            .flatMap(format)
            .recoverWith{ case e: java.text.ParseException => throwFormatException(Some(e)) }

        // Rethrows whatever failure is left, so a bad default always ends in a
        // DravivoRuntimeException.
        date.get
    }

    private[impl] def toIndex(metaObjectIndex: IMetaObjectIndex): Index = {

        // Members keep the order in which the index lists its attributes.
        def indexMembers: List[IndexMember] = metaObjectIndex
            .getAttributes.asScala.toList
            .map(a => IndexMember(a.getModelGUID))

        Index(id = metaObjectIndex.getModelGUID, members = indexMembers)
    }

    /**
     * The first filter drops validations whose primitive belongs to another type, such as a super
     * type. The constraint id is the validated primitive's id.
     */
    private[impl] def getUniqueConstraints(metaObject: IMetaObject): List[UniqueConstraint] = metaObject
            .getDataValidations.asScala.toList
                .filter(dv => dv.getMetaPrimitive.getParent.getModelGUID == metaObject.getModelGUID)
                .filter(dv => dv.isInstanceOf[com.dravivo.basis.objectmanagement.meta.datavalidation.UniqueValidation])
                .map(uv => UniqueConstraint(id = uv.getMetaPrimitive.getModelGUID))

    private[impl] def getAccessRules(metaObject: IMetaObject): List[AccessRule] = {

        // Recurses to the end of the list first, so later accesses enter the map before earlier
        // ones. Recursion depth equals the list length.
        def constraintsByIdsMap(list: List[IMetaObjectAccess]): Map[UUID, String] = {

            def constraintByIdsMap(metaObjectAccess: IMetaObjectAccess): Map[UUID, String] = {
                // Maps this access's own id and the ids of accesses with the same XPath constraint
                // to its constraint text.
                val constraint = metaObjectAccess.getXpathConstraint
                metaObjectAccess.getIdsOfSameXPathConstraints.asScala
                    .+(metaObjectAccess.getId)
                    .toList
                    .map(a => a -> constraint)
                    .toMap
            }

            def addConstraintToIdsMap(metaObjectAccess: IMetaObjectAccess, map: Map[UUID, String]): Map[UUID, String] = {
                // An access already mapped through a later access is skipped. Otherwise ++ lets
                // this access's constraint overwrite entries for any shared sibling ids.
                if (map contains metaObjectAccess.getId)
                    map
                else
                    map ++ constraintByIdsMap(metaObjectAccess)
            }

            list match {
                case Nil => Map()
                case head :: tail => addConstraintToIdsMap(head, constraintsByIdsMap(tail))
            }
        }

        def metaObjectAccessWithConstraints = {
            // Null, empty and whitespace-only constraints are dropped.
            def hasConstraint(a: IMetaObjectAccess) = org.apache.commons.lang3.StringUtils.isNotBlank(a.getXpathConstraint)

            metaObject.getMetaObjectAccesses.asScala.filter(hasConstraint)
        }

        val accessConstraints = constraintsByIdsMap(metaObjectAccessWithConstraints.toList)

        // Applied to every access, including those filtered out above; they get None unless an
        // access with a constraint listed their id as sharing it.
        def toAccessRule(metaObjectAccess: IMetaObjectAccess): AccessRule = {

            def getUuidOfMembers(f: IMetaObjectAccess => java.util.Set[String]): Set[UUID] = {

                // A name is resolved first as a primitive, and otherwise as an association where
                // this object is the parent.
                def getMemberUuid(name: String): UUID = {
                    val metaPrimitive = metaObject.getMetaPrimitive(name)
                    if (metaPrimitive != null)
                        metaPrimitive.getModelGUID
                    else
                        metaObject.getMetaAssociationParent(name).getModelGUID
                }

                // Converting to a Set drops duplicate member UUIDs.
                f(metaObjectAccess).asScala.map(getMemberUuid).toSet
            }

            val constraintText = accessConstraints.get(metaObjectAccess.getId)

            AccessRule(
                metaObjectAccess.getId,
                metaObjectAccess.getAllowedUserRoles.asScala.toSet,
                constraintText,
                metaObjectAccess.isAllowCreate,
                metaObjectAccess.isAllowDelete,
                getUuidOfMembers(_.getReadAccessMembers),
                getUuidOfMembers(_.getWriteAccessMembers)
            )
        }

        // Access rules keep the order of the object's accesses.
        metaObject.getMetaObjectAccesses.asScala.toList.map(toAccessRule)
    }
}
