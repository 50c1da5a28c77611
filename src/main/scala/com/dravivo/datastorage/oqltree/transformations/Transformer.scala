package com.dravivo.datastorage.oqltree.transformations

import com.dravivo.datastorage.oqltree.errors.TreeNodeException
import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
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
   * Lets a rule follow empty parentheses, as in `x.transform() { rule }`.
   */
  final def apply(): this.type = this

  /**
   * Top-down, with the rule matching on the node and its ancestors, nearest first, as a
   * [[TransformerContext.HierarchyContext]].
   */
  final def withContext(rule: PartialFunction[TransformerContext.HierarchyContext.Type, TreeNode]): B =
    withCustomContext(TransformerContext.HierarchyContext.init, TransformerContext.HierarchyContext.op)(rule)

  /**
   * Top-down, with the rule matching on the node and a context of its own: the root sees `init`,
   * and the context of each child is `contextOp` of its parent and the parent's context.
   */
  final def withCustomContext[C](init: C, contextOp: (TreeNode, C) => C)
                                (rule: PartialFunction[TransformerContext.TransformationData[C], TreeNode]): B = {
    // The ancestor lists of siblings are one shared list, so each node's context is computed once.
    val contexts = new java.util.IdentityHashMap[List[TreeNode], C]()
    def contextOf(stack: List[TreeNode]): C = stack match {
      case Nil => init
      case node :: ancestors =>
        if (!contexts.containsKey(stack)) contexts.put(stack, contextOp(node, contextOf(ancestors)))
        contexts.get(stack)
    }
    downWithContext {
      case In(a, stack) if rule.isDefinedAt(TransformerContext.TransformationData(a, contextOf(stack))) =>
        rule(TransformerContext.TransformationData(a, contextOf(stack))).asInstanceOf[A]
    }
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
  protected[oqltree] def doDownWithContext(stack: List[TreeNode])(rule: PartialFunction[TransformationData[A], A]): B

  /**
   * Similar to [[doDownWithContext]], this is part of the implementation of the [[Transformer]], and is a mirror
   * image of that method, but for bottom-up recursion of the tree.
   *
   * @param stack the stack of [[TreeNode]]s to which `rule` hasn't been applied yet.
   * @param rule  the rule chain that hasn't been applied yet.
   * @return the tree on which this [[Transformer]] operates, potentially transformed by `rule`.
   */
  protected[oqltree] def doUpWithContext(stack: List[TreeNode])(rule: PartialFunction[TransformationData[A], A]): B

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
  import TransformerContext.TransformationData

  /**
   * What a traversal hands to [[TreeNode.mapChildren]]: the rewrite of one child subtree.
   */
  type Rule = TreeNode => TreeNode

  /**
   * Gives the context of a node's children from the node and its own context.
   */
  type ContextOp[A] = (TreeNode, A) => A

  /**
   * The rewrite of one child subtree, given the context that the child sees.
   */
  type ContextRule[A] = (TreeNode, A) => TreeNode

  /**
   * The node rewritten by the rule; the rule has to keep the node's type.
   */
  def transformNode[T <: TreeNode](node: T, rule: Rule): T = rule(node).asInstanceOf[T]

  /**
   * The node rewritten by the rule in the given context, which is the context this node sees; the
   * contextOp comes along for the rule's own descent.
   */
  def transformNode[T <: TreeNode, A](node: T, context: A, contextOp: ContextOp[A], rule: ContextRule[A]): T =
    rule(node, context).asInstanceOf[T]

  def transformSeq[T <: TreeNode](nodes: List[T], rule: Rule): List[T] = nodes.map(transformNode(_, rule))

  def transformSeq[T <: TreeNode, A](nodes: List[T], context: A, contextOp: ContextOp[A], rule: ContextRule[A]): List[T] =
    nodes.map(transformNode(_, context, contextOp, rule))

  def transformOption[T <: TreeNode](node: Option[T], rule: Rule): Option[T] = node.map(transformNode(_, rule))

  def transformOption[T <: TreeNode, A](node: Option[T], context: A, contextOp: ContextOp[A], rule: ContextRule[A]): Option[T] =
    node.map(transformNode(_, context, contextOp, rule))

  def nodeMapper[A <: TreeNode with Singleton](node: A)(pf: PartialFunction[Any, AnyRef])(implicit tag: ClassTag[A]): A = {
    // Only set when a TreeNode is replaced, even one nested in an Option, Map or collection. A
    // changed non-TreeNode argument alone does not trigger a copy.
    var changed = false // Keeps track of whether the node was actually modified

    def baseTransform: PartialFunction[Any, AnyRef] = {
      case opt: Some[_] => Some(recursiveTransform(opt.get))
      // Building the map evaluates recursiveTransform once, now, so changed is set before it is
      // checked and the function is not re-run on each lookup.
      case m: Map[_, _] => m.view.mapValues(recursiveTransform).toMap
      // Checked before Traversable so a DataType is never mapped element by element.
      case arg: DataType => arg
      case arg: Traversable[_] => arg.map(recursiveTransform)
      // None and other values pass through unchanged.
      case arg: AnyRef => arg
      // A null argument does not match the AnyRef pattern, so it needs its own case.
      case null => null
    }

    def recursiveTransform(arg: Any): AnyRef = {
      val newTreeNode: AnyRef = pf.applyOrElse(arg, baseTransform)

      (arg, newTreeNode) match {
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

  /**
   * Special purpose utility function for mapping children of a node
   */
  private[transformations] def nodeMapper[Node <: TreeNode](node: Node, rule: TreeNode => TreeNode): Node = {
    var changed = false
    // Any child result that is not fastEquals to the input marks the node for rebuilding.
    def nodeRule(node: TreeNode): TreeNode = {
      val result = rule(node)
      if (!(result fastEquals node)) changed = true
      result
    }
    def handleElm(elm: Any): Any = {
      elm match {
        case treeNode: TreeNode => nodeRule(treeNode)
        // Tuples and options count as changed only when a part is no longer the same reference.
        case mapTuple: (_, _) =>
          val newKey = handleElm(mapTuple._1)
          val newValue = handleElm(mapTuple._2)
          if (!(newKey.asInstanceOf[AnyRef] eq mapTuple._1.asInstanceOf[AnyRef]) || !(newValue.asInstanceOf[AnyRef] eq mapTuple._2.asInstanceOf[AnyRef])) changed = true
          (newKey, newValue)
        case Some(value: Any) =>
          val newSomething = handleElm(value)
          if (!(newSomething.asInstanceOf[AnyRef] eq value.asInstanceOf[AnyRef])) changed = true
          Some(newSomething)
        // Set results are not compared, so a set alone never marks the node changed.
        case set: Set[_] => set.map(handleElm(_))
        // Maps become lists of key/value pairs, so a rebuilt node receives a List where it had a
        // Map.
        case map: Map[_,_] => map.toList.map(handleElm(_))
        case seq: Traversable[_] => {
          val newVal = seq.map(handleElm(_))

          //Delayed value definition is to prevent the need for a larger refactor (making nodeRule an object which needs to keep track of the state)
          //Using a var within a map results in compile time warnings as that is discouraged, so that is the main reason for this delayed eval.
          lazy val zipped = seq.toList zip newVal
          // The comparison is skipped once something already changed. A size difference or any
          // element that is not the same reference sets the flag.
          if (changed == false) {
              lazy val pair = zipped.find(x => x._1.asInstanceOf[AnyRef] ne x._2.asInstanceOf[AnyRef])
              changed = changed || zipped.size != newVal.size || pair.nonEmpty
          }
          seq match {
            case _ if changed => newVal
            case _ => seq
          }
        }
        case None => None
        case nil: Nil.type => Nil
        case product: Product =>
          changed = false //fast-fail the product, since changed will never be used since we rely on case class reflection
          //IRL product's are case classes
          val cTor = product.getClass.getConstructors.apply(0)
          val params = product.productIterator.map(handleElm(_)).toArray
          cTor.newInstance(params: _*)
        case _ => elm
      }
    }

    val array = node.productIterator.toArray
    array.map(handleElm(_))
    // An unchanged node is returned as the same instance, so callers can compare with eq.
    if (!changed)
      return node

    // The node class must have a single public constructor whose parameters follow productIterator
    // order.
    val constructor = node.getClass.getConstructors.apply(0)
    constructor.newInstance(array: _*).asInstanceOf[Node]

  }
}

object TransformerContext {
  case class TransformationData[Context](subject: TreeNode, context: Context)

  object NoContext {
    type Type = TransformationData[Unit]

    val init: Unit = ()

    val op: (TreeNode, Unit) => Unit = (_, _) => ()

    def lift(rule: PartialFunction[TreeNode, TreeNode]): PartialFunction[Type, TreeNode] = {
      // The guard forwards definedness, so applyRule leaves nodes the plain rule ignores
      // untouched.
      case TransformationData(sub, _) if rule.isDefinedAt(sub) =>
        rule(sub)
    }
  }

  object HierarchyContext {

    type Type = TransformationData[List[TreeNode]]
    val init: List[TreeNode] = Nil
    /**
     * Prepends each visited node, so the head is the nearest ancestor. The root sees Nil and its
     * children see List(root).
     */
    val op: (TreeNode, List[TreeNode]) => List[TreeNode] = _ :: _

    sealed trait ContextVerifier {
      def unapply(context: List[TreeNode]): Boolean
    }

    protected abstract class BoolExtractor(extractor: PartialFunction[TreeNode,Boolean]) {
      private val lifted = extractor.lift

      /**
       * A node the extractor is not defined for counts as false. So ContextHasNot holds when no
       * node matches, including on an empty context.
       */
      protected def hasMatch(tn: TreeNode) =
        lifted(tn).getOrElse(false)
    }

    case class ContextHas(extractor: PartialFunction[TreeNode,Boolean]) extends BoolExtractor(extractor) with ContextVerifier  {
      def unapply(context: List[TreeNode]) = context.exists(hasMatch)
    }

    case class ContextHasNot(extractor: PartialFunction[TreeNode,Boolean]) extends BoolExtractor(extractor) with ContextVerifier  {
      def unapply(context: List[TreeNode]) = !context.exists(hasMatch)
    }

    /**
     * Only the closest QueryPlan in the ancestor list decides. Plans further up are never
     * inspected, and an empty list or one without a plan gives false.
     */
    case class NearestPlanIs(extractor: PartialFunction[TreeNode,Boolean]) extends BoolExtractor(extractor) with ContextVerifier {
      def unapply(context: List[TreeNode]): Boolean = context match {
        case (qp: QueryPlan) :: tail => hasMatch(qp)
        case node :: tail => unapply(tail)
        case Nil => false
      }
    }

    /**
     * This is the exact complement of NearestPlanIs, so a list without any QueryPlan gives true.
     */
    case class NearestPlanIsNot(extractor: PartialFunction[TreeNode,Boolean]) extends BoolExtractor(extractor) with ContextVerifier {
      def unapply(context: List[TreeNode]): Boolean = context match {
        case (qp: QueryPlan) :: tail => !hasMatch(qp)
        case node :: tail => unapply(tail)
        case Nil => true
      }
    }
  }

  /**
   * Extracts the subject and the context of a transformation.
   */
  case object In {
    /**
     * The Some return type tells the pattern matcher this extractor never fails.
     */
    def unapply[Context](td: TransformationData[Context]): Some[(TreeNode, Context)] = Some((td.subject, td.context))
  }

  /**
   * Allows two patterns to be matched against the same value.
   */
  object && {
    /**
     * Auto-tupling turns this into Some((obj, obj)), so both sides of `a && b` match the same
     * value.
     */
    def unapply[A](obj: A) = Some(obj, obj)
  }

  /**
   * Matches any context.
   */
  object AnyContext extends HierarchyContext.ContextVerifier {
    def unapply(context: List[TreeNode]): Boolean = true
  }

}

object BaseTransformer {
  import Transformer.nodeMapper
  import TransformerContext.TransformationData

  /**
   * Builds TransformationData twice and matches the rule twice. The cast is unchecked because Node
   * is erased, so a rule that returns another node class only fails later, where the result is
   * used as Node.
   */
  private def applyRule[Node <: TreeNode, Context](node: Node, context: Context, rule: PartialFunction[TransformationData[Context], TreeNode]): Node = {
    (if (rule.isDefinedAt(TransformationData(node, context))) {
      val newNode = rule(TransformationData(node, context))
      // Returns the original instance when the result is fastEquals to it, so the reference checks
      // in nodeMapper see no change and the subtree is shared.
      if (newNode fastEquals node) node else newNode
    } else node).asInstanceOf[Node]
  }

  private def mapChildren[Node <: TreeNode](node: Node)(f: TreeNode => TreeNode) : Node = nodeMapper(node, f)

  private[transformations] def baseUpTransform[Node <: TreeNode, Context](node: Node,
                                                                          context: Context,
                                                                          contextOp: (TreeNode, Context) => Context,
                                                                          rule: PartialFunction[TransformationData[Context], TreeNode]): Node =
    // Children are rewritten first, with a context that already includes this node. The rule then
    // sees the rebuilt node with the context of its parent chain only.
    applyRule(
        mapChildren(node)(baseUpTransform(_, contextOp(node, context), contextOp, rule)),
      context,
      rule)

  private[transformations] def baseDownTransform[Node <: TreeNode, Context](node: Node,
                                                                            context: Context,
                                                                            contextOp: (TreeNode, Context) => Context,
                                                                            rule: PartialFunction[TransformationData[Context], TreeNode]): Node =
    // The rule runs before the descent, so children come from the rewritten node. Their context is
    // still built from the node as it was before the rule.
    mapChildren(applyRule(node, context, rule))(
      baseDownTransform(_, contextOp(node, context), contextOp, rule))

}

