/*
 * Rewrites a program tree so that each plain procedure call becomes a bound call carrying the
 * context cx. It recurses into subprograms with bound_pexpr and into guards, labels and formulas
 * with bound_expr. Most cases compare the rewritten children with the originals by reference and
 * return this when all are identical, so unchanged subtrees keep their identity. The BinaryProg,
 * AnyIf, AnyWhile, AnyLet and AnyChoose cases always rebuild through their own constructors.
 */
package kiv.expr

import kiv.prog._
import kiv.util._

trait BoundProg { this: Prog =>
  def bound_prog(cx: Expr): Prog = this match {
    case Parasg1(assignlist1) =>
      val sasglist1 = Primitive.smapcar((x: Assign) => x.bound_assign(cx), assignlist1)
      // A parallel assignment is rebuilt only when at least one assignment changed, judged by
      // whether smapcar handed back a new list.
      if (assignlist1 eq sasglist1) this else Parasg1(sasglist1)

    case bp@BinaryProg(bprog1, bprog2) =>
      val rprog1 = bprog1.bound_pexpr(cx)
      val rprog2 = bprog2.bound_pexpr(cx)
      bp.BinaryProg(rprog1, rprog2)

    case ai@AnyIf(bxp, prog1@_, _) =>
      val sbxp = bxp.bound_pexpr(cx)
      val sprog1 = prog1.bound_pexpr(cx)
      // The else branch is optional and is bound only when it is present.
      val soptprog2 = ai.optprog2.map((x: PExpr) => x.bound_pexpr(cx))
      ai.AnyIf(sbxp, sprog1, soptprog2)

    case Throw0(_, _) => this

    case TryCatch(prog, handlers) =>
      val rprog = prog.bound_pexpr(cx)
      // Each handler, operation-specific or default, is rebuilt only when its body changed;
      // otherwise the handler object itself is kept, which lets smapcar return the original list.
      val shandlers = Primitive.smapcar[ExceptionHandler]((handler: ExceptionHandler) => handler match{
          case OpHandler(op, prog) =>
            val sprog = prog.bound_pexpr(cx)
            if(sprog eq prog) handler else OpHandler(op, sprog)
          case DefaultHandler(prog) =>
            val sprog = prog.bound_pexpr(cx)
            if(sprog eq prog) handler else DefaultHandler(sprog)
        }, handlers)

      // Both the protected body and the handler list must be reference-identical for this to be
      // reused.
      if(handlers.eq(shandlers) && prog.eq(rprog)) this else TryCatch(rprog, shandlers)

    case mp@MatchProg(matchvar, matchcases) =>
      val smatchcases = Primitive.smapcar[MatchCase]((matchcase: MatchCase) => {
        val sprg = matchcase.prog.bound_pexpr(cx)
        // Only the case body is bound; the pattern is carried over unchanged.
        if(matchcase.prog eq sprg) matchcase else MatchCase(matchcase.matchPat, sprg)
      }, matchcases)
      if(matchcases eq smatchcases) this else MatchProg(matchvar, smatchcases)

    case aw@AnyWhile(_, _) =>
      val sbxp = bxp.bound_pexpr(cx)
      val sprog = prog.bound_pexpr(cx)
      aw.AnyWhile(sbxp, sprog)

    case lp@Loop(prog@_, cxp@_) =>
      val sprog = prog.bound_pexpr(cx)
      val sctr = cxp.bound_expr(cx)
      if ((cxp eq sctr) && prog.eq(sprog)) this
      else Loop(sprog, sctr)

    // The core step: Call(proc, apl) becomes Bcall(proc, bound apl, cx), so the context is stored
    // in the call node and its value and var arguments are bound as well.
    case Call(proc, apl) => Bcall(proc, apl.bound_apl(cx), cx)
    // Binding a Bcall again throws Basicfuns.fail instead of rebinding it to a new context.
    case Bcall(_, _, _) =>
      throw Basicfuns.fail

    case al@AnyLet(_, _) =>
      val svdl = Primitive.smapcar((x: Vdecl) => x.bound_vdecl(cx), al.vdl)
      val sprog = al.prog.bound_pexpr(cx)
      al.AnyLet(svdl, sprog)

    case Skip | Abort => this
    case ac@AnyChoose(_, simplebxp, prog1@_, prog2@_) =>
      val ssimplebxp = simplebxp.bound_expr(cx)
      val sprog = prog1.bound_pexpr(cx)
      val sprog2 = prog2.bound_pexpr(cx)
      // The chosen variables choosevl are kept as they are; only the guard and both branches are
      // bound.
      ac.AnyChoose(choosevl, ssimplebxp, sprog, sprog2)

    case Forall(forallvl, bxp, prog, orgf) =>
      val sbxp = bxp.bound_expr(cx)
      val sprog = prog.bound_pexpr(cx)
      if ((bxp eq sbxp) && (prog.eq(sprog))) this else Forall(forallvl, sbxp, sprog, orgf)

    case Pblocked => this

    case Pstar(prog) =>
      val rprog = prog.bound_pexpr(cx)
      if (prog eq rprog) this else Pstar(rprog)

    case When(prog) =>
      val rprog = prog.bound_pexpr(cx)
      if (prog eq rprog) this else When(rprog)

    // Fairness and precedence flags are copied unchanged; the two labels and the two branches are
    // each bound.
    case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
      val slb1 = lbl1.bound_expr(cx)
      val sprog1 = prog1.bound_pexpr(cx)
      val slb2 = lbl2.bound_expr(cx)
      val sprog2 = prog2.bound_pexpr(cx)
      if ((lbl1 eq slb1) && prog1.eq(sprog1) && (lbl2 eq slb2) && prog2.eq(sprog2)) this
      else IntPar(slb1, sprog1, slb2, sprog2, fair, precedence)

    case Await(bxp) =>
      val sbxp = bxp.bound_expr(cx)
      if (bxp eq sbxp) this else Await(sbxp)

    case at@Atomic(movertype, bxp, prog) =>
      val sbxp = bxp.bound_expr(cx)
      val sprog = prog.bound_pexpr(cx)
      if (prog.eq(sprog) && bxp.eq(sbxp)) this else Atomic(movertype, sbxp, sprog)

    case Exprprog(_) => this
    // Precall nodes cannot be bound and raise Typeerror tagged bound-precall.
    case Precall(_, _) =>
      throw Typeerror(List("bound-precall"))

    case Annotated(label, optaction, annotation, optprog) =>
      val sprog = optprog.map((x: PExpr) => x.bound_pexpr(cx))
      val sact = optaction.map((x: Expr) => x.bound_expr(cx))
      // orNull turns None into null, so two empty options compare equal by reference; with optprog
      // None and an action that binds to itself, both sides match and this is returned.
      if ((sprog.orNull eq optprog.orNull) && (sact.orNull eq optaction.orNull)) this
      else Annotated(label, sact, annotation, sprog)

    case Labeled3(label, proc, optaction, substlist, optprog) =>
      val sprog = optprog.map((x: PExpr) => x.bound_pexpr(cx))
      val sact = optaction.map((x: Expr) => x.bound_expr(cx))
      if ((sact.orNull eq optaction.orNull) && (sprog.orNull eq optprog.orNull)) this
      else Labeled3(label, proc, sact, substlist, sprog)

    case ReturnProg(retlabel, retexpr) =>
      val sexp = retexpr.map((x: PExpr) => x.bound_pexpr(cx))
      // A return without an expression is None on both sides and so keeps this.
      if (retexpr.orNull eq sexp.orNull) this else ReturnProg(retlabel, sexp)

    case ReturnAsg(optxov, body) =>
      val sbody = body.bound_pexpr(cx)
      if (body eq sbody) this else ReturnAsg(optxov, sbody)

  }
}
