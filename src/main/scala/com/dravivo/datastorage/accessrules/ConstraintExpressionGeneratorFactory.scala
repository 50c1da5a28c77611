/*
 * Hides how callers obtain a ConstraintExpressionGenerator behind one parameterless method.
 */
package com.dravivo.datastorage.accessrules

trait ConstraintExpressionGeneratorFactory {
  def createConstraintExpressionGenerator(): ConstraintExpressionGenerator
}
