/*
 * Finds substitutions (Substres) or instances (Instres) for quantified variables by matching a
 * formula, lemma or induction hypothesis against the current sequent. Each finder turns the
 * sequent, minus any formula being used, into literals with seq_to_clauses. It clausifies the used
 * formula through a temporary sequent and simplifyandnegate, then passes the variables and both
 * clause sets to find_substs, find_instances or their _plus variants. The methods only read ant
 * and suc and keep no state of their own.
 */
package kiv.instantiation

import kiv.expr._
import kiv.heuristic.{Heuclosingtype, Heutype}
import kiv.kivstate.Options
import kiv.proof.{Seq, TreeConstrs}
import kiv.simplifier.Datasimpstuff
import kiv.util._
 
import Substitutions._

trait SubstitutionsSeq {
  self: Seq =>



// clauses of the antecedent and succedent of the sequent
def clausify : List[List[Expr]] = clausify_antsuc(ant,suc,0,0)

  /* returns the clauses of the sequent together with the
     number computed by calc_equiv over all its formulas */
  def simplifyandnegate[A,B](simpstuff : A, options : B) : (List[List[Expr]], Int) = {

    val seqant = this.ant
    val seqsuc = this.suc
    // Sum of calc_equiv over both sides; it is 0 unless some top-level formula is an equivalence.
    val sucsum = seqsuc.foldLeft(0)((sum, phi) => sum + phi.calc_equiv)
    val antsum = seqant.foldLeft(0)((sum, phi) => sum + phi.calc_equiv)

    val phicl0 = this.clausify
      (phicl0, antsum + sucsum)     
 }

  // antecedent formulas negated, succedent formulas unchanged
  def seq_to_clauses : List[(Expr, Boolean)] = {
     // Result order is all antecedent literals, then all succedent literals; both converters are
     // called with 0.
     Primitive.FlatMap((x:Expr) => negfma_to_clfmas(x, 0)) (ant) ::: 
     Primitive.FlatMap((x:Expr) => fma_to_clfmas(x, 0)) (suc)
  }

  /* substitutions */
 def find_all_left_substitutions(pos : Int, allfma : Expr, 
				 simpstuff : Datasimpstuff,
				 options : Options,
				 easyrules : (List[Expr], List[(Expr,Boolean)]), 
				 heuristictyp : Heutype) : List[Substres] = {
   // Drops the quantified formula at pos from the antecedent, so only the other formulas are
   // matched against its body.
   val gamma = ListFct.remove_element(pos, this.ant)
    // fma is the body and vl the bound variables that the search instantiates.
    val phi = allfma.fma
    val vars = allfma.vl
    val seqcls = TreeConstrs.mkseq(gamma, this.suc).seq_to_clauses
    // Clausifies the body by placing it as the sole succedent formula of an otherwise empty
    // sequent.
    val phiclauses = TreeConstrs.mkseq(List(), List(phi)).simplifyandnegate(simpstuff, options)
    // eq compares the Heutype by reference. Under Heuclosingtype, clauses with more than 5
    // literals or with any allp or exp literal are dropped, e.g. a 6-literal clause; the
    // calc_equiv count is kept unchanged.
    val phiclauses1 = if(heuristictyp eq Heuclosingtype) 
			(phiclauses._1.filterNot(cla => cla.length > 5 || cla.exists(p => p.allp || p.exp)), phiclauses._2)
		      else phiclauses
    // The last argument is true for the left-quantifier and right-existential finders and false
    // for the lemma and induction finders.
    find_substs(vars, phiclauses1, seqcls, simpstuff, 
		options, easyrules, heuristictyp, true)
  }

 def find_all_left_instances(pos : Int, allfma : Expr, 
				 simpstuff : Datasimpstuff,
			     options : Options,
			     easyrules : (List[Expr], List[(Expr,Boolean)]), 
			     heuristictyp : Heutype) : List[Instres] = {
   // Same steps as find_all_left_substitutions; only find_instances replaces find_substs, giving
   // Instres.
   val gamma = ListFct.remove_element(pos, this.ant)
    val phi = allfma.fma
    val vars = allfma.vl
    val seqcls = TreeConstrs.mkseq(gamma, this.suc).seq_to_clauses
    val phiclauses = TreeConstrs.mkseq(List(), List(phi)).simplifyandnegate(simpstuff, options)
    val phiclauses1 = if(heuristictyp eq Heuclosingtype) 
			(phiclauses._1.filterNot(cla => cla.length > 5 || cla.exists(p => p.allp || p.exp)), phiclauses._2)
		      else phiclauses
    find_instances(vars, phiclauses1, seqcls, simpstuff, 
		options, easyrules, heuristictyp, true)
  }

  def find_ex_right_substitutions (pos : Int, exfma : Expr,
				   simpstuff : Datasimpstuff,
			           options : Options,
			           easyrules : (List[Expr], List[(Expr,Boolean)]), 
			           heuristictyp : Heutype) : List[Substres] = {
    // Mirror of the left case: the formula is removed from the succedent, and its body is then
    // clausified as the sole antecedent formula.
    val delta = ListFct.remove_element(pos, this.suc)
    val phi = exfma.fma
    val vars = exfma.vl
    val seqcls = TreeConstrs.mkseq(this.ant, delta).seq_to_clauses
    val phiclauses = TreeConstrs.mkseq(List(phi), List()).simplifyandnegate(simpstuff, options)
    val phiclauses1 = if(heuristictyp eq Heuclosingtype) 
			(phiclauses._1.filterNot(cla => cla.length > 5 || cla.exists(p => p.allp || p.exp)), phiclauses._2)
		      else phiclauses
    find_substs(vars, phiclauses1, seqcls, simpstuff, options, easyrules, heuristictyp, true)
  }

  def find_ex_right_instances (pos : Int, exfma : Expr,
				   simpstuff : Datasimpstuff,
			           options : Options,
			           easyrules : (List[Expr], List[(Expr,Boolean)]), 
			           heuristictyp : Heutype) : List[Instres] = {
    // Same steps as find_ex_right_substitutions, ending in find_instances.
    val delta = ListFct.remove_element(pos, this.suc)
    val phi = exfma.fma
    val vars = exfma.vl
    val seqcls = TreeConstrs.mkseq(this.ant, delta).seq_to_clauses
    val phiclauses = TreeConstrs.mkseq(List(phi), List()).simplifyandnegate(simpstuff, options)
    val phiclauses1 = if(heuristictyp eq Heuclosingtype) 
			(phiclauses._1.filterNot(cla => cla.length > 5 || cla.exists(p => p.allp || p.exp)), phiclauses._2)
		      else phiclauses
    find_instances(vars, phiclauses1, seqcls, simpstuff, options, easyrules, heuristictyp, true)
  }

 def find_lemma_substitutions(lemma : Seq, opt_initial_substres : Option[Substres],
			      simpstuff : Datasimpstuff,
			      options : Options,
			      easyrules : (List[Expr], List[(Expr,Boolean)]), 
			      heuristictyp : Heutype) : List[Substres] = {
   // All free variables of the lemma are candidates, and the whole sequent is matched since no
   // formula is removed; opt_initial_substres is passed on to find_substs_plus.
   val vars = lemma.free
   val seqcls = seq_to_clauses
   val lemmacls = lemma.simplifyandnegate(simpstuff, options)
   find_substs_plus(vars, lemmacls, seqcls, opt_initial_substres,
		    simpstuff, options, easyrules, heuristictyp, false)
  }

   def find_lemma_instances(lemma : Seq, opt_initial_instres : Option[Instres],
			      simpstuff : Datasimpstuff,
			      options : Options,
			      easyrules : (List[Expr], List[(Expr,Boolean)]), 
			      heuristictyp : Heutype) : List[Instres] = {
   // Like find_lemma_substitutions, with find_instances_plus and an optional initial Instres.
   val vars = lemma.free
   val seqcls = seq_to_clauses
   val lemmacls = lemma.simplifyandnegate(simpstuff, options)
   find_instances_plus(vars, lemmacls, seqcls, opt_initial_instres,
		    simpstuff, options, easyrules, heuristictyp, false)
  }

  def find_static_lemma_substitutions(lemma : Seq,
			       simpstuff : Datasimpstuff,
			       options : Options,
			       easyrules : (List[Expr], List[(Expr,Boolean)]), 
			       heuristictyp : Heutype) : List[Substres] = {
   // Only non-flexible free variables are instantiated, and no initial result is supplied.
   val vars = lemma.free.filterNot(x => x.flexiblep)
   val seqcls = seq_to_clauses
   val lemmacls = lemma.simplifyandnegate(simpstuff, options)
   find_substs(vars, lemmacls, seqcls, simpstuff, options, easyrules, heuristictyp, false)
  }  

  def find_static_lemma_instances(lemma : Seq,
			       simpstuff : Datasimpstuff,
			       options : Options,
			       easyrules : (List[Expr], List[(Expr,Boolean)]), 
			       heuristictyp : Heutype) : List[Instres] = {
   // Same variable filter as the static substitution finder, ending in find_instances.
   val vars = lemma.free.filterNot(x => x.flexiblep)
   val seqcls = seq_to_clauses
   val lemmacls = lemma.simplifyandnegate(simpstuff, options)
   find_instances(vars, lemmacls, seqcls, simpstuff, options, easyrules, heuristictyp, false)
  }  

  def find_apply_induction_substitutions(pos : Int,
				 simpstuff : Datasimpstuff,
			         options : Options,
			         easyrules : (List[Expr], List[(Expr,Boolean)]), 
			         heuristictyp : Heutype) : List[Substres] = {
    // pos is 1-based here: the hypothesis is ant(pos-1), and List.apply throws
    // IndexOutOfBoundsException if pos is 0 or beyond the antecedent.
    val ind_hyp0 = this.ant(pos-1)
    // One pallp layer is stripped first, so ind_hyp.vl and ind_hyp.fma are read from the formula
    // beneath it.
    val ind_hyp = if(ind_hyp0.pallp) ind_hyp0.fma else ind_hyp0
    val hypfma = ind_hyp.fma
    val gamma = ListFct.remove_element(pos, this.ant)
    val seqcls = TreeConstrs.mkseq(gamma, this.suc).seq_to_clauses
    val vars = ind_hyp.vl
    val hypclauses = TreeConstrs.mkseq(List(), List(hypfma)).simplifyandnegate(simpstuff, options)
    find_substs(vars, hypclauses, seqcls, simpstuff, options, easyrules, heuristictyp, false)
  }

  def find_apply_vd_induction_substitutions(pos : Int,
				 simpstuff : Datasimpstuff,
			         options : Options,
			         easyrules : (List[Expr], List[(Expr,Boolean)]), 
			         heuristictyp : Heutype,
				 quanthypfma : Expr) : List[Substres] = {
    val ind_hyp =  this.ant(pos-1)
    val gamma = ListFct.remove_element(pos, this.ant)
    val seqcls = TreeConstrs.mkseq(gamma, this.suc).seq_to_clauses
    // Only an allp formula supplies variables; for any other formula vars is empty and the whole
    // formula is clausified.
    val vars = if (quanthypfma.allp) quanthypfma.vl else List()
    val body = if (quanthypfma.allp) quanthypfma.fma else quanthypfma
    val hypclauses = TreeConstrs.mkseq(List(), List(body)).simplifyandnegate(simpstuff, options)
    find_substs(vars, hypclauses, seqcls, simpstuff, options, easyrules, heuristictyp, false)
  }

  def find_induction_substitutions(vars : List[Xov], phi : Expr, psi : Expr, 
				   simpstuff : Datasimpstuff, options : Options,
				   easyrules : (List[Expr], List[(Expr,Boolean)]), 
			           heuristictyp : Heutype) : List[Substres] = {
    // The caller supplies the variables and the hypothesis as the sequent phi |- psi; the whole
    // current sequent is matched against it.
    val seqcls = seq_to_clauses
    val hypclauses = TreeConstrs.mkseq(List(phi), List(psi)).simplifyandnegate(simpstuff, options)
    find_substs(vars, hypclauses, seqcls, simpstuff, options, easyrules, heuristictyp, false)
  }

}
