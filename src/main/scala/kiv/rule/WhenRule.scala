/*
 * Rewrites a formula whose leading statement is a when-program into one formula per case, one case
 * per top-level disjunct. splitCases breaks the program into (variables, guard, body) triples and
 * makeCases builds a formula from each, shaped by the modality; each rule's chk picks the formulas
 * it accepts and its mod either conjoins the cases or returns them separately.
 */
package kiv.rule

import kiv.expr._
import kiv.expr.FormulaFct._
import kiv.expr.FormulaPattern.{Con, Imp}
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._
import kiv.signature.GlobalSig._
import kiv.util._
import kiv.prog._
import kiv.proof._

object WhenRule {
  val all_when_rules : List[WhenRule] =
    List(WhenLeftRule, WhenRightRule, WhenSplitLeftRule, WhenSplitRightRule)
}

abstract class WhenRule(location : Fmaloc, name : String)
  extends SimpleRule(location, true, name, Set(Maingoaltype)) 
{

  def chk(e : Expr) : Boolean
  def check(e : Expr, d : Devinfo) = chk(e)
  def mod(e : Expr) : List[Expr]
  def modify(phi : Expr, restseq : Seq, devinfo : Devinfo) : List[Expr] = mod(phi)  

  /**
   * An if without else gives its test as the guard, and a choose whose alternative is Abort gives
   * its variables and guard; any other program is guarded by true_op.
   */
  def splitCase(prog : PExpr) : (List[Xov], Expr, PExpr) =
    prog match {
      case If0(bxp, prog1, None) =>
        if(bxp.exprp)
	  (Nil, bxp.toExpr, prog1)
	//Should never happen - otherwise, something has gone terribly wrong
	else throw Typeerror(xformat("Error in WhenRule: If-bxp should be an Expr but is ~A.", bxp))
      case choose : Choose if Abort == choose.prog2 =>
        (choose.choosevl, choose.simplebxp, choose.prog)
      case prog =>
        (Nil, true_op, prog)
    }

  /**
   * For example, p1 por p2 with p1 = If0(b, q, None) gives (Nil, b, q) and (Nil, true_op, p2).
   */
  def splitCases(prog : PExpr) : List[(List[Xov], Expr, PExpr)] = {
    //Split all top-level disjunctions into cases
    val ors = if(prog.porp) prog.por_to_list else List(prog);
    for(p <- ors) yield splitCase(p)
  }

  def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) : List[Goalinfo] =
    RuleGenerator.generic_update_fun(tree, goalinfo, restargs);

  def makeCases(e : Expr) = {
    val prog = e.leading_seq_stm_phi;
    val phi  = e.asInstanceOf[WPFma].repl_leading_stm_wpfma(None);
    
    e match {
      case Boxe(_, _, exc) =>
        for((xl, cond, body) <- splitCases(prog))
        yield mk_t_f_all(xl, Imp(cond, Boxe(body, phi, exc)))
      case Diae(_, _, exc) =>
        for((xl, cond, body) <- splitCases(prog))
        yield mk_t_f_ex(xl, Con(cond, Diae(body, phi, exc)))
      case Sdiae(_, _, exc) =>
        val cs = splitCases(prog)
        val fmas : List[Expr] = 
          for((xl, cond, body) <- cs)
          yield mk_t_f_all(xl, Imp(cond, Sdiae(body, phi, exc)))

        // For the strong diamond, the disjunction of all guards, each wrapped by mk_t_f_ex, is put
        // before the per-case implications.
        val ex = mkrawdisjunction(for((xl, cond, _) <- cs)
                                  yield mk_t_f_ex(xl, cond))
        ex :: fmas      
      case _ => throw new Brancherror;
    }
  }

}

object WhenLeftRule extends WhenRule(Leftloc, "when left") {

  def chk(e : Expr) =
    (e.boxp || e.sdiap) && e.leading_seq_stm_phi.whenp;
 
  /**
   * All cases are conjoined, so this rule yields a single formula.
   */
  def mod(e : Expr) : List[Expr] = List(mkrawconjunction(makeCases(e))) 

}

object WhenSplitRightRule extends WhenRule(Rightloc, "when split right") {

  def chk(e : Expr) =
    (e.boxp || e.sdiap) && e.leading_seq_stm_phi.whenp;
 
  def mod(e : Expr) : List[Expr] = makeCases(e) 

}

object WhenSplitLeftRule extends WhenRule(Leftloc, "when split left") {

  def chk(e : Expr) =
    // Only the weak diamond is accepted here; box and strong diamond formulas are matched by the
    // two rules above.
    e.diap && e.leading_seq_stm_phi.whenp;
 
  def mod(e : Expr) : List[Expr] = makeCases(e) 

}
