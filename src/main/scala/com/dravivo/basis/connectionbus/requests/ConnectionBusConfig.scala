/*
 * Holds connection bus settings: a decimal rounding mode plus three flags that default to false.
 */
package com.dravivo.basis.connectionbus.requests

import java.math.RoundingMode

final case class ConnectionBusConfig(decimalRoundingMode: RoundingMode, enforceUniqueness: Boolean = false, enableOptimisticLocking: Boolean = false, enableNewQueryHandling: Boolean = false) {
  /**
   * Java callers cannot use Scala default arguments, so this three-argument form exists and leaves
   * the fourth flag false.
   */
  def this(decimalRoundingMode: RoundingMode, enforceUniqueness: Boolean, enableOptimisticLocking: Boolean) {
    this(decimalRoundingMode, enforceUniqueness, enableOptimisticLocking, false)
  }
}
