/*
 * Implements the loop, loop unwind and loop exit proof rules for counted loops Loop(alpha, t)
 * inside program formulas, each for the succedent (right) and the antecedent (left). Each rule
 * follows the same path: a predicate or test decides whether a formula fits, the RuleGenerator
 * helpers lift it into test and rule functions, a modify function builds the replacement formulas,
 * and generic_update_fun updates goal info afterwards. The modify functions share one scheme. The
 * loop statement is split off the formula, and a body of the form if eps then beta without else
 * turns its guard into a case condition. Counter variables assigned by the body are saved in fresh
 * variables before the remaining loop runs with the count minus one. Formulas with an
 * existentially bound counter are handled instead by putting 0 or n+1 for the counter in the
 * formula behind the loop.
 */
package kiv.rule

import kiv.expr._
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.proof._
import kiv.rule.RuleGenerator._
import kiv.signature._
import kiv.simplifier._
import kiv.util._
import kiv.util.Basicfuns._

/**
 * Adds the applicability predicates for the plain loop rules to every Expr through the self type,
 * so LoopRules can call them on any formula.
 */
trait LoopRulesExpr {
   this: Expr =>

   /**
    * Left side: the formula must be a WP formula whose program is a loop, plus a condition on the
    * body's assigned variables and the counter's free variables.
    */
   def loop_l_test_phi : Boolean = (this.WPFmap &&
                                    this.prog.loopp && !this.prog.asgv.contains(this.prog.cxp.free))
   /**
    * An existential formula (exp) is rebuilt as an explicit Ex node first, so that the quantifier
    * patterns below can see the bound counter.
    */
   def loop_r_test_phi : Boolean = {
	   val phi = if (this.exp) new Ex(this.vl, this.fma) else this
	   phi match {
	     // A diamond over a loop is accepted for any body; strong diamond and box need a body that
	     // is deterministic on regular termination.
	     case Diae(Loop(_, _), _, _) => true
             case Sdiae(Loop(alpha, _), _, _) => alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination
             case Boxe(Loop(alpha, _), _, _) => alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination
	     // With an existential counter, the bound variable must be exactly the loop count and must
	     // not occur in the body, so putting 0 or n+1 for it changes only the formula behind the
	     // loop.
	     case Ex(List(cvar), Diae(Loop(alpha, cvar0), _, _)) if cvar == cvar0 => !alpha.vars.contains(cvar)
             case Ex(List(cvar), Sdiae(Loop(alpha, cvar0), _, _)) if cvar == cvar0 =>
               (!alpha.vars.contains(cvar) && alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination)
             case Ex(List(cvar), Boxe(Loop(alpha, cvar0), _, _)) if cvar == cvar0 =>
               (!alpha.vars.contains(cvar) && alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination)
	     case _ => false
           }
   }

}

object LoopRules
{

   /**
    * If guards are stored as PExpr, but the rules negate and combine them as formulas, so anything
    * that is not an Expr stops the rule with a Typeerror that shows the guard.
    */
   private def checkBxpExpr(bxp: PExpr): Expr =
      if (bxp.exprp)
         bxp.asInstanceOf[Expr]
      else
         throw Typeerror(Prettyprint.xformat("Error in LoopRules: bxp should be an Expr but is ~A.", bxp))

   // Test

   def loop_r_pred(phi : Expr, devinfo : Devinfo) : Boolean = phi.loop_r_test_phi

   /**
    * loop_r_pred is lifted by the RuleGenerator helpers into the two test shapes, with and without
    * a rule argument; the left tests below do the same with loop_l_pred.
    */
   def loop_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
   gen_test_arg_right(loop_r_pred)(x0, x1, x2, x3)

   def loop_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
   gen_test_right(loop_r_pred)(x0, x1, x2)

   def loop_l_pred(phi : Expr, devinfo : Devinfo) : Boolean = phi.loop_l_test_phi

   def loop_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
   gen_test_arg_left(loop_l_pred)(x0, x1, x2, x3)

   def loop_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
   gen_test_left(loop_l_pred)(x0, x1, x2)



   // Loop Modifier

  def incn(psi:Expr,n:Xov):Expr = 
    // Puts n+1 for n in psi. For example, psi = x > n becomes x > n+1, which is what must hold
    // after one extra body run followed by n more iterations.
    psi.subst(List(n),List(FormulaPattern.Nat.PlusOne(n)),false,false)

  /**
   * The literal 1 at nat type, used as a backquoted pattern to recognise counts like t+1, 1+t and
   * plain 1.
   */
  private val one: InstOp = ExprConstrs.mknumint(1, GlobalSig.nat_type).toInstOp

  /**
   * Nat zero, used to match loops with count 0, to build the t = 0 case conditions, and as the
   * value setzero puts in.
   */
  private val zero: InstOp = GlobalSig.nat_zero.toInstOp

  /**
   * Puts 0 for the bound counter n in psi, which gives the case where the loop runs zero times.
   */
  def setzero(psi:Expr,n:Xov):Expr = 
    psi.subst(List(n),List(zero),false,false)

   // Returns the premises for the loop right rule. With an existential counter it offers zero
   // iterations or one body run followed by Ex n over the loop and incn(psi); otherwise it splits
   // on whether the count t is zero.
   def modify_loop_r_fun(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = (
     if (phi.exp) {
       val fma:WPFma=phi.fma.asInstanceOf[WPFma]
       val loopprog = fma.leading_seq_stm_phi
       val mkD = ProgFct.mkcprogfma(fma) _
       // psi is the formula left after the leading loop statement is removed, so the new program
       // formulas built with mkD can wrap it again.
       val psi = fma.repl_leading_stm_wpfma(None)
       val alpha = loopprog.prog
       val nl = phi.vl
       val n = nl.head
       // A body "if eps then beta" without else: when eps is false every iteration is a skip, so
       // psi must hold directly, quantified over n only if n still occurs free in it.
       if (alpha.ifp && alpha.prog2 == Skip) {
       	 val beta = alpha.prog1
      	 val eps = checkBxpExpr(alpha.bxp)

      	 List( FormulaPattern.Imp(eps.negate, if (psi.free.contains(n)) Ex(nl,psi) else psi),
	       FormulaPattern.Imp(eps, 
		     FormulaPattern.Dis(setzero(psi,n), 
			mkD(beta, 
		       	   Ex(nl,mkD(loopprog, incn(psi,n), phi.fma.exceptions)),
			   phi.fma.exceptions
			)
		     )
	       )
      	 )
       } else {
	 // General body: either zero iterations, or alpha once and then n more iterations with the
	 // counter shifted up by incn.
	 List(
	   FormulaPattern.Dis(setzero(psi,n), 
             mkD(alpha, 
	       Ex(nl,mkD(loopprog, incn(psi,n),phi.fma.exceptions)),
	       phi.fma.exceptions
	     )
	   )
	 )
       }
     }
   else {

     // Counted case: t is the loop count, and the result is split into the cases t = 0 and t ≠ 0.
     val mkD = ProgFct.mkcprogfma(phi) _
     val loopprog = phi.leading_seq_stm_phi
     val t = loopprog.cxp
     val psi = phi.fma
     val alpha = loopprog.prog
     // If-body case: when t = 0 or the guard is false, the loop has no effect and psi must hold;
     // otherwise beta runs and then the loop with count t - 1.
     if (alpha.ifp && alpha.prog2.skipp) {
       val eps = checkBxpExpr(alpha.bxp)
       val beta = alpha.prog1

       // counter variables assigned by the loop body are saved in fresh variables first
       val critvars  = Primitive.detintersection_eq(alpha.asgv, t.free)
       // Fresh names must avoid every variable of phi and of the rest of the sequent, so the same
       // set serves as both the pattern list and the forbidden list.
       val pats      = Primitive.detunion_eq(phi.vars, restseq.vars)
       val forbs     = pats
       val newvars   = DefNewSig.new_xov_list(critvars, pats, forbs, true)
       // rent refers to the counter values before the body runs. Example: t = x with beta
       // assigning x gives critvars [x], a fresh x0 and the program x0 := x; beta; loop alpha
       // times x0 - 1, so the remaining count still uses the old x.
       val rent      = t.replace(critvars, newvars, false)

       val betaloopalpha = Comp(beta, Loop(alpha, FormulaPattern.Nat.MinusOne(rent)))
       // The saving parallel assignment is put in front only when the body changes some variable
       // of t; otherwise rent equals t and the plain sequence is enough.
       val nvcvprog = if (critvars.isEmpty) betaloopalpha
                      else Comp(Parasg1(
       			 	Primitive.Map2((n:Xov, t:Expr) => Asg(n, t), newvars, critvars)),
			        betaloopalpha
                      )
       // The two premises are implications with disjoint case conditions, t = 0 or not eps versus
       // t ≠ 0 and eps, which together cover all states.
       List( FormulaPattern.Imp(FormulaPattern.Dis(FormulaPattern.Eq(t, zero), eps.negate), psi),
       	     FormulaPattern.Imp(FormulaPattern.Con(FormulaPattern.Neg(FormulaPattern.Eq(t, zero)), eps),
	   	mkD(nvcvprog, psi, phi.exceptions)
	     ))
     } else {
       // General body: t = 0 leaves psi, and t ≠ 0 runs alpha once and then the loop t - 1 more
       // times, with the same fresh-variable saving as above.
       val critvars  = Primitive.detintersection_eq(alpha.asgv, t.free)
       val pats      = Primitive.detunion_eq(phi.vars, restseq.vars)
       val forbs     = pats
       val newvars   = DefNewSig.new_xov_list(critvars, pats, forbs, true)
       val rent      = t.replace(critvars, newvars, false)

       val alphaloopalpha = Comp(alpha, Loop(alpha, FormulaPattern.Nat.MinusOne(rent)))
       val nvcvprog = if (critvars.isEmpty) alphaloopalpha
                      else Comp(Parasg1(
                        	       	Primitive.Map2((n:Xov, t:Expr) => Asg(n, t), newvars, critvars)),
                                alphaloopalpha
                      )
       List(FormulaPattern.Imp(FormulaPattern.Eq(t, zero), psi),
            FormulaPattern.Imp(FormulaPattern.Neg(FormulaPattern.Eq(t, zero)),
	      mkD(nvcvprog, psi, phi.exceptions)
             ) 
       )
     }
   }
   )

   // Antecedent version of modify_loop_r_fun for the counted form only. It uses the same case
   // split and program construction, but each result joins its case condition to its consequence
   // by conjunction instead of implication.
   def modify_loop_l_fun(phi0 : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {   

       val phi = phi0.asInstanceOf[WPFma]
       val mkD = ProgFct.mkcprogfma(phi) _
       val loopprog = phi.leading_seq_stm_phi
       val t = loopprog.cxp
       val psi = phi.repl_leading_stm_wpfma(None)
       val alpha = loopprog.prog
       if (alpha.ifp && alpha.prog2.skipp) {
       	 val eps = checkBxpExpr(alpha.bxp)
       	 val beta = alpha.prog1

       	 val critvars  = Primitive.detintersection_eq(alpha.asgv, t.free)
       	 val pats      = Primitive.detunion_eq(phi.vars, restseq.vars)
       	 val forbs     = pats
       	 val newvars   = DefNewSig.new_xov_list(critvars, pats, forbs, true)
       	 val rent      = t.replace(critvars, newvars, false)

       	 val betaloopalpha = Comp(beta, Loop(alpha, FormulaPattern.Nat.MinusOne(rent)))
       	 val nvcvprog = if (critvars.isEmpty) betaloopalpha
       	                else Comp(Parasg1(
				Primitive.Map2((n:Xov, t:Expr) => Asg(n, t), newvars, critvars)),
				betaloopalpha
       	                )
       	 // The conditions again cover all states: t = 0 or not eps keeps psi, while t ≠ 0 and eps
       	 // runs beta and then the loop with count t - 1.
       	 List( FormulaPattern.Con(FormulaPattern.Dis(FormulaPattern.Eq(t, zero), FormulaPattern.Neg(eps)), psi),
       	       FormulaPattern.Con(FormulaPattern.Con(FormulaPattern.Neg(FormulaPattern.Eq(t, zero)), eps),
		  mkD(nvcvprog, psi, phi.exceptions)
	       ))
       } else {
       	 val critvars  = Primitive.detintersection_eq(alpha.asgv, t.free)
       	 val pats      = Primitive.detunion_eq(phi.vars, restseq.vars)
       	 val forbs     = pats
       	 val newvars   = DefNewSig.new_xov_list(critvars, pats, forbs, true)
       	 val rent      = t.replace(critvars, newvars, false)

       	 val alphaloopalpha = Comp(alpha, Loop(alpha, FormulaPattern.Nat.MinusOne(rent)))
       	 val nvcvprog = if (critvars.isEmpty) alphaloopalpha
       	                else Comp(Parasg1(
				Primitive.Map2((n:Xov, t:Expr) => Asg(n, t), newvars, critvars)),
				alphaloopalpha
       	                )
       	 // General body: t = 0 with psi, or t ≠ 0 with alpha followed by the loop with count t -
       	 // 1.
       	 List( FormulaPattern.Con(FormulaPattern.Eq(t, zero), psi),
       	       FormulaPattern.Con(FormulaPattern.Neg(FormulaPattern.Eq(t, zero)),
		mkD(nvcvprog, psi, phi.exceptions)) 
		)
       }

   }

   def loop_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult,
                       x3 : Devinfo, x4 : Rulearg) : Ruleresult =
   // The rule functions pass the rule name and the modify function to the generic no-split
   // generators; loop_r_rule and loop_l_rule add the predicate so the generator can find the
   // formula on its own.
   gen_r_rule_arg_nosplit("loop right", modify_loop_r_fun) (x0, x1, x2, x3, x4)

   def loop_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult,
                       x3 : Devinfo, x4 : Rulearg) : Ruleresult =
   gen_l_rule_arg_nosplit("loop left", modify_loop_l_fun) (x0, x1, x2, x3, x4)

   def loop_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult,
                   x3 : Devinfo) : Ruleresult =
   gen_rule_right("loop right", loop_r_pred, loop_r_rule_arg)(x0, x1, x2, x3)

   def loop_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult,
                   x3 : Devinfo) : Ruleresult =
   gen_rule_left ("loop left", loop_l_pred, loop_l_rule_arg) (x0, x1, x2, x3)

   // Update

   def update_loop_r_rule (x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
   generic_update_fun (x0, x1, x2)

   def update_loop_l_rule (x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
   generic_update_fun (x0, x1, x2)



// Loop unwind

  def strong_loop_unwind_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    if (goalinfo.goaltype == Maingoaltype && goalinfo.sucmainfmano != 0) {
      val phi0 = seq.suc.head
      val phi = if (phi0.exp) Ex(phi0.vl, phi0.fma) else phi0
      phi match {
        // Counts of the form t+1, succ(t) or 1 prove at least one iteration, so unwinding once is
        // sound for diamond and strong diamond.
        case Diae(Loop(_, Ap(GlobalSig.nat_add_op, List(_, `one`))), _, _) => Oktestres
        case Diae(Loop(_, Ap(GlobalSig.nat_succ_op, List(_))), _, _) => Oktestres
        case Diae(Loop(_, `one`), _, _) => Oktestres
        case Sdiae(Loop(_, Ap(GlobalSig.nat_add_op, List(_, `one`))), _, _) => Oktestres
        case Sdiae(Loop(_, Ap(GlobalSig.nat_succ_op, List(_))), _, _) => Oktestres
        case Sdiae(Loop(_, `one`), _, _) => Oktestres
        // Existential counter with a successor count: accepted only if the bound counter does not
        // occur in the body.
        case Ex(List(cvar), Diae(Loop(alpha, Ap(GlobalSig.nat_succ_op, List(cvar0))), _, _)) if cvar == cvar0 =>
          if (alpha.vars.contains(cvar)) Notestres else Oktestres
        case Ex(List(cvar), Diae(Loop(alpha, Ap(GlobalSig.nat_add_op, List(cvar0, `one`))), _, _)) if cvar == cvar0 =>
          if (alpha.vars.contains(cvar)) Notestres else Oktestres
        case Ex(List(cvar), Sdiae(Loop(alpha, Ap(GlobalSig.nat_succ_op, List(cvar0))), _, _)) if cvar == cvar0 =>
          if (alpha.vars.contains(cvar)) Notestres else Oktestres
        case Ex(List(cvar), Sdiae(Loop(alpha, Ap(GlobalSig.nat_add_op, List(cvar0, `one`))), _, _)) if cvar == cvar0 =>
          if (alpha.vars.contains(cvar)) Notestres else Oktestres
        // counter without step: only if the antecedent contains a diamond over the loop body
        case Ex(List(cvar), Diae(Loop(alpha, cvar0), _, _)) if cvar == cvar0 =>
          if (alpha.vars.contains(cvar)) Notestres
          else if (seq.ant.exists(psi => psi.diap && psi.leading_seq_stm_phi == alpha)) Oktestres
          else Notestres
        case Ex(List(cvar), Sdiae(Loop(alpha, cvar0), _, _)) if cvar == cvar0 =>
          if (alpha.vars.contains(cvar)) Notestres
          else if (seq.ant.exists(psi => psi.sdiap && psi.leading_seq_stm_phi == alpha)) Oktestres
          else Notestres
        case _ => Notestres
      }
    } else Notestres
  }

  def loop_unwind_test(leftp : Boolean)(phi0 : Expr, devinfo : Devinfo) : Boolean = {
   // split_leadingstm exposes a loop that stands at the head of a statement sequence, so the
   // patterns can match it directly.
   val phi = if (phi0.exp) Ex(phi0.vl, phi0.fma.split_leadingstm) else phi0.split_leadingstm
    phi match {
      // Counts built as succ(_), _+1, 1+_ or the literal 1 prove at least one iteration and are
      // accepted for all three modalities on both sides.
      case Diae(Loop(_, Ap(GlobalSig.nat_succ_op, _)), _, _) => true
      case Diae(Loop(_, Ap(GlobalSig.nat_add_op, List(_, `one`))), _, _) => true
      case Diae(Loop(_, Ap(GlobalSig.nat_add_op, List(`one`, _))), _, _) => true
      case Diae(Loop(_, `one`), _, _) => true
      case Sdiae(Loop(_, Ap(GlobalSig.nat_succ_op, _)), _, _) => true
      case Sdiae(Loop(_, Ap(GlobalSig.nat_add_op, List(_, `one`))), _, _) => true
      case Sdiae(Loop(_, Ap(GlobalSig.nat_add_op, List(`one`, _))), _, _) => true
      case Sdiae(Loop(_, `one`), _, _) => true
      case Boxe(Loop(_, Ap(GlobalSig.nat_succ_op, _)), _, _) => true
      case Boxe(Loop(_, Ap(GlobalSig.nat_add_op, List(_, `one`))), _, _) => true
      case Boxe(Loop(_, Ap(GlobalSig.nat_add_op, List(`one`, _))), _, _) => true
      case Boxe(Loop(_, `one`), _, _) => true
      case _ =>
        // The left side stops here, so existential formulas are never unwound on the left.
        if (leftp) false
        else phi match {
          // Right side with an existential counter: the count must be the bound variable or a
          // successor form of it; strong diamond and box also need a body deterministic on regular
          // termination.
          case Ex(List(cvar), Diae(Loop(_, cvar0), _, _))
            if (cvar0 == cvar ||
                cvar0 == Ap(GlobalSig.nat_succ_op, List(cvar)) ||
                cvar0 == Ap(GlobalSig.nat_add_op, List(cvar, one))) => true
          case Ex(List(cvar), Sdiae(Loop(alpha, cvar0), _, _))
            if (cvar0 == cvar ||
                cvar0 == Ap(GlobalSig.nat_succ_op, List(cvar)) ||
                cvar0 == Ap(GlobalSig.nat_add_op, List(cvar, one)) ||
                cvar0 == Ap(GlobalSig.nat_add_op, List(one, cvar))) =>
            alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination
          case Ex(List(cvar), Boxe(Loop(alpha, cvar0), _, _))
            if (cvar0 == cvar ||
                cvar0 == Ap(GlobalSig.nat_succ_op, List(cvar)) ||
                cvar0 == Ap(GlobalSig.nat_add_op, List(cvar, one)) ||
                cvar0 == Ap(GlobalSig.nat_add_op, List(one, cvar))) =>
            alpha.asInstanceOf[Prog].is_deterministic_on_regular_termination
          case _ => false
        }
    }
  }

  def loop_unwind_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_right(loop_unwind_test(false) _)(x0, x1, x2, x3)

  def loop_unwind_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_right(loop_unwind_test(false) _)(x0, x1, x2)

   // Builds the single premise for unwinding once on the right. Unlike modify_loop_r_fun it keeps
   // only the iterating case and drops the zero-iteration alternative.
   def modify_loop_unwind_r_fun(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
     if (phi.exp) {
       val mkD = ProgFct.mkcprogfma(phi.fma) _
       val fma:WPFma=phi.fma.asInstanceOf[WPFma]
       val loopprog = fma.leading_seq_stm_phi
       val psi = fma.repl_leading_stm_wpfma(None)
       val alpha = loopprog.prog
       val nl = phi.vl
       val n = nl.head
       if (alpha.ifp && alpha.prog2 == Skip) {
       	 val beta = alpha.prog1
      	 val eps = checkBxpExpr(alpha.bxp)

      	 // If-body with existential counter: the guard must hold, then beta runs, followed by Ex n
      	 // over the loop with psi[n+1/n].
      	 List( FormulaPattern.Con(eps, 
	   mkD(beta, 
		 Ex(nl,mkD(loopprog, incn(psi,n),phi.fma.exceptions)),
	      phi.fma.exceptions)))
       } else {
       	 List(mkD(alpha, 
	   Ex(nl,mkD(loopprog, incn(psi,n), phi.fma.exceptions)),
	  phi.fma.exceptions))
       }
     }
     else {

       val mkD = ProgFct.mkcprogfma(phi) _
       val loopprog = phi.leading_seq_stm_phi
       val t = loopprog.cxp
       val psi = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)
       val alpha = loopprog.prog
       if (alpha.ifp && alpha.prog2.skipp) {
      	 val eps = checkBxpExpr(alpha.bxp)
      	 val beta = alpha.prog1

      	 // Same fresh-variable saving as in modify_loop_r_fun, so that the remaining count t - 1
      	 // refers to values from before the body runs.
      	 val critvars  = Primitive.detintersection_eq(alpha.asgv, t.free)
      	 val pats      = Primitive.detunion_eq(phi.vars, restseq.vars)
      	 val forbs     = pats
      	 val newvars   = DefNewSig.new_xov_list(critvars, pats, forbs, true)
      	 val rent      = t.replace(critvars, newvars, false)

      	 val betaloopalpha = Comp(beta, Loop(alpha, FormulaPattern.Nat.MinusOne(rent)))
      	 val nvcvprog = if (critvars.isEmpty) betaloopalpha
       	                else Comp(Parasg1(
			Primitive.Map2((n:Xov, t:Expr) => Asg(n, t), newvars, critvars)),
			betaloopalpha
       	                )
      	 // If-body counted case: the guard is conjoined with running beta and then the rest of the
      	 // loop.
      	 List(FormulaPattern.Con(eps, 
	   mkD(nvcvprog, psi, phi.exceptions)))
       } else {
       	 val critvars  = Primitive.detintersection_eq(alpha.asgv, t.free)
       	 val pats      = Primitive.detunion_eq(phi.vars, restseq.vars)
       	 val forbs     = pats
       	 val newvars   = DefNewSig.new_xov_list(critvars, pats, forbs, true)
       	 val rent      = t.replace(critvars, newvars, false)

       	 val alphaloopalpha = Comp(alpha, Loop(alpha, FormulaPattern.Nat.MinusOne(rent)))
       	 val nvcvprog = if (critvars.isEmpty) alphaloopalpha
       	                else Comp(Parasg1(
			Primitive.Map2((n:Xov, t:Expr) => Asg(n, t), newvars, critvars)),
			alphaloopalpha
       	                )
       	 // General body: the count must be nonzero, and then alpha runs once before the rest of
       	 // the loop.
       	 List(FormulaPattern.Con(FormulaPattern.Neg(FormulaPattern.Eq(t, zero)),
	   mkD(nvcvprog, psi, phi.exceptions))) 

       }
     }
   }

   def loop_unwind_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
   gen_r_rule_arg_nosplit("loop unwind right",modify_loop_unwind_r_fun) (x0, x1, x2, x3, x4)

   def loop_unwind_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
   gen_rule_right("loop unwind right", loop_unwind_test(false) _, loop_unwind_r_rule_arg)(x0, x1, x2, x3)

   def update_loop_unwind_r_rule (x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
   generic_update_fun (x0, x1, x2)

  def loop_unwind_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
    gen_test_arg_left(loop_unwind_test(true) _)(x0, x1, x2, x3)

  def loop_unwind_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
    gen_test_left(loop_unwind_test(true) _)(x0, x1, x2)

   // Left unwind. Only counted loops reach it, because loop_unwind_test(true) rejects every Ex
   // form, so phi0 can be cast to WPFma directly.
   def modify_loop_unwind_l_fun(phi0 : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
       val phi = phi0.asInstanceOf[WPFma]
       val mkD = ProgFct.mkcprogfma(phi) _
       val loopprog = phi.leading_seq_stm_phi
       val t = loopprog.cxp
       val psi = phi.repl_leading_stm_wpfma(None)
       val alpha = loopprog.prog
       if (alpha.ifp && alpha.prog2.skipp) {
       	 val eps = checkBxpExpr(alpha.bxp)
       	 val beta = alpha.prog1

       	 val critvars  = Primitive.detintersection_eq(alpha.asgv, t.free)
       	 val pats      = Primitive.detunion_eq(phi.vars, restseq.vars)
       	 val forbs     = pats
       	 val newvars   = DefNewSig.new_xov_list(critvars, pats, forbs, true)
       	 val rent      = t.replace(critvars, newvars, false)

       	 val betaloopalpha = Comp(beta, Loop(alpha, FormulaPattern.Nat.MinusOne(rent)))
       	 val nvcvprog = if (critvars.isEmpty) betaloopalpha
       	                else Comp(Parasg1(
				Primitive.Map2((n:Xov, t:Expr) => Asg(n, t), newvars, critvars)),
				betaloopalpha
       	                )
       	 // In the antecedent the unwound loop is only known under its case condition, so the
       	 // result is an implication from t ≠ 0 and eps.
       	 List(FormulaPattern.Imp( FormulaPattern.Con(FormulaPattern.Neg(FormulaPattern.Eq(t, zero)), eps),
	   mkD(nvcvprog, psi, phi.exceptions)))
       } else {
       	 val critvars  = Primitive.detintersection_eq(alpha.asgv, t.free)
       	 val pats      = Primitive.detunion_eq(phi.vars, restseq.vars)
       	 val forbs     = pats
       	 val newvars   = DefNewSig.new_xov_list(critvars, pats, forbs, true)
       	 val rent      = t.replace(critvars, newvars, false)

       	 val alphaloopalpha = Comp(alpha, Loop(alpha, FormulaPattern.Nat.MinusOne(rent)))
       	 val nvcvprog = if (critvars.isEmpty) alphaloopalpha
       	                else Comp(Parasg1(
			Primitive.Map2((n:Xov, t:Expr) => Asg(n, t), newvars, critvars)),
			alphaloopalpha
       	                )
       	 // General body: an implication from t ≠ 0 to alpha once followed by the loop with count t
       	 // - 1.
       	 List( FormulaPattern.Imp(FormulaPattern.Neg(FormulaPattern.Eq(t, zero)), 
	   mkD(nvcvprog, psi, phi.exceptions)))
       }

   }


  def loop_unwind_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
  gen_l_rule_arg_nosplit("loop unwind left",modify_loop_unwind_l_fun) (x0, x1, x2, x3, x4)

  def loop_unwind_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
  gen_rule_left("loop unwind left", loop_unwind_test(true) _, loop_unwind_l_rule_arg)(x0, x1, x2, x3)

  def update_loop_unwind_l_rule(x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
  generic_update_fun (x0, x1, x2)

// Loop exit

    def loop_exit_test(leftp : Boolean)(phi0 : Expr, seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
        // As in loop_unwind_test, the leading statement is split off first so that loops heading a
        // sequence are seen.
        val phi = if (phi0.exp) Ex(phi0.vl, phi0.fma.split_leadingstm) else phi0.split_leadingstm
        phi match {
            // A count of literally 0 means the loop does nothing, so exiting is always allowed.
            case Diae(Loop(_, `zero`), _, _) => Oktestres
            case Boxe(Loop(_, `zero`), _, _) => Oktestres
            case Sdiae(Loop(_, `zero`), _, _) => Oktestres
            // For an if-without-else body, the result comes from logic_test_uniform applied to the
            // negated guard and the sequent.
            case Diae(Loop(If0(eps, _, None), _), _, _) =>
              logic_test_uniform(checkBxpExpr(eps).negate, seq, goalinfo, devinfo, true)
            case Sdiae(Loop(If0(eps, _, None), _), _, _) =>
              logic_test_uniform(checkBxpExpr(eps).negate, seq, goalinfo, devinfo, true)
            case Boxe(Loop(If0(eps, _, None), _), _, _) =>
              logic_test_uniform(checkBxpExpr(eps).negate, seq, goalinfo, devinfo, true)
            case _ =>
              if (leftp) Notestres
              else phi match {
                // Right side only: an existential counter can be chosen as 0, so exit is accepted
                // without further checks.
                case Ex(List(cvar), Diae(Loop(_, cvar0), _, _)) if cvar == cvar0 => Oktestres
                case Ex(List(cvar), Sdiae(Loop(_, cvar0), _, _)) if cvar == cvar0 => Oktestres
                case Ex(List(cvar), Boxe(Loop(_, cvar0), _, _)) if cvar == cvar0 => Oktestres
                case _ => Notestres
              }
        }
    }

    def strong_loop_exit_r_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
      // The calls to fail inside fall back to the second argument of orl, so an unmatched shape
      // gives Notestres.
      orl({
        if (goalinfo.sucmainfmano == 0) fail
        val sysinfo = devinfo.devinfosysinfo
        val phi1 = seq.suc.head
        // A loop with literal count 0 in a diamond, box or strong diamond is accepted at once.
        if ((phi1.diap || phi1.boxp || phi1.sdiap) && phi1.prog.loopp && phi1.prog.cxp == zero)
          Oktestres
        else {
            // tests: negated loop condition and the formula behind the loop;
            // quantp: the loop counter is existentially quantified
            val (tests, quantp) = orl({
                 val res = phi1 match {
                     case Ex(List(cvar), Diae(Loop(If0(psi, _, None), cvar0), phi, _)) if cvar == cvar0 =>
                       List(checkBxpExpr(psi).negate, phi)
                     case Ex(List(cvar), Sdiae(Loop(If0(psi, _, None), cvar0), phi, _)) if cvar == cvar0 =>
                       List(checkBxpExpr(psi).negate, phi)
                     case Ex(List(cvar), Boxe(Loop(If0(psi, _, None), cvar0), phi, _)) if cvar == cvar0 =>
                       List(checkBxpExpr(psi).negate, phi)
                     case _ => fail
                 }
                 (res, true)
             }, {
                 val res = phi1 match {
                     case Diae(Loop(If0(psi, _, None), _), _, _) => List(checkBxpExpr(psi).negate, GlobalSig.false_op)
                     case Sdiae(Loop(If0(psi, _, None), _), _, _) => List(checkBxpExpr(psi).negate, GlobalSig.false_op)
                     case Boxe(Loop(If0(psi, _, None), _), _, _) => List(checkBxpExpr(psi).negate, GlobalSig.false_op)
                     case _ => fail
                 }
                 (res, false)
            })

            val antfmas = seq.ant
            val split_antfmas = Primitive.FlatMap((fma: Expr) => fma.split_conjunction, antfmas)
            // Antecedent formulas before index no are left out of the test sequent; the index
            // moves up by one on goals where indhypp holds.
            val no = if (goalinfo.indhypp) (1 + goalinfo.antmainfmano) else goalinfo.antmainfmano
            val syoptions = sysinfo.sysoptions
            val simpstuff = sysinfo.sysdatas.datasimp

            // Conjuncts of the second test that already appear among the antecedent's conjuncts
            // are dropped. If all remaining ones are propositional, their conjunction becomes a
            // second disjunct; otherwise only the negated guard is tested.
            val phitests = tests(1).split_conjunction
            val nomemphitests = phitests.filterNot(te => split_antfmas.contains(te))
            val pltests = if (nomemphitests.forall(_.plfmap)) List(tests.head,FormulaFct.mk_t_f_conjunction(nomemphitests))
				else List(tests.head)
            // Forward simplification starts from the data's forward rules and the goal's cut
            // formulas from the forward heuristic info, or none if that info is missing.
            val initialforwardinfo = new Forwardsimpinfo(simpstuff.forwardrules,
		      	      	    	      orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist,Nil))
            // The simplifier checks whether the remaining antecedent, with an empty succedent,
            // implies the disjunction of the chosen tests.
            val testres = PLSimplifier.testSeqImpliesPhi(TreeConstrs.mkseq(antfmas.drop(no),Nil),
                FormulaFct.mk_disjunction(pltests), simpstuff, syoptions, initialforwardinfo, false)
            // The quantified form is accepted whatever testres is; the simplifier result decides
            // only the unquantified form.
            if (quantp) Oktestres else testres
        }
      }, Notestres)

   def loop_exit_r_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
   gen_test_arg_right_testres(loop_exit_test(false) _)(x0, x1, x2, x3)

   def loop_exit_r_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
   gen_test_right_testres(loop_exit_test(false) _)(x0, x1, x2)

   // Right exit: an existential counter is set to 0 in the formula behind the loop; otherwise that
   // formula alone replaces phi.
   def modify_loop_exit_r_fun(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
       // lazy defers the cast of phi.fma to the existential branch, where it is needed.
       lazy val fma = phi.fma.asInstanceOf[WPFma]
       if (phi.exp) {
         val mkD = ProgFct.mkcprogfma(phi) _
         val psi = fma.repl_leading_stm_wpfma(None)
         val nl = phi.vl
         val n = nl.head

       	 List( setzero(psi,n))
       } else {
         val psi = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)

       	 List(psi) 
       }

   }

   def loop_exit_r_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
   gen_r_rule_arg_nosplit("loop exit right",modify_loop_exit_r_fun) (x0, x1, x2, x3, x4)

   def loop_exit_r_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
   // The exit rules use the _testres generator variants, because loop_exit_test returns a
   // Testresult rather than a Boolean.
   gen_rule_right_testres("loop exit right", loop_exit_test(false) _, loop_exit_r_rule_arg)(x0, x1, x2, x3)

   def update_loop_exit_r_rule (x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
   generic_update_fun (x0, x1, x2)

   def loop_exit_l_test_arg(x0 : Seq, x1 : Goalinfo, x2 : Devinfo, x3 : Rulearg) : Testresult =
   gen_test_arg_left_testres(loop_exit_test(true) _)(x0, x1, x2, x3)

   def loop_exit_l_test(x0 : Seq, x1 : Goalinfo, x2 : Devinfo) : Testresult =
   gen_test_left_testres(loop_exit_test(true) _)(x0, x1, x2)

   // Left exit only sees counted loops, since loop_exit_test(true) rejects Ex forms, and it keeps
   // just the formula behind the loop.
   def modify_loop_exit_l_fun(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = {
       val psi = phi.asInstanceOf[WPFma].repl_leading_stm_wpfma(None)

       	 List(psi) 

   }

   def loop_exit_l_rule_arg(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo, x4 : Rulearg) : Ruleresult =
   gen_l_rule_arg_nosplit("loop exit left",modify_loop_exit_l_fun) (x0, x1, x2, x3, x4)

   def loop_exit_l_rule(x0 : Seq, x1 : Goalinfo, x2 : Testresult, x3 : Devinfo) : Ruleresult =
   gen_rule_left_testres("loop exit left", loop_exit_test(true) _, loop_exit_l_rule_arg)(x0, x1, x2, x3)

   // Exit goals are updated by the generic function, the same as for the other loop rules.
   def update_loop_exit_l_rule (x0 : Tree, x1 : Goalinfo, x2 : Rulerestarg) : List[Goalinfo] =
   generic_update_fun (x0, x1, x2)

}
