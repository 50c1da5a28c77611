package com.dravivo.datastorage.model

/**
  * An association between two entities.
  *
  * @see [[com.dravivo.datastorage.model.Association.Cardinality]]
  */
object Association {

  /**
    * [[Association]] store method
    */
  sealed trait StoreMethod

  /**
   * Each per-method trait is mixed into the per-cardinality traits below, so a cardinality trait
   * is a subtype of every method that cardinality permits.
   */
  sealed trait JoinTableStoreMethod      extends StoreMethod
  sealed trait RightSideStoreMethod      extends StoreMethod
  sealed trait BothSidesStoreMethod      extends StoreMethod
  sealed trait OneToOneStoreMethod       extends JoinTableStoreMethod with RightSideStoreMethod with BothSidesStoreMethod
  sealed trait OneToManyStoreMethod      extends JoinTableStoreMethod with RightSideStoreMethod
  sealed trait ManyToManyStoreMethod     extends JoinTableStoreMethod

  /**
    * A table that stores the association between two entities.
    *
    * Default construction requires providing the desired join table name.
    *
    * {{{
    * Association.JoinTable("MYMODULE$CUSTOMER_ORDER")
    * }}}
    *
    * @param name the join table name
    */
  final case class JoinTable(name: String) extends OneToOneStoreMethod with OneToManyStoreMethod with ManyToManyStoreMethod

  /**
    * Stores the association locally in the right side entity table as a reference to the owner.
    * Also known as a 'foreign key', referencing the primary key of the left side entity.
    */
  final case class RightSide() extends OneToOneStoreMethod with OneToManyStoreMethod

  /**
    * Stores the association in _both_ entity tables as a reference to the other.
    */
  final case class BothSides() extends OneToOneStoreMethod

  /**
    * An association cardinality and its store method.
    *
    * The store method depends on the cardinality and what are the available
    * methods to store this type of association.
    */
  sealed trait Cardinality {
    /**
     * Each case class narrows this to its cardinality's own method trait; a match on it can be
     * checked for exhaustiveness because StoreMethod is sealed.
     */
    def storeMethod: StoreMethod
  }

  /**
   * Each cardinality takes only its own method trait, so ManyToMany(RightSide()) or
   * OneToMany(BothSides()) does not compile.
   */
  final case class OneToOne(storeMethod: OneToOneStoreMethod) extends Cardinality
  final case class OneToMany(storeMethod: OneToManyStoreMethod) extends Cardinality
  final case class ManyToMany(storeMethod: ManyToManyStoreMethod) extends Cardinality

}
