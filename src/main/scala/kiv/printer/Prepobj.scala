package kiv.printer

/**
 * The prepared layout of an object: text pieces, optional line breaks grouped in blocks, and
 * context marks. A Prepenv prepares it (one prep_xxx per construct) and then breaks it into lines
 * of at most the line width (see Prepenv.print).
 *
 * flatlen is the length of the object printed on one line (every break as blanks); text that
 * holds a newline counts as too long for any line, so its block always breaks.
 */
sealed abstract class Prepobj {
  def flatlen: Int
}

/** A piece of text that is never broken. */
case class Pstring(str: String) extends Prepobj {
  val flatlen: Int = if (str.indexOf('\n') >= 0) Prepobj.infinite else str.length
}

/**
 * An optional line break: blanks spaces when the block fits on the line, otherwise a newline
 * indented to the block's indentation plus offset. A forced break always gives a newline.
 */
case class Pbreak(blanks: Int, offset: Int, forced: Boolean = false) extends Prepobj {
  val flatlen: Int = if (forced) Prepobj.infinite else blanks
}

/**
 * A block of parts. Its breaks are taken relative to the column where the block starts plus indent.
 * A consistent block breaks at all its breaks once it does not fit on the line, an inconsistent
 * one only where the next piece does not fit.
 */
case class Pblock(indent: Int, consistent: Boolean, parts: List[Prepobj]) extends Prepobj {
  val flatlen: Int = parts.foldLeft(0)((n, p) => if (n >= Prepobj.infinite || p.flatlen >= Prepobj.infinite) Prepobj.infinite else n + p.flatlen)
}

/**
 * Marks the text of body as the part reached by path from the surrounding mark; printing with
 * a context builds a tree of these marks (Prepenv.ctxt).
 */
case class Pcontext(path: List[Int], body: Prepobj) extends Prepobj {
  def flatlen: Int = body.flatlen
}

object Prepobj {
  val infinite: Int = Int.MaxValue / 4

  val empty: Prepobj = Pstring("")

  def str(s: String): Prepobj = Pstring(s)

  /** The parts one after the other, breaking nowhere. */
  def seq(parts: Prepobj*): Prepobj = Pblock(0, false, parts.toList)

  /** An inconsistent block, indented by indent. */
  def blk(indent: Int, parts: Prepobj*): Prepobj = Pblock(indent, false, parts.toList)

  /** A consistent block, indented by indent. */
  def cblk(indent: Int, parts: Prepobj*): Prepobj = Pblock(indent, true, parts.toList)

  /** A break that prints as one blank on the line. */
  val brk: Prepobj = Pbreak(1, 0)

  /** A break that prints as nothing on the line. */
  val brk0: Prepobj = Pbreak(0, 0)

  val newline: Prepobj = Pbreak(0, 0, true)

  /** The objects separated by sep (which is followed by a break). */
  def sepby(sep: String, objs: List[Prepobj], consistent: Boolean = false, indent: Int = 0): Prepobj = {
    val parts = objs match {
      case Nil => Nil
      case hd :: tl => hd :: tl.flatMap(o => List(Pstring(sep), brk, o))
    }
    Pblock(indent, consistent, parts)
  }

  def parens(po: Prepobj): Prepobj = blk(1, Pstring("("), po, Pstring(")"))
}
