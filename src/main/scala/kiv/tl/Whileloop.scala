/*
 * Implements a left sequent rule that abstracts a while loop at the head of an antecedent program
 * formula. The test functions accept antecedent formulas whose flattened program starts with a
 * while loop with an expression test. The interactive rule lets the user pick such a formula and
 * enter a formula, then hands both to the argument-taking rule. That rule rotates the chosen
 * formula to the front of the antecedent, splits the entered formula into an invariant and an
 * abstracted body, and calls tlwhile_construct_prems to build three premises.
 */
package kiv.tl

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Variables._
import kiv.gui._
import kiv.kivstate.Devinfo
import kiv.prog._
import kiv.prog.ProgConstrs._
import kiv.prog.ProgFct._
import kiv.proof._
import kiv.proof.TreeConstrs._
import kiv.rule._
import kiv.tl.StrategyFct._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

object Whileloop {

  def tlwhile_construct_prems(gamma : List[Expr], epsilon : Expr,  alpha : PExpr, itlwhilep : Boolean,
                                            restprogs : List[PExpr], tau : Expr, beta : Prog,
                                            varsv : List[Xov], varsw : List[Xov], delta : List[Expr], seqvars : List[Xov],
                                            allseqvars : List[Xov], devinfo : Devinfo) : List[Seq] = {
    val varsu = get_new_static_vars_if_needed(varsv, seqvars, allseqvars, devinfo)
    // vequ conjoins equations pairing each variable of varsv with its counterpart in varsu; prem3
    // uses it on both sides to tie the state where beta starts to the loop state.
    val vequ = Exprfuns.mk_con_equation(varsv, varsu)
    // prem1 Gamma, exv varsv <(varsv, varsw)> (tlwhile epsilon (tau & <(varsv, varsw)> beta); rest) |- Delta
    val prem1 =
      mkseq(mkex(varsv, mkvarprogexpr(varsv:::varsw,
        mk_comp_2(mkitlwhile(epsilon, mkexprprog(Exprfuns.mkcon(tau, mkvarprogexpr(varsv:::varsw, beta)))) :: restprogs))) :: gamma, delta)
    // prem2 Gamma |- exv varsv tau, Delta
    val prem2 = mkseq(gamma, List(mkex(varsv, tau)):::delta)
    // A loop that is not an itlwhile gets Skip prefixed to its body under varsw; gamma's conjuncts
    // each pass through s_lem_infix_modf before being joined with the other parts into a single
    // antecedent formula.
    val prem3 =
      // prem3 Gamma, <varsw>(alpha), epsilon, tau, varsv = varsu
      //          |- exv varsv (varsv = varsu & <(varsv, varsw)>(beta; last & (epsilon -> tau)))
      mkseq(List(FormulaFct.mk_t_f_conjunction(List(FormulaFct.mk_conjunction(FlatMap((fma : Expr) => fma.split_conjunction, gamma).map(phi =>  s_lem_infix_modf(phi))),
        mkvarprogexpr(varsw, if (itlwhilep) alpha else mkcomp(Skip, alpha)), epsilon, tau, vequ))),
        List(mkex(varsv, Exprfuns.mkcon(vequ, mkvarprogexpr(varsv:::varsw, mk_comp(List(beta, mkexprprog(Exprfuns.mkcon(Laststep, Exprfuns.mkimp(epsilon, tau))))))))))
    List(prem1, prem2, prem3)
  }

  def is_tlwhile(phi : Expr) : Boolean =
    // Only program formulas can qualify, so any other formula is rejected here.
    if(!phi.varprogexprp) false
    else {
      // Only the first statement of the flattened composition is checked. For example, a while
      // followed by more statements qualifies, but an assignment followed by a while does not.
      val stm = (phi.prog.flatten_comp).head
      stm.anywhilep && stm.bxp.exprp
    }

  def tlwhile_l_test(seq : Seq , goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    if(seq.ant.exists(is_tlwhile _)) Oktestres
    else Notestres
  }

  def tlwhile_rule_test(pos : Fmapos, seq : Seq) : Boolean = {
    val fmas = if (pos.theloc.leftlocp) seq.ant
    else {
      if (pos.theloc.rightlocp) seq.suc
      else Nil
    }
    val the_pos = pos.thepos
    // Positions are 1-based, so thepos 1 selects the head of the list; a position past the end
    // yields false before indexing.
    the_pos <= fmas.length && is_tlwhile(fmas(the_pos-1))
  }

  def tlwhile_l_test_arg(seq : Seq , goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult =
    // A formula-and-position argument must point into the antecedent; an empty argument checks the
    // first antecedent formula instead.
    if((if (arg.fmafmaposargp)
      (if (arg.thefmapos.theloc.leftlocp) tlwhile_rule_test(arg.thefmapos, seq) else false)
    else
      (if(arg.emptyargp) tlwhile_rule_test(Fmapos(Leftloc, 1), seq)
      else false))) Oktestres
    else Notestres

  def tlwhile_l_rule_arg(seq : Seq , goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult = {
    // The rule needs the user's formula, so an empty argument fails at once.
    if (arg.emptyargp) fail
    val the_pos = arg.thefmapos
    val lng = seq.ant.length
    val i = the_pos.thepos
    // move the chosen formula to the front of the antecedent
    val tree = ListFct.rotate_rule(List(the_pos),seq)
    val seq1 = tree.prem(1)
    val tlw_fma = seq1.ant.head
    val allseq1vars = seq1.allvars
    val seq1vars = seq1.vars
    val gamma = seq1.ant.tail

    val whileandrest = tlw_fma.prog.flatten_comp
    val whileprog = whileandrest.head
    val itlwhilep : Boolean = whileprog.itlwhilep
    val restprogs = whileandrest.tail
    val epsilon = whileprog.bxp
    val alpha = whileprog.prog
    val beta0 = arg.thefma

    // unprimed conjuncts form the invariant tau, the rest the abstracted body beta
    val splitbeta0 = beta0.split_conjunction.partition(_.unprimedplfmap)
    val tau = FormulaFct.mk_conjunction(splitbeta0._1)
    val beta = mkexprprog(FormulaFct.mk_conjunction(splitbeta0._2))
    // varsv holds the variables the abstraction introduces. If the loop formula has free x and tau
    // and beta have free x and n, then varsv is [n], and the premises quantify it existentially.
    val varsv = detdifference_eq(Exprfuns.mkcon(tau, beta.fma).free, tlw_fma.free)
    val varsw = tlw_fma.vl
    val delta = seq.suc

    val prems = tlwhile_construct_prems(gamma, epsilon,  alpha, itlwhilep, restprogs, tau, beta, varsv, varsw, delta, seq1vars, allseq1vars, devinfo)
    val tree1 = mkvtree(seq, prems, new Text(""))
    Ruleresult("abstract tlwhile left", tree1, Refineredtype, arg, new Fmaposrestarg(the_pos), testres)
  }

  def tlwhile_l_rule(seq : Seq , goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val unit_info = devinfo.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val csig = unit_info.unitinfocursig
    val th = devinfo.devinfobase
    // Each antecedent formula is paired with its 1-based left position, so a chosen candidate
    // keeps its place in the original sequent.
    val fmas_pos = Primitive.Map2((x : Expr, y : Int) => (x, Fmapos(Leftloc, y)), seq.ant, List.range(1,seq.ant.length+1))
    val good_fps = fmas_pos.filter(x => is_tlwhile(x._1))
    val names = OutputFunctions.format_fmas(Primitive.fsts(good_fps));
    // With exactly one candidate there is no prompt; otherwise the chosen button index is 1-based,
    // matching the lookup in good_fps below.
    val res = if(names.length == 1) 1
    else
      (OutputFunctions.print_buttonlist("TL While", "Apply tl-while abstraction on which formula ?", names))._1
    val beta0 = Edit.read_fma_plus("TL While", "Please enter the conjunction of an invariant and an abstracted while body.", sysinfo, seq.vars, csig, false)
    val afma_p = good_fps(res-1)
    val apos : Fmapos = afma_p._2
    tlwhile_l_rule_arg(seq, goalinfo, testres, devinfo, Fmafmaposarg(beta0, apos))
  }

}
