/*
 * Simplifies the premises of a proof tree from a chosen premise number onward and rebuilds the
 * tree under a node labelled "dl_simplify". Each premise and its goal info go through a round trip
 * to a structured sequent and back. Both public entry points call one helper, starting at premise
 * 1 or at a caller-given premise. Each passes an empty list of used rules, and the helper also
 * returns an empty list.
 */
package kiv.rule

import kiv.proof._
import kiv.proof.TreeConstrs.mkvtree
import kiv.simplifier.{Csimprule, Datasimpstuff}
import kiv.util.Primitive.{FlatMap2, fsts, snds}
import kiv.util.Typeerror

object DLNormalize {


  /**
   * For n = 0 the list is returned as is. Otherwise the head is passed to insert_element together
   * with n and the tail.
   */
  def rotate_1_to_n[A](li: List[A], n : Int) : List[A] =
    if (n==0) li
    else kiv.util.ListFct.insert_element(n,li.head,li.tail)


  /**
   * Only main goals are rebuilt, and all other goal types pass through unchanged. The result has
   * at most one pair, and a failed conversion gives an empty list.
   */
  def dl_simp_seq(seq : Seq, ginfo : Goalinfo, el_quantp : Boolean, donotclosep : Boolean = false, preferseqvarsp : Boolean = true) : List[(Seq, Goalinfo)] = {
    if (ginfo.goaltype != Maingoaltype) return List((seq, ginfo))
    val okstrseq = seq.seqToStructseqWithFmainfos(ginfo, donotclosep = donotclosep, elim_quants = el_quantp, elim_ifstoremoval = false, preferseqvarsp = preferseqvarsp)
    val strseq = okstrseq match {
      case None => return List()
      case Some(strseq) => strseq
    }
    List(strseq.toSeqAndGoalinfo(ginfo, negate = false))
  }

  def dl_simplify_tree_h(tree : Tree, open_seq_infos : List[Goalinfo], simpstuff : Datasimpstuff,
                         premnr : Int, complete_seq_infos : List[Goalinfo], used_fmas : List[Csimprule], opts : kiv.kivstate.Options) :
      (Tree, List[Csimprule], List[Goalinfo]) = {
    // premises before premnr are kept unchanged, the rest are simplified
    val (lemprems, relevantprems) = tree.prems.splitAt(premnr-1)
    // The infos must pair one-to-one with the premises being simplified. For example, premnr 3
    // with 5 premises leaves 3 premises, so 3 infos are needed.
    val len = relevantprems.length
    if (open_seq_infos.length != len)
      throw Typeerror(List("Internal error: Lengths differ in dl_simplify_tree_h"))

    // Results are collected per premise and joined in order after the untouched premises, so an
    // empty result shrinks the premise list.
    val new_prems_ginfos = FlatMap2(dl_simp_seq(_: Seq, _: Goalinfo, el_quantp = false), relevantprems, open_seq_infos)
    (mkvtree(tree.concl_2, lemprems ::: fsts(new_prems_ginfos), new Text("dl_simplify")),
     Nil,
     complete_seq_infos ::: snds(new_prems_ginfos))
  }

  def dl_simplify_tree(tree : Tree, open_seq_infos : List[Goalinfo], simpstuff : Datasimpstuff, opts : kiv.kivstate.Options) :
      (Tree, List[Csimprule], List[Goalinfo]) = dl_simplify_tree_h(tree, open_seq_infos, simpstuff, 1, Nil, Nil, opts)

  def dl_simplify_tree_from(startprem : Int, doneinfos : List[Goalinfo], tree : Tree, open_seq_infos : List[Goalinfo],
                            simpstuff : Datasimpstuff, opts : kiv.kivstate.Options) :
      (Tree, List[Csimprule], List[Goalinfo]) = dl_simplify_tree_h(tree, open_seq_infos, simpstuff, startprem, doneinfos, Nil, opts)


} //end object
