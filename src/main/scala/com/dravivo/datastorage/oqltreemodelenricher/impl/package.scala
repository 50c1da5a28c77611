package com.dravivo.datastorage.oqltreemodelenricher

import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.trees.TreeNode
package object impl {

    /** Catches any AnalysisExceptions thrown and attaches the appropriate line number and start position. */
    def withPosition[A](t: TreeNode[_])(f: => A) = {
      // Only AnalysisException gets the node's origin line and start position; other exceptions
      // pass through unchanged.
      try f catch {
        case a: AnalysisException =>
          throw a.withPosition(line = t.origin.line, startPosition = t.origin.startPosition)
      }
    }

    implicit class AnalysisErrorAt(t: TreeNode[_]) {
      /** Fails the analysis at the point where a specific tree node was parsed. */
      def failAnalysis(msg: String) = {
        throw new AnalysisException(msg, t.origin.line, t.origin.startPosition)
      }
    }
}
