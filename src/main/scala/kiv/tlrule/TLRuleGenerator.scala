/*
 * Turns the output of a temporal-logic rule function into a proof-tree result. gen_tlrule_arg
 * takes the formula at the argument's position and passes it, with the rest of the sequent and the
 * goal info, to the supplied modify function. The returned TlRuleResult goes to one of two
 * builders, chosen by the shared mutable oldversion flag. Each builder puts every premise formula
 * back on the side it came from and gives it a goal info, optionally steps it, checks all premises
 * against their infos, merges simplifier rules into the test result and builds the tree.
 * generic_update_fun_with_step is a separate goal-info update for stepping rules.
 */
package kiv.tlrule

import kiv.expr.{Expr, Xov}
import kiv.heuristic.Oldstatevarsinfo
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Seq, Text, Tree, TreeConstrs}
import kiv.rule._
import kiv.simplifier.Csimprule
import kiv.tl.{Decompose, TLToplevel, Tlstate}
import kiv.util.Basicfuns.orl
import kiv.util.Primitive.{Map3, detunion_eq, fsts, snds}

object TLRuleGenerator {

  /**
   * One premise to build. premexpr is put at the front of the side the selected formula came from.
   * dostep runs a symbolic step on the premise. dropmain builds it on the reduced context
   * restplseq instead of the full rest. Any oldstatevarsToAdd are united into the "oldstatevars"
   * heuristic info.
   */
  case class TLPremise(premexpr: Expr, dostep: Boolean, dropmain: Boolean, oldstatevarsToAdd : List[Xov] = List())
  /**
   * simprules are appended to the rule's Simplifierresult, and additionalPremises are added to the
   * tree with their goal infos unchanged.
   */
  case class TlRuleResult(premises : List[TLPremise], simprules: List[Csimprule] = List(), additionalPremises : List[(Seq, Goalinfo)] = List()) {}

  /**
   * Global switch read on every call of gen_tlrule_arg; true selects
   * calc_ruleresult_from_tlruleresult_old.
   */
  var oldversion : Boolean = false

  /**
   * Curried so that a rule can be fixed by name, modify function and newplgoals, leaving the usual
   * rule signature over sequent, goal info, test result, devinfo and argument.
   */
  def gen_tlrule_arg(rulename: String, modifyfun : (Expr,  Seq, Goalinfo, Devinfo) => TlRuleResult, newplgoals: Boolean)
                    (seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, arg : Rulearg) : Ruleresult =
    {val fpos = arg.thefmapos
      val leftp = fpos.theloc.leftlocp
      val phi = seq.select_fpos(fpos)
      val restseq = seq.remove_fpos(fpos)
      // The builders drop the head of fmainfos on the selected side as the info of the removed
      // formula, so this rotated info must have it there.
      val nonsteptlinfo = goalinfo.rotate_fmapos(fpos)
      val tlruleres = modifyfun(phi,restseq, nonsteptlinfo, devinfo)
      val sysoptions = devinfo.devinfosysinfo.sysoptions
      if (oldversion)
        calc_ruleresult_from_tlruleresult_old(rulename, tlruleres, seq, restseq, leftp, nonsteptlinfo, testres, arg, devinfo, newplgoals)
      else
        calc_ruleresult_from_tlruleresult(rulename, tlruleres, seq, restseq, leftp, nonsteptlinfo, testres, arg, devinfo, newplgoals)
 }

  def calc_ruleresult_from_tlruleresult(rulename : String, tlruleres : TlRuleResult, seq : Seq, restseq : Seq, leftp : Boolean,
                                           nonsteptlinfo : Goalinfo, testres : Testresult, arg : Rulearg, devinfo : Devinfo, newplgoals: Boolean) = {
    val TlRuleResult(newphiandstepanddiscardtls1, simprules1, additionalPremises1) = tlruleres
    val seqvars = seq.vars
    val seqallvars = seq.allvars
    // Earlier recorded oldstatevars, with List() given to orl as the fallback; premises that add
    // variables unite theirs with these.
    val prevoldstatevars = orl(nonsteptlinfo.get_goal_heuristic_info[Oldstatevarsinfo]("oldstatevars").
      oldstatevars, List())

    // Drop the head info on the selected formula's side so the infos line up with restseq.
    val (restantfinfos, restsucfinfos) =
      if (leftp) (nonsteptlinfo.antfmainfos.tail, nonsteptlinfo.sucfmainfos)
      else (nonsteptlinfo.antfmainfos, nonsteptlinfo.sucfmainfos.tail)

    // Lazy, so it is only built when some premise has dropmain. Without newplgoals it keeps just
    // the formulas satisfying plfmap, paired with their infos, and zip stops at the shorter list.
    // For example, an antecedent [a, b, c] where only b satisfies plfmap gives [b]. With
    // newplgoals, the last antecedent and its info are dropped when indhypp holds, and every
    // remaining formula is restricted.
    lazy val (restplseq, plantfinfos, plsucfinfos) = if (!newplgoals) {
      //check if this should not be "init" instead of tail.
      val antandfinfos = restseq.ant zip restantfinfos
      val sucandfinfos = restseq.suc zip restsucfinfos
      val plantandfinfos = antandfinfos.filter(_._1.plfmap)
      val plsucandfinfos = sucandfinfos.filter(_._1.plfmap)
      (Seq(fsts(plantandfinfos), fsts(plsucandfinfos)),
        snds(plantandfinfos), snds(plsucandfinfos))
    }
    else {
      val plantfinfos = if (nonsteptlinfo.indhypp) restantfinfos.init else restantfinfos
      val plsucfinfos = restsucfinfos
      val plant = (if (nonsteptlinfo.indhypp) restseq.ant.init else restseq.ant).
        map(Decompose.restrict_phi_firststep(_, true))
      val plsuc = restseq.suc.map(Decompose.restrict_phi_firststep(_, true))
      (Seq(plant, plsuc), plantfinfos, plsucfinfos)
    }

    // The head info is kept because each premise puts its new formula back at the front of that
    // side. Clearing localheuinfos means dropmain premises start with no "oldstatevars" of
    // their own.
    lazy val nonstepplinfo = nonsteptlinfo.copy(antfmainfos =
      if (leftp) nonsteptlinfo.antfmainfos.head :: plantfinfos else plantfinfos,
      sucfmainfos = if (leftp) plsucfinfos else nonsteptlinfo.sucfmainfos.head :: plsucfinfos,
      localheuinfos = Nil)

    // Lazy, so the step update runs only when some premise has dostep, and for stepplinfo only
    // when one also has dropmain.
    lazy val steptlinfo = TLToplevel.tl_calculate_step_update(nonsteptlinfo)
    lazy val stepplinfo = TLToplevel.tl_calculate_step_update(nonstepplinfo)

    val premsginfoslist =
      // Premises are handled in their given order, and each yields a list of sequents with a list
      // of infos of the same length.
      newphiandstepanddiscardtls1.map( x => {
      val TLPremise(phi, dostep, dropmain, oldstatevarsToAdd) = x
      val restsq = if (dropmain) restplseq else restseq
      val prem = if (leftp) Seq(phi :: restsq.ant, restsq.suc)
                 else Seq(restsq.ant, phi :: restsq.suc)
      // Four cases: stepped or not, on the full or on the reduced context.
      val ginfo = if (dostep) (if (dropmain) stepplinfo else steptlinfo)
                  else if (dropmain) nonstepplinfo else nonsteptlinfo
      // Only premises that add variables get a new "oldstatevars" entry; the others keep the
      // chosen info as it is.
      val ginfo1 = if (oldstatevarsToAdd.isEmpty) ginfo
                   else ginfo.set_goal_heuristic_info("oldstatevars",
                           Oldstatevarsinfo(detunion_eq(prevoldstatevars, oldstatevarsToAdd)))
      if (!dostep) (List(prem), List(ginfo1))
      else {
        // A state holding just this premise and its info; the step can return several premises or
        // none, hence the lists.
        val st = Tlstate(List(prem), 0, false,
                         Nil, Emptyarg, Nil, List(ginfo1), seqvars, seqallvars, devinfo)
        val stres = TLToplevel.tl_calculate_step_fun(st)
        (stres.st_obj, stres.st_infos)
      }
    })
    // Flattening keeps order on both sides, so premise i still pairs with info i.
    val (allprems, allginfos) = (premsginfoslist.flatMap(_._1), premsginfoslist.flatMap(_._2))
    // The result is discarded; this runs only for its effect, checking each premise against its
    // info with numbering from 1.
    Map3(Update.check_allfmainfos_goalinfo, allprems, allginfos, (1 to allprems.length).toList)
    // Simplifier rules from the rule are appended to any already used, or start a new
    // Simplifierresult.
    val newtestres = testres match {
      case Oktestres | Notestres => Simplifierresult(simprules1)
      case Simplifierresult(simpresused) => Simplifierresult(simpresused ++ simprules1)
      case _ => ???
    }
    val (additional_prems, additional_ginfos) = additionalPremises1.unzip
    // Additional premises come after the generated ones, and their infos follow in the same order.
    val tree = TreeConstrs.mkvtree(seq, allprems ++ additional_prems, Text(rulename))
    Ruleresult(rulename, tree, Refineredtype, arg, Newinfosrestarg(allginfos ++ additional_ginfos),
               newtestres)
  }

  //old code: not uniform: uses two terms to generate lists of premises.
  def calc_ruleresult_from_tlruleresult_old(rulename: String, tlruleres : TlRuleResult, seq : Seq, restseq : Seq, leftp : Boolean,
                                  nonsteptlinfo : Goalinfo, testres : Testresult, arg : Rulearg, devinfo: Devinfo, newplgoals: Boolean) = {
    val TlRuleResult(newphiandstepanddiscardtls1, simprules1, additionalPremises1) = tlruleres
    // Groups the premises by dostep, then by dropmain, giving four lists that are built
    // separately.
    val (steppednewphianddiscardtls, nonsteppednewphianddiscardtls) = newphiandstepanddiscardtls1.partition(_.dostep)
    val (steppedphisdiscardtl01 : List[TLPremise], steppedphis01: List[TLPremise]) = steppednewphianddiscardtls.partition(x => x.dropmain)
    val (nonsteppedphisdiscardtl01 : List[TLPremise], nonsteppedphis01 : List[TLPremise]) = nonsteppednewphianddiscardtls.partition(x => x.dropmain)

    val steppedphis = steppedphis01.map(_.premexpr)
    val steppedphisdiscardtl = steppedphisdiscardtl01.map(_.premexpr)
    val nonsteppedphis = nonsteppedphis01.map(_.premexpr)
    val nonsteppedphisdiscardtl = nonsteppedphisdiscardtl01.map(_.premexpr)

    val prevoldstatevars = orl(nonsteptlinfo.get_goal_heuristic_info[Oldstatevarsinfo]("oldstatevars").
      oldstatevars, List())

    // Left null when no premise steps; it is read only while mapping steppedphis01, which is then
    // empty.
    val steptlinfo = if (!steppednewphianddiscardtls.isEmpty)
      TLToplevel.tl_calculate_step_update(nonsteptlinfo) else null
    val (restantfinfos, restsucfinfos) =
      if (leftp) (nonsteptlinfo.antfmainfos.tail, nonsteptlinfo.sucfmainfos)
      else (nonsteptlinfo.antfmainfos, nonsteptlinfo.sucfmainfos.tail)

      val (restplseq, plantfinfos, plsucfinfos) = if (!newplgoals) {
        //check if this should not be "init" instead of tail.
        val antandfinfos = restseq.ant zip restantfinfos
        val sucandfinfos = restseq.suc zip restsucfinfos
        val plantandfinfos = antandfinfos.filter(_._1.plfmap)
        val plsucandfinfos = sucandfinfos.filter(_._1.plfmap)
        (Seq(fsts(plantandfinfos), fsts(plsucandfinfos)),
         snds(plantandfinfos), snds(plsucandfinfos))
      }
    else {
      val plantfinfos = if (nonsteptlinfo.indhypp) restantfinfos.init else restantfinfos
      val plsucfinfos = restsucfinfos
      val plant = (if (nonsteptlinfo.indhypp) restseq.ant.init else restseq.ant).
        map(Decompose.restrict_phi_firststep(_, true))
      val plsuc = restseq.suc.map(Decompose.restrict_phi_firststep(_, true))
      (Seq(plant, plsuc), plantfinfos, plsucfinfos)
    }

    val nonstepplinfo = nonsteptlinfo.copy(antfmainfos =
      if (leftp) nonsteptlinfo.antfmainfos.head::plantfinfos else plantfinfos,
      sucfmainfos = if (leftp) plsucfinfos else nonsteptlinfo.sucfmainfos.head :: plsucfinfos,
      localheuinfos = Nil)

    val nonsteppedtlprems = nonsteppedphis.map(phi => if (leftp) Seq(phi :: restseq.ant, restseq.suc)
                                                      else Seq(restseq.ant, phi :: restseq.suc))
    val tosteptlprems = steppedphis.map(phi => if (leftp) Seq(phi :: restseq.ant, restseq.suc)
                                               else Seq(restseq.ant, phi :: restseq.suc))

    val nonsteppedplprems = nonsteppedphisdiscardtl.map(phi => if (leftp) Seq(phi :: restplseq.ant, restplseq.suc)
                                                               else Seq(restplseq.ant, phi :: restplseq.suc))
    val tostepplprems = steppedphisdiscardtl.map(phi => if (leftp) Seq(phi :: restplseq.ant, restplseq.suc)
                                                        else Seq(restplseq.ant, phi :: restplseq.suc))

     val seqvars = seq.vars
     val seqallvars = seq.allvars

    // The reduced-context step runs once over all such premises together, each with its own info.
    val (stepplprems, stepplginfos) = if (tostepplprems.isEmpty) (List(), List())
      else {val stepplinfo = TLToplevel.tl_calculate_step_update(nonstepplinfo)
            val stepplginfos0 =
              steppedphisdiscardtl01.map(x => if (x.oldstatevarsToAdd.isEmpty)
                                        stepplinfo else
                             stepplinfo.set_goal_heuristic_info("oldstatevars",
                               Oldstatevarsinfo(detunion_eq(prevoldstatevars, x.oldstatevarsToAdd))))
            val st0 = Tlstate(tostepplprems, 0, false,
                              Nil, Emptyarg, Nil, stepplginfos0, seqvars, seqallvars, devinfo)
            val st0res = TLToplevel.tl_calculate_step_fun(st0)
            (st0res.st_obj, st0res.st_infos)
      }

    val tosteptlginfos =
      steppedphis01.map(x => if (x.oldstatevarsToAdd.isEmpty)
                            steptlinfo else
                             steptlinfo.set_goal_heuristic_info("oldstatevars",
      Oldstatevarsinfo(detunion_eq(prevoldstatevars, x.oldstatevarsToAdd))))
    // This step is run even when tosteptlprems is empty.
    val st = Tlstate(tosteptlprems, 0, false, Nil, Emptyarg, Nil, tosteptlginfos, seqvars, seqallvars, devinfo)

    val stres = TLToplevel.tl_calculate_step_fun(st)
    val steptlprems = stres.st_obj
    val steptlginfos = stres.st_infos

    val nonsteppedginfos = nonsteppedphis01.map(x => if (x.oldstatevarsToAdd.isEmpty)
      nonsteptlinfo else
      nonsteptlinfo.set_goal_heuristic_info("oldstatevars",
        Oldstatevarsinfo(detunion_eq(prevoldstatevars, x.oldstatevarsToAdd))))
    val nonsteppedplginfos = nonsteppedphisdiscardtl01.map(x => if (x.oldstatevarsToAdd.isEmpty)
      nonstepplinfo else
        nonstepplinfo.set_goal_heuristic_info("oldstatevars",
        Oldstatevarsinfo(detunion_eq(prevoldstatevars, x.oldstatevarsToAdd))))

    // The order is by group and not by input order. For example, input [stepped full-context A,
    // non-stepped reduced B] gives B first, then the step results of A.
    val allprems = nonsteppedplprems:::stepplprems:::nonsteppedtlprems:::steptlprems
    val allginfos = nonsteppedplginfos:::stepplginfos:::nonsteppedginfos:::steptlginfos

    Map3(Update.check_allfmainfos_goalinfo, allprems, allginfos, (1 to allprems.length).toList)

    val newtestres = testres match {
      case Oktestres | Notestres => Simplifierresult(simprules1)
      case Simplifierresult(simpresused) => Simplifierresult(simpresused ++ simprules1)
      case _ => ???
    }
    val (additional_prems, additional_ginfos) = additionalPremises1.unzip
    // Here the additional premises come first, unlike the new builder; infos are placed in the
    // same order.
    val tree = TreeConstrs.mkvtree(seq, additional_prems ++ allprems, Text(rulename))
    Ruleresult(rulename, tree, Refineredtype, arg, Newinfosrestarg(additional_ginfos ++ allginfos),
               newtestres)
  }

  /**
   * Sets the rule's goal count to 1 on the new infos and removes each one's "forward" heuristic
   * info; tree and info are not read.
   */
  def generic_update_fun_with_step(tree : Tree, info : Goalinfo, rest : Rulerestarg)  = {
    val ginfos = kiv.proof.GoalinfoFct.set_no_of_goals_for_rule_h(rest.newrainfos, 1)
    ginfos.map(_.remove_goal_heuristic_info("forward"))
  }


}
