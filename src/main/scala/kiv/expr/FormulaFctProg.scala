/*
 * Program-side helpers mixed into Prog through a self type. almost_equal_stm compares statements
 * for the program-formula cases of almost_equal_fma_h, following only leading statements
 * recursively. The two at-expression collectors search only a statement's test, first part, value
 * parameters or atomic condition.
 */
package kiv.expr

import kiv.prog._
import kiv.util._

trait FormulaFctProg {this: Prog =>
  // ----------- almost-equalities on programs ----------

  // leading statements are compared recursively, the remaining parts literally
  def almost_equal_stm(stm2: PExpr): Boolean = this match {
    // Calls are equal when they call the same procedure (by reference) and have equal value and
    // var parameters.
    case Call(ahcall, _) => stm2.callp && (ahcall eq stm2.proc) && (apl.avalueparams == stm2.apl.avalueparams) &&
                            (apl.avarparams == stm2.apl.avarparams)
    case Bcall(ahcall, _, _) => stm2.bcallp && (ahcall eq stm2.proc) && (apl.avalueparams == stm2.apl.avalueparams) &&
                                (apl.avarparams == stm2.apl.avarparams) && cxp == stm2.cxp
    case If(bxp, p1, p2) => stm2.ifp && bxp == stm2.bxp && p1.almost_equal_stm(stm2.prog1) &&
                            p2.almost_equal_stm(stm2.prog2)
    case Loop(_, _) => stm2.loopp && cxp == stm2.cxp && prog.almost_equal_stm(stm2.prog)
    // Only the first part of a composition is compared recursively; the rest must be literally
    // equal.
    case Comp(p1, p2) => stm2.compp && p1.almost_equal_stm(stm2.prog1) && p2 == stm2.prog2
    case While(bxp, p1) => stm2.whilep && bxp == stm2.bxp && prog.almost_equal_stm(stm2.prog)
    case _ => this == stm2
  }  
  
  /**
   * The test or first part is searched at p :+ 0. Call value parameter i is at p ::: List(1, 0,
   * i), and a bcall's cx is at p :+ 2.
   */
  def atexprs_of_progandpath(p : List[Int]) : List[(Expr,List[Int])] = this match {
    // at-exprs occur only as first-order atoms here
    case Pstar(fma)  => fma.atexprs_of_pexprandpath(true,p :+ 0)
    case If(g, _, _) => g.atexprs_of_pexprandpath(true,p :+ 0)
    case Itlif(g, _, _) => g.atexprs_of_pexprandpath(true,p :+ 0)
    case While(g, _) => g.atexprs_of_pexprandpath(true,p :+ 0)
    case Itlwhile(g, _) => g.atexprs_of_pexprandpath(true,p :+ 0)
    case Comp(a, _)  => a.atexprs_of_pexprandpath(true,p :+ 0)
    case Call(pr, apl) =>
      Primitive.FlatMap2((x : PExpr,y : Int) => x.atexprs_of_pexprandpath(true,p ::: List(1,0,y)), apl.avalueparams, List.range(0,apl.avalueparams.length))
    case Bcall(pr, apl, cx) => 
      val list1 = Primitive.FlatMap2((x : PExpr,y : Int) => x.atexprs_of_pexprandpath(true,p ::: List(1,0,y)), apl.avalueparams, List.range(0,apl.avalueparams.length))
      val list2 = cx.atexprs_of_exprandpath(true,p :+ 2)
      list1 ::: list2
    case ab : Atomic => ab.simplebxp.atexprs_of_exprandpath(true,p :+ 0)
    case _ => Nil
  }

  /**
   * Same selection as atexprs_of_progandpath, but without paths.
   */
  def atexprs_of_prog : List[Expr] = this match {
    // at-exprs occur only as first-order atoms here
    case Pstar(a)    => a.atexprs_of_pexpr(true)
    case If(g, _, _) => g.atexprs_of_pexpr(true)
    case Itlif(g, _, _) => g.atexprs_of_pexpr(true)
    case While(g, _) => g.atexprs_of_pexpr(true)
    case Itlwhile(g, _) => g.atexprs_of_pexpr(true)
    case Comp(g, _)  => g.atexprs_of_pexpr(true)
    case Call(pr, apl) =>
      apl.avalueparamsAsExprs.flatMap( _ atexprs_of_expr true )
    case Bcall(pr, apl, cx) =>
      (cx::apl.avalueparamsAsExprs).flatMap( _ atexprs_of_expr true )
    case ab : Atomic => ab.simplebxp.atexprs_of_expr(true)
    case _ => Nil
  }
}
