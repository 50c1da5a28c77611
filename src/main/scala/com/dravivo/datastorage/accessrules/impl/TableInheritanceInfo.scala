/*
 * Lets an inheriting type build its access rules view by passing a context and itself to a
 * supplied viewer.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.accessrules.impl.AccessRulesViewGenerator.AccessRulesView

trait TableInheritanceInfo[R <: TableInheritanceInfo[R]] {
  // The self-type makes self an R, so it can be given where the viewer expects R.
  self: R =>
  def generateAccessRulesView[T <: AccessRulesContext](
                                                        context: T
                                                      )(ev: AccessRulesView[T, R]): TableAccessRuleView = {
    ev.toAccesses(context)(self)
  }
}
