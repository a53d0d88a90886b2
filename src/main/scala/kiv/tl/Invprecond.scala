/***** Rules to establish an invariant and a precondition *******/
package kiv.tl

import kiv.expr._
import kiv.expr.ExprConstrs._
import kiv.expr.Exprfuns._
import kiv.prog.ProgConstrs._
import kiv.prog.ProgFct._
import kiv.proof._
import kiv.proof.TreeConstrs._
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.kivstate._
import kiv.gui.Edit._
import kiv.gui.OutputFunctions._
import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.util.ListFct._

import StrategyFct._

/**
 * Implements sequent rules for temporal formulas. Two rules establish an invariant inside a
 * starred program or a precondition before the second part of a sequential composition, and two
 * execute one step of an always formula in the succedent or an eventually formula in the
 * antecedent. Each rule comes as four functions: a test for whether any suitable formula exists, a
 * test that validates a given position argument, an interactive rule that picks a formula (and
 * reads one where needed) and delegates, and an argument rule that builds the proof tree.
 * Positions are 1-based, so list lookups subtract one. Each argument rule returns a tree with the
 * original sequent above its new premises.
 */
object Invprecond {

 //Establish invariant

 //is it a tl star
 def is_tlstar(phi:Expr) = phi.varprogexprp && phi.prog.flatten_comp.head.asInstanceOf[PExpr].pstarp

 /**
  * Succeeds when at least one antecedent formula passes is_tlstar, so the rule can be offered
  * before any position is chosen.
  */
 def establish_inv_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
  if (seq.ant.exists(is_tlstar _)) Oktestres else Notestres

 /**
  * Requires a formula-plus-position argument whose formula passes unprimedplfmap and whose
  * position is on the left. That 1-based position must fall within the antecedent and point at a
  * star formula.
  */
 def establish_inv_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
  if (arg.fmafmaposargp && arg.thefma.unprimedplfmap && arg.thefmapos.theloc.leftlocp) {
   val fmas = seq.ant; val pos = arg.thefmapos.thepos
   if (pos <= fmas.length && is_tlstar(fmas(pos - 1))) Oktestres else Notestres
  }
  else Notestres

 //the argument has to contain the fma+pos to work on and the invariant that should be added
 def establish_inv_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {

  // An empty argument aborts through fail before any of its fields are read.
  if (arg.emptyargp) fail;

  val the_pos = arg.thefmapos

  val antlen = seq.ant.length; val pos = the_pos.thepos

  val inv = arg.thefma

  // The code below reads the chosen formula from the head of this premise's antecedent and treats
  // the tail as the side formulas.
  val tree = rotate_rule(List(the_pos), seq) //Tree consisting of one sequent -- the premise of the rule

  val seq1 = tree.prem(1)

  val star_fma = seq1.ant.head //first formula
  // flatten_comp splits the program into its sequential components; the first is the star whose
  // body gets the invariant, and the rest are kept unchanged in newstarfma.
  val stms = star_fma.prog.flatten_comp
  val stm = stms.head.asInstanceOf[PExpr]

  val gamma = seq1.ant.tail

  // The new loop body runs the old body under the same variable list, conjoined with inv, so in
  // prem3 every iteration of the star carries the invariant.
  val newstm = mkpstar(mkexprprog(mkcon(mkvarprogexpr(star_fma.vl, stm.prog), inv))) //loop body in new first star fma
  val newstarfma = mkvarprogexpr(star_fma.vl, mk_comp(List(newstm) ++ stms.tail)) //new first star formula

  // Premise 1: the invariant must follow from the side formulas gamma, added alongside the
  // original succedent.
  val prem1 = mkseq(gamma, List(inv) ++ seq.suc)
  // Premise 2: starting in inv and running the loop body, inv must hold at the last step. Side
  // formulas are adapted with s_lem_infix_modf, and succedent formulas dually by negating,
  // adapting and negating again.
  val prem2 = mkseq(List(mkcon(inv, mkvarprogexpr(star_fma.vl, stm.prog))) ++
   gamma.map(s_lem_infix_modf _), List(mkalw(mkimp(Laststep, inv))) ++
   seq.suc.map(x => env_neg(s_lem_infix_modf(env_neg(x)))))
  // Premise 3 is the original goal, with the star formula replaced by its invariant-carrying
  // version.
  val prem3 = mkseq(List(newstarfma) ++ gamma, seq.suc)

  val tree1 = mkvtree(seq, List(prem1, prem2, prem3), Text(""))
  Ruleresult("establish invariant", tree1, Refineredtype, arg, Fmaposrestarg(the_pos), testres)
 }

 def establish_inv_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
  val unit_info = devinfo.get_unitinfo
  val sysinfo = unit_info.unitinfosysinfo
  val csig = unit_info.unitinfocursig
  val opts = devinfo.devinfobase
  // Pairs each antecedent formula with its left position counted from 1; e.g. ant [a, b, c] gives
  // (a,1), (b,2), (c,3).
  val fmas_pos = Map2((x: Expr, y: Int) => (x, Fmapos(Leftloc, y)), seq.ant, List.range(1, seq.ant.length + 1))
  val good_fps = fmas_pos.filter(x => is_tlstar(x._1))
  val names = format_fmas(fsts(good_fps))
  // With exactly one candidate no dialog is shown. Otherwise the chosen button is used as a
  // 1-based index into good_fps, hence res - 1 below.
  val res = if (1 == names.length) 1 else
   print_buttonlist("Establish invariant", "Apply establish invariant on which formula ?", names)._1
  // The invariant is parsed against the sequent's variables and the current signature, after the
  // formula has been chosen.
  val inv = read_fma_plus("Invariant", "Please enter the invariant to be added to the star program.", sysinfo, seq.vars, csig, true)
  val afma_p = good_fps(res - 1)
  val apos = afma_p._2
  establish_inv_rule_arg(seq, goalinfo, testres, devinfo, Fmafmaposarg(inv, apos))
 }

 //Establish precondition

 //is it a tl composition
 def is_tlcomp(phi:Expr) = phi.varprogexprp && phi.prog.compp

 /**
  * Succeeds when some antecedent formula is a program formula whose program is a sequential
  * composition.
  */
 def establish_precond_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
  if (seq.ant.exists(is_tlcomp _)) Oktestres else Notestres

 /**
  * Same checks as the invariant argument test, but the target must pass is_tlcomp.
  */
 def establish_precond_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
  if (arg.fmafmaposargp && arg.thefma.unprimedplfmap && arg.thefmapos.theloc.leftlocp) {
   val fmas = seq.ant; val pos = arg.thefmapos.thepos
   if (pos <= fmas.length && is_tlcomp(fmas(pos - 1))) Oktestres else Notestres
  }
  else Notestres

 //the argument has to contain the fma+pos to word on and the precondition that should be added
 def establish_precond_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {

  if (arg.emptyargp) fail;

  val the_pos = arg.thefmapos

  val antlen = seq.ant.length; val pos = the_pos.thepos

  val precond = arg.thefma

  val tree = rotate_rule(List(the_pos), seq) //Tree consisting of one sequent -- the premise of the rule

  val seq1 = tree.prem(1)

  // After rotation the composition is the first antecedent formula; prog1 and prog2 are its two
  // parts.
  val comp_fma = seq1.ant.head //first formula
  val stm = comp_fma.prog
  val beta = stm.prog2

  val gamma = seq1.ant.tail

  // Only beta is wrapped so that its formula also conjoins precond; prog1 stays untouched in the
  // new formula.
  val newbeta = mkexprprog(mkcon(mkvarprogexpr(comp_fma.vl, beta), precond)) //beta in new first formula
  val newcompfma = mkvarprogexpr(comp_fma.vl, mkcomp(stm.prog1, newbeta)) //new first formula

  // Premise 1: running prog1 from the adapted side formulas must end in a state satisfying
  // precond. Succedent formulas are adapted dually through negation.
  val prem1 = mkseq(List(mkvarprogexpr(comp_fma.vl, stm.prog1)) ++
   gamma.map(s_lem_prefix_modf _), List(mkalw(mkimp(Laststep, precond))) ++
   seq.suc.map(x => env_neg(s_lem_prefix_modf(env_neg(x)))))
  // Premise 2 is the original goal with the composition replaced by its precondition-carrying
  // version.
  val prem2 = mkseq(List(newcompfma) ++ gamma, seq.suc)

  val tree1 = mkvtree(seq, List(prem1, prem2), Text(""))
  Ruleresult("establish precondition", tree1, Refineredtype, arg, Fmaposrestarg(the_pos), testres)
 }

 def establish_precond_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
  val unit_info = devinfo.get_unitinfo
  val sysinfo = unit_info.unitinfosysinfo
  val csig = unit_info.unitinfocursig
  val opts = devinfo.devinfobase
  val fmas_pos = Map2((x: Expr, y: Int) => (x, Fmapos(Leftloc, y)), seq.ant, List.range(1, seq.ant.length + 1))
  val good_fps = fmas_pos.filter(x => is_tlcomp(x._1))
  val names = format_fmas(fsts(good_fps))
  // Same selection logic as for the invariant rule: a single candidate skips the dialog, otherwise
  // the 1-based button index is used.
  val res = if (1 == names.length) 1 else
   print_buttonlist("Establish precondition", "Apply establish precondition on which formula ?", names)._1
  val precond = read_fma_plus("Precondition", "Please enter the precondition to be added to the compound program.", sysinfo, seq.vars, csig, true)
  val afma_p = good_fps(res - 1)
  val apos = afma_p._2
  establish_precond_rule_arg(seq, goalinfo, testres, devinfo, Fmafmaposarg(precond, apos))
 } ;

//Execute always

 def execute_always_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
  // Succeeds when any succedent formula is an always formula.
  if (seq.suc.exists(phi => phi.alwp)) Oktestres
  else Notestres

 /**
  * Needs a plain position argument on the right whose 1-based index lies within the succedent and
  * names an always formula.
  */
 def execute_always_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
  if (arg.fmaposargp &&
   arg.thefmapos.theloc.rightlocp) {
   val pos = arg.thefmapos.thepos; val sucfmas = seq.suc
   if (pos <= sucfmas.length && (sucfmas(pos - 1)).alwp)
    Oktestres
   else Notestres
  } else Notestres

 //arg = Fmapos
 def execute_always_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
  val pos = arg.thefmapos.thepos
  val phi = seq.suc(pos - 1)
  // The induction hypothesis position, or 0 when the goal has none; the formula at that position
  // is copied unchanged.
  val indhyppos = if (goalinfo.indhypp) seq.get_indhyppos(goalinfo) else 0
  // Unfolds one step. In the antecedent, always formulas become body ∧ always, tl_staticp formulas
  // stay, and others become true. In the succedent, the chosen formula becomes its body,
  // eventually formulas become body ∨ eventually, static ones stay, and others become false. E.g.
  // ant [□p, x], suc [□q, ◇r], pos 1, x non-static gives ant [p ∧ □p, true], suc [q, r ∨ ◇r]. Both
  // lists keep their lengths.
  val prem = mkseq(enumerate(seq.ant).map(pa =>
   if (pa._1 == indhyppos) pa._2 else
   if (pa._2.alwp) mkcon(pa._2.fma, pa._2) else
    if (pa._2.tl_staticp) pa._2
    else GlobalSig.true_op),
   enumerate(seq.suc).map(pa =>
    if (pa._1 == pos) pa._2.fma else
     if (pa._2.evp) mkdis(pa._2.fma, pa._2) else
      if (pa._2.tl_staticp) pa._2
      else GlobalSig.false_op))
  val tree1 = mkvtree(seq, List(prem), Text(""))
  Ruleresult("execute always", tree1, Refineredtype, arg, Fmaposrestarg(arg.thefmapos), testres)
 }

 def execute_always_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
  val sysinfo = devinfo.devinfosysinfo
  val opts = devinfo.devinfobase
  // Candidates are succedent formulas, so positions are built with Rightloc.
  val fmas_pos = Map2((x: Expr, y: Int) => (x, Fmapos(Rightloc, y)), seq.suc, List.range(1, seq.suc.length + 1))
  val good_fps = fmas_pos.filter(_._1.alwp)
  val names = format_fmas(fsts(good_fps))
  val res = if (1 == names.length) 1 else
   print_buttonlist("Execute Always", "Execute which always formula ?", names)._1
  val afma_p = good_fps(res - 1)
  val apos = afma_p._2
  execute_always_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(apos))
 }
//Execute eventually

 def execute_eventually_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
  // Succeeds when any antecedent formula is an eventually formula.
  if (seq.ant.exists(phi => phi.evp)) Oktestres
  else Notestres

 /**
  * Needs a plain left position within the antecedent that names an eventually formula.
  */
 def execute_eventually_test_arg(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult =
  if (arg.fmaposargp &&
   arg.thefmapos.theloc.leftlocp) {
   val pos = arg.thefmapos.thepos; val antfmas = seq.ant
   if (pos <= antfmas.length && (antfmas(pos - 1)).evp)
    Oktestres
   else Notestres
  } else Notestres

 //arg = Fmapos
 def execute_eventually_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
  val pos = arg.thefmapos.thepos
  val phi = seq.ant(pos - 1)
  // Mirrors the always rule: the chosen antecedent eventually formula becomes its body, while the
  // other formulas are treated as there. Unlike the always rule, no induction hypothesis is
  // exempted.
  val prem = mkseq(enumerate(seq.ant).map(pa =>
   if (pa._1 == pos) pa._2.fma else
    if (pa._2.alwp) mkcon(pa._2.fma, pa._2) else
     if (pa._2.tl_staticp) pa._2
     else GlobalSig.true_op),
   seq.suc.map(phi => if (phi.evp) mkdis(phi.fma, phi) else
    if (phi.tl_staticp) phi else GlobalSig.false_op))
  val tree1 = mkvtree(seq, List(prem), Text(""))
  Ruleresult("execute eventually", tree1, Refineredtype, arg, Fmaposrestarg(arg.thefmapos), testres)
 }

 def execute_eventually_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
  val sysinfo = devinfo.devinfosysinfo
  val opts = devinfo.devinfobase
  // Candidates are antecedent formulas numbered from 1 with Leftloc, then filtered to eventually
  // formulas.
  val fmas_pos = Map2((x: Expr, y: Int) => (x, Fmapos(Leftloc, y)), seq.ant, List.range(1, seq.ant.length + 1))
  val good_fps = fmas_pos.filter(_._1.evp)
  val names = format_fmas(fsts(good_fps))
  val res = if (1 == names.length) 1 else
   print_buttonlist("Execute Eventually", "Execute which eventually formula ?", names)._1
  val afma_p = good_fps(res - 1)
  val apos = afma_p._2
  execute_eventually_rule_arg(seq, goalinfo, testres, devinfo, Fmaposarg(apos))
 }

}/* object Invprecond */
