package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.query.resolved.ResolvedTable

/**
 * The access rules of a query table, one view per (sub)entity; it is the common return type of
 * every viewer's toAccesses.
 */
final case class TableAccessRuleView(mainQueryTable: ResolvedTable, subTypes: List[AccessRuleView])
