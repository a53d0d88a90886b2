/*
 * Converts expressions into pattern expressions by replacing static variables with term
 * metavariables, and collects the terms that occur in formulas. mvtize_h walks the expression tree
 * with one association list, ali, from variables to metavariables. It hands embedded programs to
 * the program-side mvtize_tlprog_h and exception clauses to a private helper, and the same ali
 * travels down every branch. terms_of_expr and terms_of_tlexpr gather subterms in left-to-right
 * order and drop any term that mentions a variable bound by an enclosing quantifier, lambda or
 * program assignment. The flags elimrulep and elimheup decide which parts are visited. Programs
 * inside formulas are searched through their own terms_of_pexpr or terms_of_tlpexpr.
 */
package kiv.expr

import kiv.prog.Prog
import kiv.mvmatch._
import kiv.util._
import kiv.printer.Prettyprint._
import kiv.signature.DefNewSig._
import kiv.signature.GlobalSig
import Primitive._
import ListFct._
import Basicfuns._
import FormulaPattern.{Neg, Equiv, Imp, Dis, Con, Ite}

trait VariablesExpr { this:Expr =>

  /* Variables */

  def freestatvars : List[Xov] = free.filterNot(_.flexiblep)


  /**
   * Counts how deeply function applications nest: 0 when fcttermp is false, otherwise 1 plus the
   * largest height among the arguments. If x and c are not function terms, f(g(x), c) gives 1 +
   * max(1 + 0, 0) = 2.
   */
  def term_height : Int = if (fcttermp) 1 + maxlist(termlist map (_.term_height)) else 0
  /**
   * Each leaf counts 1 and an application sums its function symbol and its arguments, so f(x,
   * g(y)) gives 1 + 1 + (1 + 1) = 4. Because it is lazy, it is computed at most once per
   * expression object.
   */
  lazy val term_symno : Int = if (app) (fct::termlist).foldLeft (0) ((res,ta) => res + ta.term_symno) else 1

  /**
   * Rebuilds this expression as a pattern. Each static variable that appears as a key in ali is
   * replaced by its metavariable, and everything else is rebuilt with the matching Pat
   * constructor.
   */
  def mvtize_h (ali:List[(Xov,Termmv)]) : PatExpr = this match {
    // ops are kept as they are
    case i:InstOp => i
    case Laststep => Laststep
    case LastExc(optop) => PatLastExc(optop.map(op => PatOp1(op)))
    //flexible variables stay as they are,
    //a static variable is replaced by its mv from the association list, if there is one.
    case v@Xov(_,_,_) =>
      // Flexible variables are never replaced, even when ali lists them. A static variable missing
      // from ali is kept as it is.
      if (v.flexiblep) v else orl(assocsnd(v,ali), v)
    case Ap(fct,termlist) => PatAp(fct.mvtize_h(ali), termlist.map(_.mvtize_h(ali)))
    case All(vars,fma) =>
      // Before descending, the bound variables are swapped for variables from new_xov_list, which
      // receives ali's keys as both proposals and forbidden variables. The binder and its
      // occurrences in the body therefore never hit an entry of ali.
      val rvars = fsts(ali); val newvars = new_xov_list(vars,rvars,rvars,true)
      PatAll(PatVl1(newvars),fma.replace(vars,newvars,true).mvtize_h(ali))
    case Ex(vars,fma) =>
      val rvars = fsts(ali); val newvars = new_xov_list(vars,rvars,rvars,true)
      PatEx(PatVl1(newvars),fma.replace(vars,newvars,true).mvtize_h(ali))
    case Lambda(vars,lambdaexpr) =>
      val rvars = fsts(ali); val newvars = new_xov_list(vars,rvars,rvars,true)
      PatLambda(PatVl1(newvars),lambdaexpr.replace(vars,newvars,true).mvtize_h(ali))
    case Prime(v) => PatPrime(v.mvtize_h(ali))
    case Dprime(v) => PatDprime(v.mvtize_h(ali))
    case Alw(fma) => PatAlw(fma.mvtize_h(ali))
    case Ev(fma) => PatEv(fma.mvtize_h(ali))
    case Until(fma1,fma2) => PatUntil(fma1.mvtize_h(ali),fma2.mvtize_h(ali))
    case Unless(fma1,fma2) => PatUnless(fma1.mvtize_h(ali),fma2.mvtize_h(ali))
    case Sustains(fma1,fma2) => PatSustains(fma1.mvtize_h(ali),fma2.mvtize_h(ali))
    case Tlprefix(fma1,fma2) => PatTlprefix(fma1.mvtize_h(ali),fma2.mvtize_h(ali))
    case Snx(fma) => PatSnx(fma.mvtize_h(ali))
    case Wnx(fma) => PatWnx(fma.mvtize_h(ali))
    case Pall(fma) =>  PatPall(fma.mvtize_h(ali))
    case Pex(fma) => PatPex(fma.mvtize_h(ali))
    case Star(fma) => PatStar(fma.mvtize_h(ali))
    case Varprogexpr(vl,prog) =>
      val mvvl = vl.map(_.mvtize_h(ali))
      val mvprog = prog.mvtize_tlprog_h(ali)
      PatVarprogexpr(PatVl1(mvvl),mvprog)
    case Boxe(prog,fma,exceptions) =>
      val mvprog = prog.mvtize_tlprog_h(ali)
      PatBoxe(mvprog,fma.mvtize_h(ali),PatEsl1(exceptions_mvtize_h(exceptions,ali)))
    case Diae(prog,fma,exceptions) =>
      val mvprog = prog.mvtize_tlprog_h(ali)
      PatDiae(mvprog,fma.mvtize_h(ali),PatEsl1(exceptions_mvtize_h(exceptions,ali)))
    case Sdiae(prog,fma,exceptions) =>
      val mvprog = prog.mvtize_tlprog_h(ali)
      PatSdiae(prog.mvtize_tlprog_h(ali),fma.mvtize_h(ali),PatEsl1(exceptions_mvtize_h(exceptions,ali)))
    case Rgbox0(vl,rely,guar,inv,prog,fma,exceptions) =>
      val mvprog = prog.mvtize_tlprog_h(ali)
      val mvvl = vl.map(_.mvtize_h(ali))
      PatRgbox0(PatVl1(mvvl),rely.mvtize_h(ali),guar.mvtize_h(ali),inv.mvtize_h(ali),mvprog,fma.mvtize_h(ali),
        PatEsl1(exceptions_mvtize_h(exceptions,ali)))
    case Rgdia0(vl,rely,guar,inv,run,prog,fma,exceptions) =>
      val mvprog = prog.mvtize_tlprog_h(ali)
      val mvvl = vl.map(_.mvtize_h(ali))
      PatRgdia0(PatVl1(mvvl),rely.mvtize_h(ali),guar.mvtize_h(ali),inv.mvtize_h(ali),run.mvtize_h(ali),
        mvprog,fma.mvtize_h(ali),PatEsl1(exceptions_mvtize_h(exceptions,ali)))
    case Blocked => Blocked
    case n:Numexpr => throw breakany(lformat("mvtize_h not yet implemented for ~A",this))
    case o:OldXov => throw breakany(lformat("mvtize_h not yet implemented for ~A",this))
  }

  /**
   * Lets an expression stand where a program-or-expression pattern is expected. The program trait
   * has its own version, which goes through mvtize_tlprog_h.
   */
  def mvtize_h_pexpr (ali:List[(Xov,Termmv)]) : PatPExpr = mvtize_h(ali)

  /**
   * An expression cannot be turned into a program pattern, so this always raises a type error.
   */
  def mvtize_tlprog_h (ali:List[(Xov,Termmv)]) : PatProg = throw Typeerror("mvtize_tlprog_h called with Expr")

  /**
   * The exception operator becomes a plain op pattern; only the clause's formula is mvtized with
   * ali.
   */
  private def exceptions_mvtize_h (exceptions:List[ExceptionSpecification],ali:List[(Xov,Termmv)]) =
      exceptions map
      {
        case OpExceptionSpecification(op,fma) =>
              PatOpExceptionSpecification(PatOp1(op),fma.mvtize_h(ali))
        case DefaultExceptionSpecification(fma) =>
              PatDefaultExceptionSpecification(fma.mvtize_h(ali))
      }

  // collects the terms occurring in this expression
  def terms_of_expr (elimrulep:Boolean, elimheup:Boolean): List[Expr] = this match {
    // only ops that are not predefined count as terms
    case i@InstOp(_:Op,_) => if (elimrulep || GlobalSig.is_predef_op(i.rawop)) Nil else List(i)
    // With elimrulep set, variables and all ops contribute nothing, program formulas yield Nil,
    // and temporal operators are entered only when the flag is false. With elimheup set, the
    // quantifier, lambda and binary-connective cases are skipped, and if-then-else branch terms
    // are filtered.
    case x:Xov => if (elimrulep) Nil else List(this)
    case Neg(fma) => fma.terms_of_expr (elimrulep,elimheup)
    case a:Alw if !elimrulep => a.fma.terms_of_expr (elimrulep,elimheup)
    case Ev(fma) if !elimrulep => fma.terms_of_expr (elimrulep,elimheup)
    case Wnx(fma) if !elimrulep => fma.terms_of_expr (elimrulep,elimheup)
    case Snx(fma) if !elimrulep => fma.terms_of_expr (elimrulep,elimheup)
    case Pall(fma) if !elimrulep => fma.terms_of_expr (elimrulep,elimheup)
    case Pex(fma) if !elimrulep => fma.terms_of_expr (elimrulep,elimheup)
    case Star(fma) if !elimrulep => fma.terms_of_expr (elimrulep,elimheup)
    // Terms that mention a quantified variable are dropped, because outside the quantifier they
    // would refer to a bound variable.
    case All(vl,fma) if (!elimheup) => fma.terms_of_expr (elimrulep,elimheup) filter (ter => disjoint_eq(ter.vars,vl))
    case Ex(vl,fma) if (!elimheup) => fma.terms_of_expr (elimrulep,elimheup) filter (ter => disjoint_eq(ter.vars,vl))
    case Lambda(vl,lambdaexpr) if (!elimheup) =>
      // A lambda is itself a term. It comes first, followed by the body terms that do not mention
      // its parameters.
      this :: (lambdaexpr.terms_of_expr (elimrulep,elimheup) filter (ter => disjoint_eq(ter.vars,vl)))

    case Equiv(fma1,fma2) if (!elimheup) => fma1.terms_of_expr (elimrulep,elimheup):::fma2.terms_of_expr (elimrulep,elimheup)
    case Imp(fma1,fma2) if (!elimheup) => fma1.terms_of_expr (elimrulep,elimheup):::fma2.terms_of_expr (elimrulep,elimheup)
    case Dis(fma1,fma2) if (!elimheup) => fma1.terms_of_expr (elimrulep,elimheup):::fma2.terms_of_expr (elimrulep,elimheup)
    case Con(fma1,fma2) if (!elimheup) => fma1.terms_of_expr (elimrulep,elimheup):::fma2.terms_of_expr (elimrulep,elimheup)
    case Until(fma1,fma2) if !elimrulep => fma1.terms_of_expr (elimrulep,elimheup):::fma2.terms_of_expr (elimrulep,elimheup)
    case Unless(fma1,fma2) if !elimrulep => fma1.terms_of_expr (elimrulep,elimheup):::fma2.terms_of_expr (elimrulep,elimheup)
    case Sustains(fma1,fma2) if !elimrulep => fma1.terms_of_expr (elimrulep,elimheup):::fma2.terms_of_expr (elimrulep,elimheup)
    case Tlprefix(fma1,fma2) if !elimrulep => fma1.terms_of_expr (elimrulep,elimheup):::fma2.terms_of_expr (elimrulep,elimheup)
    // The condition's terms are always kept. Under elimheup, branch terms that share a variable
    // with the condition are dropped: for ite(x = 0, f(x), g(y)), f(x) and x go while g(y) and y
    // stay.
    case Ite(fma1,fma2,fma3) =>
      val terms = (fma2.terms_of_expr (elimrulep,elimheup):::fma3.terms_of_expr (elimrulep,elimheup)) //terms in both branches
      val condvars = fma1.vars
      fma1.terms_of_expr (elimrulep,elimheup):::(if (elimheup) terms.filter(t => disjoint_eq(condvars,t.vars)) else terms)

    // A term application is collected itself, before the terms of its function and arguments.
    // Under elimrulep, an application whose function is an equality op is not collected itself,
    // only its parts.
    case Ap(fct,termlist) if this.termp => if (elimrulep && this.app && this.fct.eqopp) FlatMap((x:Expr) => x.terms_of_expr (elimrulep,elimheup), fct::termlist)
                                           else this::FlatMap((x:Expr) => x.terms_of_expr (elimrulep,elimheup), fct::termlist)
    // Applications that are not terms, such as formulas, only pass on the terms of their function
    // and arguments.
    case Ap(fct,termlist) => FlatMap((x:Expr) => x.terms_of_expr (elimrulep,elimheup), fct::termlist)
    // Only the program's terms are searched here; the postcondition and the exception clauses are
    // not.
    case Boxe(prog,_,_) => if (elimrulep) Nil else prog.terms_of_pexpr (elimrulep,elimheup)
    case Diae(prog,_,_) => if (elimrulep) Nil else prog.terms_of_pexpr (elimrulep,elimheup)
    case Sdiae(prog,_,_) => if (elimrulep) Nil else prog.terms_of_pexpr (elimrulep,elimheup)
    case Varprogexpr(vl,prog) => if (elimrulep) Nil else prog.terms_of_pexpr (elimrulep,elimheup)
    // Terms come from rely, guarantee and postcondition (plus run for Rgdia0), followed by the
    // program's. The invariant, the variable list and the exceptions are not searched.
    case Rgbox0(vl,rely,guar,inv,prog,fma,exceptions) =>
      if (elimrulep) Nil
      else FlatMap((x:Expr) => x.terms_of_expr (elimrulep,elimheup), List(rely,guar,fma)):::(if (elimrulep) Nil else prog.terms_of_pexpr (elimrulep,elimheup))
    case Rgdia0(vl,rely,guar,inv,run,prog,fma,exceptions) =>
      if (elimrulep) Nil
      else FlatMap((x:Expr) => x.terms_of_expr (elimrulep,elimheup), List(rely,guar,run,fma)):::(if (elimrulep) Nil else prog.terms_of_pexpr (elimrulep,elimheup))
    case _ => Nil
  }

  /**
   * Concatenates each clause's formula terms in clause order, dropping those that mention any of
   * vars.
   */
  private def exceptions_terms_of_expr (vars:List[Xov],exceptions:List[ExceptionSpecification],elimrulep:Boolean,elimheup:Boolean) =
    exceptions.foldLeft[List[Expr]](Nil)
 	    {case (res,exception) =>
        res:::(exception.fma.terms_of_expr(elimrulep,elimheup) filter (ter => disjoint_eq(ter.vars,vars)))}

  /**
   * Variant for program formulas. Variables and ops are always kept, whatever elimrulep says. For
   * box and diamond formulas, postcondition and exception terms are kept only if they are free of
   * the variables the program assigns.
   */
  def terms_of_tlexpr (prg:Prog,elimrulep:Boolean,elimheup:Boolean): List[Expr] = this match {
    case i:InstOp => List(i)
    case x:Xov => List(x)
    // Negation is recognised through negp and passes straight through to its body formula fma.
    case _:Ap if negp => fma.terms_of_tlexpr (prg,elimrulep,elimheup)
    case All(vl,fma) => (fma.terms_of_tlexpr (prg,elimrulep,elimheup) filter (ter => disjoint_eq(ter.vars,vl)))
    case Ex(vl,fma) => (fma.terms_of_tlexpr (prg,elimrulep,elimheup) filter (ter => disjoint_eq(ter.vars,vl)))
    case Lambda(vl,lambdaexpr) => this :: (lambdaexpr.terms_of_tlexpr (prg,elimrulep,elimheup) filter (ter => disjoint_eq(ter.vars,vl)))
    // The four binary connectives are told apart by predicates and all treated alike: the terms of
    // both sides, in order.
    case _:Ap if (equivp || impp || disp || conp) =>
      fma1.terms_of_tlexpr (prg,elimrulep,elimheup):::fma2.terms_of_tlexpr (prg,elimrulep,elimheup)

    // The condition's terms are always kept; the branch terms are skipped entirely under
    // elimrulep.
    case Ite(fma1,fma2,fma3) =>
      fma1.terms_of_tlexpr (prg,elimrulep,elimheup):::
      (if (elimrulep) Nil else (fma2.terms_of_tlexpr (prg,elimrulep,elimheup):::fma3.terms_of_tlexpr (prg,elimrulep,elimheup)))
    case Ap(fct,termlist) if this.termp => this::FlatMap((x:Expr) => x.terms_of_tlexpr (prg,elimrulep,elimheup), fct::termlist)
    case Ap(fct,termlist) => FlatMap((x:Expr) => x.terms_of_tlexpr (prg,elimrulep,elimheup), fct::termlist)

    // Postcondition terms that mention a variable assigned by the program are dropped, because the
    // program may change their value.
    case Boxe(prog,fma,exceptions) => {val vars = prog.asgvars
      prog.terms_of_tlpexpr (prg,elimrulep,elimheup) ::: (fma.terms_of_tlexpr (prg,elimrulep,elimheup)
                              filter (ter => disjoint_eq(ter.vars,vars))) :::
                              exceptions_terms_of_tlexpr(vars, exceptions, prg, elimrulep, elimheup)}
    case Diae(prog,fma,exceptions) => {val vars = prog.asgvars
      prog.terms_of_tlpexpr (prg,elimrulep,elimheup):::
      (fma.terms_of_tlexpr (prg,elimrulep,elimheup) filter (ter => disjoint_eq(ter.vars,vars))) :::
      exceptions_terms_of_tlexpr(vars, exceptions, prg, elimrulep, elimheup)}
    case Sdiae(prog,fma,exceptions) => {val vars = prog.asgvars
      prog.terms_of_tlpexpr (prg,elimrulep,elimheup):::
      (fma.terms_of_tlexpr (prg,elimrulep,elimheup) filter (ter => disjoint_eq(ter.vars,vars))) :::
      exceptions_terms_of_tlexpr(vars, exceptions, prg, elimrulep, elimheup)}

    // Rely, guarantee and postcondition use the plain terms_of_expr. Exception terms are filtered
    // against all variables of this whole formula, not only the assigned ones.
    case rg:Rgbox0 =>
      FlatMap((x:Expr) => x.terms_of_expr (elimrulep,elimheup), List(rg.rely,rg.guar,rg.fma)):::
      (if (elimrulep) Nil else rg.prog.terms_of_tlpexpr (prg,elimrulep,elimheup)) :::
      exceptions_terms_of_tlexpr(this.vars, rg.exceptions, prg, elimrulep, elimheup)
    case rg:Rgdia0 =>
      FlatMap((x:Expr) => x.terms_of_expr (elimrulep,elimheup), List(rg.rely,rg.guar,rg.run,rg.fma)):::
      (if (elimrulep) Nil else rg.prog.terms_of_tlpexpr (prg,elimrulep,elimheup)) :::
      exceptions_terms_of_tlexpr(this.vars, rg.exceptions, prg, elimrulep, elimheup)

    case _ => Nil
  }

  /**
   * Same folding as the non-temporal helper, using terms_of_tlexpr for each clause's formula.
   */
  private def exceptions_terms_of_tlexpr (vars:List[Xov],exceptions:List[ExceptionSpecification],
                                          prg:Prog,elimrulep:Boolean,elimheup:Boolean) =
    exceptions.foldLeft[List[Expr]](Nil)
 	    {case (res,exception) =>
        res:::(exception.fma.terms_of_tlexpr(prg,elimrulep,elimheup) filter (ter => disjoint_eq(ter.vars,vars)))}

  /**
   * Lets an expression stand where terms_of_tlpexpr is called on a program-or-expression, for
   * example on assignment right-hand sides in programs.
   */
  def terms_of_tlpexpr (prg:Prog,elimrulep:Boolean,elimheup:Boolean) = terms_of_tlexpr (prg,elimrulep,elimheup)

}
