package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.model.Model

object AccessRulesViewGenerator {

  /**
   * Pairs each context type with the info type it accepts, so a viewer cannot be handed the wrong
   * context. Sealed keeps the set of viewers to this file.
   */
  sealed trait AccessRulesView[T <: AccessRulesContext, R <: TableInheritanceInfo[R]] {
    def toAccesses(context: T)(info: R): TableAccessRuleView
  }

  object ColumnAccessRulesViewer
      extends AccessRulesView[ColumnAccessRulesContext, ResolvedTableInheritanceInfo]
      with ColumnAccessRulesViewHelper {

    override def toAccesses(
                             context: ColumnAccessRulesContext
                           )(info: ResolvedTableInheritanceInfo): TableInheritanceAccessRuleView = {
      val (accessRulesWithoutConstraint, accessRulesWithConstraint) =
        generateConstraintsData(info.resolvedTable, context.userRoles, context.queryOptions)
      TableInheritanceAccessRuleView(
        mainQueryTable            = info.mainQueryTable,
        resolvedTable             = info.resolvedTable,
        mainTableConstraint       = info.constraint,
        accessRulesWithoutConstraint,
        accessRulesWithConstraint,
        subTypeConstraints        = info.subTypeConstraints.map { ti =>
          // Each subtype level is resolved with the same context, so the resulting view tree
          // mirrors the inheritance tree.
          toAccesses(context)(ti)
        })
    }
  }

  object FirstClassAccessRulesViewer
      extends AccessRulesView[FirstClassAccessRulesContext, ResolvedTableInheritanceInfo]
      with FirstClassAccessRulesViewHelper {

    override def toAccesses(
                             context: FirstClassAccessRulesContext
                           )(info: ResolvedTableInheritanceInfo): TableInheritanceAccessRuleView = {
      val userRoles                   = context.userRoles
      val securityOptions             = context.securityOptions
      val alreadySpecifiedAccessRules = context.alreadyAppliedAccessRules
      val constraintSubqueryId        = context.constraintSubqueryId
      val firstClassRulesUnfiltered = firstClassUnfilteredAccessRules(info, userRoles)
      //We may need to filter these down further
      if (constraintSubqueryId.isEmpty && noAccessRuleHasAllRights(
            securityOptions,
            firstClassRulesUnfiltered)) {
        // Rules stay unfiltered only when there is no constraint subquery id and
        // noAccessRuleHasAllRights holds; otherwise already-applied rules are dropped.
        firstClassRulesUnfiltered
      } else {
        filterOutAlreadyAppliedAccessRules(firstClassRulesUnfiltered, alreadySpecifiedAccessRules)
      }
    }

    private def firstClassUnfilteredAccessRules(
                                                 ti: ResolvedTableInheritanceInfo,
                                                 userRoles: Set[String]
                                               ): TableInheritanceAccessRuleView = {
      val (accessRulesWithoutConstraint, accessRulesWithConstraint) =
        determineApplicableAccessRulesForTable(ti, userRoles)
      TableInheritanceAccessRuleView(
        mainQueryTable            = ti.mainQueryTable,
        resolvedTable             = ti.resolvedTable,
        mainTableConstraint       = ti.constraint,
        accessRulesWithoutConstraint,
        accessRulesWithConstraint,
        subTypeConstraints        = ti.subTypeConstraints.map(t =>
          firstClassUnfilteredAccessRules(t, userRoles))
      )
    }

    /**
     * List.diff removes one occurrence per set element, so a rule listed twice keeps one copy. The
     * same set is removed at every subtype level.
     */
    private def filterOutAlreadyAppliedAccessRules(
                                                    tiar: TableInheritanceAccessRuleView,
                                                    alreadySpecifiedAccessRules: Set[Model.ModelAccessRule]
                                                  ): TableInheritanceAccessRuleView = {
      // copy leaves the tables and the main constraint unchanged.
      tiar.copy(
        accessRulesWithoutConstraint =
          tiar.accessRulesWithoutConstraint.diff(alreadySpecifiedAccessRules.toList),
        accessRulesWithConstraint =
          tiar.accessRulesWithConstraint.diff(alreadySpecifiedAccessRules.toList),
        subTypeConstraints = tiar.subTypeConstraints.map(
          filterOutAlreadyAppliedAccessRules(_, alreadySpecifiedAccessRules)
        )
      )
    }
  }

  object DerivedAttributeAccessRulesViewer
      extends AccessRulesView[DerivedAccessRulesContext, ResolvedTableInheritanceInfo]
      with DerivedAccessRulesViewHelper {

    override def toAccesses(
                             context: DerivedAccessRulesContext
                           )(info: ResolvedTableInheritanceInfo): TableInheritanceAccessRuleView = {
      generateTableMemberAccessesView(context)(info)
    }
  }

  /**
   * Takes AssociationTableInfo instead of the inheritance info, so its result is an association
   * view.
   */
  object DerivedAssociationAccessRulesViewer
      extends AccessRulesView[DerivedAccessRulesContext, AssociationTableInfo]
    with DerivedAccessRulesViewHelper {

    override def toAccesses(
                             context: DerivedAccessRulesContext
                           )(info: AssociationTableInfo): AssociationTableAccessRuleView = {
      generateAssocTableMemberAccessesView(context)(info)
    }
  }

}
