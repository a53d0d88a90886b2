/*
 * Builds and maintains two simplifier tables: rewrite-lemma entries keyed by Sigentry, and unfold
 * entries keyed by a defined operation and its rank. The generate_ functions fill a fresh table
 * from the top-level lemmas or RecDefs first, then go through each spec base, its instance bases
 * and their lemmas. Every entry is tagged with its spec and instance name. The adjust_context_
 * functions compare old and new versions of the same bases, remove what only the old one has and
 * add what only the new one has. The tables are mutable HashMaps that are changed in place and
 * also returned along the chain.
 */
package kiv.simplifier

import kiv.expr.{Expr, Exprfuns, FormulaFct}
import kiv.proof.{Seq, TreeConstrs}
import kiv.lemmabase.{RecDef, Lemmabase, Speclemmabase, Instlemmabase, Lemmainfo0}
import kiv.proof.TreeConstrs.mkseq
import kiv.spec.AnyDefOp
import kiv.util.{HashFct, Primitive}
import HashFct._
import Primitive._
import kiv.signature.Sigentry
import Exprfuns._
import collection.mutable.HashMap
import kiv.util.{Basicfuns, Typeerror}
import Basicfuns._

import scala.annotation.tailrec

object RewriteFct{ 

/**
 * The sequent has conds_l as antecedent and one succedent formula. For formula sides, a constant
 * side collapses the rule: right=true gives left, right=false gives ¬left, left=true gives right,
 * left=false gives ¬right, and anything else gives left ↔ right. Terms give left = right.
 */
def make_rewrite_seq(conds_l : List[Expr],conds_r : List[Expr],left:Expr,right:Expr) : Seq = {
val phi = if(left.fmap){if(right.truep) left  else if(right.falsep) mkneg(left) else if(left.truep) right  else if(left.falsep) mkneg(right) else mkequiv(left,right)}
	  else mkeq(left,right) 
/**
 * If conds_r = [c1, c2], the succedent becomes (c1 ∧ c2) → phi; an empty conds_r leaves phi
 * unchanged.
 */
val suc_fma = if(!conds_r.isEmpty) mkimp(FormulaFct.mk_conjunction(conds_r), phi) else phi
mkseq(conds_l,List(suc_fma)) }

/**
 * insp chooses whether each lemma's entries are added through hashtableconss or removed through
 * hashtableremove_equals, so the adjust functions can reuse this for deletion. An empty list
 * returns the table as given.
 */
@tailrec
def insertrewritelemmas_h(insp : Boolean,htable : HashMap[Sigentry,List[RewriteLemmaEntry]],
			  name_norw_seq_list : List[(String,Boolean,Seq)],specname : String,instname : String)
			  : HashMap[Sigentry,List[RewriteLemmaEntry]] = 
name_norw_seq_list match {
	 case Nil => htable
	 case (name,norw,seq) :: tail =>
	 val assocrulep = !seq.optget_assocseq.isEmpty
	 val commrulep = !seq.optget_commseq.isEmpty
	 val idrulep = !seq.optget_idseq.isEmpty
	 // A lemma is an ACI rule when at least one of the associativity, commutativity or identity
	 // selectors returns a nonempty result.
	 val acirulep = assocrulep || commrulep || idrulep
	 // Each lemma gets two passes, with keys from select_rewrite_entries(false) and from
	 // select_rewrite_entries(true), and the entry stores the same flag in its last field. Each
	 // pass gives orl the table from before that pass as its fallback.
	 val htable1 = orl({ val keys = seq.select_rewrite_entries(false)
	 	        val entry = RewriteLemmaEntry(specname,instname,name,seq,acirulep,
				  assocrulep,commrulep,idrulep,norw,false)
	 	        if(insp) hashtableconss(keys,entry,htable)
			else hashtableremove_equals(keys,entry,htable) },
		    htable)  
	val htable2 = orl({ val keys = seq.select_rewrite_entries(true)
	 	        val entry = RewriteLemmaEntry(specname,instname,name,seq,acirulep,
				  assocrulep,commrulep,idrulep,norw,true)
	 	        if(insp) hashtableconss(keys,entry,htable1)
			else hashtableremove_equals(keys,entry,htable1) },
		  htable1)   
       insertrewritelemmas_h(insp,htable2,tail,specname,instname) }

def insertrewritelemmas(htable : HashMap[Sigentry,List[RewriteLemmaEntry]],base : Lemmabase,specname:String,instname:String) =
  // The norw flag is true when the lemma's simplifier features contain "norw", and it is carried
  // into every entry made for that lemma.
  insertrewritelemmas_h(true,htable,base.theseqlemmas.map(x => (x.lemmaname,x.simpfeatures.contains("norw"),x.thelemma)),specname,instname)  

/**
 * Changes the table in place. Only RecDefs whose last field is Some((a, c)) add an entry under
 * (defop, rank), and a later RecDef with the same key replaces an earlier one.
 */
def insertunfoldlemmas(htable : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry],
		       instlbrecdefs : List[RecDef],specname : String,instname : String) = {
  val ht = htable
  for (recdef <- instlbrecdefs){
  recdef match {case RecDef(defop,rank,recposses,deflemmas,calls,reccalls,calledops,Some((a,c))) =>
		 // If opargs fails on any call, insertion stops with a Typeerror; the RecDef is not
		 // skipped.
		 val params = orl(calls.map(x => x.opargs._2),
			          throw (Typeerror(List("Internal error in insertunfoldlemmas: opargs fails"))))
		 ht += ((defop,rank) -> UnfoldLemmaEntry(specname,instname,deflemmas,params,recposses,calls,reccalls,calledops,a,c))
 	       case _ => () } } 
  ht }

/**
 * Removes the (defop, rank) key under the same Some condition that insertunfoldlemmas uses when
 * adding it. Keys that are not present are simply ignored.
 */
def deleteunfoldlemmas(htable : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry],
		       intlbrecdefs : List[RecDef],spcname : String,instname : String) = {
  val ht = htable
  for(recdef <- intlbrecdefs){
    recdef match { case RecDef(defop,rank,_,_,_,_,_,Some(_)) => ht -= ((defop,rank))
 		   case _ => () } }
  ht }

/**
 * Every instance base is tagged with the shared spcname and its own instlbname.
 */
@tailrec
def insertrewriteinstbases(htable : HashMap[Sigentry,List[RewriteLemmaEntry]],instbases : List[Instlemmabase],spcname:String)
			   : HashMap[Sigentry,List[RewriteLemmaEntry]] = 
instbases match {
  case Nil => htable 
  case ib :: rest => 
    insertrewriteinstbases(insertrewritelemmas(htable,ib.instlbbase,spcname,ib.instlbname),rest,spcname) }

@tailrec
def insertunfoldinstbases(htable : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry],instbases : List[Instlemmabase],spcname : String)
	      : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry] = 
  instbases match {
    case Nil => htable
    case ib :: rest => 
      insertunfoldinstbases(insertunfoldlemmas(htable,ib.instlbrecdefs,spcname,ib.instlbname),rest,spcname) } 

@tailrec
def insertrewritespecbases(htable : HashMap[Sigentry,List[RewriteLemmaEntry]],specbases : List[Speclemmabase]
			   ) : HashMap[Sigentry,List[RewriteLemmaEntry]] = 
specbases match {
  case Nil => htable
  case Speclemmabase(speclbname,speclbbases) :: rest =>
     insertrewritespecbases(insertrewriteinstbases(htable,speclbbases,speclbname),rest) } 

@tailrec
def insertunfoldspecbases(htable : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry],specbases : List[Speclemmabase]
			  ) : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry] = 
  specbases match {
    case Nil => htable
    case Speclemmabase(speclbname,speclbbases) :: rest =>
    insertunfoldspecbases(insertunfoldinstbases(htable,speclbbases,speclbname),rest) } 

  //|insertrewritespecbase|,|insertrewriteinstbase|,|insertrewritelemmas| have to get the name of the spec/instance 
  //as parameter to be able to distinguish where which rewriterule comes from 

  def generate_rewrite_hashtable(base : Lemmabase,specbases : List[Speclemmabase]) = {
     // The top-level base gets empty spec and instance names; the spec bases are added after it.
     val rewtable = insertrewritelemmas(new HashMap[Sigentry,List[RewriteLemmaEntry]](), 
                                        base, "", "")
  insertrewritespecbases(rewtable,specbases) }

  def generate_unfold_hashtable(toprecdefs : List[RecDef],specbases : List[Speclemmabase]) = {
  // Spec bases are inserted after the top-level RecDefs, so a spec entry with the same (defop,
  // rank) replaces the top-level one.
  val unfoldtable = insertunfoldlemmas(new HashMap[(AnyDefOp,Int),UnfoldLemmaEntry](),
				       toprecdefs,"","")
  insertunfoldspecbases(unfoldtable,specbases) }

def adjust_context_rewrite_hashtable_base(spec_name : String,
                                          inst_name : String,
                                          old : Lemmabase,
                                          newvar : Lemmabase,
                                          ht : HashMap[Sigentry,List[RewriteLemmaEntry]]) = {
val old_linfos = old.thelemmas
val new_linfos = newvar.thelemmas 

/**
 * Only lemmas with a sequent goal become triples; for every other lemma fail is called and it is
 * left out.
 */
val old_thms = mapremove ((linfo : Lemmainfo0) => if (linfo.lemmagoal.seqgoalp) 
                            (linfo.lemmaname,  linfo.simpfeatures.contains("norw"), linfo.thelemma) 
                                    else fail, old_linfos)
val new_thms = mapremove ((linfo : Lemmainfo0) => if (linfo.lemmagoal.seqgoalp) 
                             (linfo.lemmaname,  linfo.simpfeatures.contains("norw"), linfo.thelemma)
                                   else fail, new_linfos)

/**
 * The triples are compared whole. Old (l, false, s) against new (l, true, s) puts the first in
 * del_thms and the second in add_thms, and lemmas that did not change are left alone.
 */
val del_thms = detdifference(old_thms, new_thms)
val add_thms = detdifference(new_thms, old_thms)
/**
 * Removal runs before insertion, so the old entries of a changed lemma are gone before its new
 * ones go under the same keys.
 */
val ht1 = insertrewritelemmas_h(false, ht, del_thms, spec_name, inst_name)
val ht2 = insertrewritelemmas_h(true, ht1, add_thms, spec_name, inst_name)
ht2  }

def adjust_context_unfold_hashtable_recdefs(spec_name : String,
                                            inst_name : String,
                                            oldrecdefs : List[RecDef],
                                            newrecdefs : List[RecDef],
                                            ht : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry]) = {
/**
 * Deleting before inserting matters here: a changed RecDef with the same (defop, rank) keeps its
 * new entry. In the reverse order, the deletion would remove that new entry.
 */
val del_recdefs = detdifference(oldrecdefs, newrecdefs)  
val add_recdefs = detdifference(newrecdefs, oldrecdefs)   
val ht1 = deleteunfoldlemmas(ht, del_recdefs, spec_name, inst_name)
val ht2 = insertunfoldlemmas(ht1, add_recdefs, spec_name, inst_name)
ht2  }

def adjust_context_rewrite_hashtable_instbase(spec_name : String,
                                              old : Instlemmabase,
                                              newvar : Instlemmabase,
                                              ht : HashMap[Sigentry,List[RewriteLemmaEntry]]) = {
/**
 * The instance name is read from the old base only.
 */
val inst_name = old.instlbname
val old_base = old.instlbbase
val new_base = newvar.instlbbase
adjust_context_rewrite_hashtable_base(spec_name, inst_name, old_base, new_base, ht) } 

def adjust_context_unfold_hashtable_instbase(spec_name : String,
                                             oldib : Instlemmabase,
                                             newib : Instlemmabase,
                                             ht : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry]) = {
val inst_name = oldib.instlbname
val old_recdefs = oldib.instlbrecdefs
val new_recdefs = newib.instlbrecdefs
adjust_context_unfold_hashtable_recdefs(spec_name, inst_name, old_recdefs, new_recdefs, ht) } 

def adjust_context_rewrite_hashtable_specbase(ht : HashMap[Sigentry,List[RewriteLemmaEntry]],
                                              diff_pair : (Speclemmabase, Speclemmabase)) = {
/**
 * foldLeft2 pairs the old and new instance bases by position, so both lists have to list their
 * instances in the same order. The spec name comes from the old spec base.
 */
val spec_name = diff_pair._1.speclbname
foldLeft2((acc : HashMap[Sigentry,List[RewriteLemmaEntry]], old : Instlemmabase, newvar : Instlemmabase) =>
            adjust_context_rewrite_hashtable_instbase(spec_name, old, newvar, acc),
          ht, diff_pair._1.speclbbases, diff_pair._2.speclbbases) }    

def adjust_context_unfold_hashtable_specbase(ht : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry],
                                             diff_pair : (Speclemmabase, Speclemmabase)) = {
val spec_name = diff_pair._1.speclbname
foldLeft2((acc : HashMap[(AnyDefOp,Int),UnfoldLemmaEntry], oldib : Instlemmabase, newib : Instlemmabase) =>
            adjust_context_unfold_hashtable_instbase(spec_name, oldib, newib, acc),
          ht, diff_pair._1.speclbbases, diff_pair._2.speclbbases) }

}
