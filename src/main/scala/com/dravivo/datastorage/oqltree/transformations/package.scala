package com.dravivo.datastorage.oqltree

package object transformations {
  /**
   * A rewrite of a whole tree; the same trait as [[rules.Rule]].
   */
  type Rule[T] = rules.Rule[T]
}
