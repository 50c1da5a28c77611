package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.query.resolved.ResolvedTable

object AccessRulesViewGenerator {

  /**
   * Pairs each viewer with the context type it accepts, so a viewer cannot be handed the wrong
   * context. Sealed keeps the set of viewers to this file.
   */
  sealed trait AccessRulesView[T <: AccessRulesContext] {
    def toAccesses(context: T, table: ResolvedTable): TableAccessRuleView
  }

  object ColumnAccessRulesViewer
      extends AccessRulesView[ColumnAccessRulesContext]
      with ColumnAccessRulesViewHelper {

    override def toAccesses(
                             context: ColumnAccessRulesContext,
                             table: ResolvedTable): TableAccessRuleView = {
      // Each subtype level is resolved with the same context, so the views mirror the inheritance.
      generateTableAccessRuleView(table) { entity =>
        generateConstraintsData(entity, context.userRoles, context.queryOptions)
      }
    }
  }

  object FirstClassAccessRulesViewer
      extends AccessRulesView[FirstClassAccessRulesContext]
      with FirstClassAccessRulesViewHelper {

    override def toAccesses(
                             context: FirstClassAccessRulesContext,
                             table: ResolvedTable): TableAccessRuleView = {
      generateTableAccessRuleView(table) { entity =>
        determineApplicableAccessRulesForTable(entity, context.userRoles)
      }
    }
  }

  object DerivedMemberAccessRulesViewer
      extends AccessRulesView[DerivedAccessRulesContext]
      with DerivedAccessRulesViewHelper {

    override def toAccesses(
                             context: DerivedAccessRulesContext,
                             table: ResolvedTable): TableAccessRuleView = {
      generateTableMemberAccessesView(context, table)
    }
  }

}
