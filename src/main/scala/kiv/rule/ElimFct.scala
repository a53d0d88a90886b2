/*
 * Recognises lemmas whose equivalence has the shape of an elimination rule and turns lemma-base
 * lemmas into Elimrule objects. is_elim_equiv checks the shape: the left side is a conjunction of
 * equations xi = ti, and the right side is an optionally existentially quantified conjunction
 * whose first conjunct is v = vt. The two mvtise methods take apart the same shape to get xs, ts
 * and tvars. Lemma bases build local rules from their own lemmas, while spec bases gather rules
 * from each instance base. regen_localdlelimrules then puts the fresh local rules into the system
 * data.
 */
package kiv.rule

import kiv.expr.FreeVars.free_exprlist
import kiv.expr.{Expr, Xov}
import kiv.lemmabase.{Instlemmabase, Lemmabase, Lemmainfo0, LemmainfoList, Speclemmabase}
import kiv.util.Basicfuns.el2xl
import kiv.util.Primitive.{contains_eq, detdifference_eq, detunion_eq, disjoint_eq, get_duplicates_eq, subsetp_eq}

trait ElimFctExpr{ self : Expr =>
  import self._

  /**
   * True for an application whose function is a tuple-selector operation.
   */
  def is_tuplesel = app && fct.opp && fct.rawop.tupselopp

  /**
   * True for an equation whose two sides are both applications of tuple-constructor operations.
   */
  def is_tupleeq = {
    eqp &&
    term1.app && term1.fct.opp && term1.fct.rawop.tupconstropp &&
    term2.app && term2.fct.opp && term2.fct.rawop.tupconstropp
  }

  /**
   * y holds the existential's variables, or Nil if the right side has no existential; veqt is the
   * first right conjunct v = vt and psis holds the rest.
   */
  def is_elim_equiv(prevars: List[Xov]) : Boolean = {
    if(!this.equivp) return false
    val (lsphis,rs) = (fma1.split_conjunction, fma2)
    val (y, rsphis) = (if(rs.exp) rs.vl else Nil, (if(rs.exp) rs.fma else rs).split_conjunction)
    val (veqt, psis) = (rsphis.head, rsphis.tail)
    val varspsis = free_exprlist(psis)
         /* if this is not true the optimization that we move the other assumptions too is not valid */
    if(!lsphis.forall( lsphi => lsphi.equp && lsphi.term1.xovp ) ||
         !veqt.equp || !veqt.term1.xovp || contains_eq(varspsis,veqt.term1.asInstanceOf[Xov]))
     // Rejected if any left conjunct is not an equation with a variable on the left, if veqt is
     // not v = vt with v a variable, or if v is free in psis.
     return false
    // Accepted only if v is not among vt's variables, v, y and xs hold no duplicate, and no xi
    // occurs in any ti. Each ti's variables are then checked with subsetp_eq against prevars, and
    // the variables of vt and psis against them plus y and xs.
    val varst = veqt.term2.vars
    val (xs, varsts) = (el2xl(lsphis.map(_.term1)), lsphis.map(_.term2.vars))
    val varspsist = detunion_eq(varst,varspsis)
    val yxs = detunion_eq(y,xs)
    /* If all this is true we can use the elim rule because it has the right form !!!
      {xs=t =>} ps <=> !v.v=vt&ps =>  with var cond: - v, xs not free in PreV, t - all vars from the ti are in
                                                        {v}+xs+PreV+Vars([t])-[xs] */

    return !varst.contains(veqt.term1.asInstanceOf[Xov]) && get_duplicates_eq(veqt.term1.asInstanceOf[Xov]::(y:::xs)).isEmpty &&
           disjoint_eq(xs, varsts.foldLeft(List[Xov]())( (li1,li2) => detunion_eq(li1,li2) ) ) &&
           varsts.forall( varsti => subsetp_eq(prevars,varsti) && subsetp_eq(varspsist,varsti ::: yxs) )
  }

}

trait ElimFctLemmainfo{ self : Lemmainfo0 =>
  import self._

  /**
   * If the first succedent formula is an implication, its conclusion is taken as the equivalence.
   */
  def mvtise_local_elim_lemma = {
    val seq = thelemma
    val theequiv = if(seq.suc.head.impp) seq.suc.head.fma2 else (seq.suc.head:Expr)

    val lhsofequiv = theequiv.fma1
    val xeqt_li = lhsofequiv.split_conjunction
    val v = (if(theequiv.fma2.exp) theequiv.fma2.fma else theequiv.fma2).split_conjunction.head.term1.asInstanceOf[Xov]

    val (xs, ts) = (el2xl(xeqt_li.map(_.term1)), xeqt_li.map(_.term2))
    // tvars puts v first, then the left side's variables other than v and xs.
    val tvars =  v :: detdifference_eq(lhsofequiv.vars, v::xs)

    // The local rule gets this lemma after remove_trees_h(true) and empty spec and instance names.
    new kiv.simplifier.Elimrule(LemmainfoList.toLemmainfoList(List[Lemmainfo0](this)).remove_trees_h(true).head, ts, tvars, xs,"","")
  }

  /**
   * Builds the same xs, ts and tvars as the local version, but keeps this lemmainfo and records
   * the spec and instance names.
   */
  def mvtise_elim_lemma(specna: String, instna: String) = {
    val seq = thelemma
    val theequiv = if(seq.suc.head.impp) seq.suc.head.fma2 else (seq.suc.head:Expr)

    val lhsofequiv = theequiv.fma1
    val xeqt_li = lhsofequiv.split_conjunction
    val v = (if(theequiv.fma2.exp) theequiv.fma2.fma else theequiv.fma2).split_conjunction.head.term1.asInstanceOf[Xov]

    val (xs, ts) = (el2xl(xeqt_li.map(_.term1)), xeqt_li.map(_.term2))
    val tvars =  v :: detdifference_eq(lhsofequiv.vars, v::xs)

    new kiv.simplifier.Elimrule(this, ts, tvars, xs, specna,instna)
  }
}

trait ElimFctSpeclemmabase{ self : Speclemmabase =>
  import self._

  def gen_elimrules_specbases =
      // Each instance base makes rules under this spec base's name and that instance's name, and
      // the results are joined.
      kiv.util.Primitive.FlatMap( (instlb : Instlemmabase) => 
                            instlb.instlbbase.gen_elimrules_base(speclbname,instlb.instlbname), speclbbases )
}

trait ElimFctLemmabase{ self : Lemmabase =>
  import self._

  def gen_elimrules_base(specna: String, specinst: String)  = {
    // Lemmas that are not good_as_elim_rule throw fail inside the function handed to mapremove.
    kiv.util.Primitive.mapremove( (linfo : Lemmainfo0) 
           => if (linfo.thelemma.good_as_elim_rule) linfo.mvtise_elim_lemma(specna,specinst)
	      else throw kiv.util.Basicfuns.fail, theseqlemmas )
  }

  //mvtise the lemmas of this lemma base as local elim rules
  def gen_localelimrules_base =
    kiv.util.Primitive.mapremove( (linfo : Lemmainfo0)
           => if (linfo.thelemma.good_as_elim_rule) linfo.mvtise_local_elim_lemma
	      else throw kiv.util.Basicfuns.fail, theseqlemmas )

  /**
   * Local rules come first, and only when firstiscurspecp holds.
   */
  def gen_elimrules(specbases: List[Speclemmabase], firstiscurspecp : Boolean) =
    (if(firstiscurspecp) gen_localelimrules_base else Nil) :::
    kiv.util.Primitive.FlatMap( (specba : Speclemmabase) => specba.gen_elimrules_specbases, specbases )

  def regen_localdlelimrules(sysinfo: kiv.kivstate.Systeminfo) = {
    val datas = sysinfo.sysdatas
    val newrules = gen_elimrules(List(),true)
    // Old local rules are filtered out before the new ones are prepended, so regenerating replaces
    // them and keeps non-local rules.
    val n_datas = datas.copy(elimrulelist = newrules ::: datas.elimrulelist.filterNot(_.localp))
    sysinfo.setSysdatas(n_datas)
  }

}
