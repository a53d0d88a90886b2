package kiv.printer

import kiv.util.KivType
import Prepobj._

/**
 * The switchboard of the printer: prep prepares an object at a priority position (every KIV
 * object's prep method calls back the prep_xxx rule for its construct, the others go to apply),
 * print breaks the prepared layout into lines into out and records the context in ctxt.
 *
 * Priority positions: pos is the binding strength the surrounding construct demands; a construct
 * that binds weaker is put in parentheses. 0 is the top; an infix operation of priority p binds
 * with 2|p| (so equivalence 1 < implication 2 < or 3 < and 4 < equality 5 < user infix
 * operations), negation, the temporal prefixes and the binary temporal operators with 9, other
 * prefix operations with Prepenv.prefixprio, postfix operations and selectors with
 * Prepenv.postfixprio, modalities (whose formula is an atom) with Prepenv.modprio, applications
 * and atoms with Prepenv.atomprio. Binders (quantifiers, lambda, let, choose, ...) reach as far
 * to the right as possible and get parentheses at every position above 0.
 */
class Prepenv(val ctxt: PPContext) extends ExprPrepenv with ProgPrepenv with PatPrepenv with SpecPrepenv with MiscPrepenv {

  import Prepenv._

  /** The printed text. */
  val out: StringBuilder = new StringBuilder

  // ------------------------------------------------------------------------------------------
  // preparing
  // ------------------------------------------------------------------------------------------

  /** Prepares obj at position pos; container is the directly surrounding object. */
  def prep(container: Any, pos: Int, obj: Any): Prepobj =
    Prettyprint.alias_of(obj) match {
      case Some(name) => Pstring(name)
      case None => obj match {
        case k: KivType => k.prep(container, pos, this)
        case _ => apply(pos, obj)
      }
    }

  /** obj as the part at path (relative to container) of container. */
  def sub(container: Any, path: List[Int], pos: Int, obj: Any): Prepobj =
    Pcontext(path, prep(container, pos, obj))

  def sub(container: Any, i: Int, pos: Int, obj: Any): Prepobj = sub(container, List(i), pos, obj)

  /** The elements of objs (the part at path of container), separated by sep and a break. */
  def sublist(container: Any, path: List[Int], pos: Int, objs: List[Any], sep: String): Prepobj =
    sepby(sep, objs.zipWithIndex.map { case (o, i) => Pcontext(path :+ i, prep(container, pos, o)) })

  def sublist(container: Any, i: Int, pos: Int, objs: List[Any], sep: String): Prepobj =
    sublist(container, List(i), pos, objs, sep)

  /** po in parentheses when its construct binds weaker (prio) than the position demands. */
  def paren(pos: Int, prio: Int, po: Prepobj): Prepobj = if (prio < pos) parens(po) else po

  /**
   * The rule for objects without a construct of their own: text for strings, symbols and
   * numbers, the elements of lists and tuples separated by commas, a map's pairs as key -> value,
   * and other objects as their class name with their components in parentheses.
   */
  def apply(pos: Int, obj: Any): Prepobj = obj match {
    case null => Pstring("NIL")
    case s: String => Pstring(s)
    case s: Symbol => Pstring(s.name)
    case c: Char => Pstring(c.toString)
    case n: Int => Pstring(n.toString)
    case n: Long => Pstring(n.toString)
    case n: BigInt => Pstring(n.toString)
    case n: Double => Pstring(n.toString)
    case b: Boolean => Pstring(b.toString)
    case l: List[_] => blk(0, sublist(obj, Nil, 0, l, ","))
    case a: Array[_] => blk(0, sublist(obj, Nil, 0, a.toList, ","))
    case Some(x) => sub(obj, 0, pos, x)
    case None => Pstring("")
    case m: scala.collection.Map[_, _] =>
      blk(1, Pstring("{"), sepby(",", m.toList.map { case (k, v) => blk(2, prep(obj, atomprio, k), Pstring(" ->"), brk, prep(obj, 0, v)) }), Pstring("}"))
    case s: scala.collection.Iterable[_] => blk(0, sublist(obj, Nil, 0, s.toList, ","))
    case k: KivType => prep_kivtype(pos, k)
    case p: Product if p.productPrefix.startsWith("Tuple") =>
      blk(1, Pstring("("), sublist(obj, Nil, 0, p.productIterator.toList, ","), Pstring(")"))
    case p: Product if p.productArity > 0 =>
      blk(2, Pstring(p.productPrefix + "("), sublist(obj, Nil, 0, p.productIterator.toList, ","), Pstring(")"))
    case _ => Pstring(obj.toString)
  }

  /** A string that is printed as it is. */
  def prep_rawstring(str: String, pos: Int): Prepobj = Pstring(str)

  /** A whole string printed as it is (e.g. a type variable with its quote). */
  def prep_string_full(str: String, pos: Int): Prepobj = Pstring(str)

  // ------------------------------------------------------------------------------------------
  // printing
  // ------------------------------------------------------------------------------------------

  private object Truncated extends Exception

  /**
   * Prints po into out in lines of at most width characters and at most maxlines lines (0: no
   * limit). Gives true when lines were cut off; the text then ends in " ...".
   */
  def print(po: Prepobj, width: Int, maxlines: Int): Boolean = {
    val r = new Renderer(width, maxlines)
    try { r.render(po, 0, false); false }
    catch {
      case Truncated =>
        out.append(" ...")
        ctxt.endAll(out.length)
        true
    }
  }

  private class Renderer(width: Int, maxlines: Int) {
    private var col = 0
    private var lines = 1

    private def emit(s: String): Unit = {
      val nl = s.lastIndexOf('\n')
      if (nl < 0) { out.append(s); col += s.length }
      else {
        var i = 0
        while (i < s.length) {
          if (s.charAt(i) == '\n') newline(0) else { out.append(s.charAt(i)); col += 1 }
          i += 1
        }
      }
    }

    private def newline(indent: Int): Unit = {
      lines += 1
      if (maxlines > 0 && lines > maxlines) throw Truncated
      out.append('\n')
      val ind = if (width > 40) math.min(indent, width - 30) else math.min(indent, width / 2)
      out.append(" " * ind)
      col = ind
    }

    private def addlen(a: Int, b: Int): Int = if (a >= Prepobj.infinite || b >= Prepobj.infinite) Prepobj.infinite else a + b

    /** Length of parts from index from up to the next break, plus after when no break follows. */
    private def seglen(parts: Array[Prepobj], from: Int, after: Int): Int = {
      var n = 0
      var i = from
      while (i < parts.length) {
        parts(i) match {
          case _: Pbreak => return n
          case p => n = addlen(n, p.flatlen)
        }
        i += 1
      }
      addlen(n, after)
    }

    /** Renders po; after is the length of the text that must follow it on the same line. */
    def render(po: Prepobj, after: Int, flat: Boolean): Unit = po match {
      case Pstring(s) => emit(s)
      case Pbreak(b, _, forced) => if (forced && !flat) newline(col) else emit(" " * b)
      case Pcontext(path, body) =>
        ctxt.begin(out.length, path)
        render(body, after, flat)
        ctxt.end(out.length)
      case Pblock(ind, cons, parts) =>
        if (flat || addlen(po.flatlen, after) <= width - col) parts.foreach(p => render(p, 0, true))
        else {
          val start = col
          val arr = parts.toArray
          var i = 0
          while (i < arr.length) {
            arr(i) match {
              case Pbreak(b, off, forced) =>
                if (forced || cons || addlen(col + b, seglen(arr, i + 1, after)) > width) newline(start + ind + off)
                else emit(" " * b)
              case p => render(p, seglen(arr, i + 1, after), false)
            }
            i += 1
          }
        }
    }
  }
}

object Prepenv {
  val binderprio = 0
  val notprio = 9
  val prefixprio = 32
  val postfixprio = 34
  val modprio = 35
  val atomprio = 36
}
