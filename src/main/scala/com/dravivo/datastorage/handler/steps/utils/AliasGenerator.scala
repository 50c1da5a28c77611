/*
 * Makes aliases from a postfix: default numbers them per instance under a prefix, while none
 * returns the postfix unchanged.
 */
package com.dravivo.datastorage.handler.steps.utils

import java.util.concurrent.atomic.AtomicLong

trait AliasGenerator {
  def next(postfix: String): String
}

object AliasGenerator {

  def default(prefix: String): AliasGenerator = new DefaultAliasGenerator(prefix)

  def none: AliasGenerator = (postfix: String) => postfix

  private class DefaultAliasGenerator(prefix: String) extends AliasGenerator {

    val nr = new AtomicLong()

    /**
     * With prefix "t" and postfix ".x", the first call gives "t1$x"; dots in the prefix also
     * become '$'.
     */
    def next(postfix: String): String = {
      (prefix + nr.incrementAndGet + postfix).replace('.', '$')
    }
  }

}
