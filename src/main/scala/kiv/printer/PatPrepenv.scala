/*
 * Supplies the printing rules for pattern objects, the constructs from kiv.mvmatch that may
 * contain meta variables. Each rule builds a Prepobj by combining the layout helpers of the
 * Prepenv it is mixed into. Every child is wrapped with sub or sublist under an index path, so
 * PPContext can record the path from the pattern down to each printed part. Binders, modalities,
 * applications and infix or prefix formulas reuse the shared prep_ helpers for ordinary
 * expressions, so patterns lay out like the constructs they match. prep_patdefault handles the
 * remaining pattern objects and returns None for anything it does not recognise.
 */
package kiv.printer

import kiv.mvmatch._
import Prepobj._
import Prepenv._

/**
 * The rules for patterns (expressions, programs and lists with meta variables): they print like
 * the constructs they match, with the meta variables by their names.
 */
trait PatPrepenv {
  // The self-type allows this trait to be mixed only into Prepenv, which supplies prep, sub,
  // sublist and paren.
  this: Prepenv =>

  /** The exceptions of a pattern modality as a list (a meta variable stands for a whole list). */
  def patexceptions(esl: PatEsl): List[Any] = esl match {
    case PatEsl1(specs) => specs
    // Any other value, such as a list meta variable, is wrapped as a one-element list, so the
    // modality rules always receive a list.
    case mv => List(mv)
  }

  /**
   * The inner expression is printed at the caller's pos, so whether parentheses are needed depends
   * on the wrapped construct, not on the wrapper.
   */
  def prep_patce(container: Any, pos: Int, p: PatCE): Prepobj = sub(p, 0, pos, p.expr)

  def prep_patnumexpr(container: Any, pos: Int, p: PatNumexpr): Prepobj = sub(p, 0, pos, p.patnumexpr)

  def prep_patap(container: Any, pos: Int, p: PatAp): Prepobj = prep_application(p, pos, p.patfct, p.pattermlist)

  def prep_patpap(container: Any, pos: Int, p: PatPAp): Prepobj = prep_application(p, pos, p.patpfct, p.patptermlist)

  def prep_patall(container: Any, pos: Int, p: PatAll): Prepobj = prep_binder(p, pos, "∀", p.patvl, p.patfma)

  def prep_patex(container: Any, pos: Int, p: PatEx): Prepobj = prep_binder(p, pos, "∃", p.patvl, p.patfma)

  def prep_patlambda(container: Any, pos: Int, p: PatLambda): Prepobj = prep_binder(p, pos, "λ", p.patvl, p.patlambdaexpr)

  def prep_patbox(container: Any, pos: Int, p: PatBoxe): Prepobj =
    prep_modality(p, pos, "[", "]", p.patprog, p.patfma, patexceptions(p.patexceptions))

  def prep_patdia(container: Any, pos: Int, p: PatDiae): Prepobj =
    prep_modality(p, pos, "⟨", "⟩", p.patprog, p.patfma, patexceptions(p.patexceptions))

  def prep_patsdia(container: Any, pos: Int, p: PatSdiae): Prepobj =
    prep_modality(p, pos, "⦉", "⦊", p.patprog, p.patfma, patexceptions(p.patexceptions))

  def prep_patrgbox(container: Any, pos: Int, p: PatRgbox0): Prepobj =
    // The numbers are the part paths of each component. The diamond variant below adds a run part
    // at 4, which moves the program, formula and exceptions up by one.
    prep_rgmodality(p, pos, "[", "]", p.patvl, List(1 -> p.patrely, 2 -> p.patguar, 3 -> p.patinv), 4, p.patprog, 5, p.patfma, 6,
      patexceptions(p.patexceptions))

  def prep_patrgdia(container: Any, pos: Int, p: PatRgdia0): Prepobj =
    prep_rgmodality(p, pos, "⟨", "⟩", p.patvl, List(1 -> p.patrely, 2 -> p.patguar, 3 -> p.patinv, 4 -> p.patrun), 5, p.patprog, 6, p.patfma, 7,
      patexceptions(p.patexceptions))

  def prep_patvarprogexpr(container: Any, pos: Int, p: PatVarprogexpr): Prepobj =
    // pos is not used, so this construct never gets parentheses; the variable list is part 0 and
    // the program is part 1.
    blk(2, Pstring("[: "), sub(p, 0, 0, p.patvl), Pstring(" |"), brk, sub(p, 1, 0, p.patprog), Pstring("]"))

  def prep_patalw(container: Any, pos: Int, p: PatAlw): Prepobj = prep_prefixfma(p, pos, "\\G", p.patfma)

  def prep_patev(container: Any, pos: Int, p: PatEv): Prepobj = prep_prefixfma(p, pos, "\\F", p.patfma)

  def prep_patwnx(container: Any, pos: Int, p: PatWnx): Prepobj = prep_prefixfma(p, pos, "\\W", p.patfma)

  def prep_patpall(container: Any, pos: Int, p: PatPall): Prepobj = prep_prefixfma(p, pos, "\\A", p.patfma)

  def prep_patpex(container: Any, pos: Int, p: PatPex): Prepobj = prep_prefixfma(p, pos, "\\E", p.patfma)

  def prep_patstar(container: Any, pos: Int, p: PatStar): Prepobj =
    // An operand that binds more weakly than postfixprio (34) gets parentheses. The whole star
    // gets them only at a stronger position, such as modprio 35 or atomprio 36.
    paren(pos, postfixprio, seq(sub(p, 0, postfixprio, p.patfma), Pstring(" star")))

  /**
   * The operand is printed at atomprio, so any operand that is not an atom is parenthesised before
   * the quote is appended.
   */
  def prep_patprime(container: Any, pos: Int, p: PatPrime): Prepobj = seq(sub(p, 0, atomprio, p.patfma), Pstring("'"))

  def prep_patdprime(container: Any, pos: Int, p: PatDprime): Prepobj = seq(sub(p, 0, atomprio, p.patfma), Pstring("''"))

  def prep_patunless(container: Any, pos: Int, p: PatUnless): Prepobj = prep_infixfma(p, pos, "unless", p.patfma1, p.patfma2)

  def prep_patuntil(container: Any, pos: Int, p: PatUntil): Prepobj = prep_infixfma(p, pos, "until", p.patfma1, p.patfma2)

  def prep_patsustains(container: Any, pos: Int, p: PatSustains): Prepobj = prep_infixfma(p, pos, "-+->", p.patfma1, p.patfma2)

  def prep_pattlprefix(container: Any, pos: Int, p: PatTlprefix): Prepobj = prep_infixfma(p, pos, "prefix", p.patfma1, p.patfma2)

  // formula lists and variable declaration lists with meta variables

  def prep_patfl1(container: Any, pos: Int, p: PatFl1): Prepobj = blk(0, sublist(p, 0, 0, p.patfmalist1, ","))

  def prep_patfl3(container: Any, pos: Int, p: PatFl3): Prepobj =
    // The three pieces get separate paths: first-list elements [0,i], the meta variable [1], and
    // second-list elements [2,i]. For example, a, M, b is printed with the paths 0 0, 1 and 2 0.
    sepby(",", p.patfmalist1.zipWithIndex.map { case (f, i) => sub(p, List(0, i), 0, f) } :::
      List(sub(p, 1, 0, p.flmv)) ::: p.patfmalist2.zipWithIndex.map { case (f, i) => sub(p, List(2, i), 0, f) })

  def prep_patvdl1(container: Any, pos: Int, p: PatVdl1): Prepobj = blk(0, sublist(p, 0, 0, p.patvdecllist1, ","))

  def prep_patvdl3(container: Any, pos: Int, p: PatVdl3): Prepobj =
    sepby(",", p.patvdecllist1.zipWithIndex.map { case (f, i) => sub(p, List(0, i), 0, f) } :::
      List(sub(p, 1, 0, p.vdlmv)) ::: p.patvdecllist2.zipWithIndex.map { case (f, i) => sub(p, List(2, i), 0, f) })

  def prep_patvardecl(container: Any, pos: Int, p: PatVardecl): Prepobj =
    blk(2, sub(p, 0, atomprio, p.patvar), Pstring(" ="), brk, sub(p, 1, 0, p.patterm))

  def prep_patrvardecl(container: Any, pos: Int, p: PatRvardecl): Prepobj = seq(sub(p, 0, atomprio, p.patvar), Pstring(" = ?"))

  // pattern programs

  def prep_patawait(container: Any, pos: Int, p: PatAwait): Prepobj = blk(2, Pstring("await"), brk, sub(p, 0, 0, p.patsimplebxp))

  def prep_patbcall(container: Any, pos: Int, p: PatBcall): Prepobj =
    // The procedure is part 0 at atomprio, the arguments are part 1, and the count after "times"
    // is part 2.
    blk(2, sub(p, 0, atomprio, p.proc), sub(p, 1, 0, p.patapl), brk, Pstring("times "), sub(p, 2, 0, p.patcxp))

  def prep_patforall(container: Any, pos: Int, p: PatForall): Prepobj = {
    // None selects plain forall; Some(true) selects forall_par and Some(false) selects
    // forall_par_nf.
    val keyword = p.patoptrgfair match {
      case None => "forall"
      case Some(true) => "forall_par"
      case Some(false) => "forall_par_nf"
    }
    // The head holds the variables (part 0) and the condition (part 1); the body program is part
    // 2.
    headbody(blk(2, Pstring(keyword + " "), sub(p, 0, 0, p.patforallvl), Pstring(" with"), brk, sub(p, 1, 0, p.patsimplebxp), Pstring(" do")),
      subprog(p, 2, 2, p.patprog))
  }

  /**
   * Pattern objects without a construct of their own: the exception lists and specifications,
   * handlers, substitutions, tuples and operations of patterns; None for other objects.
   */
  def prep_patdefault(pos: Int, obj: Any): Option[Prepobj] = obj match {
    case PatEsl1(specs) => Some(blk(0, sublist(obj, 0, 0, specs, ",")))
    case Eslmv(sym) => Some(Pstring(sym.name))
    // pos is passed straight through, so the operation is parenthesised as if it stood there
    // itself.
    case PatOp1(op) => Some(sub(obj, 0, pos, op))
    case Opmv(sym) => Some(Pstring(sym.name))
    case PatLastExc(Some(op)) => Some(blk(2, Pstring("lastexc("), sub(obj, 0, 0, op), Pstring(")")))
    case PatLastExc(None) => Some(Pstring("lastexc()"))
    case PatOpExceptionSpecification(op, expr) => Some(blk(2, sub(obj, 0, atomprio, op), Pstring(":"), brk, sub(obj, 1, 0, expr)))
    case PatDefaultExceptionSpecification(expr) => Some(blk(2, Pstring("default:"), brk, sub(obj, 0, 0, expr)))
    case PatOpHandler(op, prog) => Some(blk(2, sub(obj, 0, atomprio, op), Pstring(":"), brk, subprog(obj, 1, 2, prog)))
    case PatDefaultHandler(prog) => Some(blk(2, Pstring("default:"), brk, subprog(obj, 0, 2, prog)))
    case PatSubstlist(vars, terms) => Some(prep_substitution(obj, vars, terms))
    case PatTup(terms) => Some(blk(1, Pstring("("), sublist(obj, 0, 0, terms, ","), Pstring(")")))
    // The label is plain text, not a sub part, so it gets no context node. The expression is
    // always part 1, even when there is no label. Each piece that is present is preceded by a
    // break; label l and expression e give return, @l, e.
    case PatReturnProg(label, expr) =>
      val labelpo = label.map(l => Pstring("@" + l)).toList
      val exprpo = expr.map(e => sub(obj, 1, 0, e)).toList
      Some(blk(2, (Pstring("return") :: (labelpo ::: exprpo).flatMap(po => List(brk, po))): _*))
    case _ => None
  }

  /** A substitution vars := terms (the parts 0 and 1 of obj). */
  def prep_substitution(obj: Any, vars: List[Any], terms: List[Any]): Prepobj =
    // Each variable gets the path [0,i] and is printed at atomprio; each term gets the path [1,i]
    // and is printed at position 0.
    blk(2, sublist(obj, 0, atomprio, vars, ","), Pstring(" :="), brk, sublist(obj, 1, 0, terms, ","))
}
