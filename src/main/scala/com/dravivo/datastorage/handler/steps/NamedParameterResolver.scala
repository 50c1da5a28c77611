/*
 * Replaces unresolved named parameters in a parsed query tree with values taken from the supplied
 * parameter map, and rewrites collection and range values into ordinary predicates. transform runs
 * four passes in a fixed order. First, comparisons made pointless by undefined parameters, empty
 * range collections or unbounded ranges are folded into AlwaysTrue or AlwaysFalse and then
 * simplified away. Next, range functions, collections and ranges are expanded. Then the remaining
 * parameters are bound to their single values, and ApplyWorkarounds adjusts null, date and
 * identifier values. Every lookup goes through getParameter, which fails through throwNoValue when
 * a name has no value.
 */
package com.dravivo.datastorage.handler.steps

import java.sql.Timestamp
import java.util.Date

import com.dravivo.datastorage.handler.ParameterValue.{Collection, InCollection, Range, Single}
import com.dravivo.datastorage.handler.steps.utils.ParameterHelpers
import com.dravivo.datastorage.oqltree.expressions.{Expression, LeafExpression}
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.query.expressions._
import com.dravivo.datastorage.query.plans.{Query, Select, Where}
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier

/**
 * When fromXPath is true, parameters missing from the map are not treated as undefined, so their
 * comparisons are kept and fail on lookup instead of being dropped. valueConverter converts each
 * value to the data type of the expression it is compared with.
 */
class NamedParameterResolver(parametersByName: ParameterHelpers.ParametersByName, valueConverter: ValueConverter, fromXPath: Boolean, dravivo10Behavior: Boolean)
  extends Transformer with ParameterHelpers {

  override def transform[A <: Query](a: A): A = {
    // orElse tries the range-function rewrite first, so a comparison against RangeBegin or
    // RangeEnd is expanded before the collection and range rewrite is consulted.
    def composedTransforms: PartialFunction[TreeNode, TreeNode] =
      RangeFunctionTransformer.transformer orElse CollectionAndRangeTransformer.transformer

    // Order matters: undefined parameters and unbounded ranges must become AlwaysTrue or
    // AlwaysFalse before the range and collection rewrites, which throw on a range limit that is
    // missing. Bottom-up, so the conditions holding them are simplified after them.
    a.transform.up(RedundantPredicatesRemover.transformer)
      .transform(composedTransforms)
      .transform {
        // Catches every named parameter that the earlier passes left in place and binds it to its
        // single value; it throws when no single value exists.
        case np: UnresolvedNamedParameter => resolveBasic(np)
      }
      .transform(ApplyWorkarounds.transformer)
  }

  /**
   * copyValue keeps the parameter node and stores the raw object without passing it through
   * valueConverter.
   */
  private def resolveBasic(np: UnresolvedNamedParameter) = np.copyValue {
    getSingleParameterValue(np.name, parametersByName).getOrElse(throwNoValue(np.name)).obj
  }

  private def getParameter(name: String) = getParameterValue(name, parametersByName).getOrElse(throwNoValue(name))

  private[steps] object CollectionAndRangeTransformer {

    def transformer: PartialFunction[TreeNode, TreeNode] = {
      // With a one-element collection, a null element gives IS NULL and any other element becomes
      // an anonymous parameter converted to the left side's type; for example, Collection(Seq(5))
      // on "x = :p" gives "x = ?" bound to 5. An array element is a range pair, so it goes to
      // transformCollectionOrRanges instead.
      case eq@EqualTo(_, right: UnresolvedNamedParameter) =>
        getParameter(right.name) match {
          case Collection(Seq(null)) => IsNull(eq.left)
          case Collection(Seq(single)) if !single.isInstanceOf[Array[_]] => eq.withRight(AnonymousParameter(valueConverter.convert(single, eq.left.dataType)))
          case Collection(_) | Range(_, _) => transformCollectionOrRanges(eq.left, right)
          // Any other value kind leaves the equality unchanged for the later binding pass.
          case _ => eq
        }
      // Mirrors the previous case but handles only one-element collections; larger collections and
      // ranges leave the comparison unchanged.
      case eq@EqualTo(left: UnresolvedNamedParameter, _) =>
        getParameter(left.name) match {
          case Collection(Seq(null)) => IsNull(eq.right)
          case Collection(Seq(single)) if !single.isInstanceOf[Array[_]] => eq.withLeft(AnonymousParameter(valueConverter.convert(single, eq.right.dataType)))
          case _ => eq
        }
      case In(left, Seq(right: UnresolvedNamedParameter)) =>
        transformCollectionOrRanges(left, right)
    }

    /**
     * Builds a half-open interval: Range(Some(1), Some(10)) on x gives "x >= 1 AND x < 10". The
     * limits are defs, so .get runs only in branches where that limit is Some. The remover pass
     * turns EqualTo and In with a fully unbounded range into AlwaysTrue beforehand.
     */
    private def transformRange(left: Expression, right: UnresolvedNamedParameter, rightValue: Range): Predicate = {
      def leftLimit =
        GreaterThanOrEqual(left, right.copyValue(valueConverter.convert(rightValue.from.get, left.dataType)))

      def rightLimit =
        LessThan(left, right.copyValue(valueConverter.convert(rightValue.to.get, left.dataType)))

      (rightValue.from, rightValue.to) match {
        case (Some(_), None) => leftLimit
        case (None, Some(_)) => rightLimit
        case (Some(_), Some(_)) => And(leftLimit, rightLimit)
        case (None, None) => throw new OqlParameterResolutionException(right.name, "Range(null, null) must have been already handled!")
      }
    }

    private def transformCollectionOrRanges(left: Expression, right: UnresolvedNamedParameter): Predicate = {
      // Single elements always become anonymous parameters. Other elements are converted and then
      // wrapped by f, which is AnonymousParameter for Collection and Literal for InCollection. An
      // array is accepted only when the whole non-null set matches Collection.AsRange, so a stray
      // array throws here.
      def toListOfValueExprs(list: Seq[Any], f: Any => ValueExpr): List[ValueExpr] = list.map {
        case _: Array[_] => throw new OqlParameterResolutionException(right.name,
          "Only type Object[2] is allowed on collection parameters !")
        case Single(v) => AnonymousParameter(valueConverter.convert(v, left.dataType))
        case v => f(valueConverter.convert(v, left.dataType))
      }.toList

      // nulls are split off and turned into an IS NULL check
      def toPredicates(values: Seq[Any], f: Any => ValueExpr): Predicate = values.partition(_ != null) match {
        // An empty collection yields an IN with no values.
        case (Nil, Nil) => In(left, Nil)
        case (Nil, _) => IsNull(left)
        // When the non-null elements match Collection.AsRange, each range becomes its own interval
        // predicate, and these are combined with Or.attemptApply.
        case (Collection.AsRange(ranges), Nil) => Or.attemptApply(ranges.map(transformRange(left, right, _)).toList)
        case (nonNulls, Nil) => In(left, toListOfValueExprs(nonNulls, f))
        // A mix such as Seq(1, null, 2) recurses twice and gives "x IN (1, 2) OR x IS NULL".
        case (nonNulls, _) => Or(toPredicates(nonNulls, f), toPredicates(Seq(null), f))
      }

      getParameter(right.name) match {
        case Single(value) =>
          EqualTo(left, right.copyValue(valueConverter.convert(value, left.dataType)))
        case Collection(values) =>
          toPredicates(values, AnonymousParameter(_))
        case InCollection(values) =>
          toPredicates(values, Literal(_))
        case rangeValue@Range(_, _) => transformRange(left, right, rangeValue)
      }
    }
  }

  private[steps] object RangeFunctionTransformer {

    def transformer: PartialFunction[TreeNode, TreeNode] = {
      // A comparison with a range limit is duplicated once for each available limit and joined
      // with Or. For example, "x > RangeEnd(:p)" with ranges ending at 5 and 9 gives "x > 5 OR x >
      // 9".
      case bc@BinaryComparison(_, rf: RangeFn) =>
        Or(transformRangeFn(rf).map(bc.withRight).toList)
      case bc@BinaryComparison(rf: RangeFn, _) =>
        Or(transformRangeFn(rf).map(bc.withLeft).toList)
    }

    /**
     * For a single Range, a missing limit throws, because the remover pass is expected to have
     * folded such comparisons already. In a range collection, ranges lacking the requested limit
     * are skipped instead. Values are copied without type conversion.
     */
    private def transformRangeFn(expr: RangeFn): Seq[ValueExpr] = {
      def rangeLimit(rng: Range): Option[Any] = expr match {
        case _: RangeBegin => rng.from
        case _: RangeEnd => rng.to
      }

      def convertValue(rng: Range) = expr.rangeParam.copyValue {
        rangeLimit(rng).getOrElse(throw new OqlParameterResolutionException(expr.rangeParam.name,
          "RangeFn(Range(null)) must have been already removed!"))
      }

      getParameter(expr.rangeParam.name) match {
        case rng: Range => List(convertValue(rng))
        case Collection.AsRange(ranges) =>
          ranges.filter(rangeLimit(_).isDefined).map(convertValue)
        case _ => throw new OqlParameterResolutionException(expr.rangeParam.name,
          "The argument of RangeBegin/RangeEnd must be a range/range-collection parameter !")
      }
    }
  }

  private[steps] object RedundantPredicatesRemover {
    /**
     * These markers mark a comparison whose outcome is already known. The And, Or, Not and Where
     * cases below fold them into their parents, and the bottom-up traversal makes the children
     * fold first.
     */
    private[steps] case object AlwaysTrue extends LeafExpression with Predicate

    private[steps] case object AlwaysFalse extends LeafExpression with Predicate

    private object UndefinedOqlParam {
      /**
       * Boolean extractor used directly in guards. A comparison against a parameter that is absent
       * from the map becomes AlwaysTrue, which drops that filter.
       */
      def unapply(unp: UnresolvedNamedParameter) =
        !fromXPath && !parametersByName.contains(unp.name)
    }

    private object EmptyRangeCollection {
      /**
       * A comparison with a limit of an empty range collection has nothing to compare against, so
       * it becomes AlwaysFalse.
       */
      def unapply(rf: RangeFn) = getParameter(rf.rangeParam.name) match {
        case c: Collection => c.obj.isEmpty
        case _ => false
      }
    }

    /**
     * Only named parameters qualify: either a Range with neither limit, or a collection containing
     * an Array(null, null) pair.
     */
    private def hasInfiniteRange(valueExpr: Expression): Boolean = valueExpr match {
      case np: NamedParameter => getParameter(np.name) match {
        case rav: Range => rav.from.isEmpty && rav.to.isEmpty
        case cav: Collection => cav.obj.exists(isInfiniteRange)
        case _ => false
      }
      case _ => false
    }

    private def isInfiniteRange(elem: Any): Boolean = elem match {
      case Array(null, null) => true
      case _ => false
    }

    private object Greater {
      /**
       * Normalises each comparison so that the first element must be the larger one; "a < b"
       * yields (b, a). Strict and non-strict forms are treated alike.
       */
      def unapply(bc: BinaryComparison): Option[(Expression, Expression)] = bc match {
        case GreaterThan(l, r) => Some((l, r))
        case GreaterThanOrEqual(l, r) => Some((l, r))
        case LessThan(l, r) => Some((r, l))
        case LessThanOrEqual(l, r) => Some((r, l))
        case _ => None
      }
    }

    private object Less {
      def unapply(bc: BinaryComparison): Option[(Expression, Expression)] = Greater.unapply(bc).map(_.swap)
    }

    /**
     * The Any variants hold when at least one range lacks the limit, and the All variants when
     * every range does; for a plain Range both reduce to the same test. On an empty collection,
     * forall is true, but the EmptyRangeCollection cases run earlier and catch those first.
     */
    private object InfiniteRangeLimitAny {
      def unapply(expr: Expression): Boolean = expr match {
        case rb: RangeBegin => InfiniteRangeBeginAny.unapply(rb)
        case re: RangeEnd => InfiniteRangeEndAny.unapply(re)
        case _ => false
      }
    }

    private object InfiniteRangeBeginAny {
      def unapply(rb: RangeBegin): Boolean = getParameter(rb.rangeParam.name) match {
        case r: Range => r.from.isEmpty
        case collection: Collection => collection.obj.exists(isInfiniteRangeBegin)
        case _ => false
      }
    }

    private object InfiniteRangeEndAny {
      def unapply(re: RangeEnd): Boolean = getParameter(re.rangeParam.name) match {
        case r: Range => r.to.isEmpty
        case collection: Collection => collection.obj.exists(isInfiniteRangeEnd)
        case _ => false
      }
    }

    private object InfiniteRangeLimitAll {
      def unapply(expr: Expression): Boolean = expr match {
        case rb: RangeBegin => InfiniteRangeBeginAll.unapply(rb)
        case re: RangeEnd => InfiniteRangeEndAll.unapply(re)
        case _ => false
      }
    }

    private object InfiniteRangeBeginAll {
      def unapply(rb: RangeBegin): Boolean = getParameter(rb.rangeParam.name) match {
        case r: Range => r.from.isEmpty
        case collection: Collection => collection.obj.forall(isInfiniteRangeBegin)
        case _ => false
      }
    }

    private object InfiniteRangeEndAll {
      def unapply(re: RangeEnd): Boolean = getParameter(re.rangeParam.name) match {
        case r: Range => r.to.isEmpty
        case collection: Collection => collection.obj.forall(isInfiniteRangeEnd)
        case _ => false
      }
    }

    private def isInfiniteRangeBegin(obj: Any): Boolean = obj match {
      case Array(null, _) => true
      case _ => false
    }

    private def isInfiniteRangeEnd(obj: Any): Boolean = obj match {
      case Array(_, null) => true
      case _ => false
    }

    val transformer: PartialFunction[TreeNode, TreeNode] = {
      case In(_, Seq(param: UnresolvedNamedParameter)) if UndefinedOqlParam.unapply(param) => AlwaysTrue
      case BinaryComparison(_, param: UnresolvedNamedParameter) if UndefinedOqlParam.unapply(param) => AlwaysTrue
      case BinaryComparison(param: UnresolvedNamedParameter, _) if UndefinedOqlParam.unapply(param) => AlwaysTrue

      case BinaryComparison(_, rf: RangeFn) if EmptyRangeCollection.unapply(rf) => AlwaysFalse
      case BinaryComparison(rf: RangeFn, _) if EmptyRangeCollection.unapply(rf) => AlwaysFalse

      // an unbounded range among the values matches everything
      case In(_, list) if list.exists(hasInfiniteRange) => AlwaysTrue
      case EqualTo(_, value) if hasInfiniteRange(value) => AlwaysTrue

      // equality with a limit that is unbounded for every range never holds
      case EqualTo(_, InfiniteRangeLimitAll()) => AlwaysFalse
      case EqualTo(InfiniteRangeLimitAll(), _) => AlwaysFalse

      // inequality with a limit that is unbounded for some range always holds
      case UnequalTo(_, InfiniteRangeLimitAny()) => AlwaysTrue
      case UnequalTo(InfiniteRangeLimitAny(), _) => AlwaysTrue

      // Any value exceeds a missing lower limit, and any value is below a missing upper limit.
      case Greater(_, InfiniteRangeBeginAny()) => AlwaysTrue
      case Less(_, InfiniteRangeEndAny()) => AlwaysTrue

      // No value exceeds an upper limit that is missing for every range, or falls below a lower
      // limit that is missing for every range.
      case Greater(_, InfiniteRangeEndAll()) => AlwaysFalse
      case Less(_, InfiniteRangeBeginAll()) => AlwaysFalse

      case and: And if and.operands.contains(AlwaysFalse) => AlwaysFalse
      // AlwaysTrue operands are dropped; when And.maybeApply builds nothing from the remainder,
      // the And itself counts as AlwaysTrue. Or works the same way with AlwaysFalse.
      case and: And => And.maybeApply(and.operands.filterNot(_ == AlwaysTrue)).getOrElse(AlwaysTrue)
      case or: Or if or.operands.contains(AlwaysTrue) => AlwaysTrue
      case or: Or => Or.maybeApply(or.operands.filterNot(_ == AlwaysFalse)).getOrElse(AlwaysFalse)

      case Not(AlwaysTrue) => AlwaysFalse
      case Not(AlwaysFalse) => AlwaysTrue

      // A WHERE that always holds is removed entirely.
      case sel@Select.WithFrom.AndWhere(_, Where(AlwaysTrue)) =>
        sel.where(None)
      // a condition that never holds is written as "false = true"
      case sel@Select.WithFrom.AndWhere(_, Where(AlwaysFalse)) =>
        sel.where(EqualTo(Literal(false), Literal(true)))
    }
  }

  private[steps] object ApplyWorkarounds {
    def transformer: PartialFunction[TreeNode, TreeNode] = {
      // a null-valued expression becomes a NULL literal
      case ValueExpr(null) => Literal.empty

      // comparisons with a null value become IS NULL / IS NOT NULL checks
      case EqualTo(ValueExpr(null), other) => IsNull(other)
      case EqualTo(other, ValueExpr(null)) => IsNull(other)
      case UnequalTo(ValueExpr(null), other) => IsNotNull(other)
      case UnequalTo(other, ValueExpr(null)) => IsNotNull(other)

      // dates become timestamps, identifiers become their numeric id
      case p: Parameter => p.value match {
        case date: Date => p.copyValue(Timestamp.from(date.toInstant))
        case id: IDravivoIdentifier => p.copyValue(id.toLong)
        case _ => p
      }
    }
  }
}
