package com.dravivo.datastorage.model

/**
  * Association types.
  *
  * Associations have two properties: multiplicity and store method.
  */
trait AssociationNature {
  def multiplicity: Multiplicity
  def storeMethod: StoreMethod
}

object AssociationNature {
  import Multiplicity._

  /**
   * These return the narrowed singleton types, so callers can reach only the store methods that
   * multiplicity allows, e.g. oneToMany.storeInRightSide.
   */
  def oneToOne: OneToOne = OneToOne
  def oneToMany: OneToMany = OneToMany
  def manyToMany: ManyToMany = ManyToMany

  /** Common trait for associations with 1..1 multiplicity. */
  trait OneToOneMultiplicity extends AssociationNature { self =>
    /**
     * Mixed with one store-method trait to form a complete AssociationNature; neither trait alone
     * defines both members.
     */
    def multiplicity: Multiplicity = OneToOne
  }

  /** Common trait for associations with one-to-many multiplicity. */
  trait OneToManyMultiplicity extends AssociationNature { self =>
    def multiplicity: Multiplicity = OneToMany
  }

  /** Common trait for associations with many-to-many multiplicity. */
  trait ManyToManyMultiplicity extends AssociationNature {
    def multiplicity: Multiplicity = ManyToMany
  }

  /** Common trait for associations that are stored in the right side. */
  trait RightSideStoreMethod extends AssociationNature {
    def storeMethod: StoreMethod = StoreMethod.RightSide
  }

  /** Common trait for associations that are stored on both the left and the right side. */
  trait BothSidesStoreMethod extends AssociationNature {
    def storeMethod: StoreMethod = StoreMethod.BothSides
  }

  /** Common trait for associations that are stored in a join table. */
  abstract class JoinTableStoreMethod(name: String) extends AssociationNature { self =>
    def storeMethod: StoreMethod = StoreMethod.JoinTable(name)
  }
}
