package kiv.printer

import kiv.util.GlobalOptions

/**
 * The pretty printer: xpp and pp print one object in the concrete syntax (broken into lines of
 * pp_line_length), lformat and xformat fill a format string whose directives follow the Lisp
 * format directives the program uses:
 *   ~A object (~nA pads on the right to n, ~n@A on the left, ~VA takes n from the arguments),
 *   ~S like ~A but strings in double quotes, ~D ~nD integers (padded on the left), ~C a character,
 *   ~% ~n% newlines, ~& a newline unless at the start of a line, ~nT tabulates to column n,
 *   ~~ a tilde, ~ followed by a newline skips the newline and the blanks after it,
 *   ~{...~} repeats its body over the elements of a list argument, ~:{...~} over a list of
 *   argument lists, ~^ leaves the repetition when no arguments are left.
 * Any other character after ~ stands for itself.
 */
object Prettyprint {

  /** The line width used for printing. */
  var pp_line_length: Int = GlobalOptions.param_default_line_width

  // objects printed under another name (see alias_loop), compared by identity
  private var aliases: List[(Any, String)] = Nil

  /** The alias under which obj is printed, if any. */
  def alias_of(obj: Any): Option[String] =
    if (aliases.isEmpty) None
    else aliases.find(_._1.asInstanceOf[AnyRef] eq obj.asInstanceOf[AnyRef]).map(_._2)

  /** Prints each of objs as the corresponding name of names until alias() is called. */
  def alias_loop(objs: List[Any], names: List[String]): Unit =
    aliases = objs.zip(names) ::: aliases

  /** Removes all aliases. */
  def alias(): Unit = aliases = Nil

  // ------------------------------------------------------------------------------------------
  // printing one object
  // ------------------------------------------------------------------------------------------

  /**
   * Prints obj at priority position pos, at most maxlines lines (0: no limit), and records its
   * context tree when ctxtp holds. Gives the environment (its out holds the text, its ctxt the
   * context) and whether lines were cut off.
   */
  def xpp_trunc(obj: Any, pos: Int, maxlines: Int, ctxtp: Boolean): (Prepenv, Boolean) = {
    val pe = new Prepenv(new PPContext(ctxtp))
    val po = pe.prep(null, pos, obj)
    val truncated = pe.print(if (ctxtp) Pcontext(Nil, po) else po, pp_line_length, maxlines)
    (pe, truncated)
  }

  /** The text of obj, at most maxlines lines; cut off text ends in "...". */
  def xpp_truncated(obj: Any, pos: Int, maxlines: Int, ctxtp: Boolean): String =
    xpp_trunc(obj, pos, maxlines, ctxtp)._1.out.toString

  def xpp(obj: Any, pos: Int): String = obj match {
    case s: String => s
    case _ => xpp_trunc(obj, pos, 0, false)._1.out.toString
  }

  def xpp(obj: Any): String = xpp(obj, 0)

  def pp(obj: Any, pos: Int): String = xpp(obj, pos)

  def pp(obj: Any): String = xpp(obj, 0)

  // ------------------------------------------------------------------------------------------
  // format strings
  // ------------------------------------------------------------------------------------------

  def lformat(control: String, args: Any*): String = format(control, args.toList)

  def xformat(control: String, args: Any*): String = format(control, args.toList)

  private def format(control: String, args: List[Any]): String = {
    val out = new StringBuilder
    new Formatter(control, out).run(args)
    out.toString
  }

  /** Text of an argument of ~A. */
  private def astring(arg: Any): String = arg match {
    case null => "NIL"
    case s: String => s
    case c: Char => c.toString
    case s: Symbol => s.name
    case n: Int => n.toString
    case n: Long => n.toString
    case n: BigInt => n.toString
    case b: Boolean => b.toString
    case _ => xpp(arg, 0)
  }

  private def sstring(arg: Any): String = arg match {
    case s: String => "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    case c: Char => "#\\" + c
    case _ => astring(arg)
  }

  private def toList(arg: Any): List[Any] = arg match {
    case null => Nil
    case l: Iterable[_] => l.toList
    case a: Array[_] => a.toList
    case o: Option[_] => o.toList
    case p: Product => p.productIterator.toList
    case x => List(x)
  }

  private class Escape extends Exception

  private class Formatter(control: String, out: StringBuilder) {

    private def column: Int = out.length - (out.lastIndexOf("\n") + 1)

    private def pad(s: String, width: Int, left: Boolean): String =
      if (s.length >= width) s
      else if (left) " " * (width - s.length) + s
      else s + " " * (width - s.length)

    /** Index of the ~} that closes the ~{ whose body starts at from. */
    private def closing(from: Int): Int = {
      var depth = 0
      var i = from
      while (i < control.length) {
        if (control.charAt(i) == '~' && i + 1 < control.length) {
          var j = i + 1
          while (j < control.length && ("0123456789,@:'#vV".indexOf(control.charAt(j)) >= 0)) j += 1
          if (j < control.length) {
            control.charAt(j) match {
              case '{' => depth += 1
              case '}' => if (depth == 0) return i else depth -= 1
              case _ =>
            }
          }
          i = j + 1
        } else i += 1
      }
      throw new IllegalArgumentException("format: no ~} in \"" + control + "\"")
    }

    def run(args: List[Any]): Unit =
      try interpret(0, control.length, args)
      catch { case _: Escape => }

    /** Interprets control(from until to) with the arguments args and gives the unused ones. */
    private def interpret(from: Int, to: Int, args0: List[Any]): List[Any] = {
      var args = args0
      def next(): Any = args match {
        case a :: rest => args = rest; a
        case Nil => throw new IllegalArgumentException("format: too few arguments for \"" + control + "\"")
      }
      var i = from
      while (i < to) {
        val c = control.charAt(i)
        if (c != '~' || i + 1 >= to) { out.append(c); i += 1 }
        else {
          // parameters and modifiers
          var j = i + 1
          var params: List[Option[Int]] = Nil
          var cur: Option[Int] = None
          var colon = false
          var at = false
          var more = true
          while (more && j < to) {
            val d = control.charAt(j)
            if (d.isDigit) { cur = Some(cur.getOrElse(0) * 10 + (d - '0')); j += 1 }
            else if (d == 'V' || d == 'v') {
              cur = Some(next() match { case n: Int => n; case n: Long => n.toInt; case n: BigInt => n.toInt; case x => x.toString.toInt }); j += 1
            }
            else if (d == '#') { cur = Some(args.length); j += 1 }
            else if (d == ',') { params = params :+ cur; cur = None; j += 1 }
            else if (d == ':') { colon = true; j += 1 }
            else if (d == '@') { at = true; j += 1 }
            else more = false
          }
          params = params :+ cur
          val p0 = params.head
          if (j >= to) { out.append(control.substring(i, to)); i = to }
          else {
            val dir = control.charAt(j)
            i = j + 1
            dir match {
              case 'A' | 'a' => out.append(pad(astring(next()), p0.getOrElse(0), at))
              case 'S' | 's' => out.append(pad(sstring(next()), p0.getOrElse(0), at))
              case 'D' | 'd' =>
                val arg = next()
                val s0 = astring(arg)
                val s = if (at && !s0.startsWith("-")) "+" + s0 else s0
                out.append(pad(s, p0.getOrElse(0), true))
              case 'C' | 'c' => out.append(astring(next()))
              case '%' => out.append("\n" * p0.getOrElse(1))
              case '&' =>
                val n = p0.getOrElse(1)
                if (n > 0) out.append("\n" * (if (out.isEmpty || out.last == '\n') n - 1 else n))
              case '~' => out.append("~" * p0.getOrElse(1))
              case '\n' =>
                while (i < to && (control.charAt(i) == ' ' || control.charAt(i) == '\t')) i += 1
              case 'T' | 't' =>
                val col = p0.getOrElse(1)
                val inc = params.lift(1).flatten.getOrElse(1)
                val cur = column
                if (cur < col) out.append(" " * (col - cur))
                else if (inc > 0) out.append(" " * (inc - (cur - col) % inc))
              case '*' =>
                val n = p0.getOrElse(if (at) 0 else 1)
                if (at) args = args0.drop(n)
                else if (colon) args = args0.drop(args0.length - args.length - n)
                else args = args.drop(n)
              case '^' =>
                if (args.isEmpty) throw new Escape
              case '{' =>
                val close = closing(i)
                val body = (i, close)
                // the closing directive is ~} or ~:}
                var k = close + 1
                while (control.charAt(k) != '}') k += 1
                i = k + 1
                val items = toList(next())
                val limit = p0.getOrElse(Int.MaxValue)
                if (colon) {
                  var n = 0
                  var rest = items
                  while (rest.nonEmpty && n < limit) {
                    val sub = toList(rest.head)
                    rest = rest.tail
                    n += 1
                    try interpret(body._1, body._2, sub)
                    catch { case _: Escape => }
                  }
                } else {
                  var n = 0
                  var rest = items
                  try {
                    while (rest.nonEmpty && n < limit) {
                      rest = interpret(body._1, body._2, rest)
                      n += 1
                    }
                  } catch { case _: Escape => }
                }
              case other => out.append(other)
            }
          }
        }
      }
      args
    }
  }
}
