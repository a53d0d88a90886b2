package kiv.rule

import kiv.expr._
import kiv.rewrite.{ACIList, InstallCode}
import kiv.simplifier.Csimprule
import kiv.util.Basicfuns.fail
import kiv.util.Primitive.{detunion_eq, disjoint_eq}

/**
 * Path search and term replacement in expressions (see EquationPExpr). A path step selects: in an
 * application the argument with that number (0: the function part); under a quantifier or lambda
 * (1) the body; in a modal formula (1) the program or (2) the formula after it; in a numeral
 * expression (1) its term.
 */
trait EquationExpr {
  self: Expr =>

  private def is_occurrence_of(sterm: Expr, acilist: ACIList): Boolean =
    self == sterm || {
      InstallCode.maybe_install_ac(acilist)
      sterm.eql_mod_ac(self)
    }

  /**
   * The paths to the occurrences of sterm; an occurrence is not searched further. Binders that
   * bind a variable of sterm or of the new term (ntermvars), and formulas after a program that
   * assigns one, are not entered.
   */
  def find_expr_paths(sterm: Expr, bvars: List[Xov], ntermvars: List[Xov], acilist: ACIList): List[List[Int]] =
    if (is_occurrence_of(sterm, acilist)) List(Nil)
    else {
      def under_binder(vl: List[Xov], body: Expr): List[List[Int]] = {
        val allbvars = detunion_eq(bvars, vl)
        if (disjoint_eq(sterm.free, allbvars) && disjoint_eq(ntermvars, allbvars))
          body.find_expr_paths(sterm, allbvars, ntermvars, acilist).map(1 :: _)
        else Nil
      }
      def modal(prog: PExpr, fma: Expr): List[List[Int]] = {
        val asgvs = prog.asgv
        val progpaths = prog.find_pexpr_paths(sterm, bvars, ntermvars, acilist).map(1 :: _)
        val fmapaths =
          if (disjoint_eq(sterm.free, asgvs) && disjoint_eq(ntermvars, asgvs))
            fma.find_expr_paths(sterm, bvars, ntermvars, acilist).map(2 :: _)
          else Nil
        progpaths ::: fmapaths
      }
      self match {
        case Ap(fct, termlist) =>
          val fctpaths = if (fct.app || fct.lambdap) fct.find_expr_paths(sterm, bvars, ntermvars, acilist).map(0 :: _) else Nil
          fctpaths ::: termlist.zipWithIndex.flatMap { case (t, i) =>
            t.find_expr_paths(sterm, bvars, ntermvars, acilist).map((i + 1) :: _) }
        case All(vl, fma) => under_binder(vl, fma)
        case Ex(vl, fma) => under_binder(vl, fma)
        case Lambda(vl, body) => under_binder(vl, body)
        case Boxe(prog, fma, _) => modal(prog, fma)
        case Diae(prog, fma, _) => modal(prog, fma)
        case Sdiae(prog, fma, _) => modal(prog, fma)
        case Numexpr(expr) => expr.find_expr_paths(sterm, bvars, ntermvars, acilist).map(1 :: _)
        case _ => Nil
      }
    }

  /**
   * This expression with the occurrence of oldterm at path replaced by newterm, and the simplifier
   * rules (associativity, commutativity) used to see the occurrence; fails on a path that leads to
   * no occurrence or would capture a variable.
   */
  def replace_term_expr(newterm: Expr, path: List[Int], oldterm: Expr, acilist: ACIList): (Expr, List[Csimprule]) =
    if (path.isEmpty) {
      if (self == oldterm) (newterm, Nil)
      else {
        Acmatch.init_acmatch(Nil, 0)
        if (is_occurrence_of(oldterm, acilist)) (newterm, Acmatch.get_acmatch_usedrules._1)
        else fail
      }
    }
    else {
      val step = path.head
      val rest = path.tail
      val termvars = detunion_eq(newterm.free, oldterm.free)
      def under_binder(vl: List[Xov], body: Expr, mk: Expr => Expr): (Expr, List[Csimprule]) =
        if (step != 1 || !disjoint_eq(termvars, vl)) fail
        else {
          val (newbody, rules) = body.replace_term_expr(newterm, rest, oldterm, acilist)
          (mk(newbody), rules)
        }
      def modal(prog: PExpr, fma: Expr, mk: (PExpr, Expr) => Expr): (Expr, List[Csimprule]) =
        if (step == 1) {
          val (newprog, rules) = prog.replace_term_pexpr(newterm, rest, oldterm, acilist)
          (mk(newprog, fma), rules)
        }
        else if (step == 2 && disjoint_eq(termvars, prog.asgv)) {
          val (newfma, rules) = fma.replace_term_expr(newterm, rest, oldterm, acilist)
          (mk(prog, newfma), rules)
        }
        else fail
      self match {
        case Ap(fct, termlist) =>
          if (step == 0) {
            val (newfct, rules) = fct.replace_term_expr(newterm, rest, oldterm, acilist)
            (Ap(newfct, termlist), rules)
          }
          else if (step > 0 && step <= termlist.length) {
            val (newarg, rules) = termlist(step - 1).replace_term_expr(newterm, rest, oldterm, acilist)
            (Ap(fct, termlist.updated(step - 1, newarg)), rules)
          }
          else fail
        case All(vl, fma) => under_binder(vl, fma, All(vl, _))
        case Ex(vl, fma) => under_binder(vl, fma, Ex(vl, _))
        case Lambda(vl, body) => under_binder(vl, body, Lambda(vl, _))
        case Boxe(prog, fma, exc) => modal(prog, fma, Boxe(_, _, exc))
        case Diae(prog, fma, exc) => modal(prog, fma, Diae(_, _, exc))
        case Sdiae(prog, fma, exc) => modal(prog, fma, Sdiae(_, _, exc))
        case Numexpr(expr) =>
          if (step != 1) fail
          else {
            val (newexpr, rules) = expr.replace_term_expr(newterm, rest, oldterm, acilist)
            (Numexpr(newexpr), rules)
          }
        case _ => fail
      }
    }
}
