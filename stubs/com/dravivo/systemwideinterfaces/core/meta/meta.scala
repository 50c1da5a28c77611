// Stand-ins for the host runtime's meta model interfaces (IMetaObject, IMetaPrimitive, IMetaAssociation,
// IMetaObjectIndex, IMetaObjectAccess and the element types of their collections); only the members the
// project calls are here. The stand-in MxRuntime gives back implementations of them.
package com.dravivo.systemwideinterfaces.core.meta

import java.util
import java.util.UUID

trait IMetaObject {
  def getModelGUID: UUID
  def getName: String
  def isPersistable: Boolean
  /** null when the object has no super object */
  def getSuperObject: IMetaObject
  def getNonVirtualDeclaredMetaPrimitives: util.Collection[IMetaPrimitive]
  def getIndices: util.Collection[IMetaObjectIndex]
  /** The validations of this object and of its super objects. */
  def getDataValidations: util.Collection[IMetaDataValidation]
  def getMetaObjectAccesses: util.Collection[IMetaObjectAccess]
  /** The attribute of that name, declared or inherited; null if there is none. */
  def getMetaPrimitive(name: String): IMetaPrimitive
  /** The association of that name whose parent is this object or a super object; null if there is none. */
  def getMetaAssociationParent(name: String): IMetaAssociation
}

trait IMetaPrimitive {
  def getModelGUID: UUID
  def getName: String
  def getParent: IMetaObject
  /** null or "" when there is no default */
  def getDefaultValue: String
  def getType: IMetaPrimitive.PrimitiveType
  def getLength: Int
  def getEnumValues: util.Collection[IMetaEnumValue]
}

object IMetaPrimitive {
  sealed abstract class PrimitiveType

  object PrimitiveType {
    case object AutoNumber extends PrimitiveType
    case object Binary extends PrimitiveType
    case object Boolean extends PrimitiveType
    case object Currency extends PrimitiveType
    case object DateTime extends PrimitiveType
    case object Decimal extends PrimitiveType
    case object Enum extends PrimitiveType
    case object Float extends PrimitiveType
    case object HashString extends PrimitiveType
    case object Integer extends PrimitiveType
    case object Long extends PrimitiveType
    case object String extends PrimitiveType

    val values: List[PrimitiveType] =
      List(AutoNumber, Binary, Boolean, Currency, DateTime, Decimal, Enum, Float, HashString, Integer, Long, String)
  }
}

trait IMetaEnumValue {
  def getIdentifier: String
}

trait IMetaDataValidation {
  def getMetaPrimitive: IMetaPrimitive
}

trait IMetaAssociation {
  def getModelGUID: UUID
  def getName: String
  def getParent: IMetaObject
  def getChild: IMetaObject
  def getType: IMetaAssociation.AssociationType
  def getOwner: IMetaAssociation.AssociationOwner
}

object IMetaAssociation {
  sealed abstract class AssociationType

  object AssociationType {
    case object REFERENCE extends AssociationType
    case object REFERENCESET extends AssociationType
  }

  sealed abstract class AssociationOwner

  object AssociationOwner {
    case object DEFAULT extends AssociationOwner
    case object BOTH extends AssociationOwner
  }
}

trait IMetaObjectIndex {
  def getModelGUID: UUID
  def getAttributes: util.Collection[IMetaPrimitive]
  def isAttributeAscending(attribute: IMetaPrimitive): Boolean
}

trait IMetaObjectAccess {
  def getId: UUID
  /** null or blank when the access has no constraint */
  def getXpathConstraint: String
  /** The ids of the other accesses of the same object with the same XPath constraint. */
  def getIdsOfSameXPathConstraints: util.Set[UUID]
  def getAllowedUserRoles: util.Collection[String]
  def isAllowCreate: Boolean
  def isAllowDelete: Boolean
  def getReadAccessMembers: util.Set[String]
  def getWriteAccessMembers: util.Set[String]
}
