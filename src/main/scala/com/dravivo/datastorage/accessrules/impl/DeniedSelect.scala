/*
 * Defines a single, field-free leaf node type for query plans.
 */
package com.dravivo.datastorage.accessrules.impl

import com.dravivo.datastorage.oqltree.queryplans.LeafNode

/**
 * As a case object, it has one shared instance that patterns can match directly.
 */
case object DeniedSelect extends LeafNode
