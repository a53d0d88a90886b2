/*
 * Builds Prepobj layout trees for expressions, formulas and types, one prep_ method per construct,
 * each called with the container, the priority position the object is printed at, and the object.
 * Each child goes through sub with its part path and the position it sits at, and paren or parens
 * compares that position with the construct's own level to add brackets. prep_application picks a
 * layout from the operation's symbol, fixity and argument count. Binders, modalities and temporal
 * operators share helpers that fix the layout of each family.
 */
package kiv.printer

import kiv.expr._
import kiv.mvmatch.{Exprmv, Flmv, Vdlmv, Xmv}
import kiv.parser.PreTyCo
import kiv.signature.GlobalSig
import kiv.util.Ppop
import Prepobj._
import Prepenv._

/**
 * The rules for expressions and types. Operations print by their priority: 0 as f(a, b),
 * 1 (one argument) postfix as a.f or a f, -1 (one argument) prefix as f a, 16 as a method a.f(b),
 * other priorities p infix as a f b (p > 0 right, p < 0 left associative); outfix operations
 * (named by their closing bracket) as [a] (0), [a] b (-1), a [b] c (1), a[b] (2).
 */
trait ExprPrepenv {
  this: Prepenv =>

  // ------------------------------------------------------------------------------------------
  // symbols and atoms
  // ------------------------------------------------------------------------------------------

  def prep_xov(container: Any, pos: Int, x: Xov): Prepobj = Pstring(x.xovsym.name)

  /**
   * The variable sits at atomprio, so the ^old suffix follows an atom; prime and double prime
   * below use the same layout.
   */
  def prep_oldxov(container: Any, pos: Int, x: OldXov): Prepobj = seq(sub(x, 0, atomprio, x.vari), Pstring("^old"))

  def prep_prime(container: Any, pos: Int, x: Prime): Prepobj = seq(sub(x, 0, atomprio, x.vari), Pstring("'"))

  def prep_dprime(container: Any, pos: Int, x: Dprime): Prepobj = seq(sub(x, 0, atomprio, x.vari), Pstring("''"))

  /**
   * A numeral expression adds nothing of its own: the number keeps the caller's position, so the
   * bracket rule of prep_numint still applies.
   */
  def prep_numexpr(container: Any, pos: Int, n: Numexpr): Prepobj = sub(n, 0, pos, n.numexpr)

  def prep_last(container: Any, pos: Int, l: Any): Prepobj = Pstring("last")

  def prep_blocked(container: Any, pos: Int, b: Any): Prepobj = Pstring("blocked")

  def prep_lastexc(container: Any, pos: Int, l: LastExc): Prepobj = l.optop match {
    case Some(op) => blk(2, Pstring("lastexc("), sub(l, 0, 0, op), Pstring(")"))
    case None => Pstring("lastexc()")
  }

  def prep_instop(container: Any, pos: Int, i: InstOp): Prepobj = sub(i, 0, pos, i.rawop)

  def prep_op(container: Any, pos: Int, op: Op): Prepobj = Pstring(op.opsym.name)

  def prep_ppop(container: Any, pos: Int, p: Ppop): Prepobj = Pstring(p.theppop.opsym.name)

  def prep_numint(container: Any, pos: Int, n: Numint): Prepobj =
    // Only a negative literal printed above prefixprio gets parentheses; a non-negative one, or a
    // negative one at a lower position, stays bare.
    if (n.numint < 0 && pos > prefixprio) parens(Pstring(n.numint.toString)) else Pstring(n.numint.toString)

  def prep_numstring(container: Any, pos: Int, n: Numstring): Prepobj = {
    // Backslashes are doubled first, so the backslash later put before a quote is not doubled
    // again: the text a"b becomes "a\"b" and a\b becomes "a\\b". Char literals escape only the
    // single quote, strings only the double quote.
    val escaped = n.numstring.replace("\\", "\\\\")
    if (n.typ == GlobalSig.char_type) Pstring("'" + escaped.replace("'", "\\'") + "'")
    else Pstring("\"" + escaped.replace("\"", "\\\"") + "\"")
  }

  def prep_exprmv(container: Any, pos: Int, mv: Exprmv): Prepobj = Pstring(mv.exprmvsym.name)

  def prep_xmv(container: Any, pos: Int, mv: Xmv): Prepobj = Pstring(mv.xmvsym.name)

  def prep_flmv(container: Any, pos: Int, mv: Flmv): Prepobj = Pstring(mv.flmvsym.name)

  def prep_vdlmv(container: Any, pos: Int, mv: Vdlmv): Prepobj = Pstring(mv.vdlmvsym.name)

  // ------------------------------------------------------------------------------------------
  // applications
  // ------------------------------------------------------------------------------------------

  def prep_ap(container: Any, pos: Int, ap: Ap): Prepobj = prep_application(ap, pos, ap.fct, ap.termlist)

  def prep_pap(container: Any, pos: Int, ap: PAp): Prepobj = prep_application(ap, pos, ap.pfct, ap.ptermlist)

  /** The closing brackets of outfix operations with their opening brackets. */
  val outfixbrackets: List[(String, String)] =
    List("]" -> "[", "⌉" -> "⌈", "⌋" -> "⌊", "⟧" -> "⟦", "⌝" -> "⌜", "⟩" -> "⟨", "}" -> "{", "⦊" -> "⦉", "⟫" -> "⟪", "|" -> "|")

  /**
   * The first pair in outfixbrackets whose closing bracket starts the name wins, so the order of
   * that list matters. For example ]] gives [, a name matching no pair is its own opening bracket,
   * and | opens with itself.
   */
  def openbracket(close: String): String =
    outfixbrackets.find(b => close.startsWith(b._1)).map(_._2).getOrElse(close)

  /** fct applied to args (the parts 0 and 1 of obj): by the fixity of the operation fct. */
  def prep_application(obj: Any, pos: Int, fct: Any, args: List[Any]): Prepobj = {
    // Argument i is part List(1, i) of obj and the operation is part 0; opstr ties the printed
    // symbol to part 0 through Pcontext, so every printed piece keeps the path of what it shows.
    def arg(i: Int, p: Int): Prepobj = sub(obj, List(1, i), p, args(i))
    def argsfrom(from: Int, p: Int): Prepobj =
      sepby(",", args.zipWithIndex.drop(from).map { case (a, i) => sub(obj, List(1, i), p, a) })
    def opstr(s: String): Prepobj = Pcontext(List(0), Pstring(s))
    def regular(fctpo: Prepobj): Prepobj = blk(2, fctpo, Pstring("("), argsfrom(0, 0), Pstring(")"))
    val n = args.length
    fct match {
      // The checks run in order. Tuple, modify-function and if-then-else come first, matched by
      // symbol. Then any outfix symbol, whatever its priority, then priority 16, postfix, prefix,
      // binary infix and nullary. Anything else prints as f(a, b).
      case InstOp(op: Op, _) =>
        val sym = op.opsym
        val name = sym.name
        val prio = op.prioint
        if (sym == GlobalSig.tupconstrsym || name == "<Tuple>")
          blk(1, Pstring("("), argsfrom(0, 0), Pstring(")"))
        else if ((sym == GlobalSig.modfunsym || name == "<ModifyFun>") && n >= 2)
          // f[k := v]: argument 0 is the function, the last argument the new value and those
          // between are the keys; with exactly two arguments the key list is empty.
          blk(2, arg(0, atomprio), Pstring("["),
            sepby(",", args.zipWithIndex.slice(1, n - 1).map { case (a, i) => sub(obj, List(1, i), 0, a) }),
            Pstring(" :="), brk, arg(n - 1, 0), Pstring("]"))
        else if (sym == GlobalSig.itesym && n == 3)
          blk(1, Pstring("("), arg(0, 0), Pstring(" ⊃"), brk, arg(1, 0), Pstring(";"), brk, arg(2, 0), Pstring(")"))
        else if (n >= 1 && Outfixsym.outfixsymp(sym)) {
          val open = openbracket(name)
          prio match {
            // Priority -1: all but the last argument go inside the brackets and the last follows
            // them at prefixprio, e.g. ⌈a⌉ b.
            case -1 if n >= 2 =>
              paren(pos, prefixprio, blk(2, opstr(open), sepby(",", args.init.zipWithIndex.map { case (a, i) => sub(obj, List(1, i), 0, a) }),
                opstr(name), brk, arg(n - 1, prefixprio)))
            // Priority 1 needs at least three arguments: a ⌈b⌉ c, with the first at postfixprio,
            // the middle ones inside and the last at prefixprio.
            case 1 if n >= 3 =>
              paren(pos, prefixprio, blk(2, arg(0, postfixprio), brk, opstr(open),
                sepby(",", args.zipWithIndex.slice(1, n - 1).map { case (a, i) => sub(obj, List(1, i), 0, a) }),
                opstr(name), brk, arg(n - 1, prefixprio)))
            case 2 if n >= 2 =>
              paren(pos, postfixprio, blk(2, arg(0, postfixprio), opstr(open), argsfrom(1, 0), opstr(name)))
            // the update of an outpostfix ] (priority -2): a[i := e]
            case -2 if n >= 3 && name == "]" =>
              blk(2, arg(0, atomprio), opstr(open),
                sepby(",", args.zipWithIndex.slice(1, n - 1).map { case (a, i) => sub(obj, List(1, i), 0, a) }),
                Pstring(" :="), brk, arg(n - 1, 0), opstr(name))
            // Other priorities, or too few arguments for their branch, only enclose all arguments:
            // the name ] with priority 1 and two arguments prints as [a, b].
            case _ => blk(1, opstr(open), argsfrom(0, 0), opstr(name))
          }
        }
        else if (prio == 16 && n >= 1) {
          // A name that already starts with a dot keeps it, so f and .f both print as a.f; a
          // single argument gets no argument brackets.
          val dotname = if (name.startsWith(".")) name else "." + name
          if (n == 1) paren(pos, postfixprio, seq(arg(0, postfixprio), opstr(dotname)))
          else paren(pos, postfixprio, blk(2, arg(0, postfixprio), opstr(dotname), Pstring("("), argsfrom(1, 0), Pstring(")")))
        }
        else if (n == 1 && prio == 1)
          paren(pos, postfixprio, seq(arg(0, postfixprio), opstr(if (name.startsWith(".")) name else " " + name)))
        else if (n == 1 && prio == -1) {
          // the grammar reads every prefix predicate (not among them) with the priority of not
          if (name == "not" || name == "¬" || op.typ.typ == GlobalSig.bool_type) paren(pos, notprio, blk(2, opstr(name), brk, arg(0, notprio)))
          else paren(pos, prefixprio, blk(2, opstr(name), brk, arg(0, prefixprio)))
        }
        else if (n == 2 && prio != 0 && prio != 16) {
          // Doubling the priority leaves room for level + 1 below the next priority's level, which
          // is level + 2. For prio 3 the level is 6, the left argument sits at 7 and the right at
          // 6. So only the right side takes the same operator at its own level, matching the right
          // associativity in the header; prio -3 swaps the two sides.
          val level = 2 * math.abs(prio)
          val (lpos, rpos) = if (prio > 0) (level + 1, level) else (level, level + 1)
          paren(pos, level, blk(0, arg(0, lpos), Pstring(" "), opstr(name), brk, arg(1, rpos)))
        }
        else if (n == 0) blk(0, opstr(name), Pstring("()"))
        else regular(opstr(name))
      case _ =>
        // Any function other than an instantiated operation prints at atomprio as part 0, followed
        // by its bracketed arguments.
        regular(sub(obj, 0, atomprio, fct))
    }
  }

  // ------------------------------------------------------------------------------------------
  // binders and modalities
  // ------------------------------------------------------------------------------------------

  /** binder vl. body, where vl is part 0 and body part 1 of obj. */
  def prep_binder(obj: Any, pos: Int, binder: String, vl: Any, body: Any): Prepobj =
    // Only the whole binding goes through paren at binderprio; the variables and the body sit at
    // 0, delimited by the binder and the dot.
    paren(pos, binderprio, blk(2, Pstring(binder + " "), sub(obj, 0, 0, vl), Pstring("."), brk, sub(obj, 1, 0, body)))

  def prep_all(container: Any, pos: Int, q: All): Prepobj = prep_binder(q, pos, "∀", q.vl, q.fma)

  def prep_ex(container: Any, pos: Int, q: Ex): Prepobj = prep_binder(q, pos, "∃", q.vl, q.fma)

  def prep_lambda(container: Any, pos: Int, l: Lambda): Prepobj = prep_binder(l, pos, "λ", l.vl, l.lambdaexpr)

  /**
   * The formula part fmapath of obj, with the exceptions (part excpath) after a semicolon if any.
   * The grammar reads an atom (or a negated atom) after a modality, so the formula is at modprio.
   */
  def prep_fma_exceptions(obj: Any, fmapath: Int, excpath: Int, fma: Any, exceptions: List[Any]): Prepobj =
    // With exceptions the formula is enclosed together with them, as (fma; e1, e2), so it can sit
    // at position 0.
    if (exceptions.isEmpty) sub(obj, fmapath, modprio, fma)
    else blk(1, Pstring("("), sub(obj, fmapath, 0, fma), Pstring(";"), brk, sublist(obj, excpath, 0, exceptions, ","), Pstring(")"))

  /** A modality open prog close fma with the exceptions (parts 0, 1, 2 of obj). */
  def prep_modality(obj: Any, pos: Int, open: String, close: String, prog: Any, fma: Any, exceptions: List[Any]): Prepobj =
    paren(pos, modprio, blk(2, blk(1, Pstring(open), sub(obj, 0, 0, prog), Pstring(close)), brk, prep_fma_exceptions(obj, 1, 2, fma, exceptions)))

  def prep_box(container: Any, pos: Int, b: Boxe): Prepobj = prep_modality(b, pos, "[", "]", b.prog, b.fma, b.exceptions)

  def prep_dia(container: Any, pos: Int, d: Diae): Prepobj = prep_modality(d, pos, "⟨", "⟩", d.prog, d.fma, d.exceptions)

  def prep_sdia(container: Any, pos: Int, d: Sdiae): Prepobj = prep_modality(d, pos, "⦉", "⦊", d.prog, d.fma, d.exceptions)

  /** open: vl | parts..., prog close followed by fma with exceptions (the rely-guarantee modalities). */
  def prep_rgmodality(obj: Any, pos: Int, open: String, close: String, vl: Any, parts: List[(Int, Any)], progpath: Int, prog: Any,
                      fmapath: Int, fma: Any, excpath: Int, exceptions: List[Any]): Prepobj =
    // Prints open: vl | rely, guar, ..., prog close, then fma. The paths come from the caller
    // because the diamond form has the extra run part at 4, which shifts program, formula and
    // exceptions to 5, 6 and 7.
    paren(pos, modprio, blk(2,
      blk(2, Pstring(open + ": "), sub(obj, 0, 0, vl), Pstring(" |"), brk,
        sepby(",", parts.map { case (i, p) => sub(obj, i, 0, p) } :+ sub(obj, progpath, 0, prog)), Pstring(close)),
      brk, prep_fma_exceptions(obj, fmapath, excpath, fma, exceptions)))

  def prep_rgbox(container: Any, pos: Int, b: Rgbox0): Prepobj =
    prep_rgmodality(b, pos, "[", "]", b.vl, List(1 -> b.rely, 2 -> b.guar, 3 -> b.inv), 4, b.prog, 5, b.fma, 6, b.exceptions)

  def prep_rgdia(container: Any, pos: Int, d: Rgdia0): Prepobj =
    prep_rgmodality(d, pos, "⟨", "⟩", d.vl, List(1 -> d.rely, 2 -> d.guar, 3 -> d.inv, 4 -> d.run), 5, d.prog, 6, d.fma, 7, d.exceptions)

  def prep_varprogexpr(container: Any, pos: Int, v: Varprogexpr): Prepobj =
    blk(2, Pstring("[: "), sub(v, 0, 0, v.vl), Pstring(" |"), brk, sub(v, 1, 0, v.prog), Pstring("]"))

  def prep_op_exception_spec(container: Any, pos: Int, e: OpExceptionSpecification): Prepobj =
    blk(2, sub(e, 0, atomprio, e.op), Pstring(":"), brk, sub(e, 1, 0, e.fma))

  def prep_default_exception_spec(container: Any, pos: Int, e: DefaultExceptionSpecification): Prepobj =
    blk(2, Pstring("default:"), brk, sub(e, 0, 0, e.fma))

  // temporal logic

  /** A prefix operator (part 0 of obj is its formula). */
  def prep_prefixfma(obj: Any, pos: Int, opname: String, fma: Any): Prepobj =
    paren(pos, notprio, blk(2, Pstring(opname), brk, sub(obj, 0, notprio, fma)))

  /** A binary temporal operator between the parts 0 and 1 of obj: binds like negation, tighter than and. */
  def prep_infixfma(obj: Any, pos: Int, opname: String, fma1: Any, fma2: Any): Prepobj =
    // Both operands sit at notprio + 1, one above the operator's own level, so neither side is
    // favoured, unlike the binary operations of prep_application.
    paren(pos, notprio, blk(0, sub(obj, 0, notprio + 1, fma1), Pstring(" " + opname), brk, sub(obj, 1, notprio + 1, fma2)))

  def prep_alw(container: Any, pos: Int, f: Alw): Prepobj = prep_prefixfma(f, pos, "\\G", f.fma)

  def prep_ev(container: Any, pos: Int, f: Ev): Prepobj = prep_prefixfma(f, pos, "\\F", f.fma)

  def prep_snx(container: Any, pos: Int, f: Snx): Prepobj = prep_prefixfma(f, pos, "\\X", f.fma)

  def prep_wnx(container: Any, pos: Int, f: Wnx): Prepobj = prep_prefixfma(f, pos, "\\W", f.fma)

  def prep_pall(container: Any, pos: Int, f: Pall): Prepobj = prep_prefixfma(f, pos, "\\A", f.fma)

  def prep_pex(container: Any, pos: Int, f: Pex): Prepobj = prep_prefixfma(f, pos, "\\E", f.fma)

  def prep_star(container: Any, pos: Int, f: Star): Prepobj =
    paren(pos, postfixprio, seq(sub(f, 0, postfixprio, f.fma), Pstring(" star")))

  def prep_unless(container: Any, pos: Int, f: Unless): Prepobj = prep_infixfma(f, pos, "unless", f.fma1, f.fma2)

  def prep_until(container: Any, pos: Int, f: Until): Prepobj = prep_infixfma(f, pos, "until", f.fma1, f.fma2)

  def prep_sustains(container: Any, pos: Int, f: Sustains): Prepobj = prep_infixfma(f, pos, "-+->", f.fma1, f.fma2)

  def prep_tlprefix(container: Any, pos: Int, f: Tlprefix): Prepobj = prep_infixfma(f, pos, "prefix", f.fma1, f.fma2)

  // ------------------------------------------------------------------------------------------
  // types
  // ------------------------------------------------------------------------------------------

  // type positions: 0 anywhere, 1 an argument of a function type or a component of a product

  def prep_sort(container: Any, pos: Int, so: TyCo): Prepobj = Pstring(so.tycosym.name)

  /**
   * The last type argument is the result and the rest are joined by ×; init and last need a
   * non-empty list. Every component is at type position 1, and the type is bracketed at any
   * position above 0. So a function type used as argument or result keeps its brackets, as in (a →
   * b) × c → d.
   */
  def prep_funtype(container: Any, pos: Int, ty: TyAp): Prepobj = {
    val args = ty.typeargs
    val argpos = args.init.zipWithIndex.map { case (a, i) => sub(ty, List(1, i), 1, a) }
    val po = blk(2, sepby(" ×", argpos), Pstring(" →"), brk, sub(ty, List(1, args.length - 1), 1, args.last))
    if (pos > 0) parens(po) else po
  }

  /**
   * Tuple components sit at type position 1, the position prep_funtype brackets; ordinary
   * constructor arguments sit at 0 inside name(...).
   */
  def prep_tyap(container: Any, pos: Int, ty: TyAp): Prepobj =
    if (ty.tyco.tycosym == GlobalSig.tuptycosym)
      blk(1, Pstring("("), sepby(" ×", ty.typeargs.zipWithIndex.map { case (a, i) => sub(ty, List(1, i), 1, a) }), Pstring(")"))
    else if (ty.typeargs.isEmpty) Pstring(ty.tyco.tycosym.name)
    else blk(2, Pstring(ty.tyco.tycosym.name + "("), sublist(ty, 1, 0, ty.typeargs, ","), Pstring(")"))

  def prep_pretyco(container: Any, pos: Int, tyco: PreTyCo): Prepobj = Pstring(tyco.pretycosymloc.sym.name)
}
