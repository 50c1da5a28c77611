/*
 * Holds one sub entity type with an optional instance-of constraint and its access rules, split by
 * whether they carry a constraint.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.model.Model.{ModelAccessRule, ModelEntityType}
import com.dravivo.datastorage.query.expressions.IsInstanceOf

final case class AccessRuleView(subEntity: ModelEntityType,
  constraint: Option[IsInstanceOf],
  accessRulesWithoutConstraint: List[ModelAccessRule],
  accessRulesWithConstraint: List[ModelAccessRule])
