/*
 * Prepares temporal sequents by splitting on whether the current step is the last one. Each
 * formula is wrapped with Laststep or its negation and prepared on its own, then the sequent is
 * rebuilt with that condition added to the antecedent, and the used simplifier rules are merged.
 * The CNF step applies this split to every sequent paired with its goal info.
 */
package kiv.tl

import kiv.util.{Hashval, Primitive}
import kiv.expr._
import kiv.proof._
import kiv.simplifier.Csimprule
import kiv.proofreuse.Fmaidentifier.new_fmaid
import Boolbot._
import PrepareLastfma._
import PrepareNotlastfma._
import PrepareFma._
import Exprfuns.mkneg
import Fmainfo.default_fmainfo
import SeqStepLast.{seq_lst_app, seq_stp_app}
import OperatorFct._
import TreeConstrs._
import StrategyFct._
import CalcDnfCnf._

object PrepareToplevel {

  def prepare_last_seq_and_step[A](sq : Seq, tlst : Tlstate[A]) : Tlstate[Seq] = {
    val tlst_antlist = for (phi<-sq.ant) yield prepare_last(tlst.setSt_obj(Tlseq(Laststep, phi)))
    // Succedent formulas go through state_invert before preparation; antecedent formulas do not.
    val tlst_suclist = for (phi<-sq.suc) yield prepare_last(state_invert(tlst.setSt_obj(Tlseq(Laststep, phi))))
    val usedrules = (tlst_antlist:::tlst_suclist).foldLeft(List[Csimprule]())((us, t) => Primitive.detunion(us, t.st_used))
    val newant0 = tlst_antlist.map(_.st_obj.tlseq_expr)
    val newsuc = tlst_suclist.map(_.st_obj.tlseq_expr)
    // For an induction-hypothesis goal the last antecedent formula stays last, so [a, h] becomes
    // [a, Laststep, h]; otherwise it becomes [a, h, Laststep].
    val newant = if (tlst.st_infos.head.indhypp) newant0.init :+ Laststep :+ newant0.last else newant0 :+ Laststep
    val resseq = mkseq(newant, newsuc)
    val prepst = tlst.setSt_obj(resseq).setSt_used(usedrules)
    seq_lst_app(resseq.ant, resseq.suc, prepst)
  }

  def prepare_notlast_seq_and_step[A](sq : Seq, tlst : Tlstate[A]) : Tlstate[Seq] = {
    val tlst_antlist = for (phi<-sq.ant) yield prepare_notlast(tlst.setSt_obj(Tlseq(mkneg(Laststep), phi)))
    val tlst_suclist = for (phi<-sq.suc) yield prepare_notlast(state_invert(tlst.setSt_obj(Tlseq(mkneg(Laststep), phi))))
    val usedrules = (tlst_antlist:::tlst_suclist).foldLeft(List[Csimprule]())((us, t) => Primitive.detunion(us, t.st_used))
    val newant0 = tlst_antlist.map(_.st_obj.tlseq_expr)
    val newsuc = tlst_suclist.map(_.st_obj.tlseq_expr)
    val newant = if (tlst.st_infos.head.indhypp) newant0.init :+ mkneg(Laststep) :+ newant0.last else newant0 :+ mkneg(Laststep)
    val resseq = mkseq(newant, newsuc)
    val prepst = tlst.setSt_obj(resseq).setSt_used(usedrules)
    seq_stp_app(resseq.ant, resseq.suc, prepst)
  }

  def prepare_split_last_notlast_seq_and_step[A](sq : Seq,
   gi : Goalinfo, tlst : Tlstate[A]) : List[Tlstate[Seq]] = {
    // The new formula info gets a fresh id and sits at the same position where the step formula
    // will be inserted, keeping infos aligned with antecedent formulas.
    val newfin = default_fmainfo(true).setFmaid(new_fmaid(gi.maxfmaiden))
    val antfinfos = gi.antfmainfos
    val tlst1 = tlst.setSt_infos(List(if (gi.indhypp) gi.setAntfmainfos(antfinfos.init :+ newfin :+ antfinfos.last)
		else gi.setAntfmainfos(antfinfos :+ newfin)))
    val hasstepsp = sq.seq_stepsp
    // If the second flag of seq_stepsp holds, the not-last case is dropped; if the first holds,
    // the last case is dropped; with neither, two goals result, last case first.
    val trueres = if (hasstepsp._2) List[Tlstate[Seq]]()
                  else List(prepare_notlast_seq_and_step(sq, tlst1))
    val falseres = if (hasstepsp._1) List[Tlstate[Seq]]()
                   else List(prepare_last_seq_and_step(sq, tlst1))
    falseres:::trueres
  }

  def seq_calc_cnf_once_fun(tlst : Tlstate[List[Seq]]) : Tlstate[List[Seq]] = 
   {
    val seqli = tlst.st_obj
    val ginfos = tlst.st_infos
    
    // Sequents and goal infos are paired by position; the infos, sequents and merged used rules of
    // all resulting states form the new state.
    val rtlst_list = Primitive.FlatMap2((seq : Seq, ginf : Goalinfo) =>
		     prepare_split_last_notlast_seq_and_step(seq, ginf, tlst)
		    ,seqli, ginfos)
    tlst.setSt_infos(Primitive.FlatMap((x: Tlstate[Seq]) => x.st_infos, rtlst_list)).
    setSt_obj(rtlst_list.map(_.st_obj)).
    setSt_used(rtlst_list.foldLeft(List[Csimprule]())((us, t) => Primitive.detunion(us, t.st_used)))
    }

  def tl_calculate_normalform_fun(x0 : Tlstate[Tlseq]) : Tlstate[Tlseq] =
    calc_dnf_handle_fun_tlseq(tlst =>
			      { val tlsq = tlst.st_obj
				val env = tlsq.tlseq_env
				val expr = tlsq.tlseq_expr
				// The antecedent flag is used when computing a DNF, the succedent flag otherwise;
				// a definite false or true picks a single preparation, anything else uses the
				// general prepare.
				val hasstepsp = if (tlst.st_dnfp) env.fma_steps_antp 
						else env.fma_steps_sucp
				if (hasstepsp == falsebot) prepare_last(tlst) else
				if (hasstepsp == truebot) prepare_notlast(tlst) else
				prepare(tlst) },
			      x0)  

  
  val tl_calculate_normalform : Tlrule[Tlseq, Tlseq] =
    rulefun_to_rule(Hashval.hashval_none, "normal form", tlst => tl_calculate_normalform_fun(tlst))

}
