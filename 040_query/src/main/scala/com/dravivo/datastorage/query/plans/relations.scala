package com.dravivo.datastorage.query.plans

import com.dravivo.datastorage.oqltree.OqlWriter

/**
 * A plan tree node that can also write itself out as OQL.
 */
trait Relation extends TreeNode with OqlWriter
