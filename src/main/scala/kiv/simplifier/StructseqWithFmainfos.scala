/*
 * Holds a sequent split into eight lists, four on each side of the turnstile, with each formula
 * paired with its Fmainfo0, and turns it back into a Structseq or a Seq with matching info lists.
 * The set, pop and push methods return copies made by the case-class copy. The dpop, dpush and
 * dset methods instead reassign the var fields in place, so every holder of the same instance sees
 * the change. Both conversion methods drop duplicate formulas and sort the non-dl lists with
 * Structseq.exprfi_less. When the goal info flags an induction hypothesis, they also keep the last
 * antecedent dl entry apart and place it at the end of the antecedent. The companion object merges
 * two optional instances.
 */
package kiv.simplifier

import kiv.expr.{Allvars, Expr, FormulaPattern, Vars, Xov}
import kiv.printer.Prettyprint
import kiv.proof.{Fmainfo0, Goalinfo, Seq}
import kiv.util.{KivType, ListFct, Primitive}

import scala.Predef.{any2stringadd => _, _}

/**
 * The fields are vars holding immutable lists, so a copy shares the lists but has its own fields.
 * A later destructive call on either instance therefore leaves the other instance's fields
 * untouched.
 */
case class StructseqWithFmainfos(var anteqs: List[(Expr, Fmainfo0)],
                                 var antpreds: List[(Expr, Fmainfo0)],
                                 var antothers: List[(Expr, Fmainfo0)],
                                 var antdls: List[(Expr, Fmainfo0)],
                                 var suceqs: List[(Expr, Fmainfo0)],
                                 var sucpreds: List[(Expr, Fmainfo0)],
                                 var sucothers: List[(Expr, Fmainfo0)],
                                 var sucdls : List[(Expr, Fmainfo0)]) extends KivType with SimpAllEnvStructseqWithFmainfos with SimplifyAuxStructseqWithFmainfos {
  /**
   * Each group is printed comma-separated, groups are separated by ";", and the two sides surround
   * "|-". For example, a single anteq a and a single sucpred p print as "a;;; |- ;p;;".
   */
  def zpp() = Prettyprint.lformat("~{~A~^,~};~{~A~^,~};~{~A~^,~};~{~A~^,~} |- ~{~A~^,~};~{~A~^,~};~{~A~^,~};~{~A~^,~}",
    anteqfmas(), antpredfmas(), antotherfmas(), antdlfmas(), suceqfmas(), sucpredfmas(), sucotherfmas(), sucdlfmas())
  /**
   * Keeps list order and duplicates. zpp, vars and allvars build on these accessors.
   */
  def anteqfmas() = Primitive.fsts(anteqs)
  def antpredfmas() = Primitive.fsts(antpreds)
  def antotherfmas() = Primitive.fsts(antothers)
  def antdlfmas() = Primitive.fsts(antdls)
  def suceqfmas() = Primitive.fsts(suceqs)
  def sucpredfmas() = Primitive.fsts(sucpreds)
  def sucotherfmas() = Primitive.fsts(sucothers)
  def sucdlfmas() = Primitive.fsts(sucdls)
  def setAnteqs(x : List[(Expr, Fmainfo0)]) = copy(anteqs = x)
  def setAntpreds(x : List[(Expr, Fmainfo0)]) = copy(antpreds = x)
  def setAntothers(x : List[(Expr, Fmainfo0)]) = copy(antothers = x)
  def setAntdls(x : List[(Expr, Fmainfo0)]) = copy(antdls = x)
  def setSuceqs(x : List[(Expr, Fmainfo0)]) = copy(suceqs = x)
  def setSucpreds(x : List[(Expr, Fmainfo0)]) = copy(sucpreds = x)
  def setSucothers(x : List[(Expr, Fmainfo0)]) = copy(sucothers = x)
  def setSucdls(x : List[(Expr, Fmainfo0)]) =  copy(sucdls = x)

  /* destructive operations. Use with care! */
  def dpop_anteq() = {val anteq = anteqs.head; anteqs = anteqs.tail; anteq}
  def dpop_antpred() = {val antpred = antpreds.head; antpreds = antpreds.tail; antpred}
  def dpop_antother() = {val antother = antothers.head; antothers = antothers.tail; antother}
  def dpop_antdl() = {val antdl = antdls.head; antdls = antdls.tail; antdl}
  def dpop_suceq() = {val suceq = suceqs.head; suceqs = suceqs.tail; suceq}
  def dpop_sucpred() = {val sucpred = sucpreds.head; sucpreds = sucpreds.tail; sucpred}
  def dpop_sucother() = {val sucother = sucothers.head; sucothers = sucothers.tail; sucother}
  def dpop_sucdl() = {val sucdl = sucdls.head; sucdls = sucdls.tail; sucdl}

  /* functional interface. returns copy */
  def pop_anteq() = (anteqs.head, setAnteqs(anteqs.tail))
  def pop_antpred() = (antpreds.head, setAntpreds(antpreds.tail))
  def pop_antother() = (antothers.head, setAntothers(antothers.tail))
  def pop_antdl() = (antdls.head, setAntdls(antdls.tail))
  def pop_suceq() = (suceqs.head, setSuceqs(suceqs.tail))
  def pop_sucpred() = (sucpreds.head, setSucpreds(sucpreds.tail))
  def pop_sucother() = (sucothers.head, setSucothers(sucothers.tail))
  def pop_sucdl() = (sucdls.head, setSucdls(sucdls.tail))

  /**
   * Replaces the whole list in place. No dedup or sorting is applied until a conversion method
   * runs.
   */
  def dset_anteqs(new_anteqs : List[(Expr, Fmainfo0)]) = anteqs = new_anteqs
  def dset_antpreds(new_antpreds : List[(Expr, Fmainfo0)]) = antpreds = new_antpreds
  def dset_antothers(new_antothers : List[(Expr, Fmainfo0)]) = antothers = new_antothers
  def dset_antdls(new_antdls : List[(Expr, Fmainfo0)]) = antdls = new_antdls
  def dset_suceqs(new_suceqs : List[(Expr, Fmainfo0)]) = suceqs = new_suceqs
  def dset_sucpreds(new_sucpreds : List[(Expr, Fmainfo0)]) = sucpreds = new_sucpreds
  def dset_sucothers(new_sucothers : List[(Expr, Fmainfo0)]) = sucothers = new_sucothers
  def dset_sucdls(new_sucdls : List[(Expr, Fmainfo0)]) = sucdls = new_sucdls

  /* destructive operations. Use with care! */
  def dpush_anteq(new_anteq : (Expr, Fmainfo0)) = anteqs = new_anteq::anteqs
  def dpush_antpred(new_antpred : (Expr, Fmainfo0)) = antpreds = new_antpred::antpreds
  def dpush_antother(new_antother : (Expr, Fmainfo0)) = antothers = new_antother::antothers
  def dpush_antdl(new_antdl : (Expr, Fmainfo0)) = antdls = new_antdl::antdls
  def dpush_suceq(new_suceq : (Expr, Fmainfo0)) = suceqs = new_suceq::suceqs
  def dpush_sucpred(new_sucpred : (Expr, Fmainfo0)) = sucpreds = new_sucpred::sucpreds
  def dpush_sucother(new_sucother : (Expr, Fmainfo0)) = sucothers = new_sucother::sucothers
  def dpush_sucdl(new_sucdl : (Expr, Fmainfo0)) = sucdls = new_sucdl :: sucdls

  /* functional interface. returns copy */
  def push_anteq(new_anteq : (Expr, Fmainfo0)) = setAnteqs(new_anteq::anteqs)
  def push_antpred(new_antpred : (Expr, Fmainfo0)) = setAntpreds(new_antpred::antpreds)
  def push_antother(new_antother : (Expr, Fmainfo0)) = setAntothers(new_antother::antothers)
  def push_antdl(new_antdl : (Expr, Fmainfo0)) = setAntdls(new_antdl::antdls)
  def push_suceq(new_suceq : (Expr, Fmainfo0)) = setSuceqs(new_suceq::suceqs)
  def push_sucpred(new_sucpred : (Expr, Fmainfo0)) = setSucpreds(new_sucpred::sucpreds)
  def push_sucother(new_sucother : (Expr, Fmainfo0)) = setSucothers(new_sucother::sucothers)
  def push_sucdl(new_sucdl : (Expr, Fmainfo0)) = setSucdls(new_sucdl::sucdls)

  /**
   * Keeps every list's order and duplicates, unlike the two conversions below, which dedup and
   * sort.
   */
  def toStructseq = {
    new Structseq(Primitive.fsts(anteqs), Primitive.fsts(antpreds),
    			  Primitive.fsts(antothers), Primitive.fsts(antdls),
    			  Primitive.fsts(suceqs), Primitive.fsts(sucpreds),
    			  Primitive.fsts(sucothers), Primitive.fsts(sucdls))
  }

  /**
   * Returns the Structseq and the antecedent and succedent info lists. The info order depends on
   * whether dl formulas remain, as shown below.
   */
  def toStructseqAndFmainfos(ginfo : Goalinfo) : (Structseq, List[Fmainfo0], List[Fmainfo0]) = {
    //sort removing
    val anteqs0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, anteqs)
    val anteqs1 = anteqs0.sortWith(Structseq.exprfi_less)

    val antpreds0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, antpreds)
    val antpreds1 = antpreds0.sortWith(Structseq.exprfi_less)

    val antothers0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, antothers)
    val antothers1 = antothers0.sortWith(Structseq.exprfi_less)

    // With indhypp set, the last antdls entry is split off before dedup, so it survives even if it
    // repeats an earlier dl formula. An empty antdls would make init and last throw. dl lists are
    // never sorted.
    val (antdls01, ihs1) = if (ginfo.indhypp) (antdls.init, List(antdls.last)) else (antdls, Nil)
    val antdls1 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, antdls01)

    val suceqs0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, suceqs)
    val suceqs1 = suceqs0.sortWith(Structseq.exprfi_less)

    val sucpreds0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, sucpreds)
    val sucpreds1 = sucpreds0.sortWith(Structseq.exprfi_less)

    val sucothers0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, sucothers)
    val sucothers1 = sucothers0.sortWith(Structseq.exprfi_less)

    val sucdls0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, sucdls)

    //sort done
    val strseq = new Structseq(Primitive.fsts(anteqs1), Primitive.fsts(antpreds1), Primitive.fsts(antothers1), Primitive.fsts(antdls1):::Primitive.fsts(ihs1),
      Primitive.fsts(suceqs1), Primitive.fsts(sucpreds1), Primitive.fsts(sucothers1), Primitive.fsts(sucdls0))
    val (antfinfos, sucfinfos) = {
      	// With no dl formulas, the infos follow the Structseq's own groups, with the hypothesis
      	// info last in the antecedent. Otherwise, succedent eq and pred infos are listed within
      	// the antecedent. This matches the layout that toSeqAndGoalinfo gives its Seq.
      	if (antdls1.isEmpty && sucdls0.isEmpty) {

      		val antfinfos = Primitive.snds(anteqs1) ::: Primitive.snds(antpreds1) ::: Primitive.snds(antothers1) ::: Primitive.snds(ihs1)
      		val sucfinfos = Primitive.snds(suceqs1) ::: Primitive.snds(sucpreds1) ::: Primitive.snds(sucothers1)
      		(antfinfos, sucfinfos)
      	}
      	else {
           val antfinfos = Primitive.snds(antdls1) ::: Primitive.snds(anteqs1) ::: Primitive.snds(suceqs1) ::: Primitive.snds(antpreds1) ::: Primitive.snds(sucpreds1) ::: Primitive.snds(antothers1) ::: Primitive.snds(ihs1)
      	   val sucfinfos = Primitive.snds(sucdls0) ::: Primitive.snds(sucothers1)
      	   (antfinfos, sucfinfos)
      	}
    }

    (strseq,antfinfos, sucfinfos)
  }

  /**
   * Flattens everything into one Seq. Succedent eqs and preds move to the antecedent wrapped in
   * Neg. The returned Goalinfo carries infos that line up with the new formulas position by
   * position.
   */
  def toSeqAndGoalinfo(ginfo : Goalinfo, negate : Boolean) : (Seq, Goalinfo) = {

    val anteqs0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, anteqs)
    val anteqs1 = anteqs0.sortWith(Structseq.exprfi_less)

    val antpreds0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, antpreds)
    val antpreds1 = antpreds0.sortWith(Structseq.exprfi_less)

    val antothers0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, antothers)
    val antothers1 = antothers0.sortWith(Structseq.exprfi_less)

    val antdls0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, antdls)
    // Here the split comes after dedup. init drops the last deduplicated entry, while the
    // hypothesis is read from the last entry of the undeduplicated antdls.
    val (antdls1, ihs1) = if (ginfo.indhypp) (antdls0.init, List(antdls.last)) else (antdls0, Nil)

    val suceqs0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, suceqs)
    val suceqs1 = suceqs0.sortWith(Structseq.exprfi_less)

    val sucpreds0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, sucpreds)
    val sucpreds1 = sucpreds0.sortWith(Structseq.exprfi_less)

    val sucothers0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, sucothers)
    val sucothers1 = sucothers0.sortWith(Structseq.exprfi_less)

    val sucdls0 = ListFct.remove_duplicates_if((x: (Expr, Fmainfo0), y: (Expr, Fmainfo0)) => x._1==y._1, sucdls)
    val sucdls1 = sucdls0

    // Antecedent order is dls, eqs, negated succedent eqs, preds, negated succedent preds, others,
    // then the hypothesis. For example, anteq a with suceq b yields antecedent [a, Neg(b)].
    val antfi = antdls1 ::: anteqs1 ::: suceqs1.map{case (e, f) => (FormulaPattern.Neg(e), f)} ::: antpreds1 ::: sucpreds1.map{case (e, f) => (FormulaPattern.Neg(e), f)} ::: antothers1 ::: ihs1
    val sucfi = sucdls1 ::: sucothers1

    val new_seq = new Seq(Primitive.fsts(antfi),Primitive.fsts(sucfi))
    val antfinfos = Primitive.snds(antfi)
    val sucfinfos = Primitive.snds(sucfi)

    // Both info lists are replaced wholesale. Each index matches the formula at the same index in
    // new_seq.
    val new_ginfo = ginfo.setAntfmainfos(antfinfos).setSucfmainfos(sucfinfos)
    (new_seq, new_ginfo)
  }

  /**
   * Collects over all eight formula lists in accessor order, antecedent groups first.
   */
  def vars = Vars.vars_exprlist(anteqfmas:::antpredfmas:::antotherfmas:::antdlfmas:::suceqfmas:::sucpredfmas:::sucotherfmas:::sucdlfmas)
  def allvars = Allvars.allvars_exprlist(anteqfmas:::antpredfmas:::antotherfmas:::antdlfmas:::suceqfmas:::sucpredfmas:::sucotherfmas:::sucdlfmas)

}

object StructseqWithFmainfos {
  /**
   * Returns None if either argument is None. Otherwise it returns the result of the first
   * instance's structseqWithFmainfos_union with the second.
   */
  def oknewstrseq_union(okstrseq1 : Option[StructseqWithFmainfos], okstrseq2 : Option[StructseqWithFmainfos]) : Option[StructseqWithFmainfos] = {
    (okstrseq1, okstrseq2) match {
      case (None, _) | (_, None) => None
      case (Some(strseq1), Some(strseq2)) => Some(strseq1.structseqWithFmainfos_union(strseq2))
    }
  }
}
