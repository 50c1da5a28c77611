// Stand-in for the host runtime's shared utilities (com.dravivo.shared.util.MiscUtils): only the
// members that this project calls.
package com.dravivo.shared.util

object MiscUtils {

  implicit class MatchEx[A](a: A) {
    /**
     * Whether the partial function is defined for the value.
     */
    def ifMatch(pf: PartialFunction[A, Any]): Boolean = pf.isDefinedAt(a)

    /**
     * The partial function's result for the value, if it is defined there.
     */
    def whenMatch[B](pf: PartialFunction[A, B]): Option[B] = pf.lift(a)
  }
}
