package com.dravivo.datastorage

/**
 * Value ids follow declaration order: Default is 0, Streaming 1.
 */
object TransactionIsolationLevel extends Enumeration {
  type TransactionIsolationLevel = Value

  /* Use the isolation level default to the underlying database. */
  val Default = Value

  val Streaming = Value
}
