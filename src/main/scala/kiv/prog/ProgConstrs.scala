/*
 * Thin constructor functions that build program, assignment, declaration and assertion nodes from
 * their parts without checks or simplification. The list-based builders mkparasg1 and mkitllet
 * pair variables with terms by position through Primitive.Map2, so each variable gets the term at
 * its own index.
 */
package kiv.prog

import kiv.expr.{Expr, ExceptionSpecification, PExpr, Xov}
import kiv.util.Primitive

/**
 * Constructor functions for programs, assignments, declarations and assertions.
 */
object ProgConstrs {
  /**
   * Each builder returns the general type (Prog, Assign, Vdecl, Assertion) rather than the case
   * class, so callers match on the result.
   */
  def mkcomp(prog1 : PExpr, prog2 : PExpr) : Prog = Comp(prog1, prog2)
  def mkasg(vari : Xov, term : PExpr) : Assign = Asg(vari, term)
  /**
   * Wraps an assignment list that is already built; the overload below builds that list from
   * variables and terms.
   */
  def mkparasg1(assignlist : List[Assign]) : Prog = Parasg1(assignlist)
  /**
   * The parallel assignment of the terms to the variables at the same positions.
   */
  def mkparasg1(vl : List[Xov], terms : List[PExpr]) : Prog = Parasg1(Primitive.Map2((x : Xov, t : PExpr) => mkasg(x, t), vl, terms))
  /**
   * mkif and mkitlif pass the optional second branch on unchanged and differ only in building If0
   * or Itlif0.
   */
  def mkif(bxp : PExpr, prog1 : PExpr, optprog2 : Option[PExpr]) : Prog = If0(bxp, prog1, optprog2)
  def mkitlif(bxp : PExpr, prog1 : PExpr, optprog2 : Option[PExpr]) : Prog = Itlif0(bxp, prog1, optprog2)
  def mkwhile(bxp : PExpr, prog : PExpr) : Prog = While(bxp, prog)
  def mkitlwhile(bxp : PExpr, prog : PExpr) : Prog = Itlwhile(bxp, prog)
  def mkloop(prog : PExpr, cxp : Expr) : Prog = Loop(prog, cxp)
  def mkpstar(prog : PExpr) : Prog = Pstar(prog)
  def mkwhen(prog : PExpr) : Prog = When(prog)
  def mkvardecl(vari : Xov, term : PExpr) : Vdecl = Vardecl(vari, term)
  /**
   * let* with vl initialised to terms and rvl to arbitrary values.
   */
  def mkitllet(vl : List[Xov], terms : List[PExpr], rvl : List[Xov], prog : PExpr) : Prog =
    // Declarations with initial terms come first, then one Rvardecl per variable of rvl: for vl =
    // [x], terms = [t], rvl = [y] the let declares Vardecl(x, t) and then Rvardecl(y).
    Itllet(Primitive.Map2((x : Xov, t : PExpr) => mkvardecl(x, t), vl, terms) ::: rvl.map(Rvardecl(_)), prog)
  def mkchoose(vl : List[Xov], bxp : Expr, prog : PExpr, prog2 : PExpr) : Prog = Choose(vl, bxp, prog, prog2)
  def mkforall(vl : List[Xov], bxp : Expr, prog : PExpr, optrgfair : Option[Boolean]) : Prog = Forall(vl, bxp, prog, optrgfair)
  def mkintpar(lbl1 : Expr, prog1 : PExpr, lbl2 : Expr, prog2 : PExpr, fair : Boolean, precedence : IntParPrecedence) : Prog =
    IntPar(lbl1, prog1, lbl2, prog2, fair, precedence)
  def mkspar(prog1 : PExpr, prog2 : PExpr) : Spar = Spar(prog1, prog2)
  def mkapar(prog1 : PExpr, prog2 : PExpr) : Apar = Apar(prog1, prog2)
  def mkrpar(prog1 : PExpr, prog2 : PExpr) : Rpar = Rpar(prog1, prog2)
  def mkapl(valueparams : List[PExpr], varparams : List[Expr], outparams : List[Expr]) : Apl = Apl(valueparams, varparams, outparams)
  def mkcall(proc : Proc, apl : Apl) : Prog = Call(proc, apl)
  def mkbcall(proc : Proc, apl : Apl, cxp : Expr) : Prog = Bcall(proc, apl, cxp)
  def mkexprprog(fma : Expr) : Prog = Exprprog(fma)
  def mkreturnasg(optXov : Option[Xov], body : PExpr) : Prog = ReturnAsg(optXov, body)

  /**
   * All assertion builders take a scope; the invariant forms also take exception specifications
   * and an optional well-founded bound.
   */
  def mkwfassert(scope : AssertionScope, wfbound : Expr) : Assertion = WfAssertion(scope, wfbound)
  def mkstructassert(scope : AssertionScope, structbound : Expr) : Assertion = StructAssertion(scope, structbound)
  def mkinvariantassert(scope : AssertionScope, invariant : Expr, exceptions : List[ExceptionSpecification], optwfbound : Option[Expr]) : Assertion =
    InvariantAssertion(scope, invariant, exceptions, optwfbound)
  def mkassumeinvariantassert(scope : AssertionScope, invariant : Expr, exceptions : List[ExceptionSpecification], optwfbound : Option[Expr]) : Assertion =
    AssumeInvariantAssertion(scope, invariant, exceptions, optwfbound)
}
