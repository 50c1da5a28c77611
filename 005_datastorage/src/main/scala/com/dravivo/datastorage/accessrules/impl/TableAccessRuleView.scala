package com.dravivo.datastorage.accessrules.impl

/**
 * Marker with no members; it is the common return type of every viewer's toAccesses.
 */
trait TableAccessRuleView
