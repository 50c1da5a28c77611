/*
 * Converts runtime metadata, meaning meta objects and meta associations, into a storage Model of
 * entity types and association types. convert first builds the association types and a lookup from
 * each entity type id to (association name, association id) pairs, then turns each meta object
 * into an EntityType and attaches those pairs. An entity type carries its attributes, indexes,
 * unique constraints and access rules. Attribute defaults are parsed from strings according to the
 * primitive type. Access rules keep their XPath constraint text plus a function that builds an
 * InSubquery from that XPath for a given time zone and optional table alias.
 */
package com.dravivo.datastorage.launcher

import java.math.BigDecimal
import java.text.{ParseException, SimpleDateFormat}
import java.util.{Date, TimeZone, UUID}

import com.dravivo.basis.objectmanagement.meta.datavalidation.UniqueValidation
import com.dravivo.connectionbus.ConnectionBusExt
import com.dravivo.connectionbus.QueryParser
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery
import com.dravivo.datastorage.model._
import com.dravivo.datastorage.modelinfo.ModelInfo
import com.dravivo.datastorage.oqltreemodelenricher.{OQLTreeModelEnricher, ResolvedAttribute}
import com.dravivo.datastorage.query.expressions.{InSubquery, Subquery}
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.meta._
import org.apache.commons.lang3.StringUtils

import scala.util.Try
import scala.collection.JavaConverters._

object ModelConverter {
  val DatePattern = "yyyy-MM-dd"
  val TimestampWithMinutesPattern = "yyyy-MM-dd HH:mm"
  val TimestampWithSecondsPattern = "yyyy-MM-dd HH:mm:ss"

  /**
   * The three lengths (10, 16 and 19) all differ, so parseDateTime can pick a pattern from the
   * length of the value alone.
   */
  val DatePatternSize = DatePattern.size
  val TimestampWithMinutesPatternSize = TimestampWithMinutesPattern.size
  val TimestampWithSecondsPatternSize = TimestampWithSecondsPattern.size
}

class ModelConverter(connectionBus: ConnectionBusExt,
                     queryParser: QueryParser,
                     queryModelEnricher: OQLTreeModelEnricher) {
  /**
   * sideIds lists the entity type ids under which this association is indexed in the lookup that
   * convert uses.
   */
  case class AssociationTypeInfo(associationType: AssociationType, sideIds: Seq[UUID], name: String)

  type AssociationNameWithId = (String, UUID)
  /**
   * Maps an entity type id to the (association name, association type id) pairs of the
   * associations it takes part in.
   */
  type AssociationTypesPerEntityTypeId = Map[UUID, Seq[AssociationNameWithId]]

  def convert(metaObjects: Seq[IMetaObject], metaAssociations: Seq[IMetaAssociation]): Model = {
    val (associationTypes, associationTypesPerEntityTypeId) = getAssociationTypes(metaAssociations)

    // Entity types that appear on no association side are returned unchanged.
    def withAssociationTypes(a: EntityType): EntityType = {
      associationTypesPerEntityTypeId
        .get(a.id)
        .map(a.associationTypeIdsByName)
        .getOrElse(a)
    }

    val entityTypes = metaObjects
      .map(toEntityType)
      .map(withAssociationTypes)
    Model(entityTypes, associationTypes)
  }

  /**
   * Builds the entity type with a synthetic id attribute placed first, followed by the object's
   * non-virtual declared primitives.
   */
  private[launcher] def toEntityType(metaObject: IMetaObject): EntityType = {
    // A fresh random UUID is drawn on each call, so converting the same meta object twice gives id
    // attributes with different ids.
    def idAttributeType = AttributeType(UUID.randomUUID, ModelInfo.IdAttrName, MemberDataType.Long())

    def types: Iterable[AttributeType] = {
      metaObject
        .getNonVirtualDeclaredMetaPrimitives
        .asScala
        .map(toAttributeType)
    }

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

  private[launcher] def getAssociationTypes(metaAssociations: Seq[IMetaAssociation]):
      (Seq[AssociationType], AssociationTypesPerEntityTypeId) = {

    // For an association named N with id X and sides P and C, this yields (P, (N, X)) and (C, (N,
    // X)).
    def toSideIdsWithInfo(a: AssociationTypeInfo) =
      a.sideIds
        .map(sideId => (sideId, a.name -> a.associationType.id))

    def entityTypeId(a: (UUID, AssociationNameWithId)) = a._1

    def toAssociationNameWithId(a: (UUID, AssociationNameWithId)) = a._2

    def toAssociationIdsByName(a: Seq[(UUID, AssociationNameWithId)]) =
      a.map(toAssociationNameWithId)

    val associationTypeInfos = metaAssociations
      .map(toAssociationTypeInfo)

    // Groups the pairs by entity type id, so each entity type collects every association listed
    // under it.
    val associationTypeSideIdsByEntityTypeId = associationTypeInfos
      .flatMap(toSideIdsWithInfo)
      .groupBy(entityTypeId)

    val associationTypesByEntityTypeId = associationTypeSideIdsByEntityTypeId
      .mapValues(toAssociationIdsByName)

    (associationTypeInfos.map(_.associationType), associationTypesByEntityTypeId)
  }

  private[launcher] def toAssociationTypeInfo(metaAssociation: IMetaAssociation): AssociationTypeInfo = {
    // REFERENCE with the default owner maps to one-to-many, REFERENCE owned by both sides maps to
    // one-to-one, and REFERENCESET maps to many-to-many whatever the owner.
    def multiplicity: Multiplicity.JoinTableStorer = {
      import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation.{
        AssociationOwner,
        AssociationType => MxAssociationType
      }
      import AssociationNature._

      (metaAssociation.getType, metaAssociation.getOwner) match {
        case (MxAssociationType.REFERENCE, AssociationOwner.DEFAULT) =>
          oneToMany
        case (MxAssociationType.REFERENCE, AssociationOwner.BOTH) =>
          oneToOne
        case (MxAssociationType.REFERENCESET, _) =>
          // REFERENCESET is the same as manyToMany
          manyToMany
      }
    }

    val parentTypeId = metaAssociation.getParent.getModelGUID
    val childTypeId = metaAssociation.getChild.getModelGUID
    val name = metaAssociation.getName

    // These two names skip the multiplicity mapping: they are stored as one-to-many in the right
    // side instead of in a join table named after the association.
    val isSystemAssociation = name == "System.owner" || name == "System.changedBy"

    val nature =
      if (isSystemAssociation)
        AssociationNature.oneToMany
          .storeInRightSide
      else
        multiplicity
          .storeInJoinTable(name)

    // The child type id is passed before the parent type id.
    val associationType = AssociationType(
      metaAssociation.getModelGUID,
      childTypeId,
      parentTypeId,
      nature)

    // System associations are listed only under the parent type; all others are listed under both
    // parent and child.
    val sideIds =
      if (isSystemAssociation)
        Seq(parentTypeId)
      else
        Seq(parentTypeId, childTypeId)

    AssociationTypeInfo(associationType, sideIds, name)
  }

  private[launcher] def toAttributeType(metaPrimitive: IMetaPrimitive): AttributeType = {
    AttributeType(metaPrimitive.getModelGUID, metaPrimitive.getName, dataType(metaPrimitive))
  }

  private[launcher] def dataType(metaPrimitive: IMetaPrimitive): MemberDataType = {

    // Runs converter on the default only when one is present and hands the Option to f; conversion
    // errors such as a NumberFormatException from toInt are not caught.
    def convert[A, B <: MemberDataType](converter: String => A)
                                       (f: Option[A] => B): B = {
      f(default.map(converter))
    }

    // Parses a date default in UTC with a pattern chosen by the value's length, and raises a
    // DravivoRuntimeException naming the entity and attribute when it fails.
    def parseDateTime(value: String): Date = {
      import ModelConverter._

      def throwFormatException(e: Option[ParseException] = None): Nothing = {
        val (entityName, attributeName) = (metaPrimitive.getParent.getName, metaPrimitive.getName)
        throw new DravivoRuntimeException(
          s"Failed to parse date default value '$value' for attribute $entityName.$attributeName", e.orNull)
      }

      def format(pattern: String): Try[Date] = {
        // A new formatter is created for each parse, so no SimpleDateFormat instance is shared
        // between calls.
        val formatter = new SimpleDateFormat(pattern)
        formatter.setTimeZone(TimeZone.getTimeZone("UTC")) // TODO: do we want UTC?
        Try(formatter.parse(value))
      }
      // A 19-character value uses the seconds pattern, a 16-character value the minutes pattern
      // and a 10-character value the date pattern; any other length fails at once.
      val pattern = value.length match {
        case TimestampWithSecondsPatternSize =>
          Try(TimestampWithSecondsPattern)
        case TimestampWithMinutesPatternSize =>
          Try(TimestampWithMinutesPattern)
        case DatePatternSize =>
          Try(DatePattern)
        case _ =>
          // The exception thrown here is caught by this Try and stored as a Failure. recoverWith
          // below only handles ParseException, so the final get rethrows this
          // DravivoRuntimeException unchanged.
          Try(throwFormatException())
      }

      // A ParseException from format is turned into the descriptive exception, and get then throws
      // whichever failure remains.
      pattern
        .flatMap(format)
        .recoverWith {
          case e: ParseException =>
            throwFormatException(Some(e))
        }
        .get
    }

    // empty default values are the same as no default value
    lazy val default = Option(metaPrimitive.getDefaultValue).filter(_.nonEmpty)

    import IMetaPrimitive.PrimitiveType

    metaPrimitive.getType match {
      // A non-empty default must parse as a Long, otherwise toLong throws.
      case PrimitiveType.AutoNumber =>
        default.map(a => MemberDataType.Autonumber(a.toLong)).getOrElse(MemberDataType.Autonumber())
      case PrimitiveType.Binary =>
        MemberDataType.Binary // no default values for binary
      case PrimitiveType.Boolean =>
        convert(_.toBoolean)(MemberDataType.Boolean(_))
      case PrimitiveType.Currency =>
        convert(_.toDouble)(MemberDataType.Float(_))
      // This guarded case has to come before the plain DateTime case, or a default starting with
      // "[%" would be sent to parseDateTime.
      case PrimitiveType.DateTime if default.exists(_.startsWith("[%")) =>
        MemberDataType.DateTime() // the default value is a function, so we can ignore it
      case PrimitiveType.DateTime =>
        convert(parseDateTime)(MemberDataType.DateTime(_))
      case PrimitiveType.Decimal =>
        convert(new BigDecimal(_))(MemberDataType.Decimal(_))
      // The enum type holds the identifiers of all enum values together with the default string.
      case PrimitiveType.Enum =>
        convert(_.toString)(MemberDataType.Enum(metaPrimitive.getEnumValues.asScala.map(_.getIdentifier).toSeq, _))
      case PrimitiveType.Float =>
        convert(_.toDouble)(MemberDataType.Float(_))
      case PrimitiveType.Integer =>
        convert(_.toInt)(MemberDataType.Integer(_))
      case PrimitiveType.Long =>
        convert(_.toLong)(MemberDataType.Long(_))
      case PrimitiveType.HashString |
           PrimitiveType.String =>
        // A length of zero or below means no length limit and becomes None.
        val length =
          if (metaPrimitive.getLength > 0) Some(metaPrimitive.getLength) else None
        convert(_.toString)(MemberDataType.String(length, _))
    }
  }

  /**
   * Index members keep the order in which the index lists its attributes.
   */
  private[launcher] def toIndex(metaObjectIndex: IMetaObjectIndex): Index = {
    def indexMembers: List[IndexMember] = {
      metaObjectIndex
        .getAttributes
        .asScala
        .toList
        .map(a => IndexMember(a.getModelGUID))
    }

    Index(metaObjectIndex.getModelGUID, indexMembers)
  }

  /**
   * Keeps only unique validations whose primitive belongs to this object itself, judged by
   * comparing the primitive's parent GUID with this object's GUID.
   */
  private[launcher] def getUniqueConstraints(metaObject: IMetaObject): List[UniqueConstraint] = {
    metaObject
      .getDataValidations
      .asScala
      .toList
      .filter(_.getMetaPrimitive.getParent.getModelGUID == metaObject.getModelGUID)
      .filter(_.isInstanceOf[UniqueValidation])
      .map(a => UniqueConstraint(a.getMetaPrimitive.getModelGUID))
  }

  private[launcher] def getAccessRules(metaObject: IMetaObject): List[AccessRule] = {
    // Maps the access's own id, and the ids of accesses that share its XPath constraint, to its
    // constraint text.
    def constraintByIdsMap(metaObjectAccess: IMetaObjectAccess): Map[UUID, String] = {
      val constraint = metaObjectAccess.getXpathConstraint
      (metaObjectAccess.getIdsOfSameXPathConstraints.asScala + metaObjectAccess.getId).toList
        .map(_ -> constraint).toMap
    }

    // Ids already present keep their existing text, so for a shared group the first access added
    // decides the text.
    def addConstraintToIdsMap(metaObjectAccess: IMetaObjectAccess, map: Map[UUID, String]): Map[UUID, String] =
      if (map.contains(metaObjectAccess.getId)) map else map ++ constraintByIdsMap(metaObjectAccess)

    // Recurses on the tail first, so the last access in the list is added first. For accesses A
    // and B sharing a constraint, B fills in both ids and A is then skipped. The recursion depth
    // equals the list length.
    def constraintsByIdsMap(list: List[IMetaObjectAccess]): Map[UUID, String] =
      list match {
        case Nil => Map()
        case head :: tail =>
          addConstraintToIdsMap(head, constraintsByIdsMap(tail))
      }

    // Only accesses with a non-blank XPath constraint take part in building the constraint map.
    def metaObjectAccessWithConstraints = {
      def hasConstraint(a: IMetaObjectAccess): Boolean = {
        StringUtils.isNotBlank(a.getXpathConstraint)
      }

      metaObject.getMetaObjectAccesses().asScala.filter(hasConstraint)
    }

    // Looks the name up as a primitive first and falls back to the association for which this
    // object is the parent.
    def getMemberUuid(name: String): UUID = {
      val metaPrimitive = metaObject.getMetaPrimitive(name)
      if (metaPrimitive != null) {
        metaPrimitive.getModelGUID
      }
      else
        metaObject.getMetaAssociationParent(name).getModelGUID
    }

    val accessConstraints =
      constraintsByIdsMap(metaObjectAccessWithConstraints.toList)

    def toAccessRule(metaObjectAccess: IMetaObjectAccess): AccessRule = {

      // Converts a set of member names to a set of UUIDs.
      def getUuidOfMembers(f: IMetaObjectAccess => java.util.Set[String]) =
        f(metaObjectAccess)
          .asScala
          .map(getMemberUuid)
          .toSet

      // For an entity named Order with constraint text [Status='Open'], the XPath becomes
      // //Order[Status='Open']/id. The parse is lazy, so it runs once, on the first call of the
      // returned function, and is reused afterwards.
      def toConstraintExprMethod(text: String): ((TimeZone, Option[String])) => InSubquery = {
        val xPath = s"//${metaObject.getName}$text/id"
        lazy val selectQuery = queryParser.parseXPathQuery(xPath, Set(), true)

        def extractWhereExpr(selectQuery: SelectQuery, timeZone: TimeZone) = {
          val select = connectionBus.convertToSelect(selectQuery, timeZone)
          val selectWithModel = queryModelEnricher.enrichWithModel(select)

          // The enriched select must have exactly one projection, the id, which becomes the left
          // side of the IN test. Any other count raises a MatchError.
          val id = selectWithModel.projections match { case List(x) => x }

          InSubquery(id, Subquery(Some(selectWithModel)))
        }

        // Sets the given alias on the resolved table of the subquery's attribute, which the code
        // casts to ResolvedAttribute.
        def includeAlias(inSubquery: InSubquery, alias: String): InSubquery = {
          val attr = inSubquery.child.asInstanceOf[ResolvedAttribute]

          def enrichWithAlias(attr: ResolvedAttribute): ResolvedAttribute = {
            val resolvedTable = attr.resolvedTable.copy(alias = Some(alias))
            // exprId is passed again in the second parameter list, so the copy keeps the original
            // expression id.
            attr.copy(resolvedTable = resolvedTable)(attr.exprId)
          }

          val aliasedAttr = enrichWithAlias(attr)
          inSubquery.copy(child = aliasedAttr)
        }

        { case (timeZone, alias) =>
          // The select is converted again on every call using the time zone given, and the alias
          // is applied only when one is provided.
          val inSubquery = extractWhereExpr(selectQuery, timeZone)
          alias.map(includeAlias(inSubquery, _)).getOrElse(inSubquery)
        }
      }

      // The text is looked up by id, so an access may receive the constraint text of another
      // access in its shared group.
      val constraintText = accessConstraints.get(metaObjectAccess.getId)

      AccessRule(
        metaObjectAccess.getId,
        metaObjectAccess.getAllowedUserRoles.asScala.toSet,
        constraintText,
        constraintText.map(toConstraintExprMethod),
        metaObjectAccess.isAllowCreate,
        metaObjectAccess.isAllowDelete,
        readMemberUuids = getUuidOfMembers(_.getReadAccessMembers),
        writeMemberUuids = getUuidOfMembers(_.getWriteAccessMembers))
    }

    // One rule is built per access, including accesses without a constraint, whose text and
    // expression are None.
    metaObject
      .getMetaObjectAccesses
      .asScala
      .toList
      .map(toAccessRule)
  }
}
