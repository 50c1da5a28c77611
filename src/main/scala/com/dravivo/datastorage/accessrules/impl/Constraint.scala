/*
 * Pairs a constraint text with a sequence of access rules.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.model.Model.ModelAccessRule

case class Constraint(constraintText: String, accessRules: Seq[ModelAccessRule])
