package com.dravivo.datastorage.oqltree

import scala.collection.mutable.ListBuffer

/**
 * Writes nodes as query text through the `q"…"` interpolator:
 *  - an Option argument is written as its value, or as nothing when it is None;
 *  - text between `[` and `]` is an optional part, left out when an argument in it is None or an
 *    empty list;
 *  - a list argument is written with its elements separated by spaces, or by ", " when a comma
 *    stands right before it, as in `q"GROUP BY ,$projections"`;
 *  - a backtick right before an argument marks a name, which is written as it is.
 */
trait OqlWriter {
  implicit class OqlInterpolator(stringContext: StringContext) {
    def q(args: Any*): String = OqlWriter.write(stringContext.parts, args)
  }
}

object OqlWriter {
  private sealed trait Piece
  private case class Text(text: String) extends Piece
  private case class Argument(value: Any, separator: String) extends Piece
  private case class Optional(pieces: List[Piece]) extends Piece

  private def write(parts: Seq[String], args: Seq[Any]): String = {
    val open = ListBuffer(ListBuffer.empty[Piece])
    val text = new StringBuilder

    def flushText(): Unit = if (text.nonEmpty) {
      open.last += Text(text.toString)
      text.clear()
    }

    parts.zipWithIndex.foreach { case (part, i) =>
      part.foreach {
        case '[' =>
          flushText()
          open += ListBuffer.empty[Piece]
        case ']' if open.size > 1 =>
          flushText()
          val pieces = open.remove(open.size - 1).toList
          open.last += Optional(pieces)
        case c => text += c
      }
      if (i < args.size) {
        val separator = args(i) match {
          case _: Iterable[_] if text.endsWith(",") => text.setLength(text.length - 1); ", "
          case _ => " "
        }
        if (text.endsWith("`")) text.setLength(text.length - 1)
        flushText()
        open.last += Argument(args(i), separator)
      }
    }
    flushText()
    while (open.size > 1) {
      val pieces = open.remove(open.size - 1).toList
      open.last += Optional(pieces)
    }
    render(open.head.toList)
  }

  private def isEmpty(value: Any): Boolean = value match {
    case None => true
    case values: Iterable[_] => values.isEmpty
    case _ => false
  }

  private def render(value: Any, separator: String): String = value match {
    case None => ""
    case Some(v) => render(v, separator)
    case values: Iterable[_] => values.map(render(_, separator)).mkString(separator)
    case v => String.valueOf(v)
  }

  private def render(pieces: List[Piece]): String = pieces.map {
    case Text(text) => text
    case Argument(value, separator) => render(value, separator)
    case Optional(inner) if inner.exists { case Argument(value, _) => isEmpty(value); case _ => false } => ""
    case Optional(inner) => render(inner)
  }.mkString
}
