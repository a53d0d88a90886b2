/*
 * Program-side counterparts of the expression functions: turning programs into program patterns,
 * and collecting the terms a program works with. mvtize_tlprog_h rebuilds each statement with its
 * pattern constructor. It passes one association list, ali, to mvtize_h for expressions, to
 * mvtize_tlapl_h for parameter lists and to mvtize_tlvdecl_h for declarations. terms_of_prog and
 * terms_of_tlpexpr follow the order of execution and drop terms that mention variables assigned or
 * declared before those terms are evaluated. Return, annotated and labeled programs and pre-calls
 * have no pattern form and raise a type error.
 */
package kiv.expr

import kiv.prog._
import kiv.mvmatch._
import kiv.printer.Prettyprint._
import kiv.util._
import Primitive._

trait VariablesProg {this:Prog =>

  /**
   * A program used where a program-or-expression pattern is needed is converted as a program; the
   * expression trait routes to mvtize_h instead.
   */
  def mvtize_h_pexpr(ali:List[(Xov,Termmv)]) : PatPExpr = mvtize_tlprog_h(ali)

  /**
   * Mirrors mvtize_h for programs, passing ali unchanged to every sub-part. The variables bound by
   * choose and forall are mvtized directly with ali; they are not renamed first, as quantified
   * variables are in mvtize_h.
   */
  def mvtize_tlprog_h(ali:List[(Xov,Termmv)]) : PatProg = this match {
   case Parasg1(alist) =>
     PatParasg1(alist.map(asg => asg.mvtize_tlasg_h(ali)))
   case Comp(prog1,prog2) =>
       PatComp(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
   case If0(bxp,prog1,optprog2) =>
       PatIf0(bxp.mvtize_h_pexpr(ali),prog1.mvtize_tlprog_h(ali),optprog2.map(_.mvtize_tlprog_h(ali)))
   case Itlif0(bxp,prog1,optprog2) =>
       PatItlif0(bxp.mvtize_h_pexpr(ali),prog1.mvtize_tlprog_h(ali),optprog2.map(_.mvtize_tlprog_h(ali)))
   // The thrown operator becomes a plain op pattern, and pp is passed through unchanged.
   case Throw0(op,pp) => PatThrow0(PatOp1(op),pp)
   // Each handler keeps its operator as an op pattern; only its handler program is converted.
   case TryCatch(prog,handlers) =>
     val pprog = prog.mvtize_tlprog_h(ali)
     val phandlers = handlers.map {
       case OpHandler(op,prog) => PatOpHandler(PatOp1(op),prog.mvtize_tlprog_h(ali))
       case DefaultHandler(prog) => PatDefaultHandler(prog.mvtize_tlprog_h(ali))
     }
     PatTryCatch(pprog,PatEhl1(phandlers))
   // The scrutinee and every case pattern go through mvtize_h with the same ali, so a static
   // variable they share maps to the same metavariable.
   case MatchProg(mv,matchcases) =>
       val pmv = mv.mvtize_h(ali)
       val pmcs = matchcases.map(mc => PatMatchCase(mc.matchPat.mvtize_h(ali),mc.prog.mvtize_tlprog_h(ali)))
     PatMatchProg(pmv,pmcs)
   case While(bxp,prog) =>
       PatWhile(bxp.mvtize_h_pexpr(ali),prog.mvtize_tlprog_h(ali))
   case Itlwhile(bxp,prog) =>
       PatItlwhile(bxp.mvtize_h_pexpr(ali),prog.mvtize_tlprog_h(ali))
   case Loop(prog,cxp) => PatLoop(prog.mvtize_tlprog_h(ali),cxp.mvtize_h(ali))

   // The procedure is kept as it is; only the actual parameters (and cxp for Bcall) are converted.
   case Call(proc,apl) => PatCall(proc,apl.mvtize_tlapl_h(ali))
   case Bcall(proc,apl,cxp) => PatBcall(proc,apl.mvtize_tlapl_h(ali),cxp.mvtize_h(ali))
   case Let(vdl,prog) =>
     PatLet(PatVdl1(vdl.map(_.mvtize_tlvdecl_h(ali))),prog.mvtize_tlprog_h(ali))
   case Itllet(vdl,prog) =>
     PatItllet(PatVdl1(vdl.map(_.mvtize_tlvdecl_h(ali))),prog.mvtize_tlprog_h(ali))
   case When(prog) =>
       PatWhen(prog.mvtize_tlprog_h(ali))
   case Choose(vl,simplebxp,prog,prog2) =>
     val mvvl = vl.map(v => v.mvtize_h(ali))
     PatChoose(PatVl1(mvvl),simplebxp.mvtize_h(ali),prog.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
   case Itlchoose(vl,simplebxp,prog,prog2) =>
     val mvvl = vl.map(v => v.mvtize_h(ali))
     PatItlchoose(PatVl1(mvvl),simplebxp.mvtize_h(ali),prog.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
   case Forall(vl,simplebxp,prog,optrgfair) =>
     val mvvl = vl.map(v => v.mvtize_h(ali))
       PatForall(PatVl1(mvvl),simplebxp.mvtize_h(ali),prog.mvtize_tlprog_h(ali),optrgfair)
   case Skip => Skip
   case Abort => Abort
   case Pblocked => Pblocked
   case Pstar(p) => PatPstar(p.mvtize_tlprog_h(ali))

   // Interleaving is encoded by precedence and fairness. Each of the five precedences selects a
   // pair of constructors: the fair one when n.fair holds, the Nf one otherwise. For example,
   // PrecRight with fair false yields PatNfiparr. Labels and both programs are converted in every
   // case.
   case n:IntPar =>
        val prog1 = n.prog1
        val prog2 = n.prog2
        n.precedence match {
          case PrecLeft => if (n.fair) PatIparl(n.lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),
            n.lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
          else PatNfiparl(n.lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),
            n.lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
          case PrecLeftBlocked =>
            if (n.fair) PatIparlb(n.lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),
            n.lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
              else PatNfiparlb(n.lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),
                n.lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
          case PrecRight =>
              if (n.fair) PatIparr(n.lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),
                n.lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
              else PatNfiparr(n.lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),
                n.lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
          case PrecRightBlocked =>
              if (n.fair) PatIparrb(n.lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),
                n.lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
              else PatNfiparrb(n.lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),
                n.lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
          case PrecSame =>
              if (n.fair) PatIpar(n.lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),
                n.lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
              else PatNfipar(n.lbl1.mvtize_h(ali),prog1.mvtize_tlprog_h(ali),
                n.lbl2.mvtize_h(ali),prog2.mvtize_tlprog_h(ali))
        }
   case Rpar(prog1,prog2) => PatRpar(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
   case Spar(prog1,prog2) => PatSpar(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))

   case a@Apar(prog1,prog2) =>
        PatApar(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
   case Await(simplebxp) => PatAwait(simplebxp.mvtize_h(ali))
   case Por(prog1,prog2) => PatPor(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
   case Itlpor(prog1,prog2) => PatItlpor(prog1.mvtize_tlprog_h(ali),prog2.mvtize_tlprog_h(ali))
   // The mvt component is passed through unchanged; only the condition and body are converted.
   case Atomic(mvt,simplebxp,prog) => PatAtomic(mvt,simplebxp.mvtize_h(ali),prog.mvtize_tlprog_h(ali))
   // Pre-calls, return, annotated and labeled programs have no pattern constructor here and raise
   // a type error.
   case _:Precall =>
     throw Typeerror(List(lformat("mvtize undefined for ~A",this)))
   case Exprprog(fma) => PatExprprog(fma.mvtize_h(ali))
   case ReturnProg(_,_) =>  throw Typeerror(lformat("mvtize undefined for ~A",this))
   case Annotated(_,_,_,_) =>  throw Typeerror(lformat("mvtize undefined for ~A",this))
   case Labeled3(_,_,_,_,_) =>  throw Typeerror(lformat("mvtize undefined for ~A",this))
   // The optional result variable goes through mvtize_h. The body goes through mvtize_h_pexpr
   // because it may be an expression or a program.
   case ReturnAsg(optXov,body) =>
      PatReturnAsg(optXov.map(_.mvtize_h(ali)),body.mvtize_h_pexpr(ali))
  }

  /**
   * Collects the terms of a program in execution order. A term is dropped when it mentions a
   * variable that has been assigned or declared before the term is evaluated.
   */
  def terms_of_prog (elimrulep:Boolean, elimheup:Boolean): List[Expr] = this match {
    // Right-hand sides are kept only if they are free of every variable the assignment assigns,
    // and entries with rasgp give no right-hand side. For x, y := y + 1, z, the terms y + 1 and y
    // are dropped and z is kept.
    case Parasg1(alist) =>
      val vars = alist.map(_.vari)
      val terms = alist.filterNot(_.rasgp).map(_.term)
      FlatMap((x:PExpr) => x.terms_of_pexpr (elimrulep,elimheup), terms) filter (ter=>disjoint_eq(ter.vars,vars))
    // Terms of the second program are dropped when they mention anything the first assigns. With x
    // := 0 followed by y := x + 1, the term x + 1 is discarded.
    case Comp(prog1,prog2) =>
      val vars = prog1.asgvars
      prog1.terms_of_pexpr (elimrulep,elimheup):::(prog2.terms_of_pexpr (elimrulep,elimheup) filter (ter=>disjoint_eq(ter.vars,vars)))
    // The condition's terms are always kept, and branch terms only when elimrulep is false.
    case If(bxp,prog1,prog2) =>
        bxp.terms_of_pexpr (elimrulep,elimheup):::
        (if (elimrulep) Nil else (prog1.terms_of_pexpr (elimrulep,elimheup):::prog2.terms_of_pexpr (elimrulep,elimheup)))
   case Itlif(bxp,prog1,prog2) =>
        bxp.terms_of_pexpr (elimrulep,elimheup):::
        (if (elimrulep) Nil else (prog1.terms_of_pexpr (elimrulep,elimheup):::prog2.terms_of_pexpr (elimrulep,elimheup)))
   // Value parameters contribute their terms. Variable parameters are added as they are, unless
   // elimrulep is set.
   case Call(proc,apl) =>
        FlatMap((x:PExpr) => x.terms_of_pexpr (elimrulep,elimheup), apl.avalueparams):::(if (elimrulep) Nil else apl.avarparams)
   case Bcall(proc,apl,cxp) =>
        FlatMap((x:PExpr) => x.terms_of_pexpr (elimrulep,elimheup), cxp::apl.avalueparams):::(if (elimrulep) Nil else apl.avarparams)
   // Initialisation terms of declarations without rvardeclp are kept unfiltered. Body terms that
   // mention any declared variable are dropped.
   case Let(vds,prog) =>
     val vars = vds.map(_.vari)
     FlatMap((vd:Vdecl) => if (vd.rvardeclp) Nil else vd.term.terms_of_pexpr (elimrulep,elimheup), vds):::
       (prog.terms_of_pexpr (elimrulep,elimheup) filter (ter=>disjoint_eq(ter.vars,vars)))
   // Body terms that mention a chosen variable are dropped. The condition and the alternative
   // program prog2 are searched without filtering.
   case a@Choose(choosevl,simplebxp,prog,prog2) =>
        (simplebxp.terms_of_expr (elimrulep,elimheup))::: (prog.
           terms_of_pexpr (elimrulep,elimheup) filter (ter=>disjoint_eq(ter.vars,choosevl))) :::
          prog2.terms_of_pexpr (elimrulep,elimheup)
   // Only cxp is searched, not the loop body.
   case Loop(prog,cxp) =>
     cxp.terms_of_expr(elimrulep,elimheup)
   case Atomic(mt,simplebxp,prog) =>
        simplebxp.terms_of_expr(elimrulep, elimheup) ::: prog.terms_of_pexpr(elimrulep, elimheup)
   // Every other statement, including while loops and calls handled elsewhere, contributes no
   // terms.
   case _ => Nil

  }

  /**
   * Temporal variant of terms_of_prog with the same filtering. Unlike the plain version, variable
   * parameters of calls are added whatever elimrulep says.
   */
  def terms_of_tlpexpr(prg:Prog,elimrulep:Boolean, elimheup:Boolean): List[Expr] = this match {
    case Parasg1(alist) =>
      val vars = alist.map(_.vari)
      val terms = alist.filterNot(_.rasgp).map(_.term)
      FlatMap((x:PExpr) => x.terms_of_tlpexpr (prg,elimrulep,elimheup), terms) filter (ter=>disjoint_eq(ter.vars,vars))
    case Comp(prog1,prog2) =>
      val vars = prog1.asgvars
      prog1.terms_of_tlpexpr (prg,elimrulep,elimheup):::
      (prog2.terms_of_tlpexpr (prg,elimrulep,elimheup) filter (ter=>disjoint_eq(ter.vars,vars)))
    case If(bxp,prog1,prog2) =>
        bxp.terms_of_tlpexpr (prg,elimrulep,elimheup):::
        (if (elimrulep) Nil else (prog1.terms_of_tlpexpr (prg,elimrulep,elimheup):::prog2.terms_of_tlpexpr (prg,elimrulep,elimheup)))
    case Call(proc,apl) =>
        FlatMap((x:PExpr) => x.terms_of_tlpexpr (prg,elimrulep,elimheup), apl.avalueparams):::apl.avarparams
    case Bcall(proc,apl,cxp) =>
        FlatMap((x:PExpr) => x.terms_of_tlpexpr (prg,elimrulep,elimheup), cxp::apl.avalueparams):::apl.avarparams
   case Let(vds,prog) =>
     val vars = vds.map(_.vari)
     (vds flatMap {vd => if (vd.rvardeclp) Nil else vd.term.terms_of_tlpexpr (prg,elimrulep,elimheup)}):::
       (prog.terms_of_tlpexpr (prg,elimrulep,elimheup) filter (ter=>disjoint_eq(ter.vars,vars)))
   case While(bxp,prog) =>
     Nil
   // Both the atomic condition and the body are searched, and the body is not filtered against any
   // variables.
   case Atomic(mvt,simplebxp,prog) =>
     simplebxp.terms_of_tlpexpr(prg, elimrulep, elimheup):::
     prog.terms_of_tlpexpr(prg,elimrulep,elimheup)
   // As in terms_of_prog, only cxp is searched, using the non-temporal terms_of_expr.
   case Loop(prog,cxp) =>
     cxp.terms_of_expr(elimrulep,elimheup)

   case _ => Nil
  }

}
