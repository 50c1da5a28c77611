/*
 * Base for three-operand expressions; adds nothing beyond Expression.
 */
package com.dravivo.datastorage.oqltree.expressions

abstract class TernaryExpression() extends Expression
