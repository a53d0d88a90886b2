/*
 * Collects and replaces the variables of program patterns, the program counterpart of the
 * expression walk. Each program node hands its children to the methods of PatPExpr, assignments
 * and declarations, so one traversal covers a whole program inside a box or diamond. The variables
 * declared by let and the binders of choose enter the bound list before the body is walked.
 * Assigned variables and right-hand sides are walked as ordinary subpatterns. The replacement pass
 * rebuilds each node kind from its rewritten children and leaves labels, mover types and the
 * rest-of-list meta variables as they stand.
 */
package kiv.command

import kiv.expr.Xov
import kiv.mvmatch._

/**
 * The program patterns of a pattern file made schematic (see PatternsPatExpr): the variables of
 * the expressions, assignments and declarations inside a program pattern. Calls, exception
 * handlers, matches, returns and concrete programs are kept as they are.
 */
trait PatternsPatProg {
  self: PatProg =>

  /**
   * Returns the triple extended with this program's variables. Children are walked in the order
   * listed, so that order sets the position of each new variable.
   */
  def patspec_vars(term_mvs: List[Xov], var_mvs: List[Xov], lam_mvs: List[Xov]): (List[Xov], List[Xov], List[Xov]) = {
    type Acc = (List[Xov], List[Xov], List[Xov])
    def all(pats: List[PatPExpr], acc: Acc): Acc = pats.foldLeft(acc)((a, p) => p.patspec_vars(a._1, a._2, a._3))
    // The target is walked as an expression, so an assigned variable not yet bound becomes a term
    // variable. For x := y with both new, the term list gains x and then y. PatRasg gives only its
    // variable.
    def asgs(assigns: List[PatAssign], acc: Acc): Acc = assigns.foldLeft(acc)((a, asg) => asg match {
      case PatAsg(v, t) => all(List(v, t), a)
      case PatCasg(v, ct) => all(List(v, ct), a)
      case PatRasg(v) => all(List(v), a)
    })
    // In PatVdl3 the middle element is skipped, and any other declaration list adds nothing.
    def vdl(decls: PatVdl, acc: Acc): Acc = decls match {
      case PatVdl1(ds) => vdecls(ds, acc)
      case PatVdl3(ds1, _, ds2) => vdecls(ds1 ::: ds2, acc)
      case _ => acc
    }
    // The variable is bound before its initial term is walked, so a use of the same variable
    // inside that term counts as already collected and is skipped.
    def vdecls(ds: List[PatVdecl], acc: Acc): Acc = ds.foldLeft(acc)((a, d) => d match {
      case PatVardecl(v, t) => all(List(t), PatternsPatExpr.bind_vars(PatVl1(List(v)), a, false))
      case PatRvardecl(v) => PatternsPatExpr.bind_vars(PatVl1(List(v)), a, false)
    })
    val acc = (term_mvs, var_mvs, lam_mvs)
    self match {
      case PatComp(p1, p2) => all(List(p1, p2), acc)
      case PatPor(p1, p2) => all(List(p1, p2), acc)
      case PatItlpor(p1, p2) => all(List(p1, p2), acc)
      case PatApar(p1, p2) => all(List(p1, p2), acc)
      case PatRpar(p1, p2) => all(List(p1, p2), acc)
      case PatSpar(p1, p2) => all(List(p1, p2), acc)
      // An absent else branch adds nothing, since toList of None is empty.
      case PatIf0(bxp, p1, optp2) => all(bxp :: p1 :: optp2.toList, acc)
      case PatItlif0(bxp, p1, optp2) => all(bxp :: p1 :: optp2.toList, acc)
      case PatWhile(bxp, p) => all(List(bxp, p), acc)
      case PatItlwhile(bxp, p) => all(List(bxp, p), acc)
      case PatLoop(p, cxp) => all(List(p, cxp), acc)
      case PatPstar(p) => all(List(p), acc)
      case PatWhen(p) => all(List(p), acc)
      case PatLabprog(_, p) => all(List(p), acc)
      case PatAwait(bxp) => all(List(bxp), acc)
      case PatAtomic(_, bxp, p) => all(List(bxp, p), acc)
      case PatExprprog(fma) => all(List(fma), acc)
      // Declarations are taken before the body, so declared variables count as bound inside it.
      case PatLet(decls, p) => all(List(p), vdl(decls, acc))
      case PatItllet(decls, p) => all(List(p), vdl(decls, acc))
      // The choose binders are bound first, then the guard and both branches are walked.
      case PatChoose(vl, bxp, p1, p2) => all(List(bxp, p1, p2), PatternsPatExpr.bind_vars(vl, acc, false))
      case PatItlchoose(vl, bxp, p1, p2) => all(List(bxp, p1, p2), PatternsPatExpr.bind_vars(vl, acc, false))
      case PatParasg1(assigns) => asgs(assigns, acc)
      // The middle meta variable of PatParasg3 is ignored, and the two assignment lists are walked
      // as one.
      case PatParasg3(assigns1, _, assigns2) => asgs(assigns1 ::: assigns2, acc)
      // For every parallel form the children are walked in the order l1, p1, l2, p2.
      case PatIpar(l1, p1, l2, p2) => all(List(l1, p1, l2, p2), acc)
      case PatIparl(l1, p1, l2, p2) => all(List(l1, p1, l2, p2), acc)
      case PatIparr(l1, p1, l2, p2) => all(List(l1, p1, l2, p2), acc)
      case PatIparlb(l1, p1, l2, p2) => all(List(l1, p1, l2, p2), acc)
      case PatIparrb(l1, p1, l2, p2) => all(List(l1, p1, l2, p2), acc)
      case PatNfipar(l1, p1, l2, p2) => all(List(l1, p1, l2, p2), acc)
      case PatNfiparl(l1, p1, l2, p2) => all(List(l1, p1, l2, p2), acc)
      case PatNfiparr(l1, p1, l2, p2) => all(List(l1, p1, l2, p2), acc)
      case PatNfiparlb(l1, p1, l2, p2) => all(List(l1, p1, l2, p2), acc)
      case PatNfiparrb(l1, p1, l2, p2) => all(List(l1, p1, l2, p2), acc)
      // Any other program node leaves the triple unchanged.
      case _ => acc
    }
  }

  /**
   * Uses the same aligned vars and mvs as the expression method. mv is used where a child is a
   * PatExpr and mvp where it is a PatPExpr.
   */
  def mvtise_patspec(vars: List[Xov], mvs: List[PatExpr]): PatProg = {
    def mv(p: PatExpr): PatExpr = p.mvtise_patspec(vars, mvs)
    def mvp(p: PatPExpr): PatPExpr = p.mvtise_patspec(vars, mvs)
    def asg(a: PatAssign): PatAssign = a.mvtise_patspec(vars, mvs)
    self match {
      case PatComp(p1, p2) => PatComp(mvp(p1), mvp(p2))
      case PatPor(p1, p2) => PatPor(mvp(p1), mvp(p2))
      case PatItlpor(p1, p2) => PatItlpor(mvp(p1), mvp(p2))
      case PatApar(p1, p2) => PatApar(mvp(p1), mvp(p2))
      case PatRpar(p1, p2) => PatRpar(mvp(p1), mvp(p2))
      case PatSpar(p1, p2) => PatSpar(mvp(p1), mvp(p2))
      // The optional else branch is rewritten only when present.
      case PatIf0(bxp, p1, optp2) => PatIf0(mvp(bxp), mvp(p1), optp2.map(mvp))
      case PatItlif0(bxp, p1, optp2) => PatItlif0(mvp(bxp), mvp(p1), optp2.map(mvp))
      case PatWhile(bxp, p) => PatWhile(mvp(bxp), mvp(p))
      case PatItlwhile(bxp, p) => PatItlwhile(mvp(bxp), mvp(p))
      case PatLoop(p, cxp) => PatLoop(mvp(p), mv(cxp))
      case PatPstar(p) => PatPstar(mvp(p))
      case PatWhen(p) => PatWhen(mvp(p))
      // The label is kept as it is; only the program is rewritten.
      case PatLabprog(label, p) => PatLabprog(label, mvp(p))
      case PatAwait(bxp) => PatAwait(mv(bxp))
      // The mover type is kept; the guard and the program are rewritten.
      case PatAtomic(movertype, bxp, p) => PatAtomic(movertype, mv(bxp), mvp(p))
      case PatExprprog(fma) => PatExprprog(mv(fma))
      // Declarations are rewritten by PatVdl's method, so initial terms and declared variables
      // change together.
      case PatLet(decls, p) => PatLet(decls.mvtise_patspec(vars, mvs), mvp(p))
      case PatItllet(decls, p) => PatItllet(decls.mvtise_patspec(vars, mvs), mvp(p))
      case PatChoose(vl, bxp, p1, p2) => PatChoose(vl.mvtise_patspec(vars, mvs), mv(bxp), mvp(p1), mvp(p2))
      case PatItlchoose(vl, bxp, p1, p2) => PatItlchoose(vl.mvtise_patspec(vars, mvs), mv(bxp), mvp(p1), mvp(p2))
      case PatParasg1(assigns) => PatParasg1(assigns.map(asg))
      // The meta variable between the two assignment lists is kept unchanged.
      case PatParasg3(assigns1, parasgmv, assigns2) => PatParasg3(assigns1.map(asg), parasgmv, assigns2.map(asg))
      case PatIpar(l1, p1, l2, p2) => PatIpar(mv(l1), mvp(p1), mv(l2), mvp(p2))
      case PatIparl(l1, p1, l2, p2) => PatIparl(mv(l1), mvp(p1), mv(l2), mvp(p2))
      case PatIparr(l1, p1, l2, p2) => PatIparr(mv(l1), mvp(p1), mv(l2), mvp(p2))
      case PatIparlb(l1, p1, l2, p2) => PatIparlb(mv(l1), mvp(p1), mv(l2), mvp(p2))
      case PatIparrb(l1, p1, l2, p2) => PatIparrb(mv(l1), mvp(p1), mv(l2), mvp(p2))
      case PatNfipar(l1, p1, l2, p2) => PatNfipar(mv(l1), mvp(p1), mv(l2), mvp(p2))
      case PatNfiparl(l1, p1, l2, p2) => PatNfiparl(mv(l1), mvp(p1), mv(l2), mvp(p2))
      case PatNfiparr(l1, p1, l2, p2) => PatNfiparr(mv(l1), mvp(p1), mv(l2), mvp(p2))
      case PatNfiparlb(l1, p1, l2, p2) => PatNfiparlb(mv(l1), mvp(p1), mv(l2), mvp(p2))
      case PatNfiparrb(l1, p1, l2, p2) => PatNfiparrb(mv(l1), mvp(p1), mv(l2), mvp(p2))
      // Any other program node is returned as it is.
      case _ => self
    }
  }
}
