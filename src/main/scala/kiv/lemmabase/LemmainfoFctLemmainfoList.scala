/*
 * List-level queries and updates over the lemmas of a lemma base, reached through LemmainfoList.
 * Most methods recurse on lemmainfolist.tail, which works because the toLemmainfoList import turns
 * the plain tail back into a LemmainfoList. Lookups match by name or by sequent, and updates
 * return new lists. Several updates rebuild the list by substituting changed entries by name
 * through subst_some_linfos. Dependency closures iterate the used-lemmas relation to a fixpoint,
 * and filters sort lemmas into proved, unproved, open or invalid.
 */
package kiv.lemmabase

import scala.language.postfixOps

import kiv.kivstate.Systeminfo
import kiv.instantiation.Instlist
import kiv.proof.Seq
import kiv.util.Basicfuns.fail
import kiv.util.Primitive._

import kiv.lemmabase.LemmainfoList.toLemmainfoList

trait LemmainfoFctLemmainfoList {
  self : LemmainfoList =>
  
/**
 * Signature-invalid lemmas are dropped first, as are the current proof and all its transitive
 * users, since using those would form a cycle. When only proved lemmas are allowed, transitively
 * unproved ones are then rejected through fail, which mapremove leaves out. The Boolean is true
 * only if this last step removed nothing, so invalid or cyclic removals never make it false.
 */
def filter_good_lemmas_for_current_proof(sysinfo : Systeminfo,base : Lemmabase) : (List[(String, Lemmagoal, String)], Boolean) =
      if(lemmainfolist.isEmpty) (Nil, true) else {
        val onlyprovedp = sysinfo.sysoptions.allowonlyprovedlemmasp
        val all_unproved = if(onlyprovedp) sysinfo.all_trans_unproved(base) else Nil
        val cyclems = sysinfo.proofname :: sysinfo.trans_users_of(sysinfo.proofname)
        val acyc_valid_linfos = lemmainfolist filterNot {lin =>
            lin.is_siginvalid || cyclems.contains(lin.lemmaname)}
        
        //(lemma, goal, comment)
        val golems = mapremove( (lin : Lemmainfo0) => if(!all_unproved.contains(lin.lemmaname))
          (lin.lemmaname, lin.lemmagoal, lin.lemmacomment)
                                     else fail, acyc_valid_linfos)
        (golems, acyc_valid_linfos.length == golems.length)
}
  
 // Same filtering as filter_good_lemmas_for_current_proof, but it returns the Lemmainfo0 values
 // instead of (name, goal, comment) triples.
 def filter_good_lemmainfos_for_current_proof(sysinfo : Systeminfo,base : Lemmabase) : (List[Lemmainfo0], Boolean) = 
           if(lemmainfolist.isEmpty) (Nil, true) else {
             val onlyprovedp = sysinfo.sysoptions.allowonlyprovedlemmasp
             
             val all_unproved = if(onlyprovedp) sysinfo.all_trans_unproved(base)  else Nil 
             val cyclems = sysinfo.proofname :: sysinfo.trans_users_of(sysinfo.proofname)
             val acyc_valid_linfos = lemmainfolist filterNot {lin =>
                     lin.is_siginvalid || cyclems.contains(lin.lemmaname)}
                     
             val goleminfos = mapremove( (lin : Lemmainfo0) => if(!all_unproved.contains(lin.lemmaname))
               lin
                                          else fail, acyc_valid_linfos) 
              (goleminfos, acyc_valid_linfos.length == goleminfos.length)
             
           }

def subst_linfo(aname : String,linfo : Lemmainfo0) : List[Lemmainfo0] =
      if(lemmainfolist.isEmpty) Nil
      else if(aname == lemmainfolist.head.lemmaname) linfo::lemmainfolist.tail
      else lemmainfolist.head::lemmainfolist.tail.subst_linfo(aname, linfo)
      
/**
 * Removes only the first entry named aname. remove_some_linfos, by contrast, drops every entry
 * whose name is listed.
 */
def remove_linfo(aname : String) : List[Lemmainfo0] =
      if(lemmainfolist.isEmpty) Nil
      else if(aname == lemmainfolist.head.lemmaname) lemmainfolist.tail
      else lemmainfolist.head::lemmainfolist.tail.remove_linfo(aname)
      
      
def get_lemma(lem_name : String):Lemmainfo0 = find((_ : Lemmainfo0).lemmaname==lem_name,lemmainfolist)

def get_some_lemmas(lem_names : List[String]):List[Lemmainfo0] =
       // The result keeps the order of this list, not of lem_names, and unknown names are ignored.
       lemmainfolist.filter(lem_names contains _.lemmaname)


def lemma_name_exists(aname : String): Boolean =
       lemmainfolist.exists(_.lemmaname==aname)
              

def lemma_seq_exists(seq : Seq): Boolean =
    if(lemmainfolist.isEmpty) false
    else if(seq==lemmainfolist.head.thelemma) true
    else lemmainfolist.tail.lemma_seq_exists(seq)

def renamed_lemma_seq_exists(seq : Seq): Boolean =
   if(lemmainfolist.isEmpty) false
   else if(seq equal_mod_renaming_test (lemmainfolist.head.thelemma)) true
   else lemmainfolist.tail.renamed_lemma_seq_exists(seq)

def find_lemma(seq : Seq): Lemmainfo0 = {
      if(lemmainfolist.isEmpty) throw fail
      else if(seq==lemmainfolist.head.thelemma) lemmainfolist.head
      else lemmainfolist.tail.find_lemma(seq)
      }

      // Walks the list and takes the first lemma whose sequent matches seq through acmatch_seq
      // with null_acilist, under a substitution whose values all satisfy xovp. It throws fail if
      // none qualifies. Type bindings that map a variable to itself are dropped from the returned
      // Instlist.
      def find_lemma_inst(seq : Seq): (Lemmainfo0,Instlist) = {
      if(lemmainfolist.isEmpty) throw fail
      else {
        val res = lemmainfolist.head.thelemma.acmatch_seq(seq,kiv.rewrite.Simpllist.null_acilist)
	if(res.nonEmpty  && res.get._1.subst.values.forall(_.xovp)){
 	  val instlist = res.get._1
	  val su = instlist.subst
	  val tysu0 = instlist.tysubst
	  val tysu = tysu0 filter ((a : (kiv.expr.TyOv, kiv.expr.Type)) => {
            val (a1, b1) = a
            a1 != b1
	  })
	  (lemmainfolist.head,new Instlist(su, tysu))
	}
	else lemmainfolist.tail.find_lemma_inst(seq)
      }
      }

/**
 * Only Seqgoal lemmas that are not copies qualify. Equality is plain ==, so a renamed variant is
 * not found.
 */
def find_lemma_no_copy(seq : Seq): Option[Lemmainfo0] =
      lemmainfolist.find((linfo : Lemmainfo0) => linfo.lemmagoal.seqgoalp
                          &&  seq==linfo.thelemma && !linfo.is_copied_lemma)

def remove_some_linfos(rem_names : List[String]): List[Lemmainfo0] =
      if(lemmainfolist.isEmpty) Nil
      else if(rem_names.contains(lemmainfolist.head.lemmaname)) lemmainfolist.tail.remove_some_linfos(rem_names)
      else lemmainfolist.head::lemmainfolist.tail.remove_some_linfos(rem_names)

/**
 * Each entry whose name is in names is replaced by the same-named entry from linfos, which is then
 * removed there. Once linfos runs out, the rest of the list is returned as is, and replacements
 * whose name never occurs are dropped. Example: [a, b, c] with [b'] gives [a, b', c].
 */
def subst_some_linfos_h(names : List[String],linfos : List[Lemmainfo0]): List[Lemmainfo0] =
        if(linfos.isEmpty) lemmainfolist
        else if(lemmainfolist.isEmpty) Nil
        else if(names.contains(lemmainfolist.head.lemmaname)) linfos.get_lemma(lemmainfolist.head.lemmaname)::lemmainfolist.tail.subst_some_linfos_h(names,linfos.remove_linfo(lemmainfolist.head.lemmaname))
        else lemmainfolist.head::lemmainfolist.tail.subst_some_linfos_h(names,linfos)

def subst_some_linfos(linfos : List[Lemmainfo0]): List[Lemmainfo0] = {
      val names = linfos.map(_.lemmaname)
      lemmainfolist.subst_some_linfos_h(names,linfos)
}

def merge_lemmas_h(names : List[String],news : List[Lemmainfo0]): List[Lemmainfo0] =
      if(lemmainfolist.isEmpty) news
      else if(names.contains(lemmainfolist.head.lemmaname))
        news.get_lemma(lemmainfolist.head.lemmaname)::lemmainfolist.tail.merge_lemmas_h(detdifference(names,List(lemmainfolist.head.lemmaname)),
            news.remove_linfo(lemmainfolist.head.lemmaname))
      else lemmainfolist.head::lemmainfolist.tail.merge_lemmas_h(names, news)

/**
 * In the helper the receiver is newlems and news is the old list, so for a shared name the old
 * entry wins. Unmatched old entries are appended at the end. Example: old [a, b] merged with new
 * [b', c] gives [b, c, a].
 */
def merge_lemmas(newlems : List[Lemmainfo0]): List[Lemmainfo0] = {
      val names = lemmainfolist.map(_.lemmaname)
      newlems.merge_lemmas_h(names,lemmainfolist)
}
      
def adjust_tobesaved_lemmas : List[Lemmainfo0] = 
      lemmainfolist.map(_.reset_linfo)

/**
 * Names of the lemmas whose usedlemmas share at least one name with names, which is one step
 * backwards along the dependency relation.
 */
def directly_usedby_lemmas(names : List[String]): List[String] =
        if(lemmainfolist.isEmpty) Nil
        else 
       if(disjoint(names, lemmainfolist.head.usedlemmas))lemmainfolist.tail.directly_usedby_lemmas(names)
       else lemmainfolist.head.lemmaname::lemmainfolist.tail.directly_usedby_lemmas(names)
      
 def all_transused_lemmas_h(lems : List[String]): List[String] =
        if(lemmainfolist.isEmpty) Nil
        else if(lems.contains(lemmainfolist.head.lemmaname))
          detunion(lemmainfolist.head.usedlemmas,lemmainfolist.tail.all_transused_lemmas_h(lems))
        else lemmainfolist.tail.all_transused_lemmas_h(lems)

/**
 * Repeats the one-step helper, adding each round's used lemmas to lems, until a round adds no new
 * name; the result includes the input names. Example: with a using b and b using c, [a] gains b,
 * then c, and the third round stops. It ends because only names from the usedlemmas lists can ever
 * be added.
 */
def all_transused_lemmas(lems: List[String]): List[String] = {
        val new_used = lemmainfolist.all_transused_lemmas_h(lems)
        val new_lems = detunion(new_used,lems)
        if(detdifference(new_lems,lems).isEmpty) lems
        else lemmainfolist.all_transused_lemmas(new_lems)
}

def all_transby_lemmas_h(lems : List[String]): List[String] =
        if(lemmainfolist.isEmpty) Nil
        else if(disjoint(lemmainfolist.head.usedlemmas,lems))
          lemmainfolist.tail.all_transby_lemmas_h(lems)
        else detunion(List(lemmainfolist.head.lemmaname),lemmainfolist.tail.all_transby_lemmas_h(lems))

/**
 * Backward closure by the same fixpoint: lems plus every lemma that uses one of them directly or
 * indirectly.
 */
def all_transby_lemmas(lems : List[String]): List[String] = {
        val new_usedby = lemmainfolist.all_transby_lemmas_h(lems)
        val new_lems = detunion(new_usedby,lems)
        if(detdifference(new_lems,lems).isEmpty) lems
        else lemmainfolist.all_transby_lemmas(new_lems)
}

def open_lemmas: List[String]= mapremove({(lemma : Lemmainfo0) => if(lemma.openp) lemma.lemmaname else fail},lemmainfolist)

def partially_proved_lemmas: List[String]=
       mapremove({(lemma : Lemmainfo0) => if(lemma.partiallyprovedp) lemma.lemmaname else fail},lemmainfolist)

def axiom_linfos: List[Lemmainfo0] =  lemmainfolist.filter(_ is_axiom)

def user_linfos: List[Lemmainfo0] = lemmainfolist.filter(_.is_userlemma)

def obligation_linfos: List[Lemmainfo0] =
       lemmainfolist filter(_.mustbeprovedp)

/**
 * Axioms count as proved only while strongvalidp holds. unproved_lemmas and unproved_linfos select
 * exactly the complement of this test.
 */
def proved_lemmas: List[String] =
        if(lemmainfolist.isEmpty) Nil
        else if (lemmainfolist.head.strongvalidp &&
                  (lemmainfolist.head.provedp ||
                   (lemmainfolist.head.is_axiom)))
          lemmainfolist.head.lemmaname::lemmainfolist.tail.proved_lemmas
        else lemmainfolist.tail.proved_lemmas

 def unproved_lemmas: List[String] =
       mapremove({(linfo : Lemmainfo0)=>
                  if (linfo.strongvalidp &&(linfo.provedp ||(linfo.is_axiom)))
                    fail
                  else linfo.lemmaname},lemmainfolist)

 def unproved_linfos: List[Lemmainfo0] =
       mapremove({(linfo : Lemmainfo0)=>
                  if(linfo.strongvalidp &&(linfo.provedp ||(linfo.is_axiom)))
                    fail
                  else linfo},lemmainfolist)

def invalid_lemmas: List[String] =
       lemmainfolist flatMap {x=> if(x.strongvalidp) None else Some(x.lemmaname)}

def invalid_linfos: List[Lemmainfo0] =
       lemmainfolist filterNot(_.strongvalidp)

// drops stored proofs and proof infos; fails if nothing was stored and ch is false
def remove_trees_h(ch : Boolean): List[Lemmainfo0] =
        // ch turns true after the first entry loses its data, so a call with false throws fail
        // only when no entry held a stored proof or info.
        if(lemmainfolist.isEmpty)
          if(ch)  Nil
          else throw fail
        else if(lemmainfolist.head.proofstoredp)
          lemmainfolist.head.delete_proofinfo_in_lemmainfo.delete_proof_in_lemmainfo::lemmainfolist.tail.remove_trees_h(true)
        else if(lemmainfolist.head.infosstoredp) lemmainfolist.head.delete_proofinfo_in_lemmainfo::lemmainfolist.tail.remove_trees_h(true)
        else lemmainfolist.head::lemmainfolist.tail.remove_trees_h(ch)

def sort_lemmas_by_name: List[Lemmainfo0] =
       // Uses String's <, which compares UTF-16 code units, so uppercase names sort before
       // lowercase ones.
       lemmainfolist.sortWith(_.lemmaname < _.lemmaname)

/**
 * Strips every local (or global) simplifier feature from each given lemma, then adds "ls" or "s"
 * when markp is set, so unmarking clears all of that scope's features. Features are read from
 * changelinfos rather than from the stored entries, and the results are substituted back by name.
 * An empty changelinfos returns the list unchanged.
 */
def mark_simprules(localp : Boolean,markp : Boolean, changelinfos : List[Lemmainfo0]): List[Lemmainfo0] =
            if(changelinfos.isEmpty) lemmainfolist
            else {
             val new_lemmas = changelinfos map {linfo=>
                val feats = linfo.simpfeatures
                val delfeats = detdifference(feats,
                                                  if(localp) kiv.simplifier.SeqWithFeatures.localsimpfeatures
                                                  else kiv.simplifier.SeqWithFeatures.globalsimpfeatures)
                val newfs = if(!markp) delfeats
                            else if(localp) "ls"::delfeats
                            else "s"::delfeats
                linfo.setSimpfeatures(newfs)
              }
              lemmainfolist.subst_some_linfos(new_lemmas)
            }

 // Adds or removes only "localforward" or "forward" and leaves other features alone. mark_cutrules
 // does the same with "localcut" and "cut".
 def mark_forwardrules(localp : Boolean,markp : Boolean,changelinfos : List[Lemmainfo0]) :List[Lemmainfo0] =
            if(changelinfos.isEmpty) lemmainfolist
            else {
              val new_lemmas = changelinfos map {linfo=>
                val feats = linfo.simpfeatures
                val feat = if(localp) "localforward"
                           else "forward"
                val newfs = if(markp) adjoin(feat,feats)
                            else remove(feat,feats)
                linfo.setSimpfeatures(newfs)
              }
              lemmainfolist.subst_some_linfos(new_lemmas)
            }

  def mark_cutrules(localp : Boolean,markp : Boolean,changelinfos : List[Lemmainfo0]) :List[Lemmainfo0] =
            if(changelinfos.isEmpty) lemmainfolist
            else {
              val new_lemmas =
                changelinfos map (linfo=>
                               {
                                val feats = linfo.simpfeatures
                                val feat = if(localp) "localcut"
                                           else "cut"
                                val newfs = if(markp) adjoin(feat,feats)
                                            else remove(feat,feats)
                                linfo.setSimpfeatures(newfs)
                               })
              lemmainfolist.subst_some_linfos(new_lemmas)
            }

    // There is no local variant here; varelim only chooses between "varelim" and "elim".
    def mark_elimrules(markp : Boolean,changelinfos : List[Lemmainfo0],varelim : Boolean) :List[Lemmainfo0] =
            if(changelinfos.isEmpty) lemmainfolist
            else {
              val elimfeature = if(varelim) "varelim" else "elim"
              val new_lemmas =
                changelinfos map  (linfo=>
                               {
                                val feats = linfo.simpfeatures
                                val newfs = if(markp) adjoin(elimfeature,feats)
                                            else remove(elimfeature,feats)
                                linfo.setSimpfeatures(newfs)
                               })
              lemmainfolist.subst_some_linfos(new_lemmas)
            }
    
    // Splits the list into Seqgoal, Gengoal, Declarationgoal and Noethgoal lists and drops other
    // goal kinds. Because foldRight visits from the right and each step appends, every group comes
    // out reversed: sequent goals [x, y] give seqs = [y, x].
    def divide_linfos_lemmagoal =
      lemmainfolist.foldRight[(List[Lemmainfo0], List[Lemmainfo0], List[Lemmainfo0], List[Lemmainfo0])]((Nil,Nil,Nil,Nil))((li, t) => 
        t match {case (seqs,gens,decls,noeths) => 
      li.lemmagoal match {
        case _:Seqgoal => (seqs:+li,gens,decls,noeths)
        case _:Gengoal => (seqs,gens:+li,decls,noeths)
        case _:Declarationgoal => (seqs,gens,decls:+li,noeths)
        case _:Noethgoal => (seqs,gens,decls,noeths:+li)
        case _ => (seqs,gens,decls,noeths)
      }                                                           
      })

}
