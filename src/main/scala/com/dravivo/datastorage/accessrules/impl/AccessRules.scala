/*
 * Publishes an OSGi access-rules service that passes each query definition, with the user's roles
 * and a function turning an access rule into an optional predicate, to a new ConstraintHandler.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.accessrules.{AccessRules => IAccessRules}
import com.dravivo.datastorage.dependentqueries.QueryDef
import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.datastorage.query.expressions.Predicate
import com.dravivo.logging.ILogNode
import org.osgi.service.component.annotations.Component

/**
 * immediate = true makes the runtime activate this component once it is satisfied, not on first
 * lookup.
 */
@Component(immediate = true)
class AccessRules extends IAccessRules {
  override def addConstraints(queryDefinition: QueryDef, userRoles:Set[String], getConstraintAsExpr: (ModelAccessRule) => (Option[Predicate]))(implicit logger: ILogNode): Option[QueryDef] = {
    // A new handler is created for every call and is not kept on the component.
    val constraintHandler = new ConstraintHandler(userRoles, getConstraintAsExpr)
    constraintHandler.handle(queryDefinition)
  }
}
