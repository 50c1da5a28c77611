package com.dravivo.datastorage.oqltree.expressions

/**
 * Has no child expressions; final, so subclasses cannot add any.
 */
abstract class LeafExpression() extends Expression {
  override final def children: Seq[Expression] = Nil
}
