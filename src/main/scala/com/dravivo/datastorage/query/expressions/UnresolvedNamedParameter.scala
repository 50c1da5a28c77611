/*
 * A named parameter with no value yet, so reading value throws AnalysisException. Conversions
 * requested before binding pile up with their converters, newest first. copyTo binds a value and
 * yields a ResolvedNamedParameter.
 */
package com.dravivo.datastorage.query.expressions

import com.dravivo.datastorage.oqltree.AnalysisException
import com.dravivo.datastorage.oqltree.expressions._
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}

case class UnresolvedNamedParameter(name: String, override val dataType: DataType = DataTypes.Unknown,
                                    conversionStack: List[(DataType, ValueConverter)] = List.empty) extends LeafExpression with NamedParameter with LazyValueExpr[ResolvedNamedParameter] {
  override def value: Any = throw new AnalysisException(s"Illegal access to value of an UnresolvedNamedParameter($name) !")

  override def convert(dataType: DataType)(implicit valueConverter: ValueConverter): UnresolvedNamedParameter = {
    copy(conversionStack = (dataType, valueConverter) :: conversionStack)
  }

  /**
   * The result keeps only the name; dataType and conversionStack are not passed on.
   */
  override def copyTo(newValue: Any): ResolvedNamedParameter = ResolvedNamedParameter(name, newValue)
}
