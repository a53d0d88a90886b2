package kiv.simplifier

import kiv.expr.Op
import kiv.proof.Seq
import kiv.rewrite.{MtermFct, Simpllist}
import kiv.util.KivType

/**
 * A simplifier rule: the lemma's sequent with the simplifier features it was given ("s", "as",
 * "ss", "ws" for global rules and "ls", "las", "lss", "lws" for local ones).
 */
case class SeqWithFeatures(seq: Seq, features: List[String]) extends KivType {
  /** The associativity rule of an operation, if the sequent is one. */
  def optget_assocrule: Option[(Op, Csimprule)] = seq.optget_assocseq
  /** The commutativity rule of an operation, if the sequent is one. */
  def optget_commrule: Option[(Op, Csimprule)] = seq.optget_commseq
}

object SeqWithFeatures {
  val globalsimpfeatures: List[String] = List("s", "as", "ss", "ws")
  val localsimpfeatures: List[String] = List("ls", "las", "lss", "lws")
}

/** A list of simplifier rules, from which the rewrite structure is built. */
class SeqWithFeaturesList(val seqfs: List[SeqWithFeatures]) {
  /**
   * The rewrite structure of the rules (the AC rules go to its ACI list), and the rules that
   * could not be made into rewrite rules.
   */
  def generate_simplifierrules: (Simpllist, List[SeqWithFeatures]) = {
    val (acilist, restseqfs) = MtermFct.create_acilist(seqfs)
    Simpllist.null_simpllist.copy(acilist = acilist).generate_simplifierrules_h(true, restseqfs)
  }
}

object SeqWithFeaturesList {
  implicit def toSeqWithFeaturesList(seqfs: List[SeqWithFeatures]): SeqWithFeaturesList = new SeqWithFeaturesList(seqfs)
}
