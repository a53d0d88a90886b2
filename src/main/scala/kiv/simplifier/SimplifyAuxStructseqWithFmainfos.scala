/*
 * Treats a sequent as eight lists of (formula, Fmainfo0) pairs, split by side (antecedent or
 * succedent) and by kind (equation, predicate, other, dl). The push methods prepend
 * unconditionally. The adjoin methods skip a formula already present and otherwise return a new
 * sequent via the set methods. The dadjoin variants make the same check but update in place via
 * dset_*. Equations are compared both as given and as their rotatedEq form. The remaining methods
 * test for axioms, membership and equality, and combine two sequents class by class into a new
 * one.
 */
package kiv.simplifier

import kiv.util.Primitive
import kiv.expr._
import kiv.proof._

import scala.collection.mutable.HashSet


trait SimplifyAuxStructseqWithFmainfos
{ self : StructseqWithFmainfos =>

  /**
   * Written as !(!A && !B && !C) || …, this is A || B || C || …: a reflexive succedent equation,
   * an equation overlap, or a negated antecedent equation whose body is AC-equal to another
   * antecedent equation. Each simplify_axiom_test_h call receives the side with fewer entries
   * first.
   */
  def axiomtestStructseqWithFmainfos : Boolean =
  {
    val _anteqfmas = anteqfmas
    val _suceqfmas = suceqfmas
    !(
      !simplifyaux.ax_reflex_suc(_suceqfmas) &&
      (if(anteqs.length > suceqs.length) 
         !simplifyaux.simplify_axiom_test_h(_suceqfmas, _anteqfmas)
     else !simplifyaux.simplify_axiom_test_h(_anteqfmas, _suceqfmas)) &&
     !_anteqfmas.exists(phi => phi.negp && simplifyaux.member_mod_ac_expr(phi.fma, _anteqfmas))) ||
    (if(antpreds.length > sucpreds.length) 
       simplifyaux.simplify_axiom_test_h(sucpredfmas, antpredfmas)
     else simplifyaux.simplify_axiom_test_h(antpredfmas, sucpredfmas)) ||
    (if(antothers.length > sucothers.length) 
       simplifyaux.simplify_axiom_test_h(sucotherfmas, antotherfmas)
     else simplifyaux.simplify_axiom_test_h(antotherfmas, sucotherfmas)) ||
    (if(antdls.length > sucdls.length) 
       simplifyaux.simplify_axiom_test_h(sucdlfmas, antdlfmas)
     else simplifyaux.simplify_axiom_test_h(antdlfmas, sucdlfmas))

  }


  def pushAnteq(anteqfma : (Expr, Fmainfo0)) = setAnteqs(anteqfma::anteqs)

  def adjoinAnteq(anteqfma : (Expr, Fmainfo0)) =
    // Skips the pair if its formula or that formula's rotatedEq is already an antecedent equation,
    // returning this unchanged.
    if(anteqfmas.contains(anteqfma._1)) this
    else if(anteqfmas.contains(anteqfma._1.rotatedEq)) this
    else setAnteqs(anteqfma::anteqs)



  
  /**
   * In-place twin of adjoinAnteq; the sequent is mutated through dset_anteqs and nothing is
   * returned.
   */
  def dadjoinAnteq(anteqfma : (Expr, Fmainfo0)) : Unit =
    if( !anteqfmas.contains(anteqfma._1) && !anteqfmas.contains(anteqfma._1.rotatedEq))
      dset_anteqs(anteqfma::anteqs)

  /**
   * Compares whole pairs, so the same formula carrying a different Fmainfo0 is not removed.
   */
  def delAnteq(anteqfma : (Expr, Fmainfo0)) = setAnteqs(anteqs.filterNot (_ == anteqfma))

  def pushAntpred(antpredfma : (Expr, Fmainfo0)) = setAntpreds(antpreds.::(antpredfma))

  def adjoinAntpred(antpredfma : (Expr, Fmainfo0)) =
    if(antpredfmas.contains(antpredfma._1)) this else setAntpreds(antpredfma::antpreds)

  def dadjoinAntpred(antpredfma : (Expr, Fmainfo0)) : Unit =
    if(!antpredfmas.contains(antpredfma._1)) dset_antpreds(antpredfma::antpreds)

  def delAntpred(antpredfma : (Expr, Fmainfo0)) = setAntpreds(antpreds.filterNot(_ == antpredfma))

  def pushAntother(antotherfma : (Expr, Fmainfo0)) = setAntothers(antotherfma::antothers)

  def adjoinAntother(antotherfma : (Expr, Fmainfo0)) =
    if(antotherfmas.contains(antotherfma._1)) this else setAntothers(antotherfma::antothers)

  def dadjoinAntother(antotherfma : (Expr, Fmainfo0)) : Unit =
    if(!antotherfmas.contains(antotherfma._1)) dset_antothers(antotherfma::antothers)

  /**
   * Dl formulas get no front-adjoin; their duplicate-checking adders below append at the end
   * instead.
   */
  def pushAntdl(antdlfma : (Expr, Fmainfo0)) : StructseqWithFmainfos = setAntdls(antdlfma::antdls)

  def pushSuceq(suceqfma : (Expr, Fmainfo0)) = setSuceqs(suceqfma::suceqs)

  def adjoinSuceq(suceqfma : (Expr, Fmainfo0)) : StructseqWithFmainfos = { val suc_eqs = suceqfmas
                                   if(!suc_eqs.contains(suceqfma._1) &&
                                      !suc_eqs.contains(suceqfma._1.rotatedEq)) setSuceqs(suceqfma::suceqs)
                                   else this }
  def dadjoinSuceq(suceqfma : (Expr, Fmainfo0)) : Unit =
                                   { val suc_eqs = suceqfmas;
                                   if(!suc_eqs.contains(suceqfma._1) &&
                                      !suc_eqs.contains(suceqfma._1.rotatedEq)) dset_suceqs(suceqfma::suceqs) }
  def delSuceq(suceqfma : (Expr, Fmainfo0)) = setSuceqs(suceqs.filterNot(_ == suceqfma))

  def pushSucpred(sucpredfma : (Expr, Fmainfo0)) = setSucpreds(sucpredfma::sucpreds)

  def adjoinSucpred(sucpredfma : (Expr, Fmainfo0)) =
    if(sucpredfmas.contains(sucpredfma._1)) this else setSucpreds(sucpredfma::sucpreds)

  def dadjoinSucpred(sucpredfma : (Expr, Fmainfo0)) : Unit =
    if(!sucpredfmas.contains(sucpredfma._1)) dset_sucpreds(sucpredfma::sucpreds)

  def delSucpred(sucpredfma : (Expr, Fmainfo0)) = setSucpreds(sucpreds.filterNot(_ == sucpredfma))

  def pushSucother(sucotherfma : (Expr, Fmainfo0)) = setSucothers(sucotherfma::sucothers)

  def adjoinSucother(sucotherfma : (Expr, Fmainfo0)) =
    if(sucotherfmas.contains(sucotherfma._1)) this else setSucothers(sucotherfma::sucothers)

  def dadjoinSucother(sucotherfma : (Expr, Fmainfo0)) : Unit =
    if(!sucotherfmas.contains(sucotherfma._1)) dset_sucothers(sucotherfma::sucothers)

  def pushSucdl(sucdlfma : (Expr, Fmainfo0)) = setSucdls(sucdlfma::sucdls)

  /**
   * Appending keeps existing dl formulas in order at the cost of copying the list; the duplicate
   * check compares formulas only, ignoring Fmainfo0.
   */
  def adjoinAntdlatEnd(antdlfma : (Expr, Fmainfo0)) =
    if(antdls.exists(_._1==antdlfma._1)) this
    else setAntdls(antdls :+ antdlfma)
  def dadjoinAntdlatEnd(antdlfma : (Expr, Fmainfo0)) : Unit =
    if(!antdls.exists(_._1==antdlfma._1)) dset_antdls(antdls :+ antdlfma)

  def adjoinSucdlAtEnd(sucdlfma : (Expr, Fmainfo0)) = if(sucdls.exists(_._1==sucdlfma._1)) this
                                                       else setSucdls(sucdls :+ sucdlfma)

  def dadjoinSucdlAtEnd(sucdlfma : (Expr, Fmainfo0)) : Unit =
    if(!sucdls.exists(_._1==sucdlfma._1)) dset_sucdls(sucdls :+ sucdlfma)

  /**
   * Only the formula parts are compared, class by class, so differing Fmainfo0 values or order
   * within a class do not make sequents unequal.
   */
  def structseqWithFmainfos_equal(strseq2 : StructseqWithFmainfos) : Boolean =
    Primitive.set_equal(anteqfmas, strseq2.anteqfmas) &&
      Primitive.set_equal(antpredfmas, strseq2.antpredfmas) &&
      Primitive.set_equal(antotherfmas, strseq2.antotherfmas) &&
      Primitive.set_equal(antdlfmas, strseq2.antdlfmas) &&
      Primitive.set_equal(suceqfmas, strseq2.suceqfmas) &&
      Primitive.set_equal(sucpredfmas, strseq2.sucpredfmas) &&
      Primitive.set_equal(sucotherfmas, strseq2.sucotherfmas) &&
      Primitive.set_equal(sucdlfmas, strseq2.sucdlfmas)

  /**
   * Looks only in the class the formula's shape selects; equations match in either orientation,
   * and a formula that is neither equation nor predicate may sit among the others or the dls.
   */
  def member_suc_pl(sucfma : Expr) : Boolean =
    if(sucfma.equp) suceqs.exists(_._1 == sucfma) || suceqs.exists(_._1 == sucfma.rotatedEq)
    else if(sucfma.predp) sucpreds.exists(_._1==sucfma)
    else sucothers.exists(_._1==sucfma) || sucdls.exists(_._1==sucfma)

  def member_ant_pl(antfma : Expr) : Boolean =
    if(antfma.equp) anteqs.exists(_._1 == antfma) || anteqs.exists(_._1 == antfma.rotatedEq)
    else if(antfma.predp) antpreds.exists(_._1==antfma)
    else antothers.exists(_._1==antfma) || antdls.exists(_._1==antfma)

  /**
   * Builds a plain Structseq that drops all Fmainfo0 values, placing this sequent's formulas
   * before done_strseq's in each class.
   */
  def get_sidefmas(done_strseq : StructseqWithFmainfos) =  
    new Structseq(anteqfmas ::: done_strseq.anteqfmas,
		  antpredfmas ::: done_strseq.antpredfmas,
		  antotherfmas ::: done_strseq.antotherfmas,
		  antdlfmas ::: done_strseq.antdlfmas,
		  suceqfmas ::: done_strseq.suceqfmas,
		  sucpredfmas ::: done_strseq.sucpredfmas,
		  sucotherfmas ::: done_strseq.sucotherfmas,
		  sucdlfmas ::: done_strseq.sucdlfmas)

  /* finds a variable that an antecedent equation equates with tau */
  def find_x1(tau : Expr)  =
    // For tau = f(y), an antecedent x = f(y) yields Some(x) through the term2 test, and f(y) = x
    // yields Some(x) through the term1 test; an equation whose other side is not a variable gives
    // None.
    Primitive.tryo((othereq: Expr) => {if( tau==othereq.term2 && othereq.term1.xovp ) Some(othereq.term1.asInstanceOf[Xov]) else
                               if( tau==othereq.term1 && othereq.term2.xovp ) Some(othereq.term2.asInstanceOf[Xov]) else None } ,
                               anteqfmas)

  /**
   * Drops pairs of li1 whose formula occurs in li2, ignoring Fmainfo0; a HashSet makes each lookup
   * constant time, and an empty li2 returns li1 itself.
   */
  def detnewdifference (li1 : List[(Expr, Fmainfo0)], li2 : List[(Expr, Fmainfo0)]) =
     if(li2.isEmpty) li1
     else {val li2set = (new HashSet[Expr]()) ++= Primitive.fsts(li2)
           li1.filterNot (x => li2set.contains(x._1))}

  /**
   * Keeps li1 in front, followed by what Primitive.detdifference leaves of li2 against li1; an
   * empty li1 returns li2 itself.
   */
  def detnewunion (li1 : List[(Expr, Fmainfo0)], li2 : List[(Expr, Fmainfo0)]) =
    if(li1.isEmpty) li2
    else li1 ::: Primitive.detdifference(li2, li1)

  /**
   * Equations go through insert_neweqli and predicates and others through detnewunion, but the dl
   * lists are just concatenated, so dl duplicates survive.
   */
  def structseqWithFmainfos_union(other : StructseqWithFmainfos) =
    new StructseqWithFmainfos(
       simplifyaux.insert_neweqli(this.anteqs, other.anteqs),
       detnewunion(this.antpreds, other.antpreds),
       detnewunion(this.antothers, other.antothers),
       this.antdls:::other.antdls,
       simplifyaux.insert_neweqli(this.suceqs,other.suceqs),
       detnewunion(this.sucpreds, other.sucpreds),
       detnewunion(this.sucothers, other.sucothers),
       this.sucdls:::other.sucdls)

  /**
   * The antecedent predicate, other and dl classes filter by formula via detnewdifference, while
   * the succedent ones use Primitive.detdifference.
   */
  def structseqWithFmainfos_difference(other : StructseqWithFmainfos) =
    new StructseqWithFmainfos(
       simplifyaux.eqli_newdifference(anteqs, other.anteqs),
       detnewdifference(antpreds, other.antpreds),
       detnewdifference(antothers, other.antothers),
       detnewdifference(antdls, other.antdls),
       simplifyaux.eqli_newdifference(suceqs, other.suceqs),
       Primitive.detdifference(sucpreds, other.sucpreds),
       Primitive.detdifference(sucothers, other.sucothers),
       Primitive.detdifference(sucdls, other.sucdls))

  /**
   * Plain per-class concatenation with no duplicate removal; this sequent's entries come first.
   */
  def structseqWithFmainfos_append(other : StructseqWithFmainfos) =
    new StructseqWithFmainfos(
      this.anteqs:::other.anteqs,
      this.antpreds:::other.antpreds,
      this.antothers:::other.antothers,
      this.antdls:::other.antdls,
      this.suceqs:::other.suceqs,
      this.sucpreds:::other.sucpreds,
      this.sucothers:::other.sucothers,
      this.sucdls:::other.sucdls)

  /**
   * Each class becomes this ::: reverse(done) ::: new, e.g. this [a], done [b,c], new [d] gives
   * [a,c,b,d]. When indhypp is set, the last antecedent dl of done_strseq is dropped before
   * reversing; init throws on an empty list, so that list must then be non-empty.
   */
  def structseqWithFmaInfos_revappend(done_strseq: StructseqWithFmainfos,
      new_strseq: StructseqWithFmainfos, indhypp:Boolean) : StructseqWithFmainfos =
    new StructseqWithFmainfos(
      this.anteqs:::(done_strseq.anteqs reverse_::: new_strseq.anteqs),
      this.antpreds:::(done_strseq.antpreds reverse_::: new_strseq.antpreds),
      this.antothers:::(done_strseq.antothers reverse_::: new_strseq.antothers),
      this.antdls:::((if(indhypp) done_strseq.antdls.init else
			 done_strseq.antdls) reverse_::: new_strseq.antdls),
      this.suceqs:::(done_strseq.suceqs reverse_::: new_strseq.suceqs),
      this.sucpreds:::(done_strseq.sucpreds reverse_::: new_strseq.sucpreds),
      this.sucothers:::(done_strseq.sucothers reverse_::: new_strseq.sucothers),
      this.sucdls:::(done_strseq.sucdls reverse_::: new_strseq.sucdls))

}
