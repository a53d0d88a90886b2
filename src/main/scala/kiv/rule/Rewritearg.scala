package kiv.rule

import kiv.instantiation.Instlist
import kiv.proof.Seq

/**
 * A rewrite lemma (optional spec instance, name, sequent), its instance, whether it is rotated, and
 * the paths it is applied at (with a flag).
 */
case class Rewritearg(override val rewriteoptspecinst: Option[(String, String)],
                      override val rewritelemmaname: String,
                      override val rewriteseq: Seq,
                      override val rewriteinst: Instlist,
                      override val rewriterotatep: Boolean,
                      override val rewritepathsplus: (List[List[Int]], Boolean)) extends Rulearg {
  override def rewriteargp = true
  override def anyrewriteargp = true
  override def toApplyLemmaarg = ApplyLemmaarg(rewriteoptspecinst, rewritelemmaname, rewriteseq, rewriteinst, false)
  override def setRewriteinst(il: Instlist): Rewritearg = this.copy(rewriteinst = il)
  override def setRewritepathsplus(pplus: (List[List[Int]], Boolean)): Rewritearg = this.copy(rewritepathsplus = pplus)
  /** A plain rewrite argument has no precomputed instantiated lhs. */
  override def optinstlhsrestlhssimps = None
}

/** Two lemmas (left and right interleaving rely-guarantee lemma) and the formula they apply to. */
case class IlvRglemmaarg(optspecinst_l: Option[(String, String)],
                         lemmaname_l: String,
                         lemmaseq_l: Seq,
                         inst_l: Instlist,
                         optspecinst_r: Option[(String, String)],
                         lemmaname_r: String,
                         lemmaseq_r: Seq,
                         inst_r: Instlist,
                         override val thefmapos: Fmapos) extends Rulearg {
  override def ilvrglemmaargp = true
  override def rewriteoptspecinst: Option[(String, String)] = optspecinst_l
  override def rewritelemmaname: String = lemmaname_l
  override def rewriteseq: Seq = lemmaseq_l
  override def rewriteinst: Instlist = inst_l
  override def rewriteoptspecinst2: Option[(String, String)] = optspecinst_r
  override def rewritelemmaname2: String = lemmaname_r
  override def rewriteseq2: Seq = lemmaseq_r
  override def rewriteinst2: Instlist = inst_r
}
