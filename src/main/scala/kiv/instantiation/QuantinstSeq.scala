package kiv.instantiation

import kiv.expr._
import kiv.heuristic.Heutype
import kiv.kivstate.{Options, Systeminfo}
import kiv.proof.{Goalinfo, Seq}
import kiv.signature.GlobalSig
import kiv.simplifier.{Datasimpstuff, Forwardsimpinfo}
import kiv.util.{Basicfuns, Primitive, ListFct}

/**
 * Finds substitutions and instances for quantified formulas, lemmas and
 * induction hypotheses of a sequent, leaving out those already used.
 */
trait QuantinstSeq extends { self : Seq =>

  //Start rules

  def get_all_left_substitutions_plus(all_left_fmas: List[(Int, Expr)], 
		simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), 
		substinfo : List[(Expr, List[List[Expr]])], 
		heuristictyp : Heutype) : (List[(((Int, Expr), List[Substres]), Int)], Boolean) =
		// Scans the formulas right to left, since the tail is solved before the head. Each entry
		// pairs a 1-based antecedent position and formula with its remaining substitutions and the
		// number of substitutions already used on it. The flag is true when a closing substitution
		// was found.
		if(all_left_fmas.isEmpty) (Nil, false) else {
			val firstfma = all_left_fmas.head
			// The tail is searched first so that a closing result found there skips the search for
			// this formula entirely.
			val rest = get_all_left_substitutions_plus(all_left_fmas.tail, simpstuff,
			options, easyrules, substinfo, heuristictyp)
			// Once a closing result exists, it is returned unchanged, so later formulas in the
			// list take precedence over earlier ones.
			if (rest._2) rest else {
			// Positions are 1-based, hence the minus one.
			val used_substs = QuantInst.get_used_substs(self.ant(firstfma._1 - 1), substinfo)
			// Drops substitutions already recorded for this formula, matched against its bound
			// variables.
			val substs = QuantInst.remove_used_substs(self.find_all_left_substitutions(firstfma._1,
			firstfma._2, simpstuff, options, easyrules,
			heuristictyp), firstfma._2.vl, used_substs)
			// A formula left with no new substitutions is omitted rather than kept with an empty
			// list.
			if(substs.isEmpty) rest else {
			// Only the first remaining substitution is checked for closing, so the order returned
			// by the finder matters. A closing hit replaces every other candidate.
			if (substs.head.substresclosingp) (List(((firstfma, substs), used_substs.length)), true)
			else (((firstfma, substs), used_substs.length) :: rest._1, false)
} 
}
}
		
	/**
	 * Same scheme as the substitution version above, but for instances.
	 */
	def get_all_left_instances_plus(all_left_fmas: List[(Int, Expr)],
		simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), 
		substinfo : List[(Expr, List[List[Expr]])],
		heuristictyp : Heutype) : (List[(((Int, Expr), List[Instres]), Int)], Boolean) =
		if(all_left_fmas.isEmpty) (Nil, false) else {
			val firstfma = all_left_fmas.head
			val rest = get_all_left_instances_plus(all_left_fmas.tail, simpstuff,
                              options, easyrules, substinfo, 
							  heuristictyp)
			if (rest._2) rest else {
			val used_substs = QuantInst.get_used_substs(self.ant(firstfma._1 - 1), substinfo)
			val substs = QuantInst.remove_used_insts(self.find_all_left_instances(firstfma._1,
			firstfma._2, simpstuff, options, easyrules,
			heuristictyp), firstfma._2.vl, used_substs)
			if(substs.isEmpty) rest 
			else {
			if (substs.head.substresclosingp) (List(((firstfma, substs), used_substs.length)), true)
			else (((firstfma, substs), used_substs.length) :: rest._1, false)
} 
}
}
		
	/**
	 * Same scheme for existential formulas in the succedent; positions index the succedent.
	 */
	def get_ex_right_substitutions_plus(ex_right_fmas: List[(Int, Expr)],
		simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), 
		substinfo : List[(Expr, List[List[Expr]])],
		heuristictyp : Heutype) : (List[(((Int, Expr), List[Substres]), Int)], Boolean) =
		if(ex_right_fmas.isEmpty) (Nil, false) else {
			val firstfma = ex_right_fmas.head
			val rest = get_ex_right_substitutions_plus(ex_right_fmas.tail, simpstuff,
							options, easyrules, substinfo, 
							heuristictyp)
			if (rest._2) rest else {
			val used_substs = QuantInst.get_used_substs(self.suc(firstfma._1 - 1), substinfo)
			val substs = QuantInst.remove_used_substs(self.find_ex_right_substitutions(firstfma._1,
			firstfma._2, simpstuff, options, easyrules,
			heuristictyp), firstfma._2.vl, used_substs)
			if(substs.isEmpty) rest 
			else {
			if (substs.head.substresclosingp) (List(((firstfma, substs), used_substs.length)), true)
			else (((firstfma, substs), used_substs.length) :: rest._1, false)
}
} 
}
		
	/**
	 * Succedent counterpart of the instance search, with the same right-to-left precedence.
	 */
	def get_ex_right_instances_plus(ex_right_fmas: List[(Int, Expr)],
		simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), 
		substinfo : List[(Expr, List[List[Expr]])],
		heuristictyp : Heutype) : (List[(((Int, Expr), List[Instres]), Int)], Boolean) =
		if(ex_right_fmas.isEmpty) (Nil, false) else {
			val firstfma = ex_right_fmas.head
			val rest = get_ex_right_instances_plus(ex_right_fmas.tail, simpstuff,
							options, easyrules, substinfo, heuristictyp)
			if (rest._2) rest else {
			val used_substs = QuantInst.get_used_substs(self.suc(firstfma._1 - 1), substinfo)
			val substs = QuantInst.remove_used_insts(self.find_ex_right_instances(firstfma._1,
			firstfma._2, simpstuff, options, easyrules,
			heuristictyp), firstfma._2.vl, used_substs)
			if(substs.isEmpty) rest 
			else {
			if (substs.head.substresclosingp) (List(((firstfma, substs), used_substs.length)), true)
			else (((firstfma, substs), used_substs.length) :: rest._1, false)
} 
}
}

//Ende Rules


//Start Lemma

def get_all_left_substitutions(all_left_fmas: List[(Int, Expr)], simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), substinfo : List[(Expr, List[List[Expr]])], heuristictyp : Heutype) =
	{val res = get_all_left_substitutions_plus(all_left_fmas, simpstuff, options, easyrules, substinfo, heuristictyp)
	(Primitive.fsts(res._1), res._2)}

/**
 * Like the other wrappers, this drops the used-substitution counts and keeps the closing flag.
 */
def get_all_left_instances(all_left_fmas: List[(Int, Expr)], simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), substinfo : List[(Expr, List[List[Expr]])],
	heuristictyp : Heutype) =
	{val res = get_all_left_instances_plus(all_left_fmas, simpstuff, options, easyrules, substinfo, heuristictyp) 
	(Primitive.fsts(res._1), res._2)}

def get_ex_right_substitutions(ex_right_fmas: List[(Int, Expr)], simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), substinfo : List[(Expr, List[List[Expr]])], heuristictyp : Heutype) =
	{val res = get_ex_right_substitutions_plus(ex_right_fmas, simpstuff, options, easyrules, substinfo, heuristictyp)
	(Primitive.fsts(res._1), res._2)}

def get_ex_right_instances(ex_right_fmas: List[(Int, Expr)], simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), substinfo : List[(Expr, List[List[Expr]])], heuristictyp : Heutype) =
	{val res = get_ex_right_instances_plus(ex_right_fmas, simpstuff, options, easyrules, substinfo, heuristictyp)
	(Primitive.fsts(res._1), res._2)}

/**
 * No closing flag here; the caller checks the head of the returned list itself.
 */
def get_lemma_substitutions[A](lem: (A, Seq), opt_initial_substres : Option[Substres],
	simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), 
	substinfo : List[(Expr, List[List[Expr]])], 
	heuristictyp : Heutype) : ((A, Seq), List[Substres]) =
	{
        // The lemma sequent is keyed as the single implication conjunction(ant) ->
        // disjunction(suc). Recorded substitutions must use this same key to be found.
        val lem_fma = Exprfuns.mkimp(FormulaFct.mk_conjunction(lem._2.ant), FormulaFct.mk_disjunction(lem._2.suc))
        val used_substs = QuantInst.get_used_substs(lem_fma, substinfo)
		val found_suress = self.find_lemma_substitutions(lem._2, opt_initial_substres, simpstuff, options, easyrules, 
		heuristictyp)
		val substs = 
        // For lemmas the free variables, not bound ones, are what gets substituted.
        QuantInst.remove_used_substs(found_suress, lem._2.free, used_substs)
		(lem, substs)}
		
def get_lemma_instances[A](lem: (A, Seq), 
	opt_initial_instres : Option[Instres], 
	simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), 
	substinfo : List[(Expr, List[List[Expr]])], 
	heuristictyp : Heutype) : ((A, Seq), List[Instres]) =
	{
        val lem_fma = Exprfuns.mkimp(FormulaFct.mk_conjunction(lem._2.ant), FormulaFct.mk_disjunction(lem._2.suc))
        val used_substs = QuantInst.get_used_substs(lem_fma, substinfo)
		val found_suress = self.find_lemma_instances(lem._2,
		opt_initial_instres, simpstuff, options, easyrules, heuristictyp)
		val substs = 
        QuantInst.remove_used_insts(found_suress, lem._2.free, used_substs)
		(lem, substs)}		
		
/**
 * Right to left with the same early stop on a closing substitution. Unlike the formula searches,
 * no used-count is returned.
 */
def get_lemmas_substitutions(lemmas: List[(String, Seq)],
	simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), 
	substinfo : List[(Expr, List[List[Expr]])], 
	heuristictyp : Heutype) : (List[((String, Seq), List[Substres])], Boolean) =
	if(lemmas.isEmpty) (Nil, false) else {
	val firstlemma : (String, Seq) = lemmas.head
	val firstlem : Seq = firstlemma._2
	val rest = get_lemmas_substitutions(lemmas.tail, simpstuff, options, easyrules, substinfo, heuristictyp)
	if (rest._2) rest else {
        val lem_fma = Exprfuns.mkimp(FormulaFct.mk_conjunction(firstlem.ant), FormulaFct.mk_disjunction(firstlem.suc))
        val used_substs = QuantInst.get_used_substs(lem_fma, substinfo)
	val substs = 
        QuantInst.remove_used_substs(self.find_lemma_substitutions(firstlem, None, simpstuff, options, easyrules, heuristictyp), 
        firstlem.free, used_substs)
	if(substs.isEmpty) rest else {
	if (substs.head.substresclosingp) (List((firstlemma, substs)), true)
	else ((firstlemma, substs) :: rest._1, false)
}	}
	}
	
def get_lemmas_instances(lemmas: List[(String, Seq)],
	simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), 
	substinfo : List[(Expr, List[List[Expr]])], 
	heuristictyp : Heutype) : (List[((String, Seq), List[Instres])], Boolean) =
	if(lemmas.isEmpty) (Nil, false) else {
	val firstlemma : (String, Seq) = lemmas.head
	val firstlem : Seq = firstlemma._2
	val rest = get_lemmas_instances(lemmas.tail, simpstuff, options, easyrules, substinfo, heuristictyp)
	if (rest._2) rest else {
        val lem_fma = Exprfuns.mkimp(FormulaFct.mk_conjunction(firstlem.ant), FormulaFct.mk_disjunction(firstlem.suc))
        val used_substs = QuantInst.get_used_substs(lem_fma, substinfo)
	val insts = 
        QuantInst.remove_used_insts(self.find_lemma_instances(firstlem, None, simpstuff, options, easyrules, heuristictyp), 
        firstlem.free, used_substs)
	if(insts.isEmpty) rest else {
	if (insts.head.substresclosingp) (List((firstlemma, insts)), true)
	else ((firstlemma, insts) :: rest._1, false)
}	}
	}
	
def get_static_lemmas_substitutions(lemmas: List[(String, Seq)],
	simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), 
	substinfo : List[(Expr, List[List[Expr]])], 
	heuristictyp : Heutype) : (List[((String, Seq), List[Substres])], Boolean) =
	if(lemmas.isEmpty) (Nil, false) else {
	val firstlemma : (String, Seq) = lemmas.head
	val rest = get_static_lemmas_substitutions(lemmas.tail, simpstuff, options, easyrules, substinfo, heuristictyp)
	if (rest._2) rest else {
        val lem_fma = Exprfuns.mkimp(FormulaFct.mk_conjunction(firstlemma._2.ant), FormulaFct.mk_disjunction(firstlemma._2.suc))
        val used_substs = QuantInst.get_used_substs(lem_fma, substinfo)
	val substs = 
        // Flexible free variables are left out of the variable list used to filter out already
        // used substitutions.
        QuantInst.remove_used_substs(self.find_static_lemma_substitutions(firstlemma._2, simpstuff, options, easyrules, heuristictyp), 
        firstlemma._2.free.filterNot(_.flexiblep), used_substs)
	if(substs.isEmpty) rest else {
	if (substs.head.substresclosingp) (List((firstlemma, substs)), true)
	else ((firstlemma, substs) :: rest._1, false)
}	}
	}

//Ende Lemma
//Start Sonstige

def get_apply_induction_substitutions_old(pos: Int, simpstuff : Datasimpstuff,
	       options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), 
		   substinfo : List[(Expr, List[List[Expr]])],
		   heuristictyp : Heutype) : (List[Substres], Boolean) = {		   
    // Used substitutions for the induction hypothesis are looked up under the key true_op, not
    // under the hypothesis formula.
    val used_substs = QuantInst.get_used_substs(GlobalSig.true_op, substinfo)
	val indhyp = ant.apply(pos - 1)
	// For a pallp hypothesis the variables come from its inner formula.
	val vars = if(indhyp.pallp) indhyp.fma.vl else indhyp.vl
	val substs = QuantInst.remove_used_substs(self.find_apply_induction_substitutions(pos, simpstuff,
    options, easyrules, heuristictyp), vars, used_substs)
	if(substs.isEmpty) 
	    (Nil, false)
	else
	    (substs, substs.head.substresclosingp)
}	

def get_apply_vd_induction_substitutions_old[A](pos: Int, simpstuff : Datasimpstuff,
	       options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]), 
		   substinfo : List[(A, Substlist)],
		   heuristictyp : Heutype, hypfma : Expr) : (List[Substres], Boolean) = {
    // Every recorded substitution list counts as used, with no lookup by formula.
    val used_substs = substinfo.map(_._2.sutermlist)
    // A hypothesis that is not allp has no variables to match against used substitutions.
    val vars = if(hypfma.allp) hypfma.vl else Nil
    val substs = QuantInst.remove_used_substs(self.find_apply_vd_induction_substitutions(pos, simpstuff,
    options, easyrules, heuristictyp, hypfma), vars, used_substs)
    if(substs.isEmpty)
        (Nil, false)
    else
        (substs, substs.head.substresclosingp)
}

def get_induction_substitutions_old(vars : List[Xov],  pre_cond: Expr, post_cond: Expr, simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr], List[(Expr, Boolean)]),
      heuristictyp : Heutype) : List[Substres] = {
	  self.find_induction_substitutions(vars, pre_cond, post_cond, simpstuff, options, easyrules, heuristictyp)
}
			 
/**
 * Returns at most one substitution list. Any other number of results yields Nil.
 */
def get_real_subst(substs: List[Substlist], goalinfo : Goalinfo, sysinfo : Systeminfo) : List[Substlist] =
	if(substs.isEmpty) Nil else {
	// The induction hypothesis position is 1-based, like the antecedent positions above.
	val pos = self.get_indhyppos(goalinfo)
	val fmas = self.ant
	val less_fma = fmas(pos - 1).fma.fma1
	// Context for the check is the plfmap antecedent formulas other than the hypothesis, plus the
	// negated plfmap succedent formulas.
	val ant_list = ListFct.remove_element(pos, fmas).filter(_.plfmap) ::: 
	(self.suc.filter(_.plfmap).map(Exprfuns.mkneg))
	val simpstuff = sysinfo.sysdatas.datasimp
	// Forward simplification starts from the cut formulas recorded in the goal's "forward"
	// heuristic info.
	val initialforwardinfo = new Forwardsimpinfo(simpstuff.forwardrules, Basicfuns.orl(goalinfo.get_goal_heuristic_info("forward").cutfmalist, Nil))
	val res = QuantInst.get_real_subst_h(substs, less_fma, ant_list, simpstuff, sysinfo, initialforwardinfo, sysinfo.sysoptions)
	// An ambiguous or empty result is treated as no substitution.
	if(res.length == 1)
	    res
    else
	    Nil
}

} /*Quantinst*/
