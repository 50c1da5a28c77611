package com.dravivo.datastorage.oqltree.rules

/**
 * One rewrite of a whole tree.
 */
trait Rule[T] {
  def apply(t: T): T
}

/**
 * Runs its rules once each, in order, every rule on the result of the one before.
 */
trait RuleExecutor[T] {
  protected def rules: Seq[Rule[T]]

  def execute(t: T): T = rules.foldLeft(t)((result, rule) => rule(result))
}
