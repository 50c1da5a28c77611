package com.dravivo.datastorage.modelresolver.impl

object ItemResolver {
  /**
   * Always throws; the Nothing type lets callers use it in any expression.
   */
  def parserDefinitionError(msg: String): Nothing =
    throw new IllegalStateException(msg)
}
