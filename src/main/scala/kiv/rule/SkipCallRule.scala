package kiv.rule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.proof._
import kiv.signature.GlobalSig

// Removes a leading method call, leaving its state change and the exception premises
object SkipCallRule extends SimpleRule (Rightloc, false, "skip call", Set(Maingoaltype)) {
	
  def check(e : Expr, d:Devinfo): Boolean = 
	// Applies only to a box whose leading statement contains a call, with default exceptions and a
	// postcondition other than true.
	e.WPFmap && e.leading_seq_stm_phi.anycallp && e.boxp && e.exceptions==ExceptionSpecification.default_box && e.fma!=GlobalSig.true_op;

  def modify(phi : Expr, seq : Seq, devinfo : Devinfo) = modify_skipcall(phi, devinfo)
  
  def modify_skipcall(e0 : Expr, d : Devinfo) = {
	val e = e0.asInstanceOf[WPFma] 
	val vars = e.leading_seq_stm_phi.asgv
	/**
	 * The call's assigned variables become universally quantified, so the goal must hold for any
	 * values the call leaves.
	 */
	val goal = new All(vars, e.repl_leading_stm_wpfma(None))
	val delta_of_all_arguments = FormulaFct.mk_t_f_conjunction(e.leading_seq_stm_phi.apl.allparamsAsExprs.map(x=> x.deltaEpsilon._1))
	val exceptionsprems = 
	  e match {
		case Boxe(call,_,exceptions) => if (exceptions!=ExceptionSpecification.default_box) Boxe(call,GlobalSig.true_op,exceptions)::Nil else Nil
		case Diae(call,_,exceptions) => Diae(call,GlobalSig.true_op,exceptions)::Nil
		case Sdiae(call,_,exceptions) => Sdiae(call,GlobalSig.true_op,exceptions)::Nil
	  }
	// Premise order: argument condition first, then exception premises, then the main goal.
	delta_of_all_arguments::exceptionsprems:::goal::Nil
  }
  def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) = RuleGenerator.generic_update_fun(tree,goalinfo,restargs)
}
