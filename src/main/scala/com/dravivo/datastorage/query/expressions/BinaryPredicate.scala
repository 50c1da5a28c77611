/*
 * Abstract base for two-operand expressions that also mix in Predicate.
 */
package com.dravivo.datastorage.query.expressions

/**
 * The operator symbol passes unchanged to the BinaryExpr constructor.
 */
abstract class BinaryPredicate(symbol: String) extends BinaryExpr(symbol) with Predicate
