// Stand-in for the host runtime's shared utilities (com.dravivo.shared.util.SeqEx): only the members
// that this project calls.
package com.dravivo.shared.util

import scala.collection.immutable.ListMap

object SeqEx {

  implicit class SeqOps[A](seq: Seq[A]) {
    /**
     * Like groupBy, but the keys keep the order of their first element in the sequence, and each
     * group keeps the order of its elements.
     */
    def groupByPreserving[K](f: A => K): ListMap[K, List[A]] = {
      val groups = seq.groupBy(f)
      ListMap.from(seq.map(f).distinct.map(key => key -> groups(key).toList))
    }
  }
}
