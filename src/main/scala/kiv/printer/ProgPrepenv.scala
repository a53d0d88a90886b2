/*
 * Builds the layouts of programs, procedure declarations, assertions and data-ASM operation
 * declarations as Prepobj trees of strings, breaks and blocks. Each prep_xxx takes the container,
 * a priority position and the construct, and wraps parts in context marks by path number (subprog
 * directly, the others through sub and sublist) so the printed text can be traced back to its
 * parts. Bracing works from the program position: prep_comp and prep_binprog brace themselves when
 * the position they receive is too high. prep_ifprog and the "or" case also inspect already
 * prepared objects (openend, braced), so they depend on the exact first strings other rules
 * produce.
 */
package kiv.printer

import kiv.expr.{Expr, PExpr, Xov}
import kiv.prog._
import kiv.signature.GlobalSig
import Prepobj._
import Prepenv._

/**
 * The rules for programs, procedure declarations and assertions.
 * Program positions: 0 anywhere (also the second part of a sequential composition), 1 the first
 * part of a sequential composition, 2 an operand of a parallel or nondeterministic composition
 * and the body of a compound program; a sequential composition at a position above 0 and a
 * parallel one at a position above 1 get braces { ... }.
 */
trait ProgPrepenv {
  // Self-type: the trait can only be mixed into Prepenv, which supplies prep, sub, sublist, apply,
  // atomprio and prep_fma_exceptions used below.
  this: Prepenv =>

  /** The program part path of obj at program position pos (braces around compositions that need them). */
  def subprog(obj: Any, path: List[Int], pos: Int, prog: Any): Prepobj = Pcontext(path, prep(obj, pos, prog))

  /**
   * Single-step path form, e.g. subprog(p, 1, 0, x) gives Pcontext(List(1), prep(p, 0, x)).
   */
  def subprog(obj: Any, i: Int, pos: Int, prog: Any): Prepobj = subprog(obj, List(i), pos, prog)

  /**
   * Indent 2 lines a broken body up after "{ ". braced recognises braces by this leading
   * Pstring("{ "), so changing that string changes bracing of or-operands.
   */
  def braces(po: Prepobj): Prepobj = blk(2, Pstring("{ "), po, Pstring(" }"))

  /** A keyword head followed by an indented body (consistent block). */
  def headbody(head: Prepobj, body: Prepobj): Prepobj = cblk(0, head, Pbreak(1, 2), body)

  // ------------------------------------------------------------------------------------------
  // basic programs
  // ------------------------------------------------------------------------------------------

  def prep_skip(container: Any, pos: Int, p: Any): Prepobj = Pstring("skip")

  def prep_abort(container: Any, pos: Int, p: Any): Prepobj = Pstring("abort")

  def prep_pblocked(container: Any, pos: Int, p: Any): Prepobj = Pstring("pblocked")

  /**
   * Variable at atomprio, term at position 0; indent 2 puts a broken term two columns in from the
   * variable.
   */
  def prep_asg(container: Any, pos: Int, a: Asg): Prepobj =
    blk(2, sub(a, 0, atomprio, a.vari), Pstring(" :="), brk, sub(a, 1, 0, a.term))

  def prep_casg(container: Any, pos: Int, a: Casg): Prepobj =
    blk(2, sub(a, 0, atomprio, a.vari), Pstring(" :∈"), brk, sub(a, 1, 0, a.chooseterm))

  /**
   * No break inside, so "x := ?" always stays on one line.
   */
  def prep_rasg(container: Any, pos: Int, a: Rasg): Prepobj = seq(sub(a, 0, atomprio, a.vari), Pstring(" := ?"))

  /**
   * Indent 0: a broken parallel assignment continues at the column of its first assignment.
   */
  def prep_parasg(container: Any, pos: Int, p: Parasg1): Prepobj = blk(0, sublist(p, 0, 0, p.assignlist1, ","))

  def prep_exprprog(container: Any, pos: Int, p: Exprprog): Prepobj = blk(4, Pstring("[PL "), sub(p, 0, 0, p.fma), Pstring("]"))

  def prep_await(container: Any, pos: Int, p: Await): Prepobj = blk(2, Pstring("await"), brk, sub(p, 0, 0, p.simplebxp))

  def prep_throw(container: Any, pos: Int, p: Throw0): Prepobj = blk(2, Pstring("throw"), brk, sub(p, 0, atomprio, p.op))

  def prep_returnprog(container: Any, pos: Int, p: ReturnProg): Prepobj = {
    val label = p.returnlabel.map(l => Pstring("@" + l)).toList
    val expr = p.returnexpr.map(e => sub(p, 1, 0, e)).toList
    blk(2, (Pstring("return") :: (label ::: expr).flatMap(po => List(brk, po))): _*)
  }

  /**
   * With a variable the body sits at position 2, so a sequential or parallel composition there
   * gets braces.
   */
  def prep_returnasg(container: Any, pos: Int, p: ReturnAsg): Prepobj = p.optXov match {
    case Some(x) => blk(2, sub(p, 0, atomprio, x), Pstring(" :="), brk, subprog(p, 1, 2, p.body))
    // Without a variable the node prints nothing of its own: the body takes the caller's position,
    // under path 1.
    case None => subprog(p, 1, pos, p.body)
  }

  // ------------------------------------------------------------------------------------------
  // compound programs
  // ------------------------------------------------------------------------------------------

  def prep_comp(container: Any, pos: Int, p: Comp): Prepobj = {
    // First part at position 1 and second at 0, so only left-nested compositions are braced:
    // Comp(Comp(a, b), c) prints "{ a; b }; c", while a; b; c nested to the right stays flat.
    // Being consistent, a too-long composition breaks after every ";".
    val po = cblk(0, subprog(p, 0, 1, p.prog1), Pstring(";"), brk, subprog(p, 1, 0, p.prog2))
    if (pos > 0) braces(po) else po
  }

  /** po printed in braces already. */
  private def braced(po: Prepobj): Boolean = po match {
    // Context marks are looked through, so a braced operand still counts when subprog has wrapped
    // it.
    case Pcontext(_, body) => braced(body)
    case Pblock(_, _, Pstring("{ ") :: _) => true
    case _ => false
  }

  /**
   * Two programs combined by the operator opname (a parallel or nondeterministic composition).
   * "or" is also the or of formulas, so its left program is in braces: an expression at its end
   * (x := a or b) would take the or.
   */
  def prep_binprog(obj: Any, pos: Int, opname: String, prog1: Any, prog2: Any): Prepobj = {
    val left = subprog(obj, 0, 2, prog1)
    // Both operands at position 2, so inner compositions are braced by their own rules. An
    // or-operand already braced that way is not braced twice: a Comp at position 2 already starts
    // with "{ ".
    val po = cblk(0, if (opname == "or" && !braced(left)) braces(left) else left, Pstring(" " + opname), brk, subprog(obj, 1, 2, prog2))
    // Position 2 is the operand of another parallel or nondeterministic composition, so nested
    // binary operators are braced.
    if (pos > 1) braces(po) else po
  }

  /**
   * The operator strings are Scala literals: "\\||s" prints as a backslash followed by ||s.
   */
  def prep_por(container: Any, pos: Int, p: Por): Prepobj = prep_binprog(p, pos, "or", p.prog1, p.prog2)

  def prep_itlpor(container: Any, pos: Int, p: Itlpor): Prepobj = prep_binprog(p, pos, "or*", p.prog1, p.prog2)

  def prep_spar(container: Any, pos: Int, p: Spar): Prepobj = prep_binprog(p, pos, "\\||s", p.prog1, p.prog2)

  def prep_rpar(container: Any, pos: Int, p: Rpar): Prepobj = prep_binprog(p, pos, "\\||r", p.prog1, p.prog2)

  def prep_apar(container: Any, pos: Int, p: Apar): Prepobj = prep_binprog(p, pos, "\\||a", p.prog1, p.prog2)

  /** The operator of an interleaving: \|| with < or > for the precedence, nf when not fair, b when blocked. */
  def intparop(fair: Boolean, precedence: IntParPrecedence): String = {
    // Only fairness and the precedence choose the text, e.g. fair with PrecLeft gives "\<||", not
    // fair with PrecRightBlocked gives "\||nfb>".
    val nf = if (fair) "" else "nf"
    precedence match {
      case PrecLeft => "\\<||" + nf
      case PrecRight => "\\||" + nf + ">"
      case PrecLeftBlocked => "\\<||" + nf + "b"
      case PrecRightBlocked => "\\||" + nf + "b>"
      // Any other precedence gives the plain operator, with nf when not fair.
      case _ => "\\||" + nf
    }
  }

  def prep_intpar(container: Any, pos: Int, p: IntPar): Prepobj = {
    // A label equal to true_op is left out. Otherwise it is printed at priority 1 as "lbl ::-
    // prog". The paths are 0/1 for the first label and program and 2/3 for the second.
    def labeled(lblpath: Int, lbl: Expr, progpath: Int, prog: PExpr): Prepobj =
      if (lbl == GlobalSig.true_op) subprog(p, progpath, 2, prog)
      else blk(2, sub(p, lblpath, 1, lbl), Pstring(" ::-"), brk, subprog(p, progpath, 2, prog))
    val po = cblk(0, labeled(0, p.lbl1, 1, p.prog1), Pstring(" " + intparop(p.fair, p.precedence)), brk, labeled(2, p.lbl2, 3, p.prog2))
    // Same bracing rule as prep_binprog: braced only inside another operand position.
    if (pos > 1) braces(po) else po
  }

  /**
   * An if with its branches; before an else, a then branch that ends in a program without else
   * (if without else, while, let, ...) is put in braces, or that program would take the else.
   */
  def prep_ifprog(obj: Any, keyword: String, bxp: Any, prog1: Any, optprog2: Option[Any]): Prepobj = {
    // Head "keyword bxp then" is an inconsistent block, so a long condition wraps inside it before
    // the then part is placed.
    val head = blk(2, Pstring(keyword + " "), sub(obj, 0, 0, bxp), Pstring(" then"))
    optprog2 match {
      // No else: the body follows after a break indented 2 relative to the block.
      case None => headbody(head, subprog(obj, 1, 2, prog1))
      case Some(prog2) =>
        val then0 = subprog(obj, 1, 2, prog1)
        // Only the first keyword is checked, so a then branch that is an if with its own else is
        // also braced.
        val then1 = if (openend(then0)) braces(then0) else then0
        // Consistent block: when it does not fit, then-branch, "else" and else-branch each start a
        // new line. The else-branch gets the two-step path List(2, 0), not 2.
        cblk(0, head, Pbreak(1, 2), then1, brk, Pstring("else"), Pbreak(1, 2), subprog(obj, List(2, 0), 2, prog2))
    }
  }

  /** po ends in a program that takes an else after it: it is headed by one of their keywords and not in braces. */
  private def openend(po: Prepobj): Boolean = po match {
    // Follows only the first part of each nested block through context marks. A braced program
    // starts with "{ " and so does not count, which is why a braced then-branch is not braced
    // again.
    case Pcontext(_, body) => openend(body)
    case Pblock(_, _, parts) => parts.headOption.exists(p => openend(p) || (p match {
      // "forall" has no trailing blank so it also matches the forall_par keywords. "when" is
      // compared whole because prep_when's head is exactly Pstring("when").
      case Pstring(str) => List("if ", "if* ", "while ", "while* ", "let ", "let* ", "choose ", "choose* ", "forall", "when ").exists(str.startsWith) || str == "when"
      case _ => false }))
    case _ => false
  }

  def prep_if(container: Any, pos: Int, p: If0): Prepobj = prep_ifprog(p, "if", p.bxp, p.prog1, p.optprog2)

  def prep_itlif(container: Any, pos: Int, p: Itlif0): Prepobj = prep_ifprog(p, "if*", p.bxp, p.prog1, p.optprog2)

  /**
   * Body at position 2, so a composition body is braced, e.g. "while b do { x := 1; y := 2 }".
   */
  def prep_while(container: Any, pos: Int, p: While): Prepobj =
    headbody(blk(2, Pstring("while "), sub(p, 0, 0, p.bxp), Pstring(" do")), subprog(p, 1, 2, p.prog))

  def prep_itlwhile(container: Any, pos: Int, p: Itlwhile): Prepobj =
    headbody(blk(2, Pstring("while* "), sub(p, 0, 0, p.bxp), Pstring(" do")), subprog(p, 1, 2, p.prog))

  def prep_loop(container: Any, pos: Int, p: Loop): Prepobj =
    // When too long, the body goes on its own line indented 2 and "times cxp" starts a line at the
    // block's column.
    cblk(0, Pstring("loop"), Pbreak(1, 2), subprog(p, 0, 2, p.prog), brk, blk(2, Pstring("times"), brk, sub(p, 1, 0, p.cxp)))

  /**
   * The body is always braced and therefore prepared at position 0, so a composition inside is not
   * braced a second time.
   */
  def prep_pstar(container: Any, pos: Int, p: Pstar): Prepobj = seq(braces(subprog(p, 0, 0, p.prog)), Pstring(" *"))

  def prep_when(container: Any, pos: Int, p: When): Prepobj = headbody(Pstring("when"), subprog(p, 0, 2, p.prog))

  def prep_atom(container: Any, pos: Int, p: Atomic): Prepobj =
    // The body is always braced at position 0. Mover type and condition follow "atomic " with no
    // break between them.
    headbody(blk(2, Pstring("atomic "), sub(p, 0, 0, p.movertype), sub(p, 1, 0, p.simplebxp)), braces(subprog(p, 2, 0, p.prog)))

  def prep_letprog(obj: Any, keyword: String, vdl: List[Any], prog: Any): Prepobj =
    // Declarations are separated by commas at path 0, body at path 1 and position 2.
    headbody(blk(2, Pstring(keyword + " "), sublist(obj, 0, 0, vdl, ","), Pstring(" in")), subprog(obj, 1, 2, prog))

  def prep_let(container: Any, pos: Int, p: Let): Prepobj = prep_letprog(p, "let", p.vdl, p.prog)

  def prep_itllet(container: Any, pos: Int, p: Itllet): Prepobj = prep_letprog(p, "let*", p.vdl, p.prog)

  def prep_vardecl(container: Any, pos: Int, v: Vardecl): Prepobj =
    // Same shape as an assignment, with " =" in place of " :=".
    blk(2, sub(v, 0, atomprio, v.vari), Pstring(" ="), brk, sub(v, 1, 0, v.term))

  def prep_rvardecl(container: Any, pos: Int, v: Rvardecl): Prepobj = seq(sub(v, 0, atomprio, v.vari), Pstring(" = ?"))

  def prep_chooseprog(obj: Any, keyword: String, vl: List[Xov], bxp: Expr, prog: Any, prog2: Any): Prepobj = {
    val head = blk(2, Pstring(keyword + " "), sublist(obj, 0, 0, vl, ","), Pstring(" with"), brk, sub(obj, 1, 0, bxp), Pstring(" in"))
    // An ifnone branch equal to Abort is left out, giving the shorter head-and-body form. Paths:
    // variables 0, condition 1, body 2, ifnone branch 3.
    if (prog2 == Abort) headbody(head, subprog(obj, 2, 2, prog))
    else cblk(0, head, Pbreak(1, 2), subprog(obj, 2, 2, prog), brk, Pstring("ifnone"), Pbreak(1, 2), subprog(obj, 3, 2, prog2))
  }

  def prep_choose(container: Any, pos: Int, p: Choose): Prepobj = prep_chooseprog(p, "choose", p.choosevl, p.simplebxp, p.prog, p.prog2)

  def prep_itlchoose(container: Any, pos: Int, p: Itlchoose): Prepobj = prep_chooseprog(p, "choose*", p.choosevl, p.simplebxp, p.prog, p.prog2)

  def prep_forall(container: Any, pos: Int, p: Forall): Prepobj = {
    // None prints plain forall; Some(true) and Some(false) select the parallel fair and not fair
    // keywords.
    val keyword = p.optrgfair match {
      case None => "forall"
      case Some(true) => "forall_par"
      case Some(false) => "forall_par_nf"
    }
    headbody(blk(2, Pstring(keyword + " "), sublist(p, 0, 0, p.forallvl, ","), Pstring(" with"), brk, sub(p, 1, 0, p.simplebxp), Pstring(" do")),
      subprog(p, 2, 2, p.prog))
  }

  // ------------------------------------------------------------------------------------------
  // procedures
  // ------------------------------------------------------------------------------------------

  def prep_proc(container: Any, pos: Int, p: Proc): Prepobj = Pstring(p.procsym.name)

  /** Parameters: value parameters; reference parameters; output parameters (trailing empty groups left out). */
  def prep_params(obj: Any, groups: List[List[Any]]): Prepobj = {
    // n counts the groups up to the last non-empty one; math.max keeps at least one group, so
    // all-empty parameters still print "(" and ")". E.g. (x), (), () gives n = 1 and "(x)". (),
    // (y), () gives n = 2: the empty first group, then "; " and y. The group index doubles as its
    // path.
    val n = groups.lastIndexWhere(_.nonEmpty) + 1
    val used = groups.take(math.max(n, 1)).zipWithIndex
    blk(1, (Pstring("(") :: used.flatMap { case (g, i) =>
      (if (i > 0) List(Pstring(";"), brk) else Nil) :+ sublist(obj, i, 0, g, ",")
    } ::: List(Pstring(")"))): _*)
  }

  /**
   * Groups in order: value, reference (var), output parameters.
   */
  def prep_apl(container: Any, pos: Int, a: Apl): Prepobj = prep_params(a, List(a.avalueparams, a.avarparams, a.aoutparams))

  def prep_fpl(container: Any, pos: Int, f: Fpl): Prepobj = prep_params(f, List(f.fvalueparams, f.fvarparams, f.foutparams))

  /**
   * No break between procedure and argument list, so they print as "f(x)".
   */
  def prep_call(container: Any, pos: Int, c: Call): Prepobj = blk(2, sub(c, 0, atomprio, c.proc), sub(c, 1, 0, c.apl))

  def prep_bcall(container: Any, pos: Int, c: Bcall): Prepobj =
    // The bound follows a break after the arguments: "f(x) times n".
    blk(2, sub(c, 0, atomprio, c.proc), sub(c, 1, 0, c.apl), brk, Pstring("times "), sub(c, 2, 0, c.cxp))

  /**
   * The name is taken straight from procsym rather than through a sub part, so path 0 gets no
   * context mark; the arguments keep path 1 as in prep_call.
   */
  def prep_precall(container: Any, pos: Int, c: Precall): Prepobj = blk(2, Pstring(c.procsym.name), sub(c, 1, 0, c.apl))

  def prep_procdecl(container: Any, pos: Int, d: Procdecl): Prepobj =
    // Body at position 0 because the declaration's own braces already delimit it. When too long,
    // the body goes on its own line indented 2 and the closing "}" sits at the block's column.
    cblk(0, blk(2, sub(d, 0, atomprio, d.proc), sub(d, 1, 0, d.fpl), Pstring(" {")), Pbreak(1, 2), subprog(d, 2, 0, d.prog), brk, Pstring("}"))

  /**
   * Null or empty gives no parts; otherwise a break indented 2 and ";; text".
   */
  def comment(str: String): List[Prepobj] = if (str == null || str.isEmpty) Nil else List(Pbreak(1, 2), Pstring(";; " + str))

  /** The declaration's name where it differs from the name of its procedure. */
  def declname(name: String, procdecl: Procdecl): List[Prepobj] =
    // Null, empty or the procedure's own name gives nothing, so "f: f(...)" is never printed.
    if (name == null || name.isEmpty || name == procdecl.proc.procsym.name) Nil else List(Pstring(name + ": "))

  def prep_declaration(container: Any, pos: Int, d: Declaration): Prepobj =
    blk(0, (declname(d.declname, d.declprocdecl) ::: sub(d, 1, 0, d.declprocdecl) :: comment(d.declcomment)): _*)

  def prep_extdeclaration(container: Any, pos: Int, d: Extdeclaration): Prepobj = {
    // The forced newline makes this block's flat length infinite, but the block is inconsistent,
    // so its other breaks still break only where the next piece does not fit.
    val props = if (d.declpropertylist.isEmpty) Nil else List(newline, sublist(d, 2, 0, d.declpropertylist, ";"))
    blk(0, (declname(d.declname, d.declprocdecl) ::: sub(d, 1, 0, d.declprocdecl) :: props ::: comment(d.declcomment)): _*)
  }

  def prep_labeled(container: Any, pos: Int, l: Labeled3): Prepobj = {
    // The optional action follows the procedure after a break at path 2. The procedure has path 1
    // and the body path 4.
    val action = l.optaction.map(a => List(brk, sub(l, 2, 0, a))).getOrElse(Nil)
    val head = blk(2, (Pstring("⟪" + l.label + ": ") :: sub(l, 1, atomprio, l.proc) :: action ::: List(Pstring("⟫"))): _*)
    l.optProg match {
      case Some(p) => headbody(head, subprog(l, 4, 2, p))
      case None => head
    }
  }

  def prep_annotated(container: Any, pos: Int, a: Annotated): Prepobj = {
    val label = a.optlabel.map(l => Pstring(l + ":")).toList
    val action = a.optaction.map(x => sub(a, 1, 0, x)).toList
    val asserts = if (a.assertionlist.isEmpty) Nil else List(sublist(a, 2, 0, a.assertionlist, ";"))
    val annotation = blk(3, (Pstring("/*@") :: (label ::: action ::: asserts).flatMap(po => List(brk, po)) ::: List(Pstring(" @*/"))): _*)
    a.optProg match {
      // The program keeps the caller's position, so the annotation does not change how the program
      // is braced.
      case Some(p) => cblk(0, annotation, brk, subprog(a, 3, pos, p))
      case None => annotation
    }
  }

  def prep_trycatch(container: Any, pos: Int, t: TryCatch): Prepobj =
    // Both the protected program and the handler list are always braced; the handlers are
    // separated by ";".
    cblk(0, Pstring("try"), Pbreak(1, 2), braces(subprog(t, 0, 0, t.prog)), brk, Pstring("catch"), Pbreak(1, 2),
      braces(sublist(t, 1, 0, t.handlers, ";")))

  def prep_handler(container: Any, pos: Int, h: ExceptionHandler): Prepobj = h match {
    case OpHandler(op, prog) => blk(2, sub(h, 0, atomprio, op), Pstring(":"), brk, subprog(h, 1, 2, prog))
    case DefaultHandler(prog) => blk(2, Pstring("default:"), brk, subprog(h, 0, 2, prog))
    // Handler kinds other than these two go to apply with the same position.
    case _ => apply(pos, h)
  }

  def prep_matchprog(container: Any, pos: Int, m: MatchProg): Prepobj =
    // Cases separated by ";" at path 1, each on its own line indented 2 once the whole match does
    // not fit.
    cblk(0, blk(2, Pstring("match "), sub(m, 0, 0, m.matchVar), Pstring(" {")), Pbreak(1, 2), sublist(m, 1, 0, m.matchCases, ";"), brk, Pstring("}"))

  def prep_matchcase(container: Any, pos: Int, c: MatchCase): Prepobj =
    blk(2, Pstring("case "), sub(c, 0, 0, c.matchPat), Pstring(" =>"), brk, subprog(c, 1, 2, c.prog))

  // ------------------------------------------------------------------------------------------
  // assertions
  // ------------------------------------------------------------------------------------------

  def prep_assertscope(container: Any, pos: Int, s: AssertionScope): Prepobj = s match {
    // The scope texts end in a blank because prep_assertion puts them directly between "assert "
    // and the keyword, e.g. "assert in proofs a, b wf"; any other scope gives "assert wf".
    case ProofScope(names) => Pstring("in proofs " + names.mkString(", ") + " ")
    case SpecScope(names) => Pstring("in specs " + names.mkString(", ") + " ")
    case _ => Pstring("")
  }

  /** assert scope keyword parts. */
  def prep_assertion(obj: Any, scope: AssertionScope, keyword: String, parts: List[Prepobj]): Prepobj =
    // Each part of the assertion is preceded by a break; the scope is at path 0 with no break
    // before the keyword.
    blk(2, (Pstring("assert ") :: sub(obj, 0, 0, scope) :: Pstring(keyword) :: parts.flatMap(po => List(brk, po))): _*)

  def prep_wfassert(container: Any, pos: Int, a: WfAssertion): Prepobj = prep_assertion(a, a.scope, "wf", List(sub(a, 1, 0, a.wfbound)))

  def prep_structassert(container: Any, pos: Int, a: StructAssertion): Prepobj =
    prep_assertion(a, a.scope, "struct", List(sub(a, 1, 0, a.structbound)))

  def prep_contractassert(container: Any, pos: Int, a: ContractAssertion): Prepobj = {
    val from = (a.specname, a.instname) match {
      // The instance name is shown only together with the specification name; an instance name
      // alone prints nothing.
      case (Some(s), Some(i)) => List(Pstring("from specification " + s + " [" + i + "]"))
      case (Some(s), None) => List(Pstring("from specification " + s))
      case _ => Nil
    }
    // The instance is omitted when both its term and type substitutions are empty; otherwise
    // "with" and the instance at path 4.
    val inst = if (a.inst.subst.isEmpty && a.inst.tysubst.isEmpty) Nil else List(Pstring("with"), sub(a, 4, 0, a.inst))
    val followup = a.followupAssert.map(f => sub(a, 5, 0, f)).toList
    prep_assertion(a, a.scope, "use contract", Pstring(a.lemmaname) :: from ::: inst ::: followup)
  }

  def prep_skipcallassert(container: Any, pos: Int, a: SkipCallAssertion): Prepobj = prep_assertion(a, a.scope, "skip call", Nil)

  def prep_callassert(container: Any, pos: Int, a: CallAssertion): Prepobj = prep_assertion(a, a.scope, "call", Nil)

  def prep_invassert(obj: Any, keyword: String, scope: AssertionScope, invariant: Expr, exceptions: List[Any], optwfbound: Option[Expr]): Prepobj = {
    // Invariant at path 1 and position 2, and the wf bound at path 3.
    val inv = prep_fma_exceptions(obj, 1, 2, invariant, exceptions)
    val wf = optwfbound.map(b => List(Pstring("wf"), sub(obj, 3, 0, b))).getOrElse(Nil)
    prep_assertion(obj, scope, keyword, inv :: wf)
  }

  def prep_invariantassert(container: Any, pos: Int, a: InvariantAssertion): Prepobj =
    prep_invassert(a, "invariant", a.scope, a.invariant, a.exceptions, a.optwfbound)

  def prep_assumeinvariantassert(container: Any, pos: Int, a: AssumeInvariantAssertion): Prepobj =
    prep_invassert(a, "assume invariant", a.scope, a.invariant, a.exceptions, a.optwfbound)

  def prep_cutassert(container: Any, pos: Int, a: CutAssertion): Prepobj = prep_assertion(a, a.scope, "cut", List(sub(a, 1, 0, a.cutfma)))

  def prep_gencutassert(container: Any, pos: Int, a: GenCutAssertion): Prepobj =
    prep_assertion(a, a.scope, "established cut", List(sub(a, 1, 0, a.cutfma)))

  def prep_weakassumeassert(container: Any, pos: Int, a: WeakAssumeAssertion): Prepobj =
    prep_assertion(a, a.scope, "weak assume", List(sub(a, 1, 0, a.cutfma)))

  def prep_establishassert(container: Any, pos: Int, a: EstablishAssertion): Prepobj =
    prep_assertion(a, a.scope, "establish", List(sub(a, 1, 0, a.cutfma)))

  def prep_assumeassert(container: Any, pos: Int, a: AssumeAssertion): Prepobj =
    prep_assertion(a, a.scope, "assume", List(sub(a, 1, 0, a.cutfma)))

  // ------------------------------------------------------------------------------------------
  // operations of data ASMs
  // ------------------------------------------------------------------------------------------

  def prep_optype(container: Any, pos: Int, t: OperationType): Prepobj = t match {
    case InterfaceOperation => Pstring("")
    // These kind prefixes end in a blank because prep_opdecl puts them right before the procedure
    // with no break.
    case RecoveryOperation(condition) => blk(2, Pstring("recovery"), brk, sub(t, 0, 0, condition), Pstring(" "))
    case InitializationOperation(condition) => blk(2, Pstring("initialization"), brk, sub(t, 0, 0, condition), Pstring(" "))
    case InternalOperation1(condition, _) => blk(2, Pstring("internal runs when"), brk, sub(t, 0, 0, condition), Pstring(" "))
    case AuxiliaryOperation0(false, _, _) => Pstring("auxiliary without invariants ")
    // This case comes before the next one, so an empty name list gives "auxiliary " rather than
    // "auxiliary with invariants  ".
    case AuxiliaryOperation0(true, Nil, _) => Pstring("auxiliary ")
    // e.g. names a and b give "auxiliary with invariants a, b ".
    case AuxiliaryOperation0(true, names, _) => Pstring("auxiliary with invariants " + names.map(_.name).mkString(", ") + " ")
    case GeneratedOperation(cause) => Pstring("")
    case _ => apply(pos, t)
  }

  /** The conditions of a contract that are not true: pre fma guarantee fma post fma. */
  def prep_contract(obj: Any, c: OperationContract): List[Prepobj] =
    // Conditions equal to true_op are dropped, e.g. pre true, guarantee g, post q gives only
    // "guarantee g" and "post q". Each is prepared at position 0 without a path of its own.
    List(("pre", c.pre), ("guarantee", c.guar), ("post", c.post)).filter(_._2 != GlobalSig.true_op).map { case (kw, e) =>
      blk(2, Pstring(kw), brk, prep(obj, 0, e)) }

  /** name: declared procedure (with kind and contract) ;; comment. */
  def prep_opdecl(obj: Any, kind: List[Prepobj], procdecl: Procdecl, contract: Option[OperationContract], comment0: String): Prepobj = {
    // Each contract condition is placed after a break, following the procedure declaration.
    val contractpo = contract.toList.flatMap(c => prep_contract(obj, c)).flatMap(po => List(brk, po))
    blk(0, (kind ::: List(prep(obj, 0, procdecl)) ::: contractpo ::: comment(comment0)): _*)
  }

  def prep_opdeclaration(container: Any, pos: Int, d: Opdeclaration0): Prepobj =
    prep_opdecl(d, List(sub(d, 2, 0, d.decltype)), d.declprocdecl, d.contract, d.declcomment)

  def prep_labopdecl(container: Any, pos: Int, d: LabOpdecl): Prepobj = {
    val label = d.optlabel.map(l => Pstring(l + ": ")).toList
    // The kind comes from the toString of labdecltype: "NormalLabOperation" prints nothing, and a
    // text like "XLabOperation" gives "x " by stripping the suffix and lowercasing.
    val kind = d.labdecltype.toString match {
      case "NormalLabOperation" => Nil
      case other => List(Pstring(other.stripSuffix("LabOperation").toLowerCase + " "))
    }
    // An action gives "action a" at path 4 plus a blank, placed before the procedure declaration.
    val action = d.optaction.map(a => List(blk(2, Pstring("action"), brk, sub(d, 4, 0, a)), Pstring(" "))).getOrElse(Nil)
    prep_opdecl(d, label ::: kind ::: action, d.declprocdecl, d.contract, d.declcomment)
  }

  /** Label ranges: l1, l2..l3. */
  def labelranges(ranges: List[kiv.spec.LabelRange]): String =
    // A range with equal ends prints once, e.g. ranges (a, a) and (b, c) give "a, b..c".
    ranges.map(r => if (r.fromlabel == r.tolabel) r.fromlabel else r.fromlabel + ".." + r.tolabel).mkString(", ")

  /** labels: fma, an invariant at the labels of the ranges (at path of obj). */
  def prep_labexpr(obj: Any, path: List[Int], ranges: List[kiv.spec.LabelRange], fma: Expr): Prepobj =
    // The formula is at path :+ 1 below the caller's path, e.g. List(1, i, 1).
    blk(2, Pstring(labelranges(ranges) + ":"), brk, sub(obj, path :+ 1, 0, fma))

  /** labels: assertion; ... (the assertions at the labels of the ranges). */
  def prep_labassertion(obj: Any, path: List[Int], a: kiv.spec.LabelRangedAssertions0): Prepobj =
    // The assertions are at path :+ 3 below the caller's path and separated by ";".
    blk(2, Pstring(labelranges(a.labelrangelist) + ":"), brk, sublist(obj, path :+ 3, 0, a.assertions, ";"))

  /** The declarations, each ended by a semicolon, then the section keyword and its items. */
  def declsandsection(decls: List[Prepobj], keyword: String, items: List[Prepobj]): Prepobj = {
    // ended puts ";" after each item, including the last, and breaks between items; being
    // consistent, it puts every item on its own line once they do not fit.
    def ended(pos: List[Prepobj]) = Pblock(0, true, pos.zipWithIndex.flatMap { case (po, i) => (if (i == 0) Nil else List(brk)) ::: List(po, Pstring(";")) })
    // The section is omitted when it has no items. Otherwise a forced newline puts the keyword on
    // its own line, with the items indented 2 after it.
    cblk(0, (ended(decls) :: (if (items.isEmpty) Nil else List(newline, Pstring(keyword), Pbreak(1, 2), ended(items)))): _*)
  }

  def prep_opdeclswithassertions(container: Any, pos: Int, o: OpdeclsWithAssertions): Prepobj =
    // Declaration i is at path List(0, i) and assertion group i at List(1, i).
    declsandsection(o.opdeclarationlist.zipWithIndex.map { case (d, i) => sub(o, List(0, i), 0, d) }, "assertions",
      o.labassertions.zipWithIndex.map { case (a, i) => prep_labassertion(o, List(1, i), a) })

  def prep_labopdeclswithassertions(container: Any, pos: Int, o: LabOpdeclsWithAssertions): Prepobj =
    // Same layout under the keyword "invariants": declaration i at List(0, i), invariant i at
    // List(1, i), its formula at List(1, i, 1).
    declsandsection(o.labopdecllist.zipWithIndex.map { case (d, i) => sub(o, List(0, i), 0, d) }, "invariants",
      o.labinvariants.zipWithIndex.map { case ((ranges, fma), i) => prep_labexpr(o, List(1, i), ranges, fma) })
}
