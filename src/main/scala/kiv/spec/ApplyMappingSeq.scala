/*
 * Maps proof sequents. Antecedent and succedent formulas go through the simple or the full formula
 * mapping. With the full mapping, the restrictions of the free variables are added to the
 * antecedent. A first succedent formula that was an equation and now maps to a conjunction is
 * split into several sequents. apply_mapping_seq_ext removes program operations, builds the Sigmap
 * and then maps.
 */
package kiv.spec

import kiv.expr.{Expr, FormulaPattern, Xov}
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.GlobalSig
import kiv.util.Primitive.{remove, smapcar}

trait ApplyMappingSeq {
	this: Seq =>

	def ap_simplehmap(hmap: Sigmap): List[Seq] = {
		val sant0 = smapcar((x: Expr) => x.ap_simplehmap_fma(hmap), this.ant)
		// The same list object back from smapcar means nothing changed; otherwise formulas mapped
		// to true are dropped.
		val sant = if (this.ant.eq(sant0)) this.ant
				   else sant0.filterNot(_.truep)
		val ssuc0 = smapcar((x: Expr) => x.ap_simplehmap_fma(hmap), this.suc)
		val ssucs =
			if (this.suc.eq(ssuc0)) List(this.suc)
			else {
				val (sphi,phi,rest) = (ssuc0.head,this.suc.head,ssuc0.tail)
				val sphis =
					// Only the first succedent formula is split. An equation now mapped to a
					// conjunction gives one sequent per conjunct. An implication ending in an
					// equation, now mapped to an implication into a conjunction, gives one
					// implication per conjunct with the same premise. Example: a = b mapped to a1
					// = b1 and a2 = b2 yields two sequents.
					if (phi.app && phi.fct.eqopp && sphi.conp) sphi.split_conjunction
					else if (phi.impp && phi.fma2.app && phi.fma2.fct.eqopp && sphi.impp &&
						sphi.fma2.conp) sphi.fma2.split_conjunction.map(FormulaPattern.Imp(sphi.fma1,_))
					else List(sphi)
				sphis.map(_::rest)
			}
		if (this.ant == sant && List(this.suc) == ssucs) List(this)
		else ssucs.map(mkseq(sant,_))
	}

	def ap_hmap(hmap: Sigmap): List[Seq] = {
		val sant0 = smapcar((x: Expr) => x.ap_hmap_fma(hmap), this.ant)
		val sant = if (this.ant == sant0) this.ant
				   else sant0.filterNot(_.truep)
		val ssuc0 = smapcar((x: Expr) => x.ap_hmap_fma(hmap), this.suc)
		val ssucs =
			if (this.suc.eq(ssuc0)) List(this.suc)
			else {
				val (sphi,phi,rest) = (ssuc0.head,this.suc.head,ssuc0.tail)
				val sphis =
					if (phi.app && phi.fct.eqopp && sphi.conp) sphi.split_conjunction
					else if (phi.impp && phi.fma2.app && phi.fma2.fct.eqopp && sphi.impp &&
						sphi.fma2.conp) sphi.fma2.split_conjunction.map(FormulaPattern.Imp(sphi.fma1,_))
					else List(sphi)
				sphis.map(_::rest)
			}
		if (this.ant == sant && List(this.suc) == ssucs) List(this)
		else ssucs.map(mkseq(sant,_))
	}

	/**
	 * With simple set the simple mapping is used. Otherwise every restriction of a free variable
	 * that is not true_op is put in front of the antecedent of every resulting sequent.
	 */
	def apply_hmap(hmap: Sigmap,simple: Boolean): List[Seq] = {
		//if restrictions have to be added then multiple resseqs have to be produced
		if (simple)
			return this.ap_simplehmap(hmap)
		else {
			val reswithoutrestrs = this.ap_hmap(hmap)
			val fvars = this.free
			// hmap.varmap must hold every free variable of the sequent.
			val restrs = remove(GlobalSig.true_op,fvars.map(v => ApplyMapping.restr_for_type(v.typ,Some((v,hmap.varmap(v))),hmap)))
			if (restrs.isEmpty) reswithoutrestrs
			else
				reswithoutrestrs.map(resseq => mkseq(restrs:::resseq.ant,resseq.suc))
		}
	}

	def apply_mapping_seq_intern(mapping: Mapping,genvars: List[Xov],actvars: List[Xov],proofobl: Boolean): List[Seq] =
		apply_mapping_seq_ext(mapping,genvars,actvars,proofobl)._1
		
	/**
	 * Simplicity is judged on the mapping before program operations are removed, and proofobl
	 * chooses toSigMap_proofobl over toSigMap. The Sigmap is returned beside the sequents.
	 */
	def apply_mapping_seq_ext(mapping: Mapping,genvars: List[Xov],actvars: List[Xov],proofobl: Boolean): (List[Seq],Sigmap) = {
		val simple = ApplyMapping.is_simple_mapping(mapping.extsymmaplist,mapping.progopli)
		val obj = RemoveProgops.removeProgopsSeq(this,genvars,mapping.progopli)
		val hmap = if (proofobl) mapping.toSigMap_proofobl(obj.allvars,genvars,actvars)
		           else mapping.toSigMap(obj.allvars,genvars,actvars)
		val allvs2 = actvars ::: mapping.varmapli.flatMap(_.mapvarlist)
		val res = obj.apply_hmap(hmap,simple)
		(res,hmap)
	}

	def apply_mapping_axiom(mapping: Mapping,genvars: List[Xov],actvars: List[Xov]): List[Seq] = {
		this.apply_mapping_seq_intern(mapping,genvars,actvars,proofobl = false)
	}

	def apply_mapping_proofobl(mapping: Mapping,genvars: List[Xov],actvars: List[Xov]): List[Seq] = {
		this.apply_mapping_seq_intern(mapping,genvars,actvars,proofobl = true)
	}

}
