package com.dravivo.datastorage.oqltree.transformations

import com.dravivo.datastorage.oqltree.errors.TreeNodeException
import com.dravivo.datastorage.oqltree.trees.TreeNode
import com.dravivo.datastorage.oqltree.types.DataType

import scala.reflect.ClassTag

object Transformations {
  case class TransformationData[A](subject: A, context: List[TreeNode])

  case object In {
    def unapply[A](td: TransformationData[A]): Option[(A, List[TreeNode])] =
      Some(td.subject, td.context)
  }

  abstract protected class BoolExtractor(extractor: PartialFunction[TreeNode, Boolean]) {
    private val lifted = extractor.lift

    protected def hasMatch(tn: TreeNode): Boolean = {
      val matched = lifted(tn)
      // An undefined extractor case counts as no match, the same as one returning false.
      matched.isDefined && matched.get
    }
  }

  /*
   * Using these extractors, we can select a transformation based on the current context.
   * Implemented as case class, supporting different extractors for each ContextHas clause.
   * e.g. ContextHas{case Join(_, _) => true}
   */
  case class ContextHas(extractor: PartialFunction[TreeNode, Boolean]) extends BoolExtractor(extractor) {

    /**
     * Fails on an empty context, so this never matches at the root node.
     */
    def unapply(context: List[TreeNode]): Boolean = context.exists(hasMatch)
  }

  case class ContextHasNot(extractor: PartialFunction[TreeNode, Boolean]) extends BoolExtractor(extractor) {

    /**
     * Matches on an empty context, so a rule guarded by this also fires at the root.
     */
    def unapply(context: List[TreeNode]): Boolean = !context.exists(hasMatch)
  }

  /*
   * Always matches, regardless of the context.
   */
  object AnyContext {
    /**
     * Because this always matches, a wrapped rule's only condition is its own isDefinedAt.
     */
    def unapply(context: List[TreeNode]): Boolean = true
  }
}

trait Transformer[A <: TreeNode, B <: TreeNode] {
  import Transformations._

  /**
   * Shorthand for [[down]], which indicates that top-down transformation is the default.
   *
   * @param rule the rule to be applied to every node in the tree.
   * @return
   */
  final def apply(rule: PartialFunction[A, A]): B = {
    down(rule)
  }

  /**
   * Apply a [[PartialFunction]] to every node in the tree. The [[PartialFunction]]
   * takes and returns a [[TreeNode]] of the type on which this method is called
   * (`A`).
   *
   * @param rule a [[PartialFunction]] used to transform the tree.
   *             Has type `A => A`
   * @return a new tree with any transformations that matched `rule`
   *         applied to every node once. Has type `B`.
   */
  final def down(rule: PartialFunction[A, A]): B = {
    downWithContext(pfWrapper(rule))
  }

  /*
   * Shorthand for upWithContext(pfWrapper(rule))
   */
  final def up(rule: PartialFunction[A, A]): B = {
    upWithContext(pfWrapper(rule))
  }

  final def downWithContext(rule: PartialFunction[TransformationData[A], A]): B = {
    // Transformation starts at the root with an empty context stack.
    doDownWithContext(Nil)(rule)
  }

  final def upWithContext(rule: PartialFunction[TransformationData[A], A]): B = {
    doUpWithContext(Nil)(rule)
  }

  /**
   * Implementation helper to enable top-down transformation of the [[TreeNode]]s in this [[Transformer]].
   * Any implementation should apply the top-down transformation of `rule` to the given `stack` of [[TreeNode]]s.
   * The [[Transformer]] itself has no knowledge of the tree topology and is therefore not in a position to
   * traverse its nodes. Instead, for each subtree and child, this method should be called recursively, passing
   * in the updated stack.
   *
   * @param stack the stack of [[TreeNode]]s to which `rule` hasn't been applied yet.
   * @param rule  the rule chain that hasn't been applied yet.
   * @return the tree on which this [[Transformer]] operates, potentially transformed by `rule`.
   */
  protected def doDownWithContext(stack: List[TreeNode])(rule: PartialFunction[TransformationData[A], A]): B

  /**
   * Similar to [[doDownWithContext]], this is part of the implementation of the [[Transformer]], and is a mirror
   * image of that method, but for bottom-up recursion of the tree.
   *
   * @param stack the stack of [[TreeNode]]s to which `rule` hasn't been applied yet.
   * @param rule  the rule chain that hasn't been applied yet.
   * @return the tree on which this [[Transformer]] operates, potentially transformed by `rule`.
   */
  protected def doUpWithContext(stack: List[TreeNode])(rule: PartialFunction[TransformationData[A], A]): B

  /**
   * Calls a rule on a node.
   *
   * @param a    the node on which the rule is called.
   * @param rule the rule to call `a` on.
   * @return `a` if the rule is not defined for it or the result equals it, otherwise the
   *         transformed [[TreeNode]] is returned.
   */
  protected final def applyRule(a: A, rule: PartialFunction[A, A]): A = {
    val newNode = rule.applyOrElse(a, identity[A])
    // Returning the original instance when nothing changed keeps reference identity, so callers
    // can skip rebuilding parents.
    if(newNode fastEquals a) {
      a
    } else {
      newNode
    }
  }

  protected final def applyRule(a: A, context: List[TreeNode], rule: PartialFunction[TransformationData[A], A]): A = {
    // A rule not defined for this subject and context leaves the subject unchanged.
    val newNode = rule.applyOrElse(TransformationData(a, context), (_: TransformationData[A]).subject)
    if(newNode fastEquals a) {
      a
    } else {
      newNode
    }
  }

  /**
   * Wraps a `rule` [[PartialFunction]] in another [[PartialFunction]] that will match only
   * if the wrapped version's [[PartialFunction.isDefinedAt]] is true __and__ the `context`
   * parameter matches `AnyContext`.
   *
   * @param rule the [[PartialFunction]] to wrap.
   * @return a wrapped [[PartialFunction]], accepting the subject and context on
   *         which `rule` operates.
   */
  final protected def pfWrapper(rule: PartialFunction[A, A]): PartialFunction[TransformationData[A], A] = {
    // The guard calls isDefinedAt and the body calls the rule again, so a rule's pattern and guard
    // run twice on a match.
    case In(a, AnyContext()) if rule.isDefinedAt(a) => rule(a)
  }

}

object Transformer {
  def nodeMapper[A <: TreeNode](node: A)(pf: PartialFunction[Any, AnyRef])(implicit tag: ClassTag[A]): A = {
    // Only set when a TreeNode is replaced, even one nested in an Option, Map or collection. A
    // changed non-TreeNode argument alone does not trigger a copy.
    var changed = false // Keeps track of whether the node was actually modified

    def baseTransform: PartialFunction[Any, AnyRef] = {
      case opt: Some[_] => Some(recursiveTransform(opt.get))
      // Forcing the view evaluates recursiveTransform once, now, so changed is set before it is
      // checked and the function is not re-run on each lookup.
      case m: Map[_, _] => m.mapValues(recursiveTransform).view.force
      // Checked before Traversable so a DataType is never mapped element by element.
      case arg: DataType => arg
      case arg: Traversable[_] => arg.map(recursiveTransform)
      // None and other values pass through unchanged.
      case arg: AnyRef => arg
      // A null argument does not match the AnyRef pattern, so it needs its own case.
      case null => null
    }

    def recursiveTransform(arg: Any): AnyRef = {
      val original = arg
      val newTreeNode: AnyRef = pf.applyOrElse(arg, baseTransform)

      (original, newTreeNode) match {
        // A result that fastEquals the original keeps the original instance and does not mark the
        // node changed.
        case (orig: TreeNode, result: TreeNode) => if (result fastEquals orig) {
          orig
        } else {
          changed = true
          result
        }
        case (_, other) => other
      }
    }

    // Element order follows productElement, which for a case class is constructor parameter order.
    val newArgs = mapProductIterator(node)(recursiveTransform)

    if (changed) {
      makeCopy(node, newArgs) // The node has changed, and the map must be rebuilt
    } else {
      node // If the transformation leaves these nodes unchanged, the prior node can be directly returned
    }
  }

  /**
   * Maps `f` over the elements of `product` by index, without going through productIterator.
   *
   * @param product the Product whose elements are mapped
   * @param f       the function applied to every element
   * @tparam B anything
   * @return an Array of type B, holding `f` applied to each element of the product
   */
  private def mapProductIterator[B: ClassTag](product: Product)(f: Any => B): Array[B] = {
    // ClassTag is required to allocate an Array[B] at runtime.
    val arr = Array.ofDim[B](product.productArity)
    var i = 0
    while(i < arr.length) {
      arr(i) = f(product.productElement(i))
      i += 1
    }
    arr
  }

  /**
   * Creates a copy of the specified node, using the public constructor with the most parameters and passing it
   * the provided array of the values of the new arguments.
   *
   * @param node    the [[TreeNode]] to base the copy on
   * @param newArgs all new arguments for the replicate
   * @return a replicate of node with replaced child nodes
   */
  private def makeCopy[A <: TreeNode](node: A, newArgs: Array[AnyRef])(implicit tag: ClassTag[A]): A = {
    // Zero-argument constructors are skipped. The longest remaining constructor must accept
    // newArgs in product order, or the call fails.
    val ctors = node.getClass.getConstructors.filter(_.getParameterTypes.nonEmpty)
    if(ctors.isEmpty) {
      throw new TreeNodeException(node,
        s"No valid constructor for ${node.nodeName}")
    }

    val defaultCtor = ctors.maxBy(_.getParameterTypes.length)
    try {
      defaultCtor.newInstance(newArgs: _*).asInstanceOf[A]
    } catch {
      // Only argument mismatches are wrapped. Other reflection errors, such as a throwing
      // constructor, propagate unchanged.
      case e: java.lang.IllegalArgumentException =>
        throw new TreeNodeException(node,
          s"""
             |Failed to copy node.
             |Is otherCopyArgs specified correctly for ${node.nodeName}.
             |Exception message: ${e.getMessage}
             |ctor: $defaultCtor?
             |args: ${newArgs.mkString(", ")}
           """.stripMargin)
    }
  }
}
