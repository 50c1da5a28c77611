package com.dravivo.datastorage.query.resolved

import com.dravivo.datastorage.model.Model.{ModelAssociationType, ModelEntityType}
import com.dravivo.datastorage.query.resolved.ResolvedPath.Step

/**
  * Type that holds a resolved absolute path.
  *
  * @param origin the origin (subject) of this path.
  * @param path the intermediate steps of this path.
  */
case class ResolvedPath(origin: ResolvedTable,
                                path: List[Step] = List()) {

  // TODO: Validate correctness of path (e.g. origin is super/sub class of association type / entity type)

  val name: String = origin.aliasOrName + "/" + path.map(s => s.toString).mkString

  override def toString = name

}

object ResolvedPath {

  /**
   * One hop: follow the association to the given destination entity.
   */
  case class Step(association: ModelAssociationType,
                  destination: ModelEntityType) {

    /**
     * Every step ends in "/", so origin "o" plus step "A" to "E" gives "o/A/E/", and an empty path
     * gives "o/".
     */
    override def toString = association.name + "/" + destination.name + "/"

  }

}
