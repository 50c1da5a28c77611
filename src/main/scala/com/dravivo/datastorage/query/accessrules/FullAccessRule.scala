/*
 * Unconditional access rule: a leaf node whose case expression always yields true.
 */
package com.dravivo.datastorage.query.accessrules

import com.dravivo.datastorage.model.Model.ModelAccessRule
import com.dravivo.datastorage.oqltree
import com.dravivo.datastorage.query.expressions.{Literal, When, Case}

case class FullAccessRule(accessRules: Seq[ModelAccessRule]) extends ColumnAccessRule(accessRules) with oqltree.trees.LeafTreeNode {
  /**
   * The single always-true branch always matches, so no default is needed.
   */
  override val ruleCase = Case(
    operand = None,
    branches = Seq[When](
      When(
        condition = Literal(true),
        result = Literal(true)
      )
    ), None
  )
}
