/*
 * Routes rewrite and forward calls on instantiated operations to the operation's own rwfun or
 * fwfun, passing the instance's type list. Equality has a special path: when both sides are
 * tuple-constructor applications, their argument lists become one condition that the environment
 * simplifies. Otherwise equality falls back to the equality operation's rwfun.
 */
package kiv.rewrite

import kiv.expr._
import kiv.signature._
import kiv.simplifier.SimpExpEnv

object Rewriting {

  /**
   * The type arguments come from the second part of the instantiation.
   */
  def call_fwprd(aprd : InstOp, expenv :SimpExpEnv, tlist : List[Expr]) : Expr = 
  	aprd.rawop.fwfun(expenv,aprd.inst._2, tlist)

  /**
   * Uses s as the only type argument of the equality operation's fwfun.
   */
  def call_fwsort_symmetric(s : Type, expenv : SimpExpEnv, t1 : Expr, t2 : Expr) : Expr = 
  	GlobalSig.eq_rop.fwfun(expenv,List(s),List(t1,t2))

  def call_eqfun(ty : Type, expenv : SimpExpEnv, simpt1 : Expr, simpt2 : Expr, fullp : Boolean) : Expr = 
    // Both sides must be applications of operations that are tuple constructors.
    if (simpt1.app && simpt1.fct.opp && simpt1.fct.rawop.tupconstropp && 
		simpt2.app && simpt2.fct.opp && simpt2.fct.rawop.tupconstropp) {
	    val eqcon =
				Exprfuns.mk_t_f_con_equation (simpt1.termlist, simpt2.termlist)
	    if (eqcon.truep) return GlobalSig.true_op
	    else if (eqcon.eqp) {
				// Equations, equivalences and other conditions each go to their own simplifier. A
				// null result falls back to the unsimplified condition.
				val res=expenv.simplify_eq (eqcon, fullp)
				if (res == null) eqcon else res
	    } else if (eqcon.equivp) {
				val res=expenv.simplify_equiv (eqcon)
				if (res == null) eqcon else res
	    }
	    else if (expenv.env_antp && expenv.env_topp) {
				val res=expenv.simplify_con (eqcon)
				if (res == null) eqcon else res
	    }
	    else GlobalSig.eq_rop.rwfun(expenv,List(ty),List(simpt1,simpt2))
    }
	else GlobalSig.eq_rop.rwfun(expenv,List(ty),List(simpt1,simpt2))

  def apply_n(op: InstOp, args : List[Expr], expenv: SimpExpEnv) : Expr = 
    try {
			op.rawop.rwfun(expenv, op.inst._2, args)
    } catch {
      case e: Throwable => {
				// stop and overflow signals are expected; everything else is reported
				if (e != kiv.util.Stoperror && e != kiv.util.SimpOverflow) 
		  		e.printStackTrace()
				// Every throwable is rethrown, including stop and overflow, so callers always see
				// it.
				throw e
      }
    }
}
