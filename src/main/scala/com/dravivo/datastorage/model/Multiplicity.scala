package com.dravivo.datastorage.model

/**
 * Sealed, so a match over the three case objects is checked for exhaustiveness.
 */
sealed abstract class Multiplicity

object Multiplicity {

  /** Indicates an 1..1 association */
  case object OneToOne extends Multiplicity with OneToOne {

    /**
     * Each builder pairs its own multiplicity with the chosen store method.
     */
    def storeInJoinTable(name: String): AssociationNature.JoinTableStoreMethod = new AssociationNature.JoinTableStoreMethod(name) with AssociationNature.OneToOneMultiplicity
    def storeInRightSide: AssociationNature.RightSideStoreMethod = new AssociationNature.RightSideStoreMethod with AssociationNature.OneToOneMultiplicity
    def storeInBothSides: AssociationNature.BothSidesStoreMethod = new AssociationNature.BothSidesStoreMethod with AssociationNature.OneToOneMultiplicity
  }

  /** Indicates an 1..1 association */
  trait OneToOne extends JoinTableStorer with RightSideStorer with BothSidesStorer

  /** Indicates a one-to-many association */
  case object OneToMany extends Multiplicity with OneToMany {

    def storeInJoinTable(name: String): AssociationNature.JoinTableStoreMethod = new AssociationNature.JoinTableStoreMethod(name) with AssociationNature.OneToManyMultiplicity
    /**
     * No storeInBothSides here, so one-to-many on both sides does not compile.
     */
    def storeInRightSide: AssociationNature.RightSideStoreMethod = new AssociationNature.RightSideStoreMethod with AssociationNature.OneToManyMultiplicity
  }

  /** Indicates a one-to-many association */
  trait OneToMany extends JoinTableStorer with RightSideStorer

  /** Indicates an many-to-many association */
  case object ManyToMany extends Multiplicity with ManyToMany {

    /**
     * Only a join table is offered; right-side and both-sides storage are absent at compile time.
     */
    def storeInJoinTable(name: String): AssociationNature.JoinTableStoreMethod = new AssociationNature.JoinTableStoreMethod(name) with AssociationNature.ManyToManyMultiplicity
  }

  /** Indicates an many-to-many association */
  trait ManyToMany extends JoinTableStorer

  /** Marker trait for multiplicities that can be stored in a join table. */
  trait JoinTableStorer {
    /**
     * Declared as AssociationNature; the case objects narrow it to the concrete store-method type.
     */
    def storeInJoinTable(name: String): AssociationNature
  }

  /** Marker trait for multiplicities that can be stored in the right side. */
  trait RightSideStorer {
    def storeInRightSide: AssociationNature
  }

  /** Marker trait for multiplicities that can be stored on both sides. */
  trait BothSidesStorer {
    def storeInBothSides: AssociationNature
  }
}
