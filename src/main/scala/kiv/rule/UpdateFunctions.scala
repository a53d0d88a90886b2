/*
 * Adapts a goal's bookkeeping (a Goalinfo) to each premise after a proof rule has turned a
 * conclusion into premises. Each update_* function takes the rule's proof tree, the conclusion's
 * Goalinfo and the rule's Rulerestarg, and returns one Goalinfo per premise, in premise order.
 * Most of them edit the two formula-info lists, which hold one info per antecedent or succedent
 * formula and are addressed by 1-based positions from Fmapos. Others record heuristic data under
 * string keys such as "cut", "quantinst" or "oldstatevars". The helpers at the end build call and
 * constructor-cut data and are also called from the Goalinfo trait.
 */
package kiv.rule

import scala.annotation.tailrec
import kiv.expr.{Expr, Exprfuns, FormulaFct, Xov}
import kiv.expr.Vars.vars_exprlist
import kiv.heuristic.{Lcutinfo, Linductioninfo, Lsimpheuinfo, Lvdindinfo, Oldstatevarsinfo}
import kiv.kivstate.Dummyindhypinfo
import kiv.printer.Prettyprint.xformat
import kiv.prog.Proc
import kiv.proof.{Fmainfo, Goalinfo, GoalinfoFct, Maingoaltype, Seq, Tree}
import kiv.proofreuse.{Callinfo, Fmaidentifier}
import kiv.signature.GlobalSig
import kiv.util.Basicfuns.{breakany, fail, orl, print_error_anyfail}
import kiv.util.ListFct.{assocsnd, mk_list, remove_element, remove_elements, rotate_fmaposlist, set_assoc, subst_element_list}
import kiv.util.Primitive.{detdifference_eq, make_list, mapremove, remove}
import kiv.util.Typeerror

/*4 The functions in this file modify the goalinfo dependent on the rule application. */

/*3 The most general update method just adds the new formulas to the actual
information, possibly deleting the branch-formula. */
object UpdateFunctions {

  /*4 Function used when any rule is applied, */
  /*a Raises a type error with the given message. */
  def update_any_generic_error(msg: String): Unit = throw Typeerror(List(msg))

  /*a Adapts the formula infos of [[info]] to the premise [[prm]] by comparing
     its formula counts with those of the conclusion [[concl]]. */
  def update_prm_info(prm:Seq,concl:Seq,info:Goalinfo,fpos:Fmapos): Goalinfo = {
      // antfis and sucfis belong to the conclusion, so the two checks below require exactly one
      // info per conclusion formula on each side; a mismatch raises a Typeerror through
      // update_any_generic_error.
      val antfis = info.antfmainfos
      val sucfis = info.sucfmainfos
      val prmantlen = prm.ant.length
      val prmsuclen = prm.suc.length
      val conclantlen = concl.ant.length
      val conclsuclen = concl.suc.length
      if(antfis.length != conclantlen )
        update_any_generic_error("Incorrect number of antecedent formulas in update_prm_info")
      if (sucfis.length != conclsuclen)
        update_any_generic_error("Incorrect number of succedent formulas in update_prm_info")
        // How much each side grew from conclusion to premise. For example, a conclusion with 3
        // antecedent formulas and a premise with 5 gives diffant = 2, and a premise with 2 gives
        // diffant = -1.
        val diffant = prmantlen - conclantlen
        val diffsuc = prmsuclen - conclsuclen

        // pos is 1-based, so the principal formula's info is at index pos - 1. The side is chosen
        // by the location flag, and fi is the info that new formulas inherit.
        val pos = fpos.thepos
        if (fpos.theloc.leftlocp) {
          val fi = {
            // A position beyond the info list means the goalinfo and the sequent disagree, and an
            // error is raised.
            if (antfis.length < pos) {
              update_any_generic_error("Warning: Not enough formula infos (ant) in update_prm_info")
              if (antfis.isEmpty) sucfis.head else antfis.head
            } else antfis(pos -1 )
          }
          // Antecedent rule: an unchanged length keeps the list, and shrinking by one removes the
          // principal's info. Growing by diffant hands subst_element_list diffant + 1 copies of fi
          // for position pos, so each formula that replaces the principal gets its info. For
          // diffant = 1 that is two copies of fi.
          val antfinfos =
            if (diffant == 0) antfis
            else if (diffant == -1) remove_element(pos, antfis)
            else if (diffant < -1) {
              update_any_generic_error("Warning: Antecedent shrunk by more than one formula in update_prm_info")
              antfis.take(prmantlen)
            }
            else subst_element_list(pos, make_list(diffant + 1, fi), antfis)

          // The principal formula is on the left, so new succedent formulas are counted from
          // diffsuc and get copies of fi prepended. For diffsuc = 2 the list becomes fi :: fi ::
          // sucfis, while a shrinking succedent raises an error.
          val sucfinfos =
            if (diffsuc < 0) {
              update_any_generic_error("Warning: Succedent shrunk in update_prm_info")
              sucfis.take(prmsuclen)
            }
            else make_list(diffsuc, fi) ::: sucfis
            // Both sides are replaced in one chain, so the result reflects all changes made in
            // this branch.
            info.setAntfmainfos(antfinfos).setSucfmainfos(sucfinfos)
        } else {
          // Mirror of the antecedent case: fi comes from the succedent at pos, and a missing entry
          // raises an error.
          val fi =
          if (sucfis.length < pos) {
                update_any_generic_error("Not enough formula infos (suc) in update_prm_info")
                if (sucfis.isEmpty) antfis.head else sucfis.head
          } else {sucfis(pos - 1)}
          // Same length rule as on the left: equal length keeps the list, -1 removes the info at
          // pos, and growth puts diffsuc + 1 copies of fi at pos.
          val sucfinfos =
            if (diffsuc == 0) sucfis
            else if (diffsuc == -1) remove_element(pos, sucfis)
            else if (diffsuc < -1) {
                  update_any_generic_error("Succedent shrunk by more than one formula in update_prm_info")
                  sucfis.take(prmsuclen)
            }
            else subst_element_list(pos, make_list(diffsuc + 1, fi), sucfis)

          // New antecedent formulas created by a succedent rule inherit fi and are prepended.
          val antfinfos =
            if (diffant < 0) {
                  update_any_generic_error("Antecedent shrunk in update_prm_info")
                  antfis.take(prmantlen)
            }
            else make_list(diffant, fi) ::: antfis
            info.setAntfmainfos(antfinfos).setSucfmainfos(sucfinfos)
        }
    }

  /*4 The function [[update_any_generic tree info rest]] pushes the formulas in [[info]] in all
    premises. */
  def update_any_generic(tree:Tree,info:Goalinfo,rest:Rulerestarg): List[Goalinfo] = {
    // A rule that closes the goal has no premises, so there is nothing to update.
    val prms = tree.prems
    if (prms.isEmpty) Nil
    else {
      // The generic update needs the principal formula's position; any other kind of rest argument
      // raises an error.
      val fpos =
          (if (rest.fmaposrestargp)rest.thefmaposrestarg
          else {update_any_generic_error(xformat("Unknown restarg ~A in update_any_generic", rest))
                Fmapos(Leftloc,1)})
      // Each premise is compared against the same conclusion and the same original info, so
      // premises do not influence each other.
      val concl = tree.concl_2
      prms.map(x=>update_prm_info(x,concl,info,fpos)   )
    }
  }

  /*3 update functions for special rules */
  /*4 pl-simplify */
  /*a [[update_pl_simplify tree info rest]] stores the forward formulas of [[rest]] as
    heuristic info in the infos of the remaining premises. */
  def update_pl_simplify(tree: Tree , info: Goalinfo, rest: Rulerestarg): List[Goalinfo]
  = {
    // Forward formulas from the rule are attached to every non-lemma premise at the end.
    val new_for_fmas = rest.thefwdfmasrestarg
    val dropeq_info = rest.thegoalinfo.get_goal_heuristic_info("dropeqs")
    // The base is the goalinfo carried in the rest argument, but it keeps the current goal's local
    // heuristic infos and the "dropeqs" entry.
    var new_info = rest.thegoalinfo.setLocalheuinfos(info.localheuinfos)

    new_info = new_info.setFromrule(0)
    new_info = new_info.set_goal_heuristic_info("dropeqs",dropeq_info)
    // orl falls back to Nil when the "oldstatevars" lookup fails, so a goal without that entry
    // starts empty.
    val oldstatevars = orl(new_info.get_goal_heuristic_info("oldstatevars").oldstatevars,Nil)
    val rmvars = dropeq_info.cutfmalist.map(x => x.term1) //all former cut formulas are variables
    // Variables whose cut equations were dropped stop being old state variables. For example,
    // oldstatevars [x, y] with cuts on y leaves [x].
    val rmoldstatevars = detdifference_eq(oldstatevars, rmvars)
    new_info = new_info.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(rmoldstatevars))
    //remove former cut formulas from oldstatevars
    val lem_infos = if(rest.extforwardinforestargp)
      rest.thenamesrestarg.map(Goalinfo.localsimp_goalinfo _) else rest.theginfosrestarg
    // The premises after the lemma premises belong to the main goal; the result has at most one
    // info for them.
    val rest_prems = tree.prems.drop(lem_infos.length)
    // A main goal passes through update_pl_fmas, which yields Nil for a premise-less tree and the
    // info itself otherwise; other goal types use new_info directly.
    val rest_infos = if (rest_prems.isEmpty) Nil else
       if(new_info.goaltype==Maingoaltype)
          new_info.update_pl_fmas(rest_prems.head)
       else List(new_info)
    val x_rest_infos = rest_infos.map(ginfo => ginfo.set_goal_heuristic_info("forward", Lcutinfo(new_for_fmas)))

    // Lemma infos precede the main info, matching the premise order of the tree.
    lem_infos ::: x_rest_infos
    }

  /*4 Cut rule */

  def update_cut_formula(tree: Tree,info: Goalinfo,rest:Rulerestarg)  =  {
    // The new formula's id is taken from maxfmaiden before the increment, and the incremented
    // counter goes into both premises, so the id is never handed out twice.
    val newinfo = info.inc_maxfmaiden
    val finfo = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(info.maxfmaiden))
    // First premise: the cut formula as an extra antecedent formula; second premise: the same info
    // in the succedent. Both record the cut formula in the "cut" heuristic list.
    val info1 = newinfo.add_antfmainfo(finfo)
    val info2 = newinfo.add_sucfmainfo(finfo)
    List(info1,info2).map(_.update_cutinfo(rest.thefmarestarg))
  }

  /*4 Constructor Cut rule */
  /*a just as cut */
  def update_constructor_cut(tree: Tree,info: Goalinfo,rest:Rulerestarg)  = {
    // Each (formula, flag) pair yields one premise info in update_constructor_cutinfo, so the
    // result list has one entry per pair.
    val fmaboolli = rest.thefmaboollistrestarg
    val newinfo = info.inc_maxfmaiden
    val finfo = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(info.maxfmaiden))
    val info1 = newinfo.add_antfmainfo(finfo)
    info1.update_constructor_cutinfo(fmaboolli)
  }

  /*4 "do not consider" rule */
  def update_donot_consider(tree: Tree, info:Goalinfo, rest : Rulerestarg) =
    // The only change is the goal-level donotconsider flag, and the formula infos stay as they
    // are.
    List(info.setDonotconsiderp(true))
  /*4 switch from rule */
  def update_switch_formula_left(tree: Tree, info: Goalinfo, rest : Rulerestarg) =
    // The info at the given antecedent position moves to the front, following the formula that the
    // rule moves there.
    List(info.update_switch_left(rest.thefmaposrestarg))

  def update_switch_formula_right(tree: Tree, info: Goalinfo, rest : Rulerestarg) =
    List(info.update_switch_right(rest.thefmaposrestarg))

  /*4 Weakening Rule */

  /*a Weakening rule : Delete Formulalist */
  def update_weakening_formulas(tree: Tree, info: Goalinfo, rest:Rulerestarg) = {
    // Positions of all removed formulas, from both sides.
    val ll = rest.thefmaposlistrestarg
    val indhyppos = info.antmainfmano
    val nos =
      // nos keeps only antecedent position numbers, because mapremove drops entries whose function
      // throws fail, as it does for right locations.
      mapremove((x: Fmapos) => if (x.theloc.rightlocp) throw fail else x.thepos, ll)
    // Each side drops the infos at those of the positions that lie on that side.
    val newi_l = FormulaFct.remove_fmas(info.antfmainfos, Leftloc, ll)
    val newi_r = FormulaFct.remove_fmas(info.sucfmainfos, Rightloc, ll)
    // if induction hypothesis has been removed, also remove indhypinfos
    val info1 = info.setSucfmainfos(newi_r).setAntfmainfos(newi_l)
    // When the goal has an induction hypothesis and the weakened antecedent position equals
    // antmainfmano, the hypothesis infos are cleared as well.
    val info2 = if (info.indhypp && nos.contains(indhyppos)) info1.setIndhypinfos(Nil)
    else info1
    // head requires update_pl_fmas to return a non-empty list, which it does only when the tree
    // has at least one premise.
    val info3 = info2.update_pl_fmas(tree).head
    List(info3)
  }
  /*4 Case-Distinction rule */

  def update_case_distinction(tree: Tree,info: Goalinfo,rest:Rulerestarg) = {
    // The principal formula's position; ints holds 1-based indices of the chosen cases and is Nil
    // when every case gets its own premise.
    val fpos: Fmapos = rest.casedrestpos
    val pos: Int = fpos.thepos
    val leftp: Boolean = fpos.theloc.leftlocp
    import rest.{ casedrestints => ints };
    // The principal formula is read from the conclusion so that its connective selects the branch
    // below.
    val phi: Expr = if (leftp) tree.concl_2.ant(pos - 1) else tree.concl_2.suc(pos - 1);
    val prs = tree.premno
    // setfun2 sets the two simplifier test flags: the first is flag or the goal's existing flag,
    // the second is flag alone.
    val setfun2 = (ginfo:Goalinfo,flag:Boolean) =>
      ginfo.set_simpheupredtest_flags(Lsimpheuinfo(flag || info.get_simpheuflag_goalinfo, flag))
    // A formula counts as state-free when it is none of box, diamond or strong diamond; only such
    // cases turn the flags on.
    val testfun = (p :Expr) => !p.boxp && !p.diap && !p.sdiap
    val setfun = (ginfo:Goalinfo,p:Expr) => setfun2(ginfo,testfun(p))
    val setfun3 = (ginfo:Goalinfo,p1:Expr,p2:Expr) => setfun2(ginfo,testfun(p1)||testfun(p2))
    if (leftp) {
      val fins = info.antfmainfos
      // afin is the principal's info and ofins the others; every branch rebuilds the antecedent
      // from these two pieces.
      val afin = fins(pos -1)
      val ofins = remove_element(pos, fins)

      // Implication on the left: the first premise gets afin in the succedent for the premise A,
      // the second keeps afin at the antecedent front for B.
      if (phi.impp)
        List(
          setfun(info.add_sucfmainfo(afin).setAntfmainfos(ofins),phi.fma1),
          setfun(info.setAntfmainfos(afin::ofins),phi.fma2))
      else if (phi.equivp) {
        // Equivalence on the left: both sides of the equivalence get derived ids 1 and 2. The
        // first premise puts both in the succedent and the second puts both in the antecedent.
        val fmainfo = afin.inc_fmainfoid(1)
        List(setfun3(info.add_sucfmainfo(afin.inc_fmainfoid(1)).add_sucfmainfo(afin.inc_fmainfoid(2)).setAntfmainfos(ofins),phi.fma1,phi.fma2),
             setfun3(info.setAntfmainfos(fmainfo::afin.inc_fmainfoid(2)::ofins),phi.fma1,phi.fma2))
      } else if (phi.disp) { //[A v B,Gamma |- Delta]
        // One premise per disjunct, each reusing afin at the front of the antecedent.
        val phis = phi.split_disjunction
        val ninfo = info.setAntfmainfos(afin::ofins)
        if (ints == Nil) phis.map(psi => setfun(ninfo, psi))
        else {
          // For chosen cases, each index selects a disjunct. One premise beyond them is the
          // remaining case with flags set to true. For example, disjuncts [A, B, C], ints [1, 3]
          // and prs = 3 give infos for A and C plus the remaining case.
          val infos1 = ints.map(n => setfun(ninfo, phis(n - 1)))
          if (infos1.length == prs) infos1
          else if (infos1.length + 1 == prs) infos1 :+ setfun2(ninfo,true)
          else print_error_anyfail("Length error in update case distinction")
        }
      } else if (phi.negp && phi.fma.equivp) {
         // Negated equivalence: both premises get the same info, id 1 in the antecedent and id 2
         // in the succedent, with flags from either side.
         val newinfo = info.setAntfmainfos(afin.inc_fmainfoid(1)::ofins).add_sucfmainfo(afin.inc_fmainfoid(2))
         List(setfun3(newinfo, phi.fma.fma1,phi.fma.fma2),
              setfun3(newinfo, phi.fma.fma1,phi.fma.fma2))
      } else if (phi.negp && phi.fma.conp) { //[(A&B)|- Delta]
        // A negated conjunction on the left is handled exactly like a disjunction, one premise per
        // conjunct.
        val phis = phi.fma.split_conjunction
        val ninfo = info.setAntfmainfos(afin::ofins)
        if (ints == Nil) phis.map(psi => setfun(ninfo, psi))
        else {
          val infos1 = ints.map(n => setfun(ninfo, phis(n - 1)))
          if (infos1.length == prs) infos1
          else if (infos1.length + 1 == prs) infos1 :+ setfun2(ninfo,true)
          else print_error_anyfail("Length error in update case distinction")
        }
      }    else {
        // Remaining left case: split_ite_h yields (condition, then, else). Both premises carry ids
        // 1 and 2 up front, and the flags depend on the condition and the respective branch.
        val tr = phi.split_ite_h
        val t0 = testfun(tr._1)
        val fmainfo = afin.inc_fmainfoid(1)
        val goal0 = setfun2(info.setAntfmainfos(fmainfo::afin.inc_fmainfoid(2)::ofins),t0 || testfun(tr._2))
        val fmainfo1 = afin.inc_fmainfoid(1)
        val goal1 =  setfun2(info.setAntfmainfos(fmainfo1::afin.inc_fmainfoid(2)::ofins),t0 || testfun(tr._3))
        List(goal0,goal1)
      }
    } else {
      val fins = info.sucfmainfos
      val afin = fins(pos - 1)
      val ofins = remove_element(pos, fins)
             // Equivalence on the right: each premise puts id 1 in the antecedent and id 2 at the
             // succedent front. The flags depend on one side of the equivalence per premise.
             if (phi.equivp)
        List(setfun(info.setSucfmainfos(afin.inc_fmainfoid(2)::ofins).add_antfmainfo(afin.inc_fmainfoid(1)),phi.fma1),
             setfun(info.setSucfmainfos(afin.inc_fmainfoid(2)::ofins).add_antfmainfo(afin.inc_fmainfoid(1)),phi.fma2))
      else if (phi.conp) {
        // Conjunction on the right: one premise per conjunct or per chosen index, with the same
        // count rule and error as on the left.
        val phis = phi.split_conjunction
        val ninfo = info.setSucfmainfos(afin::ofins)
        if (ints == Nil)
          phis.map(psi => setfun(ninfo, psi))
        else {
          val infos1 = ints.map(n => setfun(ninfo, phis(n - 1)))
          if (infos1.length == prs) infos1
          else if (1 + infos1.length == prs) infos1 :+ setfun2(ninfo, true)
          else print_error_anyfail("Length error in update case distinction")
        }
      } else {
        // If-then-else on the right: the derived infos are placed as for equivalence, and the
        // flags come from the condition plus each branch.
        val tr = phi.split_ite_h
        val t0 = testfun(tr._1)
        List(setfun2(info.setSucfmainfos(afin.inc_fmainfoid(2)::ofins).add_antfmainfo(afin.inc_fmainfoid(1)),t0 || testfun(tr._2)),
             setfun2(info.setSucfmainfos(afin.inc_fmainfoid(2)::ofins).add_antfmainfo(afin.inc_fmainfoid(1)),t0 || testfun(tr._3)))
      }
    }
  }
  /*4 Propositional Simplification */

  def update_prop_simpl(tree: Tree, info: Goalinfo, rest:Rulerestarg) =
    // The rule itself supplies the premise infos, so they are returned as given.
    rest.theginfosrestarg

  /**
   * Single-premise propositional step on the principal formula; the branch depends on its side and
   * its top connective.
   */
  def update_prop_simplification(tree: Tree, info: Goalinfo, rest:Rulerestarg) = {
    val fpos = rest.thefmaposrestarg
    val pos = fpos.thepos
    val leftp = fpos.theloc.leftlocp
    val phi=
      if (leftp)  {tree.concl_2.ant(pos-1)}
      else {tree.concl_2.suc(pos-1)}
    if (leftp){
      val fins = info.antfmainfos
      val afin = fins(pos - 1)
      val ofins = remove_element(pos, fins)
      val info1 = info.setAntfmainfos(ofins)
      // A negation on the left moves the formula into the succedent, and the info goes with it
      // unchanged.
      if (phi.negp) List(info1.add_sucfmainfo(afin))
      else {
        // Any other left formula splits into two antecedent formulas, which get derived ids 2 and
        // 1.
        List(info1.add_antfmainfo(afin.inc_fmainfoid(2)).add_antfmainfo(afin.inc_fmainfoid(1)))
      }
    } else {
      val fins = info.sucfmainfos
      val afin = fins(pos - 1)
      val ofins = remove_element(pos, fins)
      val info1 = info.setSucfmainfos(ofins)
      // On the right, a negation moves its info into the antecedent and a disjunction yields two
      // succedent infos. Any other connective puts id 2 in the succedent and id 1 in the
      // antecedent.
      if (phi.negp) List(info1.add_antfmainfo(afin))
      else if (phi.disp) List(info1.add_sucfmainfo(afin.inc_fmainfoid(2)).add_sucfmainfo(afin.inc_fmainfoid(1)))
      else List(info1.add_sucfmainfo(afin.inc_fmainfoid(2)).add_antfmainfo(afin.inc_fmainfoid(1)))
    }
  }
  /*4 Do Nothing */

  def  update_unchanged(tree: Tree, info: Goalinfo, arg:Rulerestarg) = List(info)

  /*3 update functions for quantifier rules */
  /*a Existential quantifier left */

  def update_ex_l_rule(tree: Tree, info: Goalinfo, arg:Rulerestarg) = {
    // The info is marked and moved only for a main goal whose position lies within its main
    // formulas; otherwise the list is kept as is.
    val pos = arg.thefmaposrestarg.thepos
    val switchp = (info.goaltype == Maingoaltype && (pos <= info.antmainfmano))
    val ant_fmas = info.antfmainfos
    val new_antfmas =
      if(switchp) {
        val fmainfo = ant_fmas(pos - 1).setDontconsider(true)
        fmainfo ::remove_element(pos, ant_fmas)}
      else ant_fmas
    List(info.setAntfmainfos(new_antfmas))
    }

  /*a Universal quantifier left */
  def update_all_l_rule(tree: Tree, info: Goalinfo, arg:Rulerestarg) = {
    val pos = arg.thefmaposrestarg.thepos
    val inp = arg.thequantrestarg
    // dropp: extended terms were given and the quantified formula is to be discarded.
    val dropp = inp.extquanttermlistp && inp.discardp
    // With these fixed values, the instance's info is always the quantified formula's own info
    // marked dontconsider. It replaces the original only when dropp, and is otherwise prepended so
    // that both remain.
    val switch0p = true
    val switch1p = false
    val switchp = true
    val ant_fmas = info.antfmainfos
    val phi = tree.concl_2.ant(pos-1)
    val new_antfmas =
      if(switchp) {
        val instfmainfo0 =
          if(switch0p) ant_fmas(pos -1)
          else Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(info.maxfmaiden))
        val instfmainfo = instfmainfo0.setDontconsider(true)
        if (dropp && switch0p) instfmainfo ::remove_element(pos, ant_fmas) else instfmainfo::ant_fmas}
      else ant_fmas
    val info2 =
      // Without terms nothing is recorded; otherwise the terms are stored under "quantinst" for
      // phi.
      if(!inp.quanttermlistp && !inp.extquanttermlistp) info  //nothing to add
      else info.update_insts(inp.thequanttermlist, phi, true, false, "quantinst")
    val info3 =
      // The flags turn on only when the quantifier body is not modal (not diamond, box or strong
      // diamond).
      if (!phi.fma.diap && !phi.fma.boxp && !phi.fma.sdiap)
        info2.set_simpheupredtest_flags(Lsimpheuinfo(true,true))
      else info2
    // info3 was built from the unchanged info, so the new antecedent list is set last.
    List(info3.setAntfmainfos(new_antfmas))}

  /*a Expand lemma left */
  def update_expand_l_rule(tree: Tree, info: Goalinfo, arg:Rulerestarg) =
    // With a plain position argument the lemma formula is only marked dontconsider and moved to
    // the front.
    if(arg.fmaposrestargp) {
      val pos = arg.thefmaposrestarg.thepos
      val ant_fmainfos = info.antfmainfos
      val fmainfo =ant_fmainfos(pos - 1).setDontconsider(true)
      val new_antfmainfos = fmainfo ::remove_element(pos, ant_fmainfos)
      List(info.setAntfmainfos(new_antfmainfos))
    } else {
      val pos = arg.thefmaposrestarg.thepos
      val inp = arg.thequantrestarg
      val dropp = inp.extquanttermlistp && inp.discardp
      val ant_fmas = info.antfmainfos
      val phi = tree.concl_2.ant(pos-1)
      val new_antfmas =
        // As for the universal rule: discarding replaces the formula's info with its marked copy,
        // while keeping prepends the copy so the list grows by one.
        if (dropp) {
          val fmainfo = ant_fmas(pos - 1).setDontconsider(true)
          fmainfo::remove_element(pos, ant_fmas)
        }
        else {
           ant_fmas(pos - 1).setDontconsider(true)::ant_fmas
        }
      val info2 =
        if (!inp.quanttermlistp && !inp.extquanttermlistp) info //nothing to add
        else info.update_insts(inp.thequanttermlist, phi, true, false, "quantinst")
      // Unlike the universal rule, both flags are set regardless of the formula's form.
      val info3 = info2.set_simpheupredtest_flags(Lsimpheuinfo(true, true))

      List(info3.setAntfmainfos(new_antfmas))
    }

  /*a Existential quantifier right */

  def update_ex_r_rule(tree: Tree, info: Goalinfo, arg:Rulerestarg)  = {
    val pos = arg.thefmaposrestarg.thepos
    val inp = arg.thequantrestarg
    // Same discard rule as on the left, applied to the succedent.
    val dropp = inp.extquanttermlistp && inp.discardp
    val  info1 =
      if (dropp) {
       val fmainfo = info.sucfmainfos(pos - 1).setDontconsider(true)
        info.setSucfmainfos(fmainfo::remove_element(pos, info.sucfmainfos))
      } else {
         val fmainfo = info.sucfmainfos(pos - 1).setDontconsider(true)
         info.setSucfmainfos(fmainfo ::info.sucfmainfos)
      }
    // Instantiations are recorded against the succedent formula at pos only when terms were given.
    val info2 =
      if(!inp.quanttermlistp && !inp.extquanttermlistp) info1
      else  {
        val phi = tree.concl_2.suc(pos-1)
        info1.update_insts(inp.thequanttermlist,phi, true, false, "quantinst")
      }
    List(info2)
  }

  /*a Universal quantifier right */

  def update_all_r_rule(tree: Tree, info: Goalinfo, arg:Rulerestarg) = {
    // The marked info moves to the succedent front, and the list length stays the same.
    val pos = arg.thefmaposrestarg.thepos
    val fin = info.sucfmainfos(pos - 1)
    val new_fin = fin.setDontconsider(true)
    val new_info =
      info.setSucfmainfos(new_fin :: remove_element(pos,info.sucfmainfos))
    List(new_info)
  }

  /*a Choice rule right */

  def update_choice_r_rule(tree: Tree, info: Goalinfo, arg:Rulerestarg) = {
    // Same update as the universal right rule: the info is marked dontconsider and moved to the
    // front.
    val pos = arg.thefmaposrestarg.thepos
    val fin = info.sucfmainfos(pos - 1)
    val new_fin = fin.setDontconsider(true)
    val new_info =
      info.setSucfmainfos(new_fin :: remove_element(pos,info.sucfmainfos))
    List(new_info)
  }
  /*a Expand rule right */

  def update_expand_r_rule(tree: Tree, info: Goalinfo, arg:Rulerestarg) = {
    // Same update as the universal and choice right rules.
    val pos = arg.thefmaposrestarg.thepos
    val fin = info.sucfmainfos(pos - 1)
    val new_fin = fin.setDontconsider(true)
    val new_info =
      info.setSucfmainfos(new_fin :: remove_element(pos,info.sucfmainfos))
    List(new_info)
  }

  /*3 update functions for induction rules */
  /*4 Structural Induction */
  /*a The update function for ordinary induction. */

  def update_induction_rule(tree: Tree, info: Goalinfo, rest:Rulerestarg) = {
    // Induction via a lemma is handled as a lemma application with the induction flag.
    if (rest.lemrestargp || rest.speclemrestargp || rest.prooflemrestargp)
      update_apply_induction_lemma(tree,info,rest)
    else {
      // Every premise info starts from iinfo, which has an "induction" local heuristic entry
      // prepended.
      val iinfo =
        info.setLocalheuinfos(("induction", new Linductioninfo(true))::info.localheuinfos)
      val setfun = (ginfo:Goalinfo) => ginfo.set_simpheupredtest_flags(Lsimpheuinfo(true, false))
      // Fresh infos with ids 1, 2 and 3 for the step goal's formula, conclusion and induction
      // hypothesis.
      val fin1 = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(1))
      val fin2 = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(2))
      val ihfin = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(3))
      val iinfo0 = iinfo.copy_goalinfo(Goalinfo.default_goalinfo())
      // fin1 goes to the antecedent, fin2 to the succedent and ihfin to the antecedent end.
      // maxfmaiden becomes 4, the next id after 1–3.
      val info3a = iinfo0.add_antfmainfo(fin1).add_sucfmainfo(fin2).add_antfmainfo_end(ihfin)
                       .setIndhypinfos(List(Dummyindhypinfo))
                       .setMaxfmaiden(4)
      // The last premise is the step goal; if its first antecedent or first succedent formula is
      // propositional, the flags become (true, false).
      val phi_pl_fmap = tree.prem(tree.premno).ant.head.is_pl_fma
      val psi_pl_fmap = tree.prem(tree.premno).suc.head.is_pl_fma
      val info3 = if (phi_pl_fmap || psi_pl_fmap) setfun(info3a) else info3a
      // One premise means only the step goal (fromrule 3). Three premises also get base infos with
      // fromrule 1 and 2, built without induction hypotheses.
      if (tree.premno == 1)
        List(info3.setFromrule(3))
      else {
        val info1a = iinfo.setIndhypinfos(Nil).add_new_suc_finfo
        val info2a = iinfo.setIndhypinfos(Nil).add_new_ant_finfo
        val info1 = if (phi_pl_fmap) setfun(info1a) else info1a
        val info2 = if (psi_pl_fmap) setfun(info2a) else info2a
        List(info1.setFromrule(1), info2.setFromrule(2), info3.setFromrule(3))
      }
    }
  }

  /*4 Simple Apply-Induction Rule */
  /*a update after applying instantiated induction hypothesis */
  def update_apply_induction_rule(tree: Tree, info: Goalinfo, rest:Rulerestarg) = {
    // The hypothesis use is flagged, and its substitutions are stored under "induction
    // substitutions" with true_op as key.
    val info1a = info.setAppliedindhypp(true)
    val info1b = info1a.update_insts(rest.thetermlistrestarg, GlobalSig.true_op, true, false, "induction substitutions")
    // The new succedent info and then the new antecedent info are each marked dontconsider.
    val info2a = info1b.add_new_suc_finfo
    val info2 = info2a.subst_sucfmainfo(info2a.sucfmainfos.head.setDontconsider(true))
    val info3a = info1b.add_new_ant_finfo
    val info3 = info3a.subst_antfmainfo(info3a.antfmainfos.head.setDontconsider(true))
    // Three premises: the first two share the succedent variant and the third gets the antecedent
    // variant.
    List(info2, info2, info3)
  }

  /*3 rules for visible part induction */
  /*4 Simple weaken visible part induction */

  def update_weaken_vdinduction_rule(tree: Tree, info:Goalinfo, rest:Rulerestarg) = {
    val ihinfos = info.indhypinfos
    // The position argument here indexes the induction hypothesis list, not a sequent side.
    val new_ihinfos =remove_elements(List(rest.thefmaposrestarg.thepos), ihinfos)
    val new_info = info.setIndhypinfos(new_ihinfos)
    List(new_info)
  }

  /*4 Visible part induction */
  /*a update after normal visible  part induction (same as in ordinary induction) */

  def update_vdinduction_rule(tree: Tree, info:Goalinfo, rest:Rulerestarg) = {
    // Same construction as ordinary induction, except that the second base premise keeps a dummy
    // induction hypothesis.
    val iinfo =
      info.setLocalheuinfos(("induction", new Linductioninfo(true))::info.localheuinfos)
    val setfun = (ginfo:Goalinfo) => ginfo.set_simpheupredtest_flags(Lsimpheuinfo(true, false))
    val fin1 = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(1))
    val fin2 = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(2))
    val ihfin = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(3))
    val info3a =
      iinfo.copy_goalinfo(Goalinfo.default_goalinfo()).
        setMaxfmaiden(4).setIndhypinfos(List(Dummyindhypinfo)).
        add_sucfmainfo(fin2).add_antfmainfo(fin1).add_antfmainfo_end(ihfin)
    val phi_pl_fmap = tree.prem(tree.premno).ant.head.is_pl_fma
    val psi_pl_fmap = tree.prem(tree.premno).suc.head.is_pl_fma
    val info3 = if (phi_pl_fmap || psi_pl_fmap) setfun(info3a) else info3a
    if (tree.premno == 1)
      List(info3.setFromrule(3))
    else {
      val info1a = iinfo.setIndhypinfos(Nil).add_new_suc_finfo
      val info2a = iinfo.setIndhypinfos(List(Dummyindhypinfo)).add_new_ant_finfo
      val info1 = if (phi_pl_fmap) setfun(info1a) else info1a
      val info2 = if (psi_pl_fmap) setfun(info2a) else info2a
      List(info1.setFromrule(1), info2.setFromrule(2), info3.setFromrule(3))
    }
  }
  /*4 Apply visible part induction */
  /*a update after normal visible  part apply induction */
  def update_apply_vdinduction_rule(tree: Tree, info:Goalinfo, rest:Rulerestarg) = {
    val info1a = info.setAppliedindhypp(true)
    // lvdinfo maps a path to a list of (hypothesis, substitution list) pairs; orl supplies Nil
    // when nothing is stored yet.
    val lvdinfo = orl(info1a.get_goal_heuristic_info("apply VD ind substitutions").thelvdindinfo,
      Nil)
    val path = rest.thevdindrestpath
    val newlvdinfo =
      // If the path already has an entry, the new pair is prepended to it; when that lookup fails,
      // orl adds a new entry. For example, an empty list gives [(path, [(h, s)])].
      orl({val oldentry = assocsnd(path,lvdinfo)
           set_assoc(path, (rest.thevdindrestindhyp,rest.thevdindsubstlist)::oldentry,lvdinfo)},
           (path,List((rest.thevdindrestindhyp,rest.thevdindsubstlist)))::lvdinfo)
    val info1b = info1a.set_goal_heuristic_info ("apply VD ind substitutions", Lvdindinfo(newlvdinfo))
    val info2a = info1b.add_new_suc_finfo
    val info2 = info2a.subst_sucfmainfo(info2a.sucfmainfos.head.setDontconsider(true))
    val info3a = info1b.add_new_ant_finfo
    val info3 = info3a.subst_antfmainfo(info3a.antfmainfos.head.setDontconsider(true))

    // Same premise layout as the simple apply-induction update.
    List(info2, info2, info3)
  }

  /*3 apply lemma rules */
  /*4 Applying a proof lemmas */
  /*a apply a proof lemma */

  def update_apply_proof_lemma(tree: Tree, info:Goalinfo, rest:Rulerestarg) = {
    // A proof lemma is identified by its path, other lemmas by name, and each records
    // substitutions under its own heuristic key.
    val n = if (rest.prooflemrestargp) "" else rest.thelemrest
    val path = if (rest.prooflemrestargp) rest.thelempath else Nil
    val heuinfoname =
      if (rest.prooflemrestargp) "prooflemma substitutions" else "lemma substitutions"
    val tli = rest.thelemtermlist
    val info1 = if (rest.prooflemrestargp) Goalinfo.prooflemma_goalinfo(path)
                else Goalinfo.lemma_goalinfo(n)
    val lem = tree.prem(1)
    val indlemp = lem.remnumexpr.indlem_content
    // The lemma sequent becomes one formula: the conjunction of its antecedent implies the
    // disjunction of its succedent.
    val lemfma = Exprfuns.mkimp(FormulaFct.mk_conjunction(lem.ant), FormulaFct.mk_disjunction(lem.suc))
    val snd_prem = tree.prem(2)
    val thrd_prem = tree.prem(3)
    // Exactly three premises: the lemma, the second premise and one third premise.
    update_apply_lemma_aux(snd_prem,List(thrd_prem),info,
      info1, lem, lemfma, indlemp, tli, heuinfoname)
  }

  /*4 update after applying  a lemma  */

  def update_apply_lemma(tree: Tree, info:Goalinfo, rest:Rulerestarg) =
    // Plain lemma application without induction-lemma handling.
    info.update_apply_lemma_h(tree,rest,false)

  /*4 apply induction lemma */

  def update_apply_induction_lemma(tree: Tree, info:Goalinfo, rest:Rulerestarg) =
    // Same as update_apply_lemma, but an induction lemma's content is looked up so the aux update
    // can take its induction branch.
    info.update_apply_lemma_h(tree,rest,true)

  /*4 unfold */

  def update_unfold(tree: Tree, info:Goalinfo, rest:Rulerestarg)  = {
    val leminfos = rest.theginfosrestarg
    // The premises after the lemma premises are the unfolded main goal.
    val realpremno = tree.premno - leminfos.length
    // Only a main goal gets a new antecedent info for the unfolded definition.
    val pinfo0 = if (info.goaltype == Maingoaltype)
      info.add_new_ant_finfo else info
    val unfolded = orl(info.get_goal_heuristic_info("PLUnfold").cutfmalist,Nil)
    val ter = rest.unfoldedexpr
    // The unfolded expression is prepended to the "PLUnfold" list, which starts as Nil.
    val pinfo = pinfo0.set_goal_heuristic_info ("PLUnfold", Lcutinfo(ter::unfolded))
    // With 4 premises and 1 lemma info, the result is the lemma info followed by infos with
    // fromrule 1, 2 and 3.
    leminfos ::: List.range(1, realpremno + 1).map(n => pinfo.setFromrule(n))
  }

  /*4 update after applying  a general axiom  */

  def update_apply_axiom(tree: Tree, info:Goalinfo, rest:Rulerestarg)  =
    // The axiom premise gets a lemma goalinfo. The main premise gets a fresh antecedent info whose
    // id is maxfmaiden before the increment.
    List(Goalinfo.lemma_goalinfo(rest.thelemrest),
         info.inc_maxfmaiden.setFromrule(2).
           add_antfmainfo(Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(info.maxfmaiden))))

  /*4 update after applying  a specification axiom  */

  def update_apply_spec_axiom(tree: Tree, info:Goalinfo, rest:Rulerestarg)  = List (
  Goalinfo.speclemma_goalinfo(rest.thespeclemrestarg),
  info.inc_maxfmaiden.setFromrule(2).add_antfmainfo(Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(info.maxfmaiden))))

  /*4 update after applying  a rewrite lemma  */

  def update_apply_rewrite_lemma(tree: Tree, info:Goalinfo, rest:Rulerestarg)  = {
    // Lemma-side infos, in four cases: named lemmas (the head becomes the lemma info), names with
    // a spec lemma, ginfos with a spec lemma, or ginfos alone. Spec lemmas get a default info with
    // fromrule 1.
    val acandleminfos = if(rest.namesrestargp) rest.thenamesrestarg.tail.map(Goalinfo.localsimp_goalinfo _) ::: List(Goalinfo.lemma_goalinfo(rest.thenamesrestarg.head)) else if (rest.namesspeclemrestargp) rest.thenamesrestarg.map(Goalinfo.localsimp_goalinfo _) ::: List(Goalinfo.default_goalinfo.setFromrule(1).setGoaltypeinfo(rest.thespeclemrestarg)) else if (rest.ginfosspeclemrestargp) rest.theginfosrestarg ::: List(Goalinfo.default_goalinfo.setFromrule(1).setGoaltypeinfo(rest.thespeclemrestarg)) else rest.theginfosrestarg
    // rew_seq is the premise holding the rewrite lemma.
    val rew_seq = tree.prem(acandleminfos.length)
    // Two premises beyond the lemma infos means the rewrite has a condition premise.
    val condsp = 2 == (tree.premno - acandleminfos.length)
    val old_goal = tree.concl_2
    val new_goal = tree.prem(tree.premno)
    // A changed antecedent length on the main premise means a condition formula was added, which
    // needs a new antecedent info.
    val new_condp = old_goal.ant.length != new_goal.ant.length
    val info0 =
      (if (new_condp) info.add_new_ant_finfo else info).setFromrule(3)
    val info1 =
      // A propositional rewrite lemma keeps info0.
      if (rew_seq.suc.head.plfmap) info0
      else if (info.goaltype == Maingoaltype) {
        // The new formulas are those beyond the main formula counts, minus one for an induction
        // hypothesis. For example, 5 antecedent formulas, 3 main ones and an induction hypothesis
        // give newantno = 1.
        val newantno0 = new_goal.ant.length - info0.antmainfmano
        val newantno =
          if (info.indhypp) newantno0 - 1 else newantno0
        val newsucno = new_goal.suc.length - info0.sucmainfmano
        // A negative count shows a dialog warning and keeps info0.
        if (0 > newantno || 0 > newsucno) {
          kiv.gui.DialogFct.warn(kiv.printer.Prettyprint.lformat("Error in update-apply-rewrite-lemma: newantno: ~A~% newsucno:~A~%", newantno, newsucno))

          info0
        }
        else info0.add_new_suc_finfos(newsucno).add_new_ant_finfos(newantno)
      }
      else {
        // For goals that are not main goals, the final setters leave both formula lists empty.
        info0.add_new_suc_finfos(new_goal.suc.length).
          add_new_ant_finfos(new_goal.ant.length).setSucfmainfos(Nil).setAntfmainfos(Nil)
      }
    // The condition premise (fromrule 2) precedes the main premise and gets its own new antecedent
    // info.
    val maininfos = if (condsp) List (info.add_new_ant_finfo.setFromrule(2), info1)
                    else List (info1)
    acandleminfos ::: maininfos
  }

  /*3 apply program lemma */

  def update_apply_program_lemma(tree: Tree, info:Goalinfo, rest:Rulerestarg)  ={
    // Six fixed premise infos with fromrule 2–7; the middle three start from default goalinfos
    // with a single succedent info.
    val info1 = info.setFromrule(2) //antecendent
    val info2 = info.setFromrule(3)
    val info3 = Goalinfo.default_goalinfo.add_new_suc_finfo.setFromrule(4)
    val info4 = Goalinfo.default_goalinfo.add_new_suc_finfo.setFromrule(5)
    val info5 = Goalinfo.default_goalinfo.add_new_suc_finfo.setFromrule(6)
    val info6 = info.add_new_ant_finfo.setFromrule(7)
    val acandleminfos =
      // When no ready-made ginfos are given, a spec lemma info with fromrule 1 is appended.
      if(rest.ginfosrestargp) rest.theginfosrestarg
      else rest.theginfosrestarg :+  Goalinfo.default_goalinfo.setFromrule(1).setGoaltypeinfo(rest.thespeclemrestarg)
    acandleminfos ++ List(info1, info2, info3, info4, info5, info6)
  }

  /*3 apply elim lemma */

  def update_apply_elim_lemma(tree: Tree, info:Goalinfo, rest:Rulerestarg) = {
    // Condition premise present: three premises, or two when the lemma is a spec lemma, which adds
    // no lemma info.
    val condsp = ((3 == tree.premno) || ((2 == tree.premno) && rest.speclemrestargp))
    val infos1 =
      if(rest.lemrestargp) List(Goalinfo.lemma_goalinfo(rest.thelemrest)) else Nil
    val info2 = info.add_new_suc_finfo
    val info3a = info.add_new_ant_finfo
    val tli_of_su =
      if(rest.lemrestargp) rest.thelemtermlist else
        if(rest.speclemrestargp) rest.thespeclemrestarg.pllemmagtisulist.sutermlist else Nil
    // Introduced variables are the variables of the substitution terms that are not free in the
    // conclusion.
    val vars =
          detdifference_eq(vars_exprlist(tli_of_su),tree.concl_2.free)
    // Recorded instantiations that mention these variables are dropped from the premise info.
    val info3  = info3a.remove_substs_for_introduced_vars(vars)
    val new_infos =
      // An empty rest argument yields a single info; otherwise the lemma info, an optional
      // condition info (fromrule 1) and the main info (fromrule 2).
      if (rest.emptyrestargp) List(info3.setFromrule(1))
      else if (condsp) { infos1 ::: List(info2.setFromrule(1),info3.setFromrule(2)) }
      else  infos1 ::: List( info3.setFromrule(2))
    new_infos
  }

  /*4 Structural Induction Rule */
  /*a The update function for structural induction. */

  def update_structural_induction(tree: Tree,info: Goalinfo,rest:Rulerestarg)  ={
    // Each premise gets a fresh main info sized to its own antecedent and succedent, flagged as
    // having applied the hypothesis.
    def mapfun(seq:Seq) = {
      val fmas_l = seq.ant
      val fmas_r = seq.suc
      val goalinfo = GoalinfoFct.init_new_maininfo(fmas_l.length,0,fmas_r.length).setAppliedindhypp(true)
      goalinfo.setLocalheuinfos(
      ("induction", new Linductioninfo(true))::info.localheuinfos)
    }
    tree.prems.map(mapfun)
  }

  /*4 Substitution of an equation */

  def update_subst_equation(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    val fma_pos = rest.thefmaposrestarg
    val pos = fma_pos.thepos
    // Position 0 means the equation stays in the sequent; otherwise its info is removed.
    val kept_fma = pos == 0
    val leminfos =
      if (rest.namesfmaposrestargp) rest.thenamesrestarg.map(Goalinfo.localsimp_goalinfo _)
      else rest.theginfosrestarg
    // Removing the equation turns both flags on; keeping it leaves the first flag as it was and
    // clears the second.
    val info0 = info.set_simpheupredtest_flags(Lsimpheuinfo(!kept_fma || info.get_simpheuflag_goalinfo, !kept_fma))
    val info2 =
      if (kept_fma) info0
      else orl({
        val oldstatevars = info0.get_goal_heuristic_info("oldstatevars").oldstatevars
        val equ = Equation.subst_equation_get_eq(tree.concl_2, fma_pos)
        if (!equ.equp)
          throw Typeerror(List("Internal error in update_apply_equation: No equation"))
        val lhs_varp = if (equ.negp) equ.fma.xovp else equ.term1.xovp
        if (lhs_varp) {
          // a substituted variable is no longer an old state variable
          val rmoldstatevars = remove(equ.term1.asInstanceOf[Xov], oldstatevars)
          info0.set_goal_heuristic_info("oldstatevars", Oldstatevarsinfo(rmoldstatevars))
        } else fail
      }, info0)
    val new_info =
      if (kept_fma) info2
      else if (fma_pos.theloc.leftlocp) {
        val new_il = FormulaFct.remove_fmas(info.antfmainfos, Leftloc, List(fma_pos))
        info2.setAntfmainfos(new_il)
      } else {
        val new_il = FormulaFct.remove_fmas(info.sucfmainfos, Rightloc, List(fma_pos))
        info2.setSucfmainfos(new_il)
      }
    // Lemma infos come first, and the main info last.
    leminfos :+ new_info
  }

  /*4 apply a specification lemma */

  def update_apply_spec_lemma(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    // Same as update_apply_proof_lemma, with a spec lemma info and substitution terms taken from
    // the spec lemma.
    val info1 = Goalinfo.speclemma_goalinfo(rest.thespeclemrestarg)
    val lem = tree.prem(1)
    var lemfma = Exprfuns.mkimp(FormulaFct.mk_conjunction(lem.ant), FormulaFct.mk_disjunction(lem.suc))
    val tli = rest.thespeclemrestarg.pllemmagtisulist.sutermlist
    val heuinfoname = "lemma substitutions"
    val indlemp = lem.remnumexpr.indlem_content
    lemfma = Exprfuns.mkimp(FormulaFct.mk_conjunction(lem.ant), FormulaFct.mk_disjunction(lem.suc))
    val snd_prem = tree.prem(2)
    val thrd_prem = tree.prem(3)
    update_apply_lemma_aux(snd_prem, List(thrd_prem), info, info1, lem, lemfma, indlemp,
      tli, heuinfoname)
  }

  /*3 procedure calls */

  def update_call_left(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    // head needs update_pl_fmas to return a value, so the tree must have premises.
    val info1a = info.update_pl_fmas(tree).head
    val fma_pos = rest.scargpos
    val pos = fma_pos.thepos
    // The call formula's info moves to the antecedent front, which adjust_call_left_info relies on
    // because it edits the head.
    val info1 = info1a.update_switch_left(fma_pos)
    val phi = tree.concl_2.ant(pos - 1)
    // The called procedure is read from the formula's leading statement.
    val phiprog = phi.leading_seq_stm_phi
    val n = phiprog.proc
    val new_info = info1.adjust_call_left_info(n, Callrestarg(rest.scargrec, rest.scargval))
    // Each premise after the first shares the switched info without call bookkeeping.
    val restginfos = (2 to tree.premno).map(prem => info1).toList
    List(new_info) ::: restginfos
  }

  def update_call_right(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    // Succedent counterpart: the call formula's info is moved to the succedent front before its
    // call infos are adjusted.
    val info1a = info.update_pl_fmas(tree).head
    val fma_pos = rest.scargpos
    val pos = fma_pos.thepos
    val phi = tree.concl_2.suc(pos - 1)
    val info1 = info1a.update_switch_right(fma_pos)
    val phiprog = phi.leading_seq_stm_phi
    val n = phiprog.proc
    val new_info = info1.adjust_call_right_info(n, Callrestarg(rest.scargrec, rest.scargval))
    val delta_info = if (phi.boxp) Nil else List(info1)
    val restginfos = (2 to tree.premno).map(prem => info1).toList
    // The first premise holds the call bookkeeping, and the others get the switched info.
    new_info :: restginfos
  }

  def update_execute_call_rule(tree: Tree, info0: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    // A single premise means there is no extra side premise before the program premises.
    val simple_exec = tree.premno == 1
    val pos_list = rest.thefmaposlistrestarg
    // rotate_fmaposlist reorders both info lists for the given positions and returns (antecedent,
    // succedent).
    val ant_suc = rotate_fmaposlist(pos_list, info0.antfmainfos, info0.sucfmainfos)
    val info = info0.setSucfmainfos(ant_suc._2).setAntfmainfos(ant_suc._1)
    // info1 keeps the succedent and has no antecedent infos; it is used for the extra first
    // premise.
    val info1 = info.setSucfmainfos(ant_suc._2).del_antfmainfos
    val old_seq = tree.concl_2
    val new_seq = if (simple_exec) tree.prem(1) else tree.prem(2)
    // Execution may add 0–2 antecedent formulas; any other change breaks with an error.
    val addsplits = new_seq.ant.length - old_seq.ant.length
    val prog_prems = if (simple_exec) 1 else tree.premno - 1
    if (0 > addsplits)
      breakany("execute call decreased length of antecedent")
    if (2 < addsplits)
      breakany("execute call increased length of antecedent by more than 2")
    // With no new formulas, every program premise gets the rotated info.
    if (0 == addsplits)
      (if (simple_exec) Nil else List(info1)) ::: List.fill(prog_prems)(info)
    else {
      // New formulas derive ids 2 and 1 from the first antecedent info. For addsplits = 1, fin2 ::
      // fin1 replace that first info (one net new); for 2, the first info is kept (two net new).
      val the_fin = info.antfmainfos.head
      val fin1 = the_fin.inc_fmainfoid(1)
      val fin2 = the_fin.inc_fmainfoid(2)
      val newfins = fin2 :: fin1 :: (if (2 == addsplits) info.antfmainfos else info.antfmainfos.tail)
      val info2 = info.setAntfmainfos(newfins)
      (if (simple_exec) Nil else List(info1)) ::: List.fill(prog_prems)(info2)
    }
  }

  def update_exec_while_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    val pos_list = rest.thefmaposlistrestarg
    // All premises get the rotated infos; there are one or two of them.
    val ant_suc = rotate_fmaposlist(pos_list, info.antfmainfos, info.sucfmainfos)
    val info1 = info.setSucfmainfos(ant_suc._2).setAntfmainfos(ant_suc._1)
    if (tree.prems.length == 1) List(info1) else List(info1, info1)
  }

  def update_contract_call_l_rule(tree: Tree, infox: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    val pos_list = rest.thefmaposlistrestarg
    // Rotation brings the contracted formula's info to the antecedent front, and the tail drops
    // it.
    val (antinfos, sucinfos) = rotate_fmaposlist(pos_list, infox.antfmainfos, infox.sucfmainfos)
    val info = infox.copy(sucfmainfos = sucinfos, antfmainfos = antinfos.tail)
    if (tree.premno == 1) List(info)
    else List(infox.copy(sucfmainfos = antinfos.tail.head :: sucinfos, antfmainfos = antinfos.tail.tail),
              info)
  }

  def update_contract_call_r_rule(tree: Tree, info0: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    // On the right, the contracted formula's info is the succedent head, and the tail drops it.
    val pos_list = rest.thefmaposlistrestarg
    val (antinfos, sucinfos) = rotate_fmaposlist(pos_list, info0.antfmainfos, info0.sucfmainfos)
    val info = info0.copy(sucfmainfos = sucinfos.tail, antfmainfos = antinfos)
    if (tree.premno == 1) List(info) else List(info, info)
  }

  /*3 assignments */

  def update_assign_l_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    // The shared assignment update with the antecedent flag set.
    info.update_assign(tree, rest, true)

  def update_assign_r_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    // Succedent counterpart of update_assign_l_rule, differing only in the flag.
    info.update_assign(tree, rest, false)

  /*3 split rules */

  def update_split_l_rule_old(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    // The split formula's info gives derived ids 2 and 1, which replace it at the antecedent
    // front.
    val pos = rest.thefmaposrestarg.thepos
    val old_finfo = info.antfmainfos(pos - 1)
    val fin1 = old_finfo.inc_fmainfoid(2)
    val fin2 = old_finfo.inc_fmainfoid(1)
    val remfins = remove_element(pos, info.antfmainfos)
    val newfins = fin1 :: fin2 :: remfins
    val info0 = info.setAntfmainfos(newfins)
    // One premise means the program part is a diamond or box without an extra branch.
    val dia_or_box = 1 == tree.premno
    val new_seq = tree.prem(if (dia_or_box) 1 else 2)
    val setfun = (y: Expr) => !y.boxp && !y.diap && !y.sdiap
    // Flags come from the first antecedent formula of the program premise: on when it is not
    // modal.
    val x = setfun(new_seq.ant.head)
    val info1 = info0.set_simpheupredtest_flags(Lsimpheuinfo(x || info.get_simpheuflag_goalinfo, x))
    // info3 keeps only the id-1 info in place of the split formula.
    val info2 = info.setAntfmainfos(fin2 :: remfins)
    val setfun1 = (y: Expr) => !y.boxp && !y.diap && !y.sdiap
    val x1 = setfun1(new_seq.ant.head)
    val info3 = info2.set_simpheupredtest_flags(Lsimpheuinfo(x1 || info.get_simpheuflag_goalinfo, x1))
    // A box formula yields an extra first premise with the id-1 info moved to the succedent; it
    // has 2 or 3 premises overall.
    if (tree.concl_2.ant(pos - 1).boxp) {
      val term_prem = info.add_sucfmainfo(fin2).setAntfmainfos(remfins).setFromrule(1)
      if (tree.prems.length == 2) List(term_prem, info1.setFromrule(2))
      else List(term_prem, info1.setFromrule(2), info3.setFromrule(3))
    } else {
      if (tree.prems.length == 1) List(info1.setFromrule(2))
      else List(info1.setFromrule(2), info3.setFromrule(3))
    }
  }

  def update_split_r_rule_old(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    val pos = rest.thefmaposrestarg.thepos
    // The succedent info yields id 2, which replaces it, and id 1, which goes into the antecedent.
    val old_finfo = info.sucfmainfos(pos - 1)
    val fin1 = old_finfo.inc_fmainfoid(2)
    val fin2 = old_finfo.inc_fmainfoid(1)
    val restfins = remove_element(pos, info.sucfmainfos)
    val newfins = fin1 :: restfins
    val info2 = info.setSucfmainfos(newfins).add_antfmainfo(fin2)
    val dia_or_box = tree.premno == 2
    // With two premises, the first one gets only the id-1 info at the succedent front.
    if (dia_or_box) List(info.setSucfmainfos(fin2 :: restfins).setFromrule(1), info2.setFromrule(2))
    else List(info2.setFromrule(2))
  }

  /*3 invariant rules */

  def update_inv_r_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    // The invariant gets a fresh info that replaces a succedent info in the first premise and
    // joins the antecedent in the second and third.
    val info0 = info.rotate_info(List(rest.thefmaposrestarg))
    val inv_info = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(info0.maxfmaiden))
    val newinfo = info0.inc_maxfmaiden
    val info1 = newinfo.subst_sucfmainfo(inv_info)
    val info2 = info1.add_antfmainfo(inv_info)
    List(info1, info2, info2)
  }

  def update_dl_inv_r_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    val info0 = info.rotate_info(List(rest.thefmaposrestarg))
    val inv_info = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(info0.maxfmaiden))
    val newinfo = info0.inc_maxfmaiden
    val info1 = newinfo.subst_sucfmainfo(inv_info)
    val info2 = info1.add_antfmainfo(inv_info)
    // With more than two premises, a third info has the invariant only in the antecedent; premises
    // 4 onward get default infos with one succedent info and fromrule set to their number.
    if (tree.premno == 2) List(info1, info2)
    else {
      val info3 = newinfo.add_antfmainfo(inv_info)
      val restginfos = (4 to tree.premno).map(prem =>
        Goalinfo.default_goalinfo.setFromrule(prem).setSucfmainfos(List(Fmainfo.default_fmainfo(true)))).toList
      info1 :: info2 :: info3 :: restginfos
    }
  }

  def update_tlwhile_l_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    val info1 = info.rotate_info(List(rest.thefmaposrestarg))
    // The second premise drops the principal's info and gets a fresh succedent info using the
    // pre-increment id.
    val info2d = info.del_fmainfo(rest.thefmaposrestarg)
    val exv_info = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(info.maxfmaiden))
    val info2 = info2d.inc_maxfmaiden.add_sucfmainfo(exv_info)
    // The third premise keeps only the principal's info in the antecedent and the fresh info in
    // the succedent, with no induction hypotheses.
    val info3a = info.setAntfmainfos(List(info.antfmainfos(rest.thefmaposrestarg.thepos - 1)))
    val info3b = info3a.setSucfmainfos(List(exv_info))
    val info3 = info3b.setIndhypinfos(Nil)
    List(info1, info2, info3)
  }

  def update_establish_inv_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    val info3 = info.rotate_info(List(rest.thefmaposrestarg))
    val inv_info = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(info3.maxfmaiden))
    // After rotation, the first premise drops the first antecedent info and proves the invariant
    // in the succedent.
    val info1a = info3.del_fmainfo(Fmapos(Leftloc, 1))
    val info1 = info1a.add_sucfmainfo(inv_info)
    val info2 = info3.add_sucfmainfo(inv_info)
    List(info1, info2, info3)
  }

  def update_establish_precond_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    // The first premise adds a fresh precondition info in the succedent; the second keeps the
    // rotated info.
    val info2 = info.rotate_info(List(rest.thefmaposrestarg))
    val precond_info = Fmainfo.default_fmainfo(true).setFmaid(Fmaidentifier.new_fmaid(info2.maxfmaiden))
    val info1 = info2.add_sucfmainfo(precond_info)
    List(info1, info2)
  }

  /*3 temporal logic rules */

  def update_execute_always_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    // The formula layout of the goal is unchanged, so the info is reused.
    List(info)

  def update_execute_eventually_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    List(info)

  def update_decompose_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    // Each premise gets the same unchanged info.
    make_list(tree.premno, info)

  def update_trace_r_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    // Each trace and omega rule only rotates the principal formula's info.
    List(info.rotate_info(List(rest.thefmaposrestarg)))

  def update_trace_l_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    List(info.rotate_info(List(rest.thefmaposrestarg)))

  def update_omega_r_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    List(info.rotate_info(List(rest.thefmaposrestarg)))

  def update_omega_l_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    List(info.rotate_info(List(rest.thefmaposrestarg)))

  def update_execute_loop_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    val pos_list = rest.thefmaposlistrestarg
    // Rotating brings the loop formula's info to the antecedent front.
    val (antfis, sucfis) = rotate_fmaposlist(pos_list, info.antfmainfos, info.sucfmainfos)
    val info0 = info.setAntfmainfos(antfis).setSucfmainfos(sucfis)
    // The first premise sets both flags, and the second keeps the goal's second flag.
    val info1 = info0.set_simpheupredtest_flags(Lsimpheuinfo(true, true))
    val info2 = info0.set_simpheupredtest_flags(Lsimpheuinfo(true, info.get_simpheuflag_goalinfo))
    // The third premise drops the first antecedent info and sets both flags.
    val info3 = info.setAntfmainfos(antfis.tail).setSucfmainfos(sucfis)
      .set_simpheupredtest_flags(Lsimpheuinfo(true, true))
    List(info1, info2, info3)
  }

  def update_proc_omega_r_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    // Moves the principal info to the succedent front.
    List(info.update_switch_right(rest.thefmaposrestarg))

  def update_proc_omega_l_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] =
    // Moves the principal info to the antecedent front.
    List(info.update_switch_left(rest.thefmaposrestarg))

  def update_or_l_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    // Without a position argument, the first antecedent formula is assumed.
    val the_pos = if (rest.emptyrestargp) Fmapos(Leftloc, 1) else rest.thefmaposrestarg
    val info2 = info.rotate_info(List(the_pos))
    mk_list(tree.premno, info2)
  }

  def update_or_r_rule(tree: Tree, info: Goalinfo, rest: Rulerestarg): List[Goalinfo] = {
    // Without a position argument, the first succedent formula is assumed.
    val the_pos = if (rest.emptyrestargp) Fmapos(Rightloc, 1) else rest.thefmaposrestarg
    val info2 = info.rotate_info(List(the_pos))
    mk_list(tree.premno, info2)
  }

  /*3 auxiliary functions */

  /*a adds [[co]] to the entries of all variables in [[varli]] in the assoc list [[pali]] */
  def inc_cut_quant[A,B](phi:A, co:B, varli:List[A], pali:List[(A,List[B])]) :
  List[(A,List[B])] = {
    // If phi is not yet a key, each variable gets [co]. Otherwise each variable's new entry is co
    // prepended to phi's list, placed before phi's entry, which stays. For example, phi -> [a]
    // with vars [v] gives v -> [co, a] and phi -> [a].
    if(pali.isEmpty) varli.map(avar => (avar,List(co)))
    else if(pali.head._1 == phi) varli.map(avar =>
      (avar,co::pali.head._2)) ::: pali
    else pali.head :: inc_cut_quant(phi, co, varli, pali.tail)}

  def update_apply_lemma_aux[A, B](snd_prem: Seq, thrd_prems: List[Seq], info: Goalinfo, info1: Goalinfo,
                                   lem: A, lemfma: Expr, indlemp: Option[B], tli: List[Expr],
                                   heuinfoname: String): List[Goalinfo] = {
    // An induction lemma keeps a second premise with its new succedent info marked dontconsider
    // and both flags on.
    if (indlemp.isDefined) {
      val info2a = info.add_new_suc_finfo
      val fin2a = info2a.sucfmainfos.head.setDontconsider(true)
      val xinfo2 = info2a.subst_sucfmainfo(fin2a).set_simpheupredtest_flags(Lsimpheuinfo(true, true))
      val info2 = xinfo2.update_insts(tli, lemfma, true, false, heuinfoname)
      val dl_no_left = 0
      val pl_no = 0
      val dl_no_right = 1
      // The remaining premises start from a fresh main info with one succedent formula, second
      // flag off; each gets fromrule 3, 4, and so on.
      val info3a = GoalinfoFct.init_new_maininfo(dl_no_left, pl_no, dl_no_right)
      val xinfo3 = info.copy_goalinfo(info3a).set_simpheupredtest_flags(Lsimpheuinfo(true, false))
      val info3 = xinfo3.update_insts(tli, lemfma, true, false, heuinfoname)
      val infos3 = (0 until thrd_prems.length).toList.map(i => info3.setFromrule(3 + i))
      info1 :: info2.setFromrule(2) :: infos3
    } else {
      // An ordinary lemma needs exactly one third premise.
      if (thrd_prems.length != 1)
        throw Typeerror("Internal error in update_apply_lemma_aux: not 3 premises")
      // The second premise's new succedent info and the third premise's new antecedent info are
      // marked dontconsider, and both record the substitution terms for lemfma.
      val info2a = info.add_new_suc_finfo
      val fin2a = info2a.sucfmainfos.head.setDontconsider(true)
      val xinfo2 = info2a.subst_sucfmainfo(fin2a)
      val info2 = xinfo2.update_insts(tli, lemfma, true, false, heuinfoname)
      val info3a = info.add_new_ant_finfo
      val fin3a = info3a.antfmainfos.head.setDontconsider(true)
      val xinfo3 = info3a.subst_antfmainfo(fin3a)
      val info3 = xinfo3.update_insts(tli, lemfma, true, false, heuinfoname)
      List(info1, info2.setFromrule(2), info3.setFromrule(3))
    }
  }

  /*a position of the last formula in [[fmali]] that is not propositional */
  @tailrec
  def max_dl_pos(fmali: List[Expr], oldmax: Int, pos: Int): Int =
    // pos counts from the start value, and oldmax keeps the last non-propositional position. For
    // [pl, dl, pl] starting at pos 1 and oldmax 0, the result is 2.
    if (fmali.isEmpty) oldmax
    else if (fmali.head.is_pl_fma) max_dl_pos(fmali.tail, oldmax, pos + 1)
    else max_dl_pos(fmali.tail, pos, pos + 1)

  /*a resets the last-call flag of all call infos */
  def remove_last_call(call_infos: List[Callinfo]): List[Callinfo] =
    // Only the most recent call keeps the last-call flag, so all flags are cleared before one
    // entry is set again.
    if (call_infos.isEmpty) Nil
    else call_infos.head.copy(lastcallp = false) :: remove_last_call(call_infos.tail)

  def call_right_info_h(n: Proc, call_list: List[Callinfo], rest: Rulerestarg): List[Callinfo] =
    // A new procedure gets count 1. A known one gets its count increased, keeps its recursive
    // flag, takes the new value argument and becomes the last call. For example, count 2 becomes
    // 3.
    if (call_list.isEmpty) List(Callinfo(n, 1, rest.reccallrest, rest.valcallrest, true))
    else if (n == call_list.head.callname)
      Callinfo(call_list.head.callname, 1 + call_list.head.callno, call_list.head.recursivep,
        rest.valcallrest, true) :: call_list.tail
    else call_list.head :: call_right_info_h(n, call_list.tail, rest)

  def call_left_info_h(n: Proc, call_list: List[Callinfo], rest: Rulerestarg): List[Callinfo] =
    // Same update as call_right_info_h, used for antecedent call formulas.
    if (call_list.isEmpty) List(Callinfo(n, 1, rest.reccallrest, rest.valcallrest, true))
    else if (n == call_list.head.callname)
      Callinfo(call_list.head.callname, 1 + call_list.head.callno, call_list.head.recursivep,
        rest.valcallrest, true) :: call_list.tail
    else call_list.head :: call_left_info_h(n, call_list.tail, rest)
}
