/*
 * Computes set-like differences and unions of sequent-with-features lists, matching entries by
 * sequent equality and combining their feature lists with Primitive's deterministic operations.
 * The recursive adjuster walks pairs of old and new lemma bases, and for each pair collects the
 * simplifier and forward rules to add or delete.
 */
package kiv.simplifier

import kiv.lemmabase.Lemmabase
import kiv.proof.Seq
import kiv.spec.SpecFct
import kiv.util._

object GenerateRules{

 /**
  * An entry whose sequent has no old match is kept whole; otherwise only its features missing from
  * the old entry survive, and it is dropped if none remain. Example: new (s,[a,b]) against old
  * (s,[a]) gives (s,[b]).
  */
 def detdifference_swf(newswf : List[SeqWithFeatures], oldswf : List[SeqWithFeatures]) : List[SeqWithFeatures] =
   if (oldswf.isEmpty) newswf else
   newswf.flatMap(x => {val sq = x.seq
                        val sameseqold = oldswf.find(_.seq == sq)
                        if (sameseqold.isEmpty) List(x) else
                        {val newfeatures = Primitive.detdifference(x.features, sameseqold.get.features)
                         if (newfeatures.isEmpty) Nil else List(SeqWithFeatures(x.seq, newfeatures))
                        }
                       })

 // finds the first entry with the given sequent and returns it together with the remaining entries
 def findandremove_swf(seq : Seq, swflist : List[SeqWithFeatures]) : Option[(SeqWithFeatures, List[SeqWithFeatures])] =
  { val (li1, li2) = swflist.span(_.seq != seq)
    // The span prefix holds the entries before the match, so the rest list keeps the original
    // order minus the found entry.
    if (li2.isEmpty) None else Some(li2.head, li1 ::: li2.tail)
  }

 /**
  * Matched old entries are removed before recursing, so each one is merged at most once; leftover
  * old entries follow the new ones. Example: new [(s,[a])], old [(t,[c]),(s,[b])] gives [(s, union
  * of [a] and [b]), (t,[c])].
  */
 def detunion_swf(newswf : List[SeqWithFeatures], oldswf : List[SeqWithFeatures]) : List[SeqWithFeatures] =
    if (oldswf.isEmpty) newswf else
    if (newswf.isEmpty) oldswf else
    findandremove_swf(newswf.head.seq, oldswf) match {
     case Some((sameseqold, removedoldswf)) =>
       SeqWithFeatures(sameseqold.seq, Primitive.detunion(newswf.head.features, sameseqold.features))::detunion_swf(newswf.tail, removedoldswf)
     case _ => newswf.head::detunion_swf(newswf.tail, oldswf)}

 /*
 add all simprules that are in the new spec and not the old, delete those in the old not the new,
 same for forward rules.
 Returns: newsimprules, delsimprules newforwardrules delforwardrules
 */
 @scala.annotation.tailrec
 def adjust_global_sysinfo_simpstuff_diffrules(diff_bases : List[(String,String,Lemmabase,Lemmabase)],
                                        add_simps : List[SeqWithFeatures], del_simps : List[SeqWithFeatures],
                                        add_forws : List[Seq], del_forws : List[Seq],
                                        configs :  List[(String,List[List[String]])],
                                        hiddensimprules :  List[List[String]]) :
         (List[SeqWithFeatures], List[SeqWithFeatures],List[Seq], List[Seq]) =
  diff_bases match {
    case (specname,instname,oldbase,newbase)::rest =>
      val (hide, hidden) = SpecFct.get_hiddens_for_specbase(specname,instname,hiddensimprules)
      val oldsimps = oldbase.get_simprules_base_config(configs,hide, hidden).map(_.thelemmawithglobalsimpfeatures)
      val newsimps = newbase.get_simprules_base_config(configs,hide, hidden).map(_.thelemmawithglobalsimpfeatures)
      val oldforws = oldbase.forwardrules_from_base.map(_.thelemma)
      val newforws = newbase.forwardrules_from_base.map(_.thelemma)

      // Results append to the accumulators, so rules keep the order of the bases; additions are
      // new minus old and deletions old minus new.
      adjust_global_sysinfo_simpstuff_diffrules(rest, add_simps:::detdifference_swf(newsimps, oldsimps), del_simps:::detdifference_swf(oldsimps, newsimps),
                      add_forws:::Primitive.detdifference(newforws,oldforws), del_forws ::: Primitive.detdifference(oldforws, newforws),
                      configs, hiddensimprules)
    case _ => (add_simps, del_simps,add_forws,del_forws)
  }

}
