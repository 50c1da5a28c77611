/*
 * Wraps raw entity and association definitions into linked views that can be navigated by id and
 * name. Each entity definition becomes a ModelEntityTypeImpl whose supertype, subtypes, members,
 * indexes, constraints and access rules resolve other entities through the enclosing Model's
 * lookup maps. Inherited members come from recursively appending or merging the supertype's
 * collections under the declared ones. An association is seen from a parent end to a child end,
 * and reverse swaps the ends. Cross-entity links are defs rather than vals, because the lookup
 * maps are still unset while the entity views are being built.
 */
package com.dravivo.datastorage.model

import java.util.UUID

import scala.language.postfixOps

object Model {

  /**
   * idAttribute looks this name up in the inherited attribute map and throws
   * NoSuchElementException when no attribute in the chain carries it.
   */
  val IdAttributeName = "ID"

  val SubMetaObjectNameAttrName = "submetaobjectname"

  trait ModelEntityType {
    def id: UUID

    def name: String

    def isPersistable: Boolean

    def isRemote: Boolean

    def remoteSource: Option[String]

    def isSuperType: Boolean = subTypes.size > 0

    /**
     * Reflexive, compares names, and walks the other type's supertype chain upward; with A above B
     * above C, A.isSuperTypeOf(C) checks C, then B, and matches A.
     */
    def isSuperTypeOf(other: ModelEntityType): Boolean = this.name == other.name || other.superType.exists(this.isSuperTypeOf)

    def declaredMembers: List[ModelMemberType]
    def declaredOwnedMembers: List[ModelMemberType]
    def declaredAttributeTypes: List[ModelAttributeType]
    def declaredAssociationTypes: List[ModelAssociationType]
    def declaredOwnedAssociationTypes: List[ModelAssociationType]
    def declaredMembersByName: Map[String, ModelMemberType]
    def declaredAttributeTypesByName: Map[String, ModelAttributeType]
    def declaredAssociationTypesByName: Map[String, ModelAssociationType]
    private[model] def membersById: Map[UUID, ModelMemberType]

    def superType: Option[ModelEntityType]

    def subTypes: List[ModelEntityType]

    def withSubTypes: List[ModelEntityType] = this :: subTypes

    /**
     * Nearest first up to the root; for C under B under A it gives List(B, A).
     */
    def superTypes: List[ModelEntityType] = superType.toList.flatMap(s => s :: s.superTypes)

    def idAttribute: ModelAttributeType = attributeTypesByName(IdAttributeName)

    def subMetaObjectNameAttribute: Option[ModelAttributeType] = attributeTypesByName.get(SubMetaObjectNameAttrName)

    def entitySource: ModelEntitySource

    /**
     * Declared entries come before inherited ones, so a redeclared name appears twice here while
     * the ByName maps keep one entry.
     */
    def attributeTypes: List[ModelAttributeType] = declaredAttributeTypes ::: superType.map(_.attributeTypes).getOrElse(Nil)

    def associationTypes: List[ModelAssociationType] = declaredAssociationTypes ::: superType.map(_.associationTypes).getOrElse(Nil)

    def ownedAssociationTypes: List[ModelAssociationType] = declaredOwnedAssociationTypes ::: superType.map(_.ownedAssociationTypes).getOrElse(Nil)

    def members: List[ModelMemberType] = declaredMembers ::: superType.map(_.members).getOrElse(Nil)

    def ownedMembers: List[ModelMemberType] = declaredOwnedMembers ::: superType.map(_.ownedMembers).getOrElse(Nil)

    /**
     * The declared map sits on the right of ++, so a declared member hides an inherited member of
     * the same name.
     */
    def attributeTypesByName: Map[String, ModelAttributeType] = superType.map(_.attributeTypesByName)
        .getOrElse(Map.empty) ++ declaredAttributeTypesByName

    def associationTypesByName: Map[String, ModelAssociationType] = superType.map(_.associationTypesByName)
      .getOrElse(Map.empty) ++ declaredAssociationTypesByName

    def membersByName: Map[String, ModelMemberType] = superType.map(_.membersByName)
      .getOrElse(Map.empty) ++ declaredMembersByName

    def indexes: List[ModelIndex]

    def uniqueConstraints: List[ModelUniqueConstraint]

    def accessRules: List[ModelAccessRule]

    override def toString = s"ModelEntityType($id, $name)"
  }

  trait ModelMemberType {
    def id: UUID

    def name: String

    def parent: ModelEntityType

    def isIdAttribute: Boolean = name == IdAttributeName

    def dataType: MemberDataType
  }

  trait ModelAttributeType extends ModelMemberType {

    override def toString = s"ModelAttributeType($id, $name, $dataType)"
  }

  trait ModelAssociationType extends ModelMemberType {
    /**
     * Whatever the association definition says, an association member reports a Long data type.
     */
    override def dataType: MemberDataType = MemberDataType.Long()

    def child: ModelEntityType

    def definedLeft: ModelEntityType

    def definedRight: ModelEntityType

    def definedCardinality: Association.Cardinality

    def navigability: Navigability

    /**
     * True for a member turned around by reverse, which on a self-association is the only way to
     * tell the two directions apart.
     */
    def isReversed: Boolean

    def reverse: ModelAssociationType

    /**
     * The owner is the defined right end whichever direction the member is navigated.
     */
    def owner: ModelEntityType = definedRight

    /**
     * At most one child per parent: one-to-many only when navigated from the defining parent.
     */
    def isToOne: Boolean = definedCardinality match {
      case Association.OneToOne(_) => true
      // With left A and right B, the member seen from B is to-one and the one seen from A is not;
      // on a self-association both ends are A, so only the unreversed member is to-one.
      case Association.OneToMany(_) => parent.id == definedRight.id && (child.id != parent.id || !isReversed)
      case Association.ManyToMany(_) => false
    }

    def isSimple: Boolean = name == "System.owner" || name == "System.changedBy"

    /**
     * Entity views are compared by reference, which works because each Model holds one view per
     * id; subtypes count at any depth in either direction.
     */
    def isSelfReference: Boolean = (parent == child) || parent.subTypes.contains(child) || child.subTypes.contains(parent)

    /**
     * Membership uses ModelAssociationTypeImpl equality, which looks only at the association id,
     * so a reversed member also counts as owned.
     */
    def isOwnedBy(entity: ModelEntityType): Boolean = entity.ownedAssociationTypes.contains(this)

    def associatedEntityTypes: List[ModelEntityType] = {
      // May repeat entries, and it takes only the direct supertype of each end, not the full
      // chain.
      List(parent) ++ parent.subTypes ++ parent.superType ++ List(child) ++ child.subTypes ++ child.superType
    }

    override def toString = s"ModelAssociationType($id, $name, from: ${parent.name}, to: ${child.name})"
  }

  trait ModelIndex {
    def id: UUID

    def members: List[ModelIndexMember]

    override def toString = s"ModelIndex($id, $members)"
  }

  trait ModelIndexMember {
    def member: ModelMemberType

    def direction: Index.SortDirection

    override def toString = s"ModelIndexMember($member, $direction)"
  }

  trait ModelUniqueConstraint {
    def member: ModelMemberType
  }

  trait ModelEntitySource {
    def isRemote: Boolean

    def hasSameProvider(other: ModelEntitySource): Boolean
  }

  object ModelEntitySource {
    /**
     * Keeps the first source of each provider, in order.
     */
    def distinct(sources: Seq[ModelEntitySource]): Seq[ModelEntitySource] =
      // Each step rescans the kept list, so the cost is quadratic; for remote sources r1, none, r1
      // the result is r1, none.
      sources.foldLeft(List.empty[ModelEntitySource])((kept, s) => if (kept.exists(_.hasSameProvider(s))) kept else kept :+ s)
  }

  case class EntitySourceImpl(remoteSource: Option[String]) extends ModelEntitySource {
    override def isRemote: Boolean = remoteSource.isDefined

    /**
     * Case-class equality, so sources with the same remoteSource are one provider, and all local
     * sources (None) share a provider.
     */
    override def hasSameProvider(other: ModelEntitySource): Boolean = other == this
  }

  trait ModelAccessRule extends AccessRuleBase {
    def parent: ModelEntityType

    def isApplicable(userRoles: Set[String]): Boolean = {
      // Applies only when the rule and the user share at least one role; an empty role set on
      // either side never applies.
      this.userRoles.intersect(userRoles).nonEmpty
    }
  }

}

import com.dravivo.datastorage.model.Model._

case class Model(entityTypesDefs: Seq[EntityType],
                 associationTypeDefs: Seq[AssociationType]) {

  class ModelAttributeTypeImpl(parentId: UUID,
                               definedAttributeType: AttributeType)
    extends ModelAttributeType {

    override def id: UUID = definedAttributeType.id
    /**
     * Resolved on each call through the Model by id, and throws if the id is absent.
     */
    override def parent: ModelEntityType = Model.this(parentId)
    override def name: String = definedAttributeType.name
    override def dataType: MemberDataType = definedAttributeType.dataType
  }

  class ModelAssociationTypeImpl(parentId: UUID,
                                 val name: String,
                                 associationTypeId: UUID,
                                 val isReversed: Boolean = false)
    extends ModelAssociationType {

    /**
     * Looked up during construction, which is why associationTypesById must be lazy; an unknown id
     * throws NoSuchElementException.
     */
    private val definedAssociationType = associationTypesById(associationTypeId)

    // the end of the association that is not the parent
    private def childId = if (definedAssociationType.leftId == parentId) definedAssociationType.rightId else definedAssociationType.leftId

    override def id: UUID = associationTypeId
    override def parent: ModelEntityType = Model.this(parentId)
    override def child: ModelEntityType = Model.this(childId)

    override def definedLeft = Model.this(definedAssociationType.leftId)

    override def definedRight = Model.this(definedAssociationType.rightId)

    override def definedCardinality = definedAssociationType.cardinality

    override def navigability = definedAssociationType.navigability

    /**
     * The new member keeps the name and association id and takes the old child as its parent.
     * Reversing twice restores the direction, and on a self-association only the flag changes.
     */
    override def reverse: ModelAssociationType = new ModelAssociationTypeImpl(childId, name, associationTypeId, !isReversed)

    /**
     * Equality and hash use only the association id, so a member and its reverse are equal in sets
     * and maps.
     */
    override def hashCode(): Int = id.hashCode()

    override def equals(obj: Any): Boolean = {
      obj match {
        case other:ModelAssociationTypeImpl => id == other.id
        case _ => false
      }
    }
  }

  class ModelEntityTypeImpl(val entityType: EntityType)
                                          extends ModelEntityType {
    override def id = entityType.id
    override def name = entityType.name
    override def isPersistable = entityType.isPersistable
    override def isRemote = entityType.isRemote
    override def remoteSource = entityType.remoteSource
    override def entitySource = EntitySourceImpl(remoteSource)

    /**
     * Built once at construction, in the order of the raw attribute list; each attribute resolves
     * its parent lazily.
     */
    override val declaredAttributeTypes: List[ModelAttributeType] =
      entityType.attributeTypes.map(a =>
        new ModelAttributeTypeImpl(entityType.id, a))

    def toAssociationMemberType(association:(String,UUID)): ModelAssociationType =
      new ModelAssociationTypeImpl(entityType.id, association._1, association._2)

    /**
     * Each entry is a name paired with an association id, and it builds a member with this entity
     * as parent. Order follows the raw map's iteration.
     */
    override val declaredAssociationTypes =
      entityType.associationTypeIdsByName.map(toAssociationMemberType).toList

    override val declaredOwnedAssociationTypes =
      entityType.ownedAssociationTypeIdsByName.map(toAssociationMemberType).toList

    /**
     * Declared members hold attributes and all associations, while declaredOwnedMembers keeps only
     * owned associations.
     */
    override val declaredMembers =
      declaredAttributeTypes ++ declaredAssociationTypes

    override val declaredOwnedMembers =
      declaredAttributeTypes ++ declaredOwnedAssociationTypes


    private def toMapById[A <: ModelMemberType](a: List[A]) =
      // toMap keeps the last entry when ids or names repeat.
      a map (m => m.id -> m) toMap

    private def toMapByName[A <: ModelMemberType](a: List[A]) =
      a map (m => m.name -> m) toMap

    private val declaredMembersById = toMapById(declaredMembers)

    /**
     * A def, because the supertype view cannot be reached while entity views are still under
     * construction.
     */
    override def membersById: Map[UUID, ModelMemberType] = superType.map(_.membersById)
      .getOrElse(Map.empty) ++ declaredMembersById

    override val declaredMembersByName = toMapByName(declaredMembers)
    override val declaredAttributeTypesByName = toMapByName(declaredAttributeTypes)
    override val declaredAssociationTypesByName = toMapByName(declaredAssociationTypes)

    /**
     * Must stay a def: entityTypesById is still null while entityTypes is being initialised.
     */
    override def superType = entityType.superTypeId.map(entityId => Model.this(entityId))

    private def isSubtype(anotherEntity: EntityType) = anotherEntity.superTypeId.map(_ == id).getOrElse(false)

    /**
     * Computed eagerly from the raw definitions, which are constructor parameters; ids are turned
     * into views only when asked.
     */
    private val directSubTypeIds = entityTypesDefs.filter(isSubtype).map(_.id).toList

    private def directSubTypes = directSubTypeIds.map(Model.this.apply(_))

    /**
     * Direct subtypes come first, then descendants; with B and C under A and D under B, A gives B,
     * C, D.
     */
    override def subTypes: List[ModelEntityType] = directSubTypes ::: directSubTypes.flatMap(_.subTypes)

    /**
     * Index members resolve on each call through membersById, so they may name inherited members.
     */
    override val indexes: List[ModelIndex] = entityType.indexes.map { x =>
      new ModelIndexImpl(this, x)
    }

    override val uniqueConstraints: List[ModelUniqueConstraint] = entityType.uniqueConstraints.map { x =>
      new ModelUniqueConstraintImpl(this, x)
    }

    override val accessRules: List[ModelAccessRule] = entityType.accessRules.map { x =>
      new ModelAccessRuleImpl(this, x)
    }
  }

  class ModelIndexImpl(entityType: ModelEntityType, index: Index) extends ModelIndex {
    override def id: UUID = index.id
    override def members: List[ModelIndexMember] = index.members.map { a =>
      new ModelIndexMember {
        // Throws NoSuchElementException when the member id is neither declared nor inherited.
        def member: ModelMemberType = entityType.membersById(a.memberId)
        def direction: Index.SortDirection = a.direction
      }
    }
  }

  class ModelUniqueConstraintImpl(entityType: ModelEntityType, uniqueConstraint: UniqueConstraint) extends ModelUniqueConstraint {
    override def member: ModelMemberType = entityType.membersById(uniqueConstraint.memberId)
  }

  /**
   * Reuses the raw rule's data through the AccessRule constructor and only adds the owning entity
   * view.
   */
  class ModelAccessRuleImpl(entityType: ModelEntityType, accessRule: AccessRule) extends AccessRule(accessRule) with ModelAccessRule {
    def parent: ModelEntityType = entityType
  }

  /**
   * Initialised first; the views built here must not touch entityTypesByName or entityTypesById
   * during construction.
   */
  val entityTypes:Seq[ModelEntityType] =
    entityTypesDefs.map(new ModelEntityTypeImpl(_))

  /**
   * When names repeat, the later definition wins.
   */
  val entityTypesByName: Map[String, ModelEntityType] =
    entityTypes.map(a => a.name -> a).toMap

  val entityTypesById: Map[UUID, ModelEntityType] =
    entityTypes.map(a => a.id -> a).toMap

  /**
   * Lazy, because association members look it up while entityTypes is being initialised, before a
   * plain val here would be set.
   */
  private lazy val associationTypesById =
    associationTypeDefs.map(a => a.id -> a).toMap

  /**
   * apply throws NoSuchElementException on an unknown name or id; get returns None instead.
   */
  def apply(entityName: String):ModelEntityType =
    entityTypesByName(entityName)

  def apply(entityId: UUID):ModelEntityType =
    entityTypesById(entityId)

  def get(entityName: String): Option[ModelEntityType] =
    entityTypesByName.get(entityName)

  class ModelAssociationTypeWithJoinTable(associationType: AssociationType) {
    def id: UUID = associationType.id
    /**
     * Valid only for definitions stored in a JoinTable, which associationTypesWithJoinTable
     * filters for; any other store method makes the cast throw.
     */
    def name: String = associationType.cardinality.storeMethod.asInstanceOf[Association.JoinTable].name
    def left: ModelEntityType = apply(associationType.leftId)
    def right: ModelEntityType = apply(associationType.rightId)
    def definedCardinality: Association.Cardinality = associationType.cardinality
  }

  /**
   * One join-table view per association whose store method is a JoinTable, in definition order.
   */
  val associationTypesWithJoinTable =
    associationTypeDefs
      .filter(_.cardinality.storeMethod.isInstanceOf[Association.JoinTable])
      .map(new ModelAssociationTypeWithJoinTable(_))
}
