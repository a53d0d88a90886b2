/*
 * Implements the propositional rules of a sequent prover: weakening, cut, case distinction,
 * propositional simplification, and applying stored axioms or spec lemmas. Most rules come as a
 * family of functions. A `*_test` checks whether the rule fits a goal at all, and a `*_test_arg`
 * checks a concrete argument; these `_arg` tests wrap their body in `orl(..., Notestres)`, so any
 * thrown failure just means "not applicable". An interactive `*_rule` asks the user for choices
 * through the GUI and hands an argument to `*_rule_arg`. The `*_rule_arg` builds a one-step proof
 * tree with `TreeConstrs.mkvtree` (goal as conclusion, new sequents as premises) and wraps it in a
 * `Ruleresult` with a rest argument recording what was done.
 */
package kiv.rule

import kiv.kivstate.Devinfo
import kiv.util.ListFct
import kiv.util.Basicfuns._
import kiv.util.Primitive.{Map2, fsts}
import kiv.proof.Seq
import kiv.proof.Goalinfo
import kiv.proof.{Extrafmas, Maingoaltype, Pllemmagoaltypeinfo, Text, TreeConstrs}
import kiv.instantiation.{Instlist, Substlist}
import kiv.gui.IOFunctions
import kiv.expr.{Expr, FormulaFct}
import kiv.expr.FormulaFct.{mk_conjunction, mk_disjunction}
import kiv.expr.ExprConstrs.{mkall, mkap, mklambda}
import kiv.expr.Exprfuns.mkimp
import kiv.signature.DefNewSig
import kiv.lemmabase.{Instlemmabase, Lemmainfo0, Speclemmabase}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.rule.UpdateFunctions._

object Proprules {

  /********************************************************************************
  * weaken rule: Discarding formulas
  ********************************************************************************/

  def weakening_formulas_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =
    // Applies only to main goals that still hold at least one formula, and never inside a
    // counterexample proof.
    if (goalinfo.goaltype == Maingoaltype && (!seq.ant.isEmpty || !seq.suc.isEmpty) &&
        !devinfo.is_counterexample_proof) Oktestres else Notestres;

  def weakening_formulas_context_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, arg : Rulearg) : Testresult = 
    // Same as the plain test, but additionally requires the system option
    // `contextaddweakeningcommandp`; the argument is not inspected.
    if (weakening_formulas_test(seq, goalinfo, devinfo) == Oktestres &&
        devinfo.devinfosysinfo.sysoptions.contextaddweakeningcommandp) Oktestres else Notestres;

  def weakening_formulas_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo,
                                  arg : Rulearg) : Testresult =
    // The argument is ignored, so any argument passes whenever the goal itself admits weakening.
    weakening_formulas_test(seq, goalinfo, devinfo);    

  def weakening_formulas_rule_arg(seq : Seq, goalinfo : Goalinfo,
                                  testres : Testresult, devinfo : Devinfo,
                                  arg : Rulearg) : Ruleresult = {
    // Accepts either a position list or a single position; a single one is wrapped so both cases
    // go through the same removal code.
    val ll = if (arg.fmaposlistargp) arg.thefmaposlist else List(arg.thefmapos)
    // The full position list goes to both removals, each tagged with the side whose formulas it
    // removes from.
    val new_l = FormulaFct.remove_fmas(seq.ant, Leftloc, ll)
    val new_r = FormulaFct.remove_fmas(seq.suc, Rightloc, ll)
    val res_tree =
      // The single premise is the goal minus the chosen formulas; dropping formulas only makes the
      // sequent harder to prove, so proving the premise proves the goal.
      TreeConstrs.mkvtree(seq, List(TreeConstrs.mkseq(new_l, new_r)), Text("weakening"))
    val sysinfo = devinfo.devinfosysinfo
     // The rest argument always records a position list, even when a single position was given.
     Ruleresult("weakening", res_tree, Refineredtype, arg,
               Fmaposlistrestarg(ll), testres)      
   }

  def weakening_formulas_rule(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
			      devinfo : Devinfo) : Ruleresult = {
    // The user picks the formulas interactively; the chosen positions are then handled exactly as
    // a given position-list argument.
    val fma_posses = IOFunctions.select_fmas(
      "Discard which formulas?", seq, goalinfo)
    weakening_formulas_rule_arg(seq, goalinfo, testres, devinfo, Fmaposlistarg(fma_posses))
  }

  /********************************************************************************
  * cut-formula rule
  ********************************************************************************/

  def cut_formula_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo,
                           arg:Rulearg) : Testresult =
    // Only a formula argument is accepted. The formula must be a formula (`fmap`), and
    // `DefNewSig.consistent` must report no clash between its variables and those of the sequent.
    if (arg.fmaargp) {
      val phi = arg.thefma
      val gty = goalinfo.goaltype
      val res = phi.fmap &&
      DefNewSig.consistent(phi.vars, seq.vars).isEmpty
      if (res) Oktestres else Notestres
    } else Notestres;

  /**
   * Always applicable, because the cut formula is only known once the user enters it.
   */
  def cut_formula_test[A, B](seq : A, goalinfo : Goalinfo, devinfo : B) : Testresult = Oktestres;

  def cut_formula_rule_arg(seq : Seq, goalinfo : Goalinfo,
			   testres : Testresult, devinfo : Devinfo,
			   arg : Rulearg) : Ruleresult = {
    val phi =
      // An annotation argument wraps an inner argument, and the cut formula is taken from that
      // inner argument.
      if (arg.annotationruleargp) arg.rulearg.thefma
      else arg.thefma //support annotations
    // Classic cut producing two premises: for goal G ⊢ D and formula phi, one premise is phi, G ⊢
    // D (use phi) and the other is G ⊢ phi, D (prove phi).
    val res_tree = TreeConstrs.mkvtree(seq, List(Seq(phi :: seq.ant, seq.suc),
                                    Seq(seq.ant, phi :: seq.suc)),
                               Text("cut-formula"))
    val sysinfo = devinfo.devinfosysinfo
    // phi is also reported as an extra formula in the proof extras, besides being stored as the
    // rest argument.
    Ruleresult("cut formula", res_tree, Refineredtype, arg, Fmarestarg(phi),
	       Proofextras(List(Extrafmas(List(phi)))))
  } //does not modify KIV database

  def read_cut_fma[A, B](seq : Seq, goalinfo : A, testres : B, devinfo : Devinfo) : Expr = {
    val unit_info = devinfo.get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val csig = unit_info.unitinfocursig
    val base = devinfo.devinfobase
    // The sequent's variables are passed, so the entered formula may mention them.
    kiv.gui.Edit.read_fma_plus("Cut", "               Enter your cut formula.                 ",
                               sysinfo, seq.vars, csig, false)
  }

  def cut_formula_rule(seq : Seq, goalinfo : Goalinfo,
		       testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    val lfma = read_cut_fma(seq, goalinfo, testres, devinfo)
    cut_formula_rule_arg(seq, goalinfo, testres, devinfo, Fmaarg(lfma))
  } //does not modify KIV database

  // case-distinction rule
  // applies to any implication, disjunction and conjunction and negations of conjunctions
  def good_for_cased_h(aloc : Fmaloc, phi : Expr): Boolean =
    // In the antecedent, case splits are possible on implications, equivalences, disjunctions, and
    // negated equivalences or conjunctions.
    if (aloc.leftlocp)
      phi.impp || phi.equivp || phi.disp ||
      (phi.negp && (phi.fma.equivp || phi.fma.conp))
    else
      // In the succedent, only equivalences and conjunctions split into several premises.
      phi.equivp || phi.conp

  /**
   * True when phi is an if-then-else, or an application whose function or any argument contains
   * one at any depth.
   */
  def good_for_cased_any_ite(phi: Expr): Boolean = 
    if (phi.itep) true else
    if (phi.app) {
      // The function itself is searched too, so an if-then-else in function position also counts.
      val terml = phi.fct::phi.termlist
      terml.exists(_.itep) || terml.exists(good_for_cased_any_ite)
    }
    else false

  def good_for_cased(aloc : Fmaloc, phi : Expr) : Boolean =
    good_for_cased_h(aloc, phi) || good_for_cased_any_ite(phi)

  /**
   * Selects formulas that can be split only through an embedded if-then-else, not through their
   * top connective.
   */
  def good_for_cased_is_ite(aloc : Fmaloc, phi : Expr) : Boolean =
    !good_for_cased_h(aloc, phi) && good_for_cased_any_ite(phi)

  def strong_good_for_cased(aloc : Fmaloc, phi : Expr, ints : List[Int]) : Boolean =
    // ints are 1-based indices of the parts to split off. All must be positive and no larger than
    // the number of parts. Implications, equivalences and if-then-else splits take no indices at
    // all. Example: the antecedent formula a ∨ b ∨ c gives l = 3, so List(1,3) passes and List(4)
    // fails.
    ints.forall((x:Int) => x>0) && 
    (if (aloc.leftlocp)
      (phi.impp || phi.equivp || good_for_cased_is_ite(aloc, phi)) && ints.isEmpty ||
      phi.disp && {val l = phi.split_disjunction.length; ints.forall((x:Int) => l>=x)} ||
      phi.plfmap && phi.negp &&
      ((phi.fma.equivp && ints.isEmpty) ||
        phi.fma.conp && {val l = phi.fma.split_conjunction.length; ints.forall((x:Int) => l>=x)})
    else
      (phi.equivp || good_for_cased_is_ite(aloc, phi)) && ints.isEmpty ||
      phi.conp && {val l = phi.split_conjunction.length; ints.forall((x:Int) => l>=x)})

  def case_distinction_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo,
                                arg : Rulearg) : Testresult = orl({
    // Only case-distinction or plain position arguments pass; anything else throws, which `orl`
    // turns into Notestres.
    if (!arg.casedargp && !arg.fmaposargp) throw fail
    val Fmapos(aloc, no) = arg.arg_fmapos
    // A plain position means no selected indices, i.e. every part becomes its own case.
    val ints = if (arg.fmaposargp) Nil else arg.casedints 
    // The length check comes first and short-circuits, so a too-large position yields Notestres. A
    // non-positive one makes the indexing throw, which `orl` also maps to Notestres.
    val res = goalinfo.goaltype == Maingoaltype &&
    no <= (if (aloc.leftlocp) seq.ant else seq.suc).length &&
    strong_good_for_cased(aloc, 
        (if (aloc.leftlocp) seq.ant else seq.suc)(no-1), ints)
    if (res) Oktestres else Notestres
  }, Notestres);

  def case_distinction_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult =  {
    val gty = goalinfo.goaltype
    // Weaker than the argument test: no goal-type check and no index check, just whether some
    // formula on either side is splittable.
    val res = seq.ant.exists((x:Expr) => good_for_cased(Leftloc, x)) ||
    seq.suc.exists((x:Expr) => good_for_cased(Rightloc, x))
    if (res) Oktestres else Notestres
  }

  // the selected parts (all, if poslist is empty) become cases of their own,
  // the remaining parts are combined into one further case
  def split_con(idx : Int, premnr : Int, leftp : Boolean, negp : Boolean,
                conlist : List[Expr], poslist : List[Int],
                restconlist : List[Expr]) : List[Expr] = conlist match {
    // Once all parts are seen, the unselected ones are merged into one extra case. Antecedent
    // disjunctions merge by disjunction, all other cases by conjunction, negated again when negp
    // is set. Since restconlist is built by prepending, the merged parts appear in reverse order.
    case Nil => 
      if (!restconlist.isEmpty) {
        val new_fma0 =
          if (!negp && leftp) mk_disjunction(restconlist)
          else mk_conjunction(restconlist)
        val new_fma = if (negp) new_fma0.neg_fma else new_fma0
        List(new_fma)
      } else Nil
    case phi_k :: rest =>
      // Example: parts [a,b,c] of an antecedent disjunction with poslist [2]. Here a goes to the
      // rest, b becomes its own case, and c is prepended to the rest. The result is [b, c ∨ a].
      if (poslist.isEmpty || poslist.contains(idx)) {
	val res =
	  split_con(idx + 1, premnr + 1, leftp, negp, rest, poslist, restconlist)
        // For a negated conjunction every selected part is negated on its own. For example, ¬(a ∧
        // b) with both parts selected gives the cases ¬a and ¬b.
        val new_fma = if (negp) phi_k.neg_fma else phi_k
	new_fma :: res
      } else
        split_con(idx + 1, premnr, leftp, negp,
		  rest, poslist, phi_k :: restconlist)
  }

  // Each pair is (new antecedent formulas, new succedent formulas). For phi1 ↔ phi2 on the left,
  // the cases are "both false" (both go to the succedent) and "both true" (both go to the
  // antecedent).
  def split_equi_left(phi : Expr) : List[(List[Expr], List[Expr])] = {
    val phi1 = phi.fma1 
    val phi2 = phi.fma2
    List((Nil, List(phi1, phi2)),
           (List(phi1, phi2), Nil))
  }

  // For phi1 → phi2 on the left, either phi1 must be proved or phi2 may be assumed.
  def split_imp_left(phi : Expr) : List[(List[Expr], List[Expr])] = {
    val phi1 = phi.fma1
    val phi2 = phi.fma2
    List((Nil, List(phi1)),
           (List(phi2), Nil))
  }

  // For phi1 ↔ phi2 on the right, two premises prove phi2 from phi1 and phi1 from phi2.
  def split_equi_right(phi : Expr) : List[(List[Expr], List[Expr])] = {
    val phi1 = phi.fma1 
    val phi2 = phi.fma2
    List((List(phi1), List(phi2)),
       (List(phi2), List(phi1)))
  }

  // For ¬(phi1 ↔ phi2) on the left, the cases are phi1 true with phi2 false, and phi2 true with
  // phi1 false.
  def split_neg_equi_left(n_phi : Expr) : List[(List[Expr], List[Expr])] = {
    val phi = n_phi.fma
    val phi1 = phi.fma1 
    val phi2 = phi.fma2
    List((List(phi1), List(phi2)),
       (List(phi2), List(phi1)))
  }

  def try_count[A,B](fun : (A, Int) => B, li:List[A], cnt : Int) : B = {
    // An empty list means no element succeeded, so failure propagates. Otherwise fun is tried on
    // each element with its 1-based index, and the first result that does not fail is returned.
    if (li.isEmpty) throw fail
    orl(fun(li.head, cnt), try_count(fun, li.tail, cnt+1))
  }

  // Returns the test, the then-version and the else-version of phi. For an application, the first
  // position (the function counts as 1) whose term contains an if-then-else is split recursively,
  // and the application is rebuilt twice with that position replaced. Example: f(x, if c then a
  // else b) gives (c, f(x,a), f(x,b)). Without any if-then-else it fails.
  def split_ite_nopaths(phi : Expr): Tuple3[Expr,Expr,Expr] =
    if (phi.itep) (phi.fma1, phi.fma2,phi.fma3) else
    if (phi.app) {
      val terml = phi.fct::phi.termlist
      try_count((x:Expr, pos:Int)=>{
        val res = split_ite_nopaths(x)
        val test=res._1
        val thens = set(pos,res._2,terml)
        val thenval = mkap(thens.head,thens.tail) 
        val elses = set(pos,res._3,terml)
        val elseval = mkap(elses.head,elses.tail)
        (test,thenval,elseval)
      }, terml, 1)
    } else throw fail

  def split_ite(leftp:Boolean,phi: Expr): List[Tuple2[List[Expr],List[Expr]]]= {
    val (phi1,phi2,phi3) = split_ite_nopaths(phi)
    // In the antecedent, the cases assume the test with the then-version, or the negated test with
    // the else-version.
    if (leftp)
      List((List(phi1,phi2),Nil),
        (List(phi1.neg_fma,phi3),Nil)) else
      // In the succedent, the test or its negation is assumed and the matching version must be
      // proved.
      List((List(phi1),List(phi2)),
        (List(phi1.neg_fma),List(phi3)))
  }

  // The order of the checks matters. Connective splits are tried first, and the if-then-else split
  // is the fallback, which fails if phi has no if-then-else. Only the disjunction, conjunction and
  // negated-conjunction branches honour the selected indices li.
  def cased_fmas(phi : Expr, leftp : Boolean, li : List[Int]) : List[(List[Expr], List[Expr])] = 
    if (leftp && phi.disp) {
      val phis = split_con(1, 1, leftp, false, phi.split_disjunction, li, Nil)
      phis.map( (x:Expr) => (List(x), List[Expr]()) )
    } else if (!leftp && phi.conp) {
      val phis = split_con(1, 1, leftp, false, phi.split_conjunction, li, Nil)
      phis.map( (x:Expr) => (List[Expr](), List(x)) )
    } else if (leftp && phi.negp && phi.fma.conp) {
      val phis = split_con(1, 1, leftp, true, phi.fma.split_conjunction, li, Nil)
      phis.map( (x:Expr) => (List(x), List[Expr]()) )
    } else if (leftp && phi.impp) split_imp_left(phi)
    else if (leftp && phi.equivp) split_equi_left(phi)
    else if (phi.equivp) split_equi_right(phi)
    else if (phi.negp && phi.fma.equivp) split_neg_equi_left(phi)
    else split_ite(leftp,phi)

  def case_distinction_rule_arg(seq : Seq, goalinfo : Goalinfo,
			        testres : Testresult, devinfo : Devinfo,
			        arg : Rulearg) : Ruleresult = {
    val fpos = arg.arg_fmapos
    val pos = fpos.thepos
    val leftp = fpos.theloc.leftlocp
    val li = if (arg.fmaposargp) Nil else arg.casedints
    val flist = if (fpos.theloc.leftlocp) seq.ant else seq.suc
    // pos is 1-based. The split formula is removed from its side, and each case's new formulas are
    // prepended to the matching side of the remaining sequent.
    val phi = flist(pos - 1)
    val restfli = ListFct.remove_element(pos, flist)
    val olist = if (fpos.theloc.leftlocp) seq.suc else seq.ant
    val sysinfo = devinfo.devinfosysinfo
    val newantnewsuc_list = cased_fmas(phi, leftp, li)
    val seqs =
      newantnewsuc_list.map( (x:Tuple2[List[Expr],List[Expr]]) => 
        if (leftp) TreeConstrs.mkseq(x._1:::restfli, x._2:::olist) 
        else TreeConstrs.mkseq(x._1:::olist, x._2:::restfli) )
    // Only used as the rule name when basic rule names are enabled. Negated formulas and
    // if-then-else splits get an empty name.
    val rule =
      if (phi.disp) "Disjunction"
    else if (phi.conp) "Conjunction"
    else if (phi.impp) "Implication"
    else if (phi.equivp && leftp) "Equivalence"
    else if (phi.equivp) "Equivalence" 
    else ""
    val res_tree =
      TreeConstrs.mkvtree(seq, seqs, Text("case distinction"))        	
    val apprule = if (sysinfo.sysoptions.usebasicrulesp) rule
	   	  else "case distinction"
    // Both the recorded argument and the rest argument are normalised to a case-distinction
    // argument, even if a plain position was given.
    Ruleresult(apprule, res_tree, Refineredtype, Casedarg(fpos, li),
               Casedrestarg(fpos,li), testres)
  } //does not modify KIV database

  def case_distinction_rule(seq : Seq, goalinfo : Goalinfo,
			    testres : Testresult, devinfo : Devinfo) : Ruleresult = {
    // Each formula is paired with its 1-based position, antecedent before succedent, so the user's
    // choice maps back to a position.
    val fmas_pos_l = Map2((x:Expr, y:Int) => 
      (x,Fmapos(Leftloc,y)), seq.ant, List.range(1, seq.ant.length + 1))
    val fmas_pos_r = Map2((x:Expr, y:Int) => 
      (x,Fmapos(Rightloc,y)), seq.suc, List.range(1, seq.suc.length + 1))
    val fmas_pos = fmas_pos_l:::fmas_pos_r
    val good_fps = 
      fmas_pos.filter(
           (x:Tuple2[Expr,Fmapos]) => good_for_cased(x._2.theloc, x._1))
    val names = kiv.gui.OutputFunctions.format_fmas(fsts(good_fps))
    // Raises an error when nothing is splittable. With exactly one candidate it is taken without
    // asking; otherwise the first component of the button-list answer gives the 1-based choice.
    val res = if (names.isEmpty) print_error_anyfail("No formula for case distinction!")
              else { if (1 == names.length) 1
                     else  kiv.gui.OutputFunctions.print_buttonlist(
                       "Case Distinction",
		       "Case distinction on which formula?", names)._1 }
    val (afma, apos) = good_fps(res - 1)
    // Lists the parts of a conjunction, disjunction or negated conjunction for display; other
    // formulas have no selectable parts.
    val sfmas = kiv.gui.OutputFunctions.format_fmas(if (afma.conp) afma.split_conjunction
    else if (afma.disp) afma.split_disjunction
    else if (afma.negp && afma.fma.conp) afma.fma.split_conjunction
    else Nil)
    // Parts are only offered for selection when there are more than two. Otherwise rests stays
    // Nil, which means every part becomes its own case.
    val rests = if (((afma.conp || afma.disp || afma.negp && afma.fma.conp) &&
                  sfmas.length > 2))
                  kiv.gui.OutputFunctions.print_multichoice_list(
                    "Select the subformulas you want to split.", sfmas)._1
              else Nil
    case_distinction_rule_arg(seq, goalinfo, testres, devinfo, Casedarg(apos, rests))
  } //does not modify KIV database

  /********************************************************************************
  * prop-simplification rule
  ********************************************************************************/

  def good_for_propsimp(aloc : Fmaloc, phi : Expr) : Boolean = 
    // In the antecedent, only negations and conjunctions for which `plfmap` is false qualify. In
    // the succedent, negations, implications and disjunctions qualify.
    if (aloc.leftlocp) !phi.plfmap && (phi.negp || phi.conp)
    else  phi.negp || phi.impp || phi.disp;

  def prop_simplification_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo,
                                   arg:Rulearg) : Testresult = orl({
    // Only a plain formula position is accepted, and it must index an existing formula of a
    // qualifying shape.
    if (!arg.fmaposargp) throw fail
    val pos = arg.thefmapos
    val aloc = pos.theloc
    val no = pos.thepos
    val gty = goalinfo.goaltype
    val res = no <= (if (aloc.leftlocp) seq.ant else seq.suc).length &&
    good_for_propsimp(aloc, (if (aloc.leftlocp) seq.ant else seq.suc)(no - 1))
    if (res) Oktestres else Notestres
  }, Notestres);

  def prop_simpl_test_arg(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo,
                          arg:Rulearg) : Testresult = 
    // The argument is ignored and the whole sequent is checked.
    prop_simplification_test(seq, goalinfo, devinfo)
  
  def prop_simplification_test(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = {
    val gty = goalinfo.goaltype
    val ante = seq.ant
    // When `indhypp` holds, the last antecedent formula is excluded from simplification.
    val ant_fmas = if (goalinfo.indhypp) ante.init else ante  
    val suc_fmas = seq.suc 
    val res = suc_fmas.exists((x:Expr) => good_for_propsimp(Rightloc, x)) ||
    ant_fmas.exists((x:Expr) => good_for_propsimp(Leftloc, x))
    if (res) Oktestres else Notestres
  }

  // Callers only pass formulas accepted by `good_for_propsimp`. On the right, anything that is not
  // a negation or disjunction is therefore an implication, which the final branch splits into
  // antecedent and succedent. The returned string names the step.
  def apply_prop_simp(phi : Expr, leftp : Boolean, ants : List[Expr], sucs : List[Expr]) : Tuple2[Seq,String] = 
    if (phi.negp)
      if (leftp) (TreeConstrs.mkseq(ants, phi.fma :: sucs), "Negation left")
      else (TreeConstrs.mkseq(phi.fma :: ants, sucs), "Negation right")
    else if (phi.conp) 
      (TreeConstrs.mkseq(phi.fma1::phi.fma2::ants, sucs), "Conjunction left")
    else if (phi.disp) 
      (TreeConstrs.mkseq(ants, phi.fma1::phi.fma2::sucs), "Disjunction right")
    else 
      (TreeConstrs.mkseq(phi.fma1::ants, phi.fma2::sucs), "Implication right")

  def prop_simpl_rule(seq : Seq, goalinfo : Goalinfo,
		      testres : Testresult, devinfo : Devinfo) : Ruleresult =   
    prop_simpl_rule_arg(seq, goalinfo, testres, devinfo, Emptyarg)

  // Performs one simplification step on the first qualifying formula (antecedent first, then
  // succedent), or returns None when there is none.
  def prop_simpl(seq:Seq, goalinfo:Goalinfo) : Option[Tuple2[Seq,Goalinfo]] = {
    val fmas_pos_l = Map2((x:Expr, y:Int) => 
      (x,Fmapos(Leftloc,y)), seq.ant, List.range(1, seq.ant.length + 1))
    val fmas_pos_r = Map2((x:Expr, y:Int) => 
      (x,Fmapos(Rightloc,y)), seq.suc, List.range(1, seq.suc.length + 1))
    // Mirrors the test: with `indhypp` the last antecedent formula is skipped.
    val main_pos_l = if (goalinfo.indhypp) fmas_pos_l.init else fmas_pos_l
    val fmas_pos = main_pos_l:::fmas_pos_r
    val optgood_fpos = 
      fmas_pos.find((x:Tuple2[Expr,Fmapos]) => 
                      good_for_propsimp(x._2.theloc, x._1))
    if (optgood_fpos.isEmpty) 
      return None;
    val fpos = optgood_fpos.get._2
    val phi = optgood_fpos.get._1
    val leftp = fpos.theloc.leftlocp
    val pos = fpos.thepos
    val ants = seq.ant
    val sucs = seq.suc
    val ants1 = if (leftp) ListFct.remove_element(pos, ants) else ants
    val sucs1 = if (leftp) sucs else ListFct.remove_element(pos, sucs)
    val (prem,nam) = apply_prop_simp(phi, leftp, ants1, sucs1)
    val tr = TreeConstrs.mkvtree(seq, List(prem), Text(nam))
    // The goal info is updated for the one-premise step; exactly one new goal info is expected,
    // otherwise a user error is raised.
    val new_ginfos = update_prop_simplification(tr, goalinfo, Fmaposrestarg(fpos))
    if(new_ginfos.length != 1) throw kiv.util.Usererror(
          List("Internal error: goalinfos.length != 1 in prop_simpl"))
    Some((prem, new_ginfos.head))
    }

  def prop_simpl_rule_arg(seq : Seq, goalinfo : Goalinfo,
			  testres : Testresult, devinfo : Devinfo, arg:Rulearg) : Ruleresult = {
    // Steps are repeated until none applies, threading the goal info so each step sees the current
    // `indhypp` state. Example: ⊢ a → ¬b becomes a ⊢ ¬b and then b, a ⊢. Each step removes one
    // connective, so the loop ends.
    var nothingdone = true
    var prem = seq
    var pginfo = goalinfo
    var res = prop_simpl(seq, goalinfo)
    while (!res.isEmpty){
      prem = res.get._1
      pginfo = res.get._2
      nothingdone = false
      res = prop_simpl(prem, pginfo)
    }
    // Fails when not even one step applied, so the rule never produces an unchanged premise.
    if (nothingdone)
      throw fail
    // All steps are collapsed into one tree node from the original goal to the final sequent, and
    // the final goal info goes into the rest argument.
    val res_tree = TreeConstrs.mkvtree(seq, List(prem), Text("prop simpl"))
    Ruleresult("prop_simplification", res_tree, Refineredtype, arg, 
      Ginfosrestarg(List(pginfo)), testres)
  }; //does not modify KIV database

  /********************************************************************************
  * apply axiom rule
  ********************************************************************************/

  def apply_axiom_rule_arg(seq : Seq, goalinfo : Goalinfo, testres : Testresult,
                           devinfo : Devinfo, args : Rulearg) : Ruleresult = {
    val lem_name = args.thename
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val linfo = base.theseqlemmas.get_lemma(lem_name)
    // Fails if the lemma is not usable in the current proof.
    linfo.fail_if_lemma_not_good_for_current_proof(sysinfo, base)
    val the_lem = linfo.thelemma
    val ants = the_lem.ant
    val sucs = the_lem.suc
    // The lemma sequent becomes one formula: the conjunction of its antecedents implies the
    // disjunction of its succedents, or just that disjunction when there are no antecedents.
    val phi =	
      if (ants == Nil) mk_disjunction(sucs) 
      else mkimp(mk_conjunction(ants), mk_disjunction(sucs))
    val fvars = phi.free
    // Universally closed over its free variables. Example: lemma x > 0 ⊢ x ≠ 0 becomes ∀x.(x > 0 →
    // x ≠ 0).
    val all_phi = if(fvars == Nil) phi else mkall(fvars, phi)
    // Two premises: the closed formula on its own (⊢ all_phi), and the goal with that formula
    // added as an assumption.
    val seq1 = TreeConstrs.mkseq(Nil,List(all_phi))
    val seq2 = TreeConstrs.mkseq(all_phi::seq.ant, seq.suc)
    val tree = TreeConstrs.mkvtree(seq, List(seq1, seq2), Text("Apply axiom"))
    Ruleresult("apply axiom", tree, Refineredtype, args, 
               Lemrestarg(lem_name, Nil), testres)} //does not modify KIV database

  def apply_axiom_rule(seq : Seq, goalinfo : Goalinfo,
		       testres : Testresult, devinfo : Devinfo) : Ruleresult = {
     val gty = goalinfo.goaltype
     val sysinfo = devinfo.devinfosysinfo
     val base = devinfo.devinfobase
     val cur_lem = sysinfo.proofname
     // Looks up the current proof's entry in the lemma hierarchy and raises an error if it is
     // missing.
     val used_by = 
        sysinfo.sysdatas.lemmahierarchy._2.getOrElse(cur_lem, 
                print_error_anyfail("hashtablelookup failed in APPLY-AXIOM-RULE!"))
     val pred_of_curr = cur_lem::used_by    
     // Lemmas are sorted by name before filtering. The second result tells whether any were
     // omitted, which selects the prompt below.
     val golemsandallp = 
          base.theseqlemmas.sortBy((x:Lemmainfo0) => x.lemmaname).filter_good_lemmas_for_current_proof(
         sysinfo, base)
     val golems = golemsandallp._1
     if (golems.isEmpty) print_error_fail("There is no applicable axiom.")
     val str = if (golemsandallp._2) "Apply which axiom?"
              else "Apply which axiom? (Some omitted due to 'Allow only proved' option)"
     // The second component of the answer is the chosen lemma name.
     val res = IOFunctions.read_lemmaname(str, golems, sysinfo.is_specpt)
     val chname = res._2
     apply_axiom_rule_arg(seq, goalinfo, testres, devinfo, Namearg(chname))} //does not modify KIV database

  def apply_axiom_test(seq : Seq, info : Goalinfo, devinfo : Devinfo) : Testresult = {
    val gty = info.goaltype
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    // Applicable on main goals whenever at least one stored lemma is usable in the current proof.
    val res = gty == Maingoaltype &&
                base.theseqlemmas.filter_good_lemmas_for_current_proof(sysinfo, base)._1.nonEmpty
    if (res) Oktestres else Notestres
  }

  def apply_axiom_test_arg_h(seq : Seq, info : Goalinfo, devinfo : Devinfo, arg : Rulearg,
                             replayp: Boolean) : Testresult = orl({
    val gty = info.goaltype
    if (gty != Maingoaltype) throw fail
    // Accepts a name argument or an apply-lemma argument; either one supplies the lemma name.
    if (!arg.applylemmaargp && !arg.nameargp) throw fail
    val sysinfo = devinfo.devinfosysinfo
    val base = devinfo.devinfobase
    val lna = if (arg.applylemmaargp) arg.applylemmaname
              else arg.thename
    val lin = base.theseqlemmas.get_lemma(lna)
    val ok0 = lin.lemmagoal.seqgoalp
    // Since && binds tighter than ||, a name argument only needs a sequent goal. For an
    // apply-lemma argument, the recorded sequent must equal the stored lemma during replay and be
    // empty otherwise. If the lemma has inductive content, its instantiated predicate must also be
    // implied by the goal.
    val ok1 = ok0 &&
              (arg.nameargp ||
               (if (replayp) arg.applylemmaseq == lin.thelemma else arg.applylemmaseq.emptyseqp) &&
               {val indlemp = lin.thelemma.indlem_content
               if (indlemp != None) {
                 val hoprd = indlemp.get._3
                 val hoprdargs = indlemp.get._4
                 val hopred = mkap(hoprd, hoprdargs)
                 val inst = arg.applylemmainst
                 // A substitution of the lemma's predicate by a lambda whose body is universally
                 // quantified gets that outer quantifier dropped before instantiation.
                 val subst0 = for ((vr, ter) <- inst.subst) 
                         yield (if (vr != hoprd || !ter.lambdap || !ter.lambdaexpr.allp) (vr, ter)
                                else (vr, mklambda(ter.vl, ter.lambdaexpr.fma)))
                 val inst_lem = hopred.inst(subst0, inst.tysubst, true, false)
                Lemma.implied_mod_reflant(seq, inst_lem)
               } else true})
    // The usability check fails by throwing; `orl` turns that into false.
    val okp = ok1 &&  orl({
      lin.fail_if_lemma_not_good_for_current_proof(sysinfo, base); true}, false)
    if (okp) Oktestres else Notestres}, Notestres);

  def apply_axiom_test_arg(seq : Seq, info : Goalinfo, devinfo : Devinfo, arg : Rulearg) 
      : Testresult = 
    // Non-replay mode: an apply-lemma argument must carry an empty sequent.
    apply_axiom_test_arg_h(seq, info, devinfo, arg, false);

  /********************************************************************************
  * apply spec axiom rule
  ********************************************************************************/

  def apply_spec_axiom_rule_arg(seq : Seq, goalinfo : Goalinfo,
			        testres : Testresult, devinfo : Devinfo,
			        arg : Rulearg) : Ruleresult = {
    val sysinfo = devinfo.devinfosysinfo
    // The lemma sequent is taken straight from the argument, with no lookup. It is turned into a
    // closed formula and cut in, just as in the apply-axiom rule.
    val the_lem = arg.applylemmaseq
    val ants = the_lem.ant
    val sucs = the_lem.suc
    val phi =	
      if (ants == Nil) mk_disjunction(sucs) 
      else mkimp(mk_conjunction(ants), mk_disjunction(sucs))
    val fvars = phi.free
    val all_phi = if(fvars == Nil) phi else mkall(fvars, phi)
    val seq1 = TreeConstrs.mkseq(Nil,List(all_phi))
    val seq2 = TreeConstrs.mkseq(all_phi::seq.ant, seq.suc)
    val tree = TreeConstrs.mkvtree(seq, List(seq1, seq2), Text("apply spec-axiom"))
    // Without a spec/instance pair both names are empty strings.
    val (specname, instname) = arg.applylemmaoptspecinst.getOrElse(("",""))
    val rest_arg = 
          // The rest argument records the lemma, an empty substitution, the spec and instance
          // names, and the lemma name.
          Speclemrestarg(Pllemmagoaltypeinfo(the_lem, Substlist(Nil, Nil), 
                                             specname, instname, arg.applylemmaname))  
    Ruleresult("apply spec-axiom", tree, Refineredtype, arg, rest_arg, testres)
  } //does not modify KIV database

  def apply_spec_axiom_rule(seq : Seq, goalinfo : Goalinfo,
			    testres : Testresult, devinfo : Devinfo) : Ruleresult =  {
    val sysinfo = devinfo.devinfosysinfo
    val all_spe_bas = 
          // Only bases that still hold lemmas are offered, sorted by name. A single base is chosen
          // without asking.
          sysinfo.sysdatas.speclemmabases.remove_if_empty_lemmas
    val all_spec_bases = 
           all_spe_bas.sortWith((x:Speclemmabase,y:Speclemmabase) => x.speclbname < y.speclbname)
    val spec_names = all_spec_bases.map((x:Speclemmabase) => x.speclbname)
    val spec_pos = 
    if (spec_names.length == 1) 1 else  
        IOFunctions.select_speclemmabase_name(all_spec_bases, 
                "Speclemmas", (x:Instlemmabase) => x.instlbbase.theseqlemmas, true)._1
    val spec_name = all_spec_bases(spec_pos-1).speclbname;
    val spec_bases = all_spec_bases(spec_pos-1).speclbbases;
    // The same applies to instantiations: a single one is taken without asking; otherwise the
    // first component of the button-list answer gives the 1-based choice.
    val base_pos = if (spec_bases.length == 1) 1 else
        kiv.gui.OutputFunctions.print_buttonlist("Lemma",
          "Select the instantiation.",
          spec_bases.map((x:Instlemmabase) => x.instlbname))._1    
    val spec_lems = spec_bases(base_pos-1).instlbbase.theseqlemmas.sortBy(
                    (x:Lemmainfo0) => x.lemmaname)
    val lem_names = spec_lems.map((x:Lemmainfo0) => (x.lemmaname,x.lemmagoal,""))
    val res = IOFunctions.read_lemmaname("Select the spec-lemma.", lem_names, true)
    // The first component of the answer is a 1-based index into the name-sorted lemma list.
    val the_linfo = spec_lems(res._1 - 1)
    val the_lem = the_linfo.thelemma
    val chname = res._2
    // The argument carries the chosen spec and instance, the lemma and an empty instantiation, so
    // the rule argument function needs no further lookup.
    val arg = ApplyLemmaarg(Some((spec_name, spec_bases(base_pos-1).instlbname)), 
                            the_linfo.lemmaname, the_lem, Instlist(Map.empty, Map.empty), false)
    apply_spec_axiom_rule_arg(seq, goalinfo, testres, devinfo, arg)
  }

  def apply_spec_axiom_test(seq : Seq, info : Goalinfo, devinfo : Devinfo) : Testresult = {
    val gty = info.goaltype
    val sysinfo = devinfo.devinfosysinfo
    // Applicable as soon as any spec base holds a sequent lemma; the goal type is not checked.
    val res = sysinfo.sysdatas.speclemmabases.get_all_seqlinfos_from_specbases.nonEmpty
    if (res) Oktestres else Notestres
  }

  def apply_spec_axiom_test_arg_h(seq: Seq, info : Goalinfo, devinfo : Devinfo,
                                   args : Rulearg, replayp: Boolean) : Testresult = orl({
    // Requires an apply-lemma argument with a spec/instance pair and a main goal.
    if (!args.applylemmaargp || args.applylemmaoptspecinst == None) throw fail
    val gty = info.goaltype
    if (gty != Maingoaltype) throw fail
    val spec_name = args.applylemmaoptspecinst.get._1
    val inst_name = args.applylemmaoptspecinst.get._2
    val lem_name = args.applylemmaname
    // An empty lemma name passes here without a lookup; the wrapper below rejects it.
    if (lem_name == "") 
       Oktestres
    else {
      val sysinfo = devinfo.devinfosysinfo
      val lem = sysinfo.sysdatas.speclemmabases.get_speclemma_plus(
                     spec_name, inst_name, lem_name)
      val indlemp = lem.indlem_content
      // During replay the recorded sequent must equal the stored spec lemma; otherwise it must be
      // empty.
      val ok0 = if (replayp) args.applylemmaseq == lem else args.applylemmaseq.emptyseqp 
      val ok = ok0 &&
               (if (indlemp != None) {
                 val hoprd = indlemp.get._3
                 val hoprdargs = indlemp.get._4
                 val hopred = mkap(hoprd, hoprdargs)
                 val inst = args.applylemmainst
                 // A substitution of the lemma's predicate by a lambda whose body is universally
                 // quantified gets that quantifier dropped before instantiation.
                 val subst0 = for ((vr, ter) <- inst.subst) yield 
                         (if (vr != hoprd || !ter.lambdap || !ter.lambdaexpr.allp) (vr, ter)
                         else (vr, mklambda(ter.vl, ter.lambdaexpr.fma)))
                 val inst_lem = hopred.inst(subst0, inst.tysubst, true, false)
                 Lemma.implied_mod_reflant(seq, inst_lem)
               } else true)
      if (ok) Oktestres else Notestres
    }}, Notestres)

  def apply_spec_axiom_test_arg(seq : Seq, info : Goalinfo, devinfo : Devinfo, arg : Rulearg)
        : Testresult = {
    // Always checks in replay mode, and additionally rejects an empty lemma name.
    if (!apply_spec_axiom_test_arg_h(seq,info,devinfo,arg,true).oktestresp || 
        arg.applylemmaname == "") Notestres else Oktestres}

}
