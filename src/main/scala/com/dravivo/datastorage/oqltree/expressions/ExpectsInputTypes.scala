package com.dravivo.datastorage.oqltree.expressions

import com.dravivo.datastorage.oqltree.analysis.TypeCheckResult
import com.dravivo.datastorage.oqltree.analysis.TypeCheckResult._
import com.dravivo.datastorage.oqltree.types._

/**
 * A trait that can be used to provide a fixed Expression input data type checking.
 */
trait ExpectsInputTypes extends Expression {

  /**
   * Expected input types from child expressions. The i-th position in the returned seq indicates
   * the type requirement for the i-th child.
   */
  def inputTypes: Seq[AbstractDataType]

  override def checkInputDataTypes(): TypeCheckResult = {
    // zip stops at the shorter sequence, so extra children or extra types go unchecked. Every
    // mismatch is gathered, with argument positions counted from 1.
    val mismatches = children.zip(inputTypes).zipWithIndex.collect {
      case ((child: Expression, expected), idx) if !expected.acceptsType(child.dataType) =>
        s"argument ${idx + 1} requires ${expected.simpleString} type, " +
          s"however, '${child.toString}' is of ${child.dataType.simpleString} type."
    }

    if (mismatches.isEmpty) {
      TypeCheckSuccess
    } else {
      // Two bad arguments give a single failure holding both messages, joined by a space.
      TypeCheckFailure(mismatches.mkString(" "))
    }
  }
}
