package com.dravivo.datastorage.oqltree.transformations

import com.dravivo.datastorage.oqltree.queryplans.QueryPlan
import com.dravivo.datastorage.oqltree.trees.TreeNode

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
  object AnyContext {
    def unapply(context: Any): Boolean = true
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

object Transformer {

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
        case set: Set[_] => set.map(handleElm(_)).asInstanceOf[Any]
        // Maps become lists of key/value pairs, so a rebuilt node receives a List where it had a
        // Map.
        case map: Map[_,_] => map.toList.map(handleElm(_)).asInstanceOf[Any]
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
          cTor.newInstance(params: _*).asInstanceOf[Any]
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
    val nodeInstance = constructor.newInstance(array: _*).asInstanceOf[Node]
    nodeInstance

  }
}

/**
 * Utility functions used by the query compiler to transform type-safe trees.
 * */
trait Transformer {
  import Transformer.nodeMapper
  import TransformerContext._
  import BaseTransformer._

  /**
   * Transform an immutable tree upward from the leaves to the root using a custom context and context-update function
   * @tparam Node The node type of the root of the tree
   * @tparam Context The type of contextual data provided to the rule function.
   * @param node The subject root of the tree to transform
   * @param context The initial context passed to the subject
   * @param contextOp A function to be called when descending or ascending the tree to update the context
   * @param rule The rule (partial function) that describes the transformation.
   * @return A copy of the provided immutable tree of Node transformed per the provided rule
   */
  protected def upTransform[Node <: TreeNode, Context](node: Node, context: Context)
                                                      (contextOp: (TreeNode, Context) => Context)
                                                      (rule: PartialFunction[TransformationData[Context], TreeNode]): Node =
    baseUpTransform(node, context, contextOp, rule)

  /**
   * Transform an immutable tree upward from the leaves to the root using a rule that matches on input and context
   * @tparam Node The node type of the root of the tree
   * @tparam Context The type of contextual data provided to the rule function.
   * @param node The subject root of the tree to transform
   * @param context The initial context passed to the subject
   * @param rule The rule (partial function) that describes the transformation.
   * @return A copy of the provided immutable tree of Node transformed per the provided rule
   */
  protected def upTransform[Node <: TreeNode, Context](node: Node, context: Context)
                                            (rule: PartialFunction[TransformationData[Context], TreeNode]): Node =
    // The identity contextOp gives every node the initial context.
    baseUpTransform(node, context, (_, ctx: Context) => ctx, rule)

  /**
   * Transform an immutable tree upward from the leaves to the root using a custom context and context-update function
   * @tparam Node The node type of the root of the tree
   * @param tree The subject root of the tree to transform
   * @param rule The rule (partial function) that describes the transformation.
   * @return A copy of the provided immutable tree of Node transformed per the provided rule
   */
  protected def upTransform[Node <: TreeNode](tree: Node)(rule: PartialFunction[Node, TreeNode]): Node =
    // The Unit context and NoContext.lift let a plain node rule run through the context-based
    // traversal.
    upTransform(tree, NoContext.init)(NoContext.op)(NoContext.lift(rule))

  /**
   * Transform an immutable tree downward from the root to the leaves using a custom context and context-update function
   * @tparam Node The node type of the root of the tree
   * @tparam Context The type of contextual data provided to the rule function.
   * @param node The subject root of the tree to transform
   * @param context The initial context passed to the subject
   * @param contextOp A function to be called when descending or ascending the tree to update the context
   * @param rule The rule (partial function) that describes the transformation.
   * @return A copy of the provided immutable tree of Node transformed per the provided rule
   */
  protected def downTransform[Node <: TreeNode, Context](node: Node, context: Context)
                                                      (contextOp: (TreeNode, Context) => Context)
                                                      (rule: PartialFunction[TransformationData[Context], TreeNode]): Node =
    baseDownTransform(node, context, contextOp, rule)

  /**
   * Transform an immutable tree downward from the root to the leaves using a rule that matches on input and context
   * @tparam Node The node type of the root of the tree
   * @tparam Context The type of contextual data provided to the rule function.
   * @param node The subject root of the tree to transform
   * @param context The initial context passed to the subject
   * @param rule The rule (partial function) that describes the transformation.
   * @return A copy of the provided immutable tree of Node transformed per the provided rule
   */
  protected def downTransform[Node <: TreeNode, Context](node: Node, context: Context)
                                                      (rule: PartialFunction[TransformationData[Context], TreeNode]): Node =
    // The identity contextOp gives every node the initial context.
    baseDownTransform(node, context, (_, ctx: Context) => ctx, rule)

  /**
   * Transform an immutable tree downward from the root to the leaves using a custom context and context-update function
   * @tparam Node The node type of the root of the tree
   * @param tree The subject root of the tree to transform
   * @param rule The rule (partial function) that describes the transformation.
   * @return A copy of the provided immutable tree of Node transformed per the provided rule
   */
  protected def downTransform[Node <: TreeNode](tree: Node)(rule: PartialFunction[Node, TreeNode]): Node =
    downTransform(tree, NoContext.init)(NoContext.op)(NoContext.lift(rule))

}
