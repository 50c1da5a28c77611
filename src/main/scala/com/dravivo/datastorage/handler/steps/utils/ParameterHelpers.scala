/*
 * Looks up query parameter values by name and checks their shape. Both getSingleParameterValue and
 * getParameterType go through getParameterValue. The first rejects collection and range values
 * with an OqlParameterResolutionException that names the allowed usage. The second derives a
 * DataType from the first available value. Classes mix in the trait and pass the ParametersByName
 * map alias from the companion object.
 */
package com.dravivo.datastorage.handler.steps.utils

import com.dravivo.datastorage.handler.CollectionValue
import com.dravivo.datastorage.handler.ParameterValue
import com.dravivo.datastorage.handler.steps.utils.ParameterHelpers.ParametersByName
import com.dravivo.datastorage.handler.steps.OqlParameterResolutionException
import com.dravivo.datastorage.oqltree.types.{DataType, DataTypes}
import com.dravivo.datastorage.query.util.DataTypeConverter

trait ParameterHelpers {

  def getParameterValue(paramName: String, parametersByName: ParametersByName): Option[ParameterValue] = {
    parametersByName.get(paramName)
  }

  /**
   * A name with no entry gives None, not an error.
   */
  def getSingleParameterValue(paramName: String, parametersByName: ParametersByName): Option[ParameterValue.Single] = {
    getParameterValue(paramName, parametersByName) match {
      case None => None
      case Some(singleValue: ParameterValue.Single) => Some(singleValue)
      case Some(_: CollectionValue) => throwIllegal(paramName, "Collection", "In $collection")
      case Some(_: ParameterValue.Range) => throwIllegal(paramName, "Range", "In $range, RANGEBEGIN($range), RANGEEND($range)")
    }
  }

  /**
   * A missing value, or one with no elements or limits, yields DataTypes.Nothing. For example, a
   * range with no from but a to takes the type of the to.
   */
  def getParameterType(paramName: String, parametersByName: ParametersByName): DataType = {
    getParameterValue(paramName, parametersByName) match {
      case None => DataTypes.Nothing
      case Some(singleValue: ParameterValue.Single) => DataTypeConverter(singleValue.obj)
      // The type of the first value, or of the first limit of the first range.
      case Some(ParameterValue.Collection.AsRange(ranges)) => ranges.flatMap(r => r.from ++ r.to).headOption.map(DataTypeConverter.apply).getOrElse(DataTypes.Nothing)
      // Must stay below the AsRange case, which has to see collections first.
      case Some(coll: CollectionValue) => coll.obj.headOption.map(DataTypeConverter.apply).getOrElse(DataTypes.Nothing)
      case Some(rangeValue: ParameterValue.Range) => (rangeValue.from ++ rangeValue.to).headOption.map(DataTypeConverter.apply).getOrElse(DataTypes.Nothing)
    }
  }

  /**
   * The Nothing return type lets it stand in any expression, as in the matches above.
   */
  def throwIllegal(paramName: String, tpe: String, usage: String): Nothing = {
    throw new OqlParameterResolutionException(paramName, s"$tpe parameter value must be used only in the form: $usage !")
  }

  def throwNoValue(paramName: String): Nothing = {
    throw new OqlParameterResolutionException(paramName, "No value supplied for the parameter!")
  }

}

object ParameterHelpers {
  type Name = String
  type OriginalName = String

  type ParametersByName = Map[Name, ParameterValue]
}
