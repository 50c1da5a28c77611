package com.dravivo.datastorage.handler

/**
 * Pipes a value through the steps of query handling: `a ~> step` applies the step. On an Either
 * the step applies to a Right, and a step that gives an Either can turn it into a Left.
 */
object QueryTransformationDSL {

  implicit class Pipe[A](a: A) {
    def ~>[B](f: A => B): B = f(a)
  }

  implicit class EitherPipe[L, A](e: Either[L, A]) {
    def ~>[L2 >: L, B](f: A => Either[L2, B]): Either[L2, B] = e.flatMap(f)

    def ~>[B](f: A => B)(implicit d: DummyImplicit): Either[L, B] = e.map(f)
  }

  /**
   * The value, or None when it is null.
   */
  def inject[A](a: A): Option[A] = Option(a)
}
