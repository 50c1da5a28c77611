/*
 * Declares Relation, which adds no members beyond TreeNode and OqlWriter.
 */
package com.dravivo.datastorage.query.plans

import com.dravivo.datastorage.oqltree.OqlWriter
import com.dravivo.datastorage.oqltree.trees.TreeNode

trait Relation extends TreeNode with OqlWriter
