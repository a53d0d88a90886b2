/*
 * Shared helpers for KIV code, grouped in one object. firstdiff walks two values side by side and
 * reports the path to their first difference. el2xl checks and casts expression lists to variable
 * lists, and the exception helpers turn any Throwable into a KIV error or a Usererror. The dialog
 * wrappers show a message through DialogFct, and their fail variants then throw Failure. orl
 * catches that Failure and moves on to the next alternative, so a failure either backtracks inside
 * orl or propagates to the caller. get and set give 1-based list access.
 */
package kiv.util

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.gui.DialogFct
import Prettyprint.lformat


object Basicfuns {

  /**
   * Returns one entry per level, outermost first, each naming the step taken ("get", a list index,
   * a field name, "length" or "???") with both values at that level. For example, List(1,2)
   * against List(1,3) gives ("(1)", list1, list2) and then ("???", 2, 3), because plain ints fall
   * to the last case.
   */
  def firstdiff(o1: Any, o2: Any): List[(String,Any,Any)] = {
    (o1, o2) match {
      case (Some(so1: Any), Some(so2: Any)) => ("get", o1, o2) :: firstdiff(so1, so2)
      // Covers None against any Option and Some against None, where the result is empty rather
      // than "???".
      case (_: Option[_], _: Option[_]) => Nil
      case (li1: List[_], li2: List[_]) =>
        if (li1.length != li2.length) List(("length", o1, o2))
        else {
          val pos = li1.zip(li2).indexWhere(x => x._1 != x._2)
          // When every pair of elements is equal, no deeper cause exists, so the lists themselves
          // are recorded under "???".
          if (pos == -1) List(("???", o1, o2))
          else ("(" + pos + ")", o1, o2) :: firstdiff(li1(pos), li2(pos))
        }
      // Only values of the same simple class are compared by factors, and the name reported is the
      // declared field at the same index as the first differing factor.
      case (kt1: KivType, kt2: KivType) if kt1.simpleClassName == kt2.simpleClassName =>
        val li1 = kt1.factors
        val li2 = kt2.factors
        // zip truncates to the shorter list, so factor lists that differ only in length give -1
        // here and end in "???".
        val pos = li1.zip(li2).indexWhere({ case (x, y) => x != y })
        if (pos == -1) List(("???", o1, o2))
        else {
          val fieldnames = kt1.getClass.getDeclaredFields.toList.map(x => x.getName)
          val name = if (pos < fieldnames.length) fieldnames(pos) else "unknown"
          (name, o1, o2) :: firstdiff(li1(pos), li2(pos))
        }
      case (_,_) => List(("???", o1, o2))
    }
  }


  /**
   * Check if the expression list el is really a list of
	variables and cast it.
	@param el: expression
	@return : list of variable
	@exception: Typeerror if not
   */
  def el2xl(el : List[Expr]) : List[Xov] =
     // The cast happens only after every element passes xovp, and an empty list passes and comes
     // back empty.
     if (el.forall(_.xovp)) el.asInstanceOf[List[Xov]]
     else throw Typeerror(List(lformat("Nonvariables in ~A",el), "Type error in el2xl"))

  /**
   * Turn an exception into a KIV error.
	@param x: exception
	@return : the passed exception if it is a KIV error,
			  otherwise a Javaerror holding its string
   */
  def throwable2KIVerror(x : Throwable): KIVError = x match {
    case x:KIVError => x
    case _: Throwable => Javaerror(List[String](x.toString))
  }

  /**
   * A KIV error keeps its messages behind str, while any other Throwable contributes only its
   * toString. The method never returns.
   */
  def kivrethrow(str: String, x: Throwable) : Nothing = x match {
    case x:KIVError =>
      throw Usererror(str :: x.errorstringlist)
    case _: Throwable => throw Usererror(List(str,x.toString))
  }

  /**
   * str is merged into the last message via "~A~%~A" rather than added as a new entry, so the
   * message count stays the same unless the list was empty.
   */
  def kivrethrow2(str : String, x: KIVError) = {
    val errs = x.errorstringlist
    val newvar = (if (errs.isEmpty) List(str)
                  else errs.init :+ lformat("~A~%~A", errs.last, str))
    throw Usererror(newvar)
  }

  def print_confirm(str: String): Boolean =
    DialogFct.confirm(str)

  def print_confirm_or_cancel(str: String): Boolean =
    DialogFct.confirm_or_cancel(str)

  /**
   * Declining the confirmation throws Failure, and accepting it returns normally.
   */
  def print_confirm_fail(str: String): Unit =
    if (!print_confirm(str)) fail

  def print_error(str: String): Unit =
    DialogFct.warn(str)

  def print_error_fail(str: String): Unit =
  { print_error(str)
    fail
  }
  /**
   * The anyfail variants return Nothing, so they fit an expression of any type, while their _fail
   * twins are typed Unit.
   */
  def print_error_anyfail(str: String): Nothing =
  { print_error(str)
    fail
  }

  def show_info(msg: String): Unit =
	DialogFct.display("Display", msg)

  def show_titled_info(title: String, msg: String): Unit =
  {
	DialogFct.display(title, msg)
  }

  def show_info_anyfail(msg: String): Nothing =
  { DialogFct.display("Display", msg)
    fail
  }

  def show_info_fail(msg: String): Unit =
  { DialogFct.display("Display", msg)
    fail
  }

  def show_titled_info_fail(title: String, msg: String) : Nothing =
  { DialogFct.display(title, lformat("~A", msg))
    fail
  }

  def print_info(lbl: String, msg: String): Unit =
    DialogFct.display("Display", lformat("~A~2%~A", lbl, msg))

  def print_titled_info(title: String, lbl: String, msg: String): Unit =
    DialogFct.display(title, lformat("~A~2%~A", lbl, msg))

  def print_titled_info_html(title: String, lbl: String, msg: String): Unit =
    DialogFct.display(title, lformat("<HTML><PRE>~%~A~2%~A~%</PRE></HTML>~%", lbl, msg))

  def print_info_fail(lbl: String, msg: String): Unit =
  { print_info(lbl, msg)
    fail
  }

  def print_info_anyfail(lbl: String, msg: String): Nothing =
  { print_info(lbl, msg)
    fail
  }

  // Uses an empty label, so the message appears after print_info's two-line separator.
  def print_warning_fail(str: String): Unit =
  { print_info("", str)
    fail
  }

  def print_warning_anyfail(str: String): Nothing =
  { print_info("", str)
    fail }

  def kivdebug(str: String): Nothing =
  { println(str)
    fail
  }

  // An empty currentwindow selects console output instead of a warning dialog, and both branches
  // then throw Failure.
  def break(lbl: String): Unit =
    if ("" == DialogFct.currentwindow) {
      println(lbl)
      fail
    } else {
      DialogFct.warn(lbl)
      fail
    }

  def breakany(lbl: String): Nothing =
    if ("" == DialogFct.currentwindow) {
      println(lbl)
      fail
    } else {
      DialogFct.warn(lbl)
      fail
    }

  // Both arguments are by-name, so x2 runs only if x1 throws Failure, and any other exception
  // passes through unchanged.
  def orl[T](x1: => T, x2: => T): T =
      try { x1 }
      catch { case Failure => x2 }

   // The result type is Nothing, so fail can stand wherever a value is expected.
   def fail = throw Failure

   // Longer forms nest to the right, so orl(a,b,c) is orl(a, orl(b,c)): the alternatives are tried
   // left to right, and only the last one's Failure escapes.
   def orl [T](x1: => T, x2: => T, x3: => T): T = orl(x1, orl(x2,x3))
   def orl [T](x1: => T, x2: => T, x3: => T, x4: => T) : T = orl(x1, orl(x2, x3, x4))
   def orl [T](x1: => T, x2: => T, x3: => T, x4: => T, x5: => T) : T = orl(x1, orl(x2, x3, x4, x5))
   def orl [T](x1: => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T) : T = orl(x1, orl(x2, x3, x4, x5, x6))
   def orl [T](x1: => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T) : T = orl(x1, orl(x2, x3, x4, x5, x6, x7))
   def orl [T](x1: => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T, x8: => T): T = orl(x1, orl(x2, x3, x4, x5, x6, x7, x8))
   def orl [T](x1: => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T, x8: => T, x9: => T): T = orl(x1, orl(x2, x3, x4, x5, x6, x7, x8, x9))
   def orl [T](x1: => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T, x8: => T, x9: => T, x10: => T): T = orl(x1, orl(x2, x3, x4, x5, x6, x7, x8, x9, x10))
   def orl [T](x1: => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T, x8: => T, x9: => T, x10: => T, x11: => T): T = orl(x1, orl(x2, x3, x4, x5, x6, x7, x8, x9, x10, x11))
   def orl [T](x1: => T, x2: => T, x3: => T, x4: => T, x5: => T, x6: => T, x7: => T, x8: => T, x9: => T, x10: => T, x11: => T, x12: => T): T = orl(x1, orl(x2, x3, x4, x5, x6, x7, x8, x9, x10, x11, x12))

  /** one based get for lists. non-destructive Version */
  def get [A](n0: Int, li0: List[A]) : A = {
    // Valid indices run from 1 to the list size, so for List(a,b), get(1) is a, while get(0) or
    // get(3) throws Typeerror.
    if (n0 < 1 || n0 > li0.size)
      throw Typeerror(List(n0 + " is not a number between 1 and the length " + li0.length + " of the list.",
			   "Type error in 1-based 'get' operation on lists."))
    li0(n0 - 1)
  }

  /** one based set for lists. non-destructive Version */
  def set[A](n0: Int, newval: A, li0: List[A]): List[A] = {
    if (n0 < 1 || n0 > li0.size)
      throw Typeerror(List(n0 + " is not a number between 1 and the length " + li0.length + " of the list.",
			   "Type error in 1-based 'set' operation on lists."))
    // st counts down to the target cell and rebuilds the prefix while reusing the rest of the
    // list. For example, set(2, x, List(a,b,c)) gives List(a,x,c).
    def st(n: Int, li: List[A]): List[A] =
      if (li.isEmpty || n == 0)
        throw Typeerror(List(n0 + " is not a number between 1 and the length " + li0.length + " of the list.",
			     "Type error in 1-based 'set' operation on lists."))
      else if (n == 1) newval :: li.tail else li.head :: st(n-1, li.tail)
    st(n0, li0)
  }
}
