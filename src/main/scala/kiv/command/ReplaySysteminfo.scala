/*
 * Rebuilds the local simp and forward rules a replayed tree used from matching lemmas in the
 * current base, installs them in the system's simp data and returns the resulting Datasimpstuff;
 * when is_specpt is false the current simp data is returned unchanged.
 */
package kiv.command

import kiv.kivstate.{Devinfo, Systeminfo}

import kiv.lemmabase._
import kiv.proof._

import kiv.simplifier._
import kiv.util.Primitive

trait ReplaySysteminfo {
  this: Systeminfo =>

  def replayproofwitholdsimprules_simpstuff(the_tree : Tree, goal_infos : List[Goalinfo],
                                            base : Lemmabase, devinfo : Devinfo) : Datasimpstuff =
    if(is_specpt) {
      val options = sysoptions
      val datas = sysdatas
      val dummy  = datas.datasimp
      val oldlocsfseqs = Replay.compute_locsfseqs(goal_infos, the_tree, this, base)
      // simp rules on the left, forward rules on the right
      val pa = oldlocsfseqs partition ((sf : Csimprule) => sf.csimpseqp)
      val oldlocsimpseqs = pa._1 map ((sf : Csimprule) => sf.thelocalsimpseqwithfeatures)
      val oldlocforwseqs = pa._2 map ((sf : Csimprule) => sf.thecsimpseq)

   // take the local and global rules
      val hidnams = trans_users_of(proofname)
      // Lemmas named by trans_users_of(proofname) are excluded; the others are taken with their
      // global simp features.
      val available_lems = Primitive.filterMap(base.theseqlemmas, (linf : Lemmainfo0) =>
           if (hidnams contains linf.lemmaname) None
           else Some(linf.thelemmawithglobalsimpfeatures))
      val adjusttopolymorphic = options.replayadjusttopolymorphic
      // Matching is up to renaming without swapping sides; with replayadjusttopolymorphic the old
      // sequent is made polymorphic first.
      def seqequal(oldseq : Seq, newseq : Seq) =
        if (adjusttopolymorphic) oldseq.make_polymorphic.equal_mod_renaming_no_swap(newseq)
        else oldseq.equal_mod_renaming_no_swap(newseq)
    // split into forward and simp
      val newlocsimpinfos = available_lems filter ((seqf : SeqWithFeatures) =>
        oldlocsimpseqs exists ((s : SeqWithFeatures) =>
          seqequal(s.seq, seqf.seq))) //no symmetry
      val newlocforwinfos = available_lems filter ((seqf : SeqWithFeatures) =>
        oldlocforwseqs exists ((s : Seq) => 
          seqequal(s, seqf.seq))) map ((swf : SeqWithFeatures) => swf.seq)

      val curlocsimps = datas.datacurrentlocsimps
      val curlocforws = datas.datacurrentlocforwards
  //permanently add the new ones and remove the unnecessary ones
      set_sysinfo_simpstuff(List(), List(),List(), List(),
          Primitive.detdifference(newlocsimpinfos, curlocsimps),
          Primitive.detdifference(curlocsimps, newlocsimpinfos),
          Primitive.detdifference(newlocforwinfos, curlocforws),
          Primitive.detdifference(curlocforws, newlocforwinfos),
          base, devinfo.devinfodvg).sysdatas.datasimp
    }
    else sysdatas.datasimp
}
