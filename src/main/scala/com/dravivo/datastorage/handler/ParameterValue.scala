package com.dravivo.datastorage.handler

import com.dravivo.shared.util.MiscUtils.MatchEx

sealed trait ParameterValue

//have to declare the collections very specific to be able to use them for different things
//like retrieving (ranges) and attribute equality testing
sealed trait CollectionValue extends ParameterValue {
  def obj : Seq[Any]
}

object ParameterValue {

  case class Range(from : Option[Any], to: Option[Any]) extends ParameterValue

  case class Collection(obj : Seq[Any]) extends CollectionValue
  case class InCollection(obj : Seq[Any]) extends CollectionValue

  case class Single(obj : Any) extends ParameterValue

  object Collection {
    object AsRange {
      def unapply(arg: ParameterValue): Option[Seq[Range]] = arg whenMatch {
        // Only Collection matches here, not InCollection.
        case Collection(AsRange(ranges)) => ranges
      }

      // every element must be a two-element array holding the start and end of a range
      def unapply(arg: Seq[Any]): Option[Seq[Range]] = arg match {
        // A single element that is not a two-element Array makes the whole result None, and a null
        // bound becomes None. Seq(Array(1, 5)) gives Some(Seq(Range(Some(1), Some(5)))).
        case Array(start, end) +: t => unapply(t).map(ParameterValue.Range(Option(start), Option(end)) +: _)
        case Seq() => Some(Nil)
        case _ => None
      }
    }
  }
}
