package com.dravivo.datastorage.query.accessrules

import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.datastorage.query.expressions.Case

/**
 * The rights of one group of access rules on a row, as a column of the query.
 */
abstract class ColumnAccessRule(accessRules: Seq[ModelAccessRule]) extends AccessRule {
  def ruleCase: Case
}
