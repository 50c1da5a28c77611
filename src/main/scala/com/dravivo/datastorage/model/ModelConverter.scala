/*
 * Converts platform meta objects and meta associations into the datastore Model of entity types
 * and association types. The public convert first turns every meta association into an
 * AssociationTypeInfo and groups the association names and ids by entity type id, once for all
 * sides and once for owning sides only. It then converts each meta object into an EntityType,
 * which includes its attributes, indexes, unique constraints and access rules, and attaches both
 * groupings to it. Attribute data types and their parsed default values are chosen per primitive
 * type. Date defaults are matched against fixed patterns by their length.
 */
package com.dravivo.datastorage.model

import java.util
import java.util.UUID

import com.dravivo.basis.objectmanagement.meta.datavalidation.UniqueValidation
import com.dravivo.datastorage.model.Association._
import com.dravivo.datastorage.model.MemberDataType.{Autonumber, Binary, DateTime, Decimal, Enum}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta._
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{AssociationOwner, AssociationType => MxAssociationType}
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType

import org.apache.commons.lang3.StringUtils
import scala.collection.JavaConverters.{asScalaBufferConverter, asScalaSetConverter, collectionAsScalaIterableConverter, iterableAsScalaIterableConverter}
import scala.util.Try

object ModelConverter {
  /**
   * Intermediate result of toAssociationTypeInfo: sideIds lists the entity type ids the
   * association is registered under, and ownership decides which of them count as owners in
   * getAssociationTypes.
   */
  case class AssociationTypeInfo(associationType: AssociationType, sideIds: Seq[UUID], name: String, ownership: AssociationOwner)

  /* Model lookup types */

  type AssociationNameWithId = (String, UUID)
  /**
   * Keyed by entity type id; each value lists the (name, association id) pairs of the associations
   * touching that entity.
   */
  type AssociationTypesPerEntityTypeId = Map[UUID, Seq[AssociationNameWithId]]

  val DatePattern = "yyyy-MM-dd"
  val TimestampWithMinutesPattern = "yyyy-MM-dd HH:mm"
  val TimestampWithSecondsPattern = "yyyy-MM-dd HH:mm:ss"

  /**
   * These lengths are 10, 16 and 19; parseDateTime selects a pattern only by the length of the
   * default value, so each pattern needs a distinct size.
   */
  val DatePatternSize = DatePattern.size
  val TimestampWithMinutesPatternSize = TimestampWithMinutesPattern.size
  val TimestampWithSecondsPatternSize = TimestampWithSecondsPattern.size

  /* Convert meta objects/associations to datastore model */

  def convert(metaObjects: java.lang.Iterable[IMetaObject],
              metaAssociations: java.lang.Iterable[IMetaAssociation]): Model = {
    // A null Java iterable is treated as empty rather than failing.
    def toSeq[A](it: java.lang.Iterable[A]) = Option(it).map(_.asScala.toSeq).getOrElse(Seq.empty)

    convert(toSeq(metaObjects), toSeq(metaAssociations))
  }

  def convert(metaObjects: Seq[IMetaObject], metaAssociations: Seq[IMetaAssociation]): Model = {

    // Entities with no entry in the map are returned unchanged.
    def withOwnedAssociationTypes(ownedAssociationTypesPerEntityTypeId: AssociationTypesPerEntityTypeId)(entity: EntityType) = {
      ownedAssociationTypesPerEntityTypeId.get(entity.id)
        .map(entity.ownedAssociationTypeIdsByName)
        .getOrElse(entity)
    }
    def withAssociationTypes(associationTypesPerEntityTypeId: AssociationTypesPerEntityTypeId)(entity: EntityType) = {
      associationTypesPerEntityTypeId.get(entity.id)
        .map(entity.associationTypeIdsByName)
        .getOrElse(entity)
    }

    val (associationTypes, associationTypesPerEntityTypeId, ownedAssociationTypesPerEntityTypeId) = {
      getAssociationTypes(metaAssociations)
    }
    // Association names are attached before owned association names; each step returns a new
    // EntityType from the previous one.
    val entityTypes = metaObjects.map(toEntityType)
      .map(withAssociationTypes(associationTypesPerEntityTypeId))
      .map(withOwnedAssociationTypes(ownedAssociationTypesPerEntityTypeId))

    new Model(entityTypes, associationTypes)
  }

  /**
    * Returns:
    * - all association types
    * - association types per entity type id,
    * - association types that are owned by the entity per entity type id
    */
  private[model] def getAssociationTypes(metaAssociations: Seq[IMetaAssociation]) = {
    val associationTypeInfos = metaAssociations map toAssociationTypeInfo

    def toSideIdsWithInfo(a: AssociationTypeInfo) = {
      for {
        sideId <- a.sideIds
      } yield (sideId, (a.name, a.associationType.id))
    }

    def toOwnedSideIdsWithInfo(a: AssociationTypeInfo) = {
      a.ownership match {
        case AssociationOwner.DEFAULT =>
          // For DEFAULT ownership only the head of sideIds owns the association, which is always
          // the parent id because toAssociationTypeInfo puts the parent first. For example,
          // association "A" with id X between parent P and child C gives P -> [(A, X)] and C ->
          // [(A, X)] in the full map, but only P -> [(A, X)] here.
          Seq((a.sideIds.head, (a.name, a.associationType.id)))
        case AssociationOwner.BOTH =>
          toSideIdsWithInfo(a)
      }
    }

    def toAssociationIdsByName(a: Seq[(UUID, AssociationNameWithId)]) = a.map(_._2)

    val associationTypeSideIdsByEntityTypeId = associationTypeInfos flatMap toSideIdsWithInfo groupBy (_._1)
    // groupBy keeps the entity id in each pair, so toAssociationIdsByName drops it, leaving only
    // (name, id) pairs.
    val associationTypesByEntityTypeId = associationTypeSideIdsByEntityTypeId.view.mapValues(toAssociationIdsByName).toMap
    // Both maps are strict: toAssociationIdsByName runs once per entity type.
    val ownedAssociationsByEntity = (associationTypeInfos flatMap toOwnedSideIdsWithInfo groupBy (_._1)).view.mapValues(toAssociationIdsByName).toMap
    (associationTypeInfos.map(_.associationType), associationTypesByEntityTypeId, ownedAssociationsByEntity)
  }

  private[model] def toAssociationTypeInfo(metaAssociation: IMetaAssociation) = {
    val parentTypeId = metaAssociation.getParent.getModelGUID
    val childTypeId = metaAssociation.getChild.getModelGUID
    val name = metaAssociation.getName
    // The two system associations are matched by exact name, and their cardinality and sides
    // differ from those of all other associations.
    val isSystemAssociation = name == "System.owner" || name == "System.changedBy"
    val cardinality = {
      if (isSystemAssociation) {
        // For system associations the type and owner of the meta association are not consulted at
        // all.
        OneToMany(RightSide())
      } else {
        (metaAssociation.getType, metaAssociation.getOwner) match {
          case (MxAssociationType.REFERENCE, AssociationOwner.DEFAULT) => OneToMany(JoinTable(name))
          // A REFERENCE owned by both sides becomes one-to-one; a REFERENCESET is many-to-many
          // whatever its owner. Both go through a join table named after the association.
          case (MxAssociationType.REFERENCE, AssociationOwner.BOTH) => OneToOne(JoinTable(name))
          case (MxAssociationType.REFERENCESET, _) => ManyToMany(JoinTable(name))
        }
      }
    }
    val associationType = AssociationType(
      id = metaAssociation.getModelGUID,
      leftId = childTypeId,
      rightId = parentTypeId,
      cardinality = cardinality
    )
    val sideIds =
      if (isSystemAssociation) {
        // A system association is registered under the parent only, so the child entity never
        // lists it among its association types.
        Seq(parentTypeId)
      } else {
        Seq(parentTypeId, childTypeId)
      }
    AssociationTypeInfo(associationType, sideIds, name, metaAssociation.getOwner)
  }

  private[model] def toEntityType(metaObject: IMetaObject): EntityType = {
    def idAttributeType() = {
      // A fresh random id is made on every call, so converting the same meta object twice gives id
      // attributes with different ids.
      val uuid = UUID.randomUUID()
      AttributeType(uuid, Model.IdAttributeName, MemberDataType.Long())
    }

    def types: Iterable[AttributeType] = {
      metaObject.getNonVirtualDeclaredMetaPrimitives.asScala.map(toAttributeType)
    }

    // The generated Long id attribute always comes first, followed by the declared non-virtual
    // primitives.
    val attributeTypes = idAttributeType() :: types.toList
    // An object without a super object gets None.
    val superTypeIdOption = Option(metaObject.getSuperObject) map (_.getModelGUID)

    val indexes = metaObject.getIndices.asScala.toList map toIndex

    val uniqueConstraints = getUniqueConstraints(metaObject)

    val accessRules = getAccessRules(metaObject)

    EntityType(
      id = metaObject.getModelGUID, name = metaObject.getName, attributeTypes = attributeTypes,
      isPersistable = metaObject.isPersistable, superTypeId = superTypeIdOption, indexes = indexes,
      uniqueConstraints = uniqueConstraints, accessRules = accessRules
    )
  }

  private[model] def toAttributeType(metaPrimitive: IMetaPrimitive) = {

    AttributeType(id = metaPrimitive.getModelGUID, name = metaPrimitive.getName, dataType = dataType(metaPrimitive))
  }

  private[model] def dataType(metaPrimitive: IMetaPrimitive): MemberDataType = {

    // A null or empty default value is treated as having no default.
    val default = Option(metaPrimitive.getDefaultValue).filter(_.nonEmpty)

    // Converts the non-empty default value, if any, and builds the data type from it
    def dataType[A](converter: String => A)(f: Option[A] => MemberDataType) = f(default.map(converter))

    def parseDateTime(value: String) = {

      import java.text.{ParseException, SimpleDateFormat}
      import java.util.TimeZone

      def throwFormatException(e: Option[ParseException] = None) = {
        val entityName = metaPrimitive.getParent.getName
        val attributeName = metaPrimitive.getName
        throw new DravivoRuntimeException(
          s"Failed to parse date default value '$value' for attribute $entityName.$attributeName", e.orNull)
      }

      // For example, a 16-character value uses the minutes pattern and a 10-character value the
      // date pattern. Any other length fails before any parse is attempted.
      val pattern = value.length() match {
        case TimestampWithSecondsPatternSize => Try(TimestampWithSecondsPattern)
        case TimestampWithMinutesPatternSize => Try(TimestampWithMinutesPattern)
        case DatePatternSize => Try(DatePattern)
        // The exception is caught into a Failure here. recoverWith only handles ParseException, so
        // this DravivoRuntimeException passes through unchanged and is rethrown by date.get.
        case _ => Try(throwFormatException())
      }

      def format(pattern: String) = {
        val formatter = new SimpleDateFormat(pattern)
        // Parsing in UTC keeps the result independent of the JVM's default time zone.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"))
        Try {
          formatter.parse(value)
        }
      }

      // A ParseException is replaced by the DravivoRuntimeException, which carries the entity and
      // attribute names and has the ParseException as its cause.
      val date = pattern.flatMap(format) recoverWith {
        case e: ParseException => throwFormatException(Some(e))
      }

      // get rethrows any Failure, so a bad default stops the whole conversion.
      date.get
    }

    metaPrimitive.getType match {
      // A non-numeric AutoNumber default makes toLong throw NumberFormatException.
      case PrimitiveType.AutoNumber => default.map(a => Autonumber(a.toLong)).getOrElse(Autonumber())
      case PrimitiveType.Binary => Binary
      case PrimitiveType.Boolean => dataType(_.toBoolean)(MemberDataType.Boolean(_))
      case PrimitiveType.Currency | PrimitiveType.Float => dataType(_.toDouble)(MemberDataType.Float(_))
      // Defaults starting with "[%" are not parsed; the type is then built with no default value.
      case PrimitiveType.DateTime if default.exists(_.startsWith("[%")) => DateTime()
      case PrimitiveType.DateTime => dataType(parseDateTime)(DateTime(_))
      case PrimitiveType.Decimal => dataType(new java.math.BigDecimal(_))(Decimal(_))
      // The enum default is kept as text, and the allowed identifiers come from the primitive's
      // enum values.
      case PrimitiveType.Enum => dataType(_.toString)(Enum(metaPrimitive.getEnumValues.asScala.map(_.getIdentifier).toSeq, _))
      case PrimitiveType.Integer => dataType(_.toInt)(MemberDataType.Integer(_))
      case PrimitiveType.Long => dataType(_.toLong)(MemberDataType.Long(_))
      case PrimitiveType.String | PrimitiveType.HashString =>
        // A length of zero or less means no length limit is set.
        val length = if (metaPrimitive.getLength > 0) Some(metaPrimitive.getLength) else None
        dataType(_.toString)(MemberDataType.String(length, _))
    }
  }

  private[model] def toIndex(metaObjectIndex: IMetaObjectIndex): Index = {
    def toIndexMemberList = {
      metaObjectIndex.getAttributes.asScala.toList.map { a =>
        val attributeId = a.getModelGUID
        // Sort direction is looked up per attribute, and the order of members follows
        // getAttributes.
        val ascending = metaObjectIndex.isAttributeAscending(a)
        IndexMember(memberId = attributeId, ascending = ascending)
      }
    }

    Index(id = metaObjectIndex.getModelGUID, members = toIndexMemberList)
  }

  private[model] def getUniqueConstraints(metaObject: IMetaObject) = {
    metaObject.getDataValidations.asScala.toList
      .filter {
        // Only validations on primitives declared directly on this object are kept. Those whose
        // primitive belongs to another object, such as a super object, are dropped.
        _.getMetaPrimitive.getParent.getModelGUID == metaObject.getModelGUID
      }
      .filter(_.isInstanceOf[UniqueValidation])
      .map(uv => UniqueConstraint(memberId = uv.getMetaPrimitive.getModelGUID))
  }

  private[model] def getAccessRules(metaObject: IMetaObject): List[AccessRule] = {

    val accessConstraints = {

      def metaObjectAccessWithConstraints = {
        metaObject.getMetaObjectAccesses.asScala.filter {
          // Accesses with a null, empty or whitespace-only constraint get no entry in the map.
          a => StringUtils.isNotBlank(a.getXpathConstraint)
        }
      }

      def constraintByIdsMap(metaObjectAccess: IMetaObjectAccess) = {
        val constraint = metaObjectAccess.getXpathConstraint
        // Every access sharing the same XPath constraint maps to this access's constraint text, so
        // it is stored once for all of them.
        val ids = (metaObjectAccess.getIdsOfSameXPathConstraints.asScala + metaObjectAccess.getId).toList
        ids.map(_ -> constraint).toMap
      }

      def addConstraintToIdsMap(metaObjectAccess: IMetaObjectAccess, map: Map[UUID, String]) = {
        val accessId = metaObjectAccess.getId
        // If an earlier step already mapped this access, the whole group is skipped.
        if (map contains accessId) map else map ++ constraintByIdsMap(metaObjectAccess)
      }

      // The tail is processed before the head, so when access ids overlap, later accesses win.
      // Recursion depth grows with the number of constrained accesses.
      def constraintsByIdsMap(list: List[IMetaObjectAccess]): Map[UUID, String] = list match {
        case Nil => Map()
        case head :: tail => addConstraintToIdsMap(head, constraintsByIdsMap(tail))
      }

      constraintsByIdsMap(metaObjectAccessWithConstraints.toList)
    }

    def toAccessRule(metaObjectAccess: IMetaObjectAccess) = {

      def getUuidOfMembers(f: IMetaObjectAccess => util.Set[String]): Set[UUID] = {

        def getMemberUuid(name: String): UUID = {
          val metaPrimitive = metaObject.getMetaPrimitive(name)
          if (metaPrimitive != null) {
            metaPrimitive.getModelGUID
          } else {
            // A name that is not a primitive of this object is resolved as an association through
            // getMetaAssociationParent.
            metaObject.getMetaAssociationParent(name).getModelGUID
          }
        }

        f(metaObjectAccess).asScala.map {
          getMemberUuid
        }.toSet
      }

      val accessId = metaObjectAccess.getId

      // None when the access has no non-blank constraint.
      val constraintText = accessConstraints.get(accessId)

      AccessRule(
        id = accessId,
        userRoles = metaObjectAccess.getAllowedUserRoles.asScala.toSet,
        constraintText = constraintText,
        createAllowed = metaObjectAccess.isAllowCreate,
        deleteAllowed = metaObjectAccess.isAllowDelete,
        readAllowedMembers = getUuidOfMembers(_.getReadAccessMembers),
        writeAllowedMembers = getUuidOfMembers(_.getWriteAccessMembers)
      )
    }

    // Every access yields a rule, including those without a constraint, and the rules keep the
    // order of getMetaObjectAccesses.
    metaObject.getMetaObjectAccesses.asScala.toList.map(toAccessRule)

  }

}
