package com.dravivo.datastorage.oqltree.trees

import com.dravivo.datastorage.oqltree.transformations.Transformations.TransformationData
import com.dravivo.datastorage.oqltree.transformations.Transformer
import com.dravivo.datastorage.oqltree.transformations.Transformer.{ContextOp, ContextRule, Rule}

/**
 * A node of an immutable query or expression tree.
 *
 * Nodes are rebuilt, never changed: [[mapChildren]] gives a copy with every child passed through a
 * rule, and [[transform]] walks the whole tree with it. Classes whose constructor holds more than
 * their children override both forms of mapChildren; the default copies the node through its
 * constructor.
 */
trait TreeNode extends Product {

  /**
   * The direct child nodes; by default the tree nodes among the constructor arguments, also inside
   * options and collections.
   */
  def children: Seq[TreeNode] = productIterator.flatMap(TreeNode.treeNodes).toSeq

  /**
   * A copy of this node with each child replaced by the result of the rule on it.
   */
  def mapChildren(rule: Rule): TreeNode = Transformer.nodeMapper(this) { case child: TreeNode => rule(child) }

  /**
   * As [[mapChildren]], with the context that the children of this node see.
   */
  def mapChildren[A](context: A, contextOp: ContextOp[A], rule: ContextRule[A]): TreeNode = mapChildren(rule(_, context))

  def nodeName: String = getClass.getSimpleName.stripSuffix("$")

  def simpleString: String = toString

  /**
   * The same instance, or an equal one; transformations keep the original when a rule gives this.
   */
  def fastEquals(other: TreeNode): Boolean = (this eq other) || this == other

  def containsChild(node: TreeNode): Boolean = children.contains(node)

  /**
   * Rewrites this tree with a rule on every node, top-down by default. The context of a node is the
   * list of its ancestors, nearest first.
   */
  def transform: Transformer[TreeNode, this.type] = new Transformer[TreeNode, this.type] {

    override protected[oqltree] def doDownWithContext(stack: List[TreeNode])
                                                     (rule: PartialFunction[TransformationData[TreeNode], TreeNode]): TreeNode.this.type = {
      val childStack = TreeNode.this :: stack
      applyRule(TreeNode.this, stack, rule)
        .mapChildren(_.transform.doDownWithContext(childStack)(rule))
        .asInstanceOf[TreeNode.this.type]
    }

    override protected[oqltree] def doUpWithContext(stack: List[TreeNode])
                                                   (rule: PartialFunction[TransformationData[TreeNode], TreeNode]): TreeNode.this.type = {
      val childStack = TreeNode.this :: stack
      applyRule(TreeNode.this.mapChildren(_.transform.doUpWithContext(childStack)(rule)), stack, rule)
        .asInstanceOf[TreeNode.this.type]
    }
  }

  /**
   * Every node of the tree, this one first, then the children depth first.
   */
  private def nodes: Iterator[TreeNode] = Iterator.single(this) ++ children.iterator.flatMap(_.nodes)

  def foreach(f: TreeNode => Unit): Unit = nodes.foreach(f)

  /**
   * Visits the children before their parent.
   */
  def foreachUp(f: TreeNode => Unit): Unit = {
    children.foreach(_.foreachUp(f))
    f(this)
  }

  def collect[B](pf: PartialFunction[TreeNode, B]): Seq[B] = nodes.collect(pf).toSeq

  def collectFirst[B](pf: PartialFunction[TreeNode, B]): Option[B] = nodes.collectFirst(pf)

  def find(f: TreeNode => Boolean): Option[TreeNode] = nodes.find(f)

  def exists(f: TreeNode => Boolean): Boolean = nodes.exists(f)

  def forall(f: TreeNode => Boolean): Boolean = nodes.forall(f)

  def flatMap[B](f: TreeNode => IterableOnce[B]): Seq[B] = nodes.flatMap(f).toSeq
}

object TreeNode {
  private def treeNodes(element: Any): Iterable[TreeNode] = element match {
    case node: TreeNode => List(node)
    case option: Option[_] => option.toList.flatMap(treeNodes)
    case elements: Iterable[_] => elements.flatMap(treeNodes)
    case _ => Nil
  }
}
