package com.dravivo.datastorage.modelresolver.impl

object ItemResolver {
  /**
   * Always throws; the Nothing type lets callers use it in any expression.
   */
  def parserDefinitionError(msg: String): Nothing =
    throw new IllegalStateException(msg)

  /**
   * A reading of a path: items in sequence (`a / b`) or alternative readings (`a || b`). Folding
   * it over a state takes each item's step in turn; an alternative gives the first reading that
   * does not fail.
   */
  sealed trait Item {
    def /(next: Item): Item

    def ||(other: Item): Item = Alternative(this, other)

    def fold[S <: ItemFoldable[S]](init: S)(pf: PartialFunction[(Item, S), S]): S = steps(init, 0, pf)._1

    /**
     * The state after this item and the number of steps taken without failing.
     */
    protected[ItemResolver] def steps[S <: ItemFoldable[S]](state: S, done: Int, pf: PartialFunction[(Item, S), S]): (S, Int)

    protected[ItemResolver] def step[S <: ItemFoldable[S]](state: S, pf: PartialFunction[(Item, S), S]): S =
      pf.applyOrElse((this, state), (_: (Item, S)) => parserDefinitionError(s"No step for item $this"))
  }

  /**
   * An item that can be followed by one more item, its child.
   */
  trait SingleChildItem extends Item {
    def child: Option[Item]

    protected def append(next: Item): Item

    override def /(next: Item): Item = append(child.fold(next)(_ / next))

    override protected[ItemResolver] def steps[S <: ItemFoldable[S]](state: S, done: Int, pf: PartialFunction[(Item, S), S]): (S, Int) = {
      val next = step(state, pf)
      if (isFailure(next)) (next, done)
      else child.fold((next, done + 1))(_.steps(next, done + 1, pf))
    }
  }

  /**
   * An item that ends a path.
   */
  trait LeafItem extends Item {
    override def /(next: Item): Item = parserDefinitionError(s"Item $this can't be followed by $next")

    override protected[ItemResolver] def steps[S <: ItemFoldable[S]](state: S, done: Int, pf: PartialFunction[(Item, S), S]): (S, Int) = {
      val next = step(state, pf)
      (next, if (isFailure(next)) done else done + 1)
    }
  }

  /**
   * The target entity of the association before it.
   */
  case object Target extends LeafItem

  trait Failure

  trait FailWithReason extends Failure {
    def reason: String
  }

  /**
   * A reading that fails; a failure followed by anything is still that failure.
   */
  trait FailureItem extends LeafItem with Failure {
    override def /(next: Item): Item = this

    override protected[ItemResolver] def steps[S <: ItemFoldable[S]](state: S, done: Int, pf: PartialFunction[(Item, S), S]): (S, Int) =
      (state.fail(this), done)
  }

  case object Fail extends FailureItem

  case class Fail(reason: String) extends FailureItem with FailWithReason

  /**
   * The first reading that does not fail; when both fail, the failure of the one that took more
   * steps, and on a tie both reasons.
   */
  case class Alternative(first: Item, second: Item) extends Item {
    override def /(next: Item): Item = Alternative(first / next, second / next)

    override protected[ItemResolver] def steps[S <: ItemFoldable[S]](state: S, done: Int, pf: PartialFunction[(Item, S), S]): (S, Int) = {
      val (s1, n1) = first.steps(state, done, pf)
      if (!isFailure(s1)) (s1, n1)
      else {
        val (s2, n2) = second.steps(state, done, pf)
        if (!isFailure(s2) || n2 > n1) (s2, n2)
        else if (n1 > n2) (s1, n1)
        else (s1, s2) match {
          case (f1: FailWithReason, f2: FailWithReason) => (state.fail(Fail(s"${f1.reason}; ${f2.reason}")), n1)
          case (_: FailWithReason, _) => (s1, n1)
          case _ => (s2, n2)
        }
      }
    }
  }

  /**
   * A state that items can be folded over; failed states are Failures.
   */
  trait ItemFoldable[S] {
    def fail(f: Failure): S
  }

  private def isFailure(state: Any): Boolean = state.isInstanceOf[Failure]
}
