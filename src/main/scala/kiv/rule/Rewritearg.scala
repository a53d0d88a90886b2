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
case class IlvRglemmaarg(override val rewriteoptspecinst: Option[(String, String)],
                         override val rewritelemmaname: String,
                         override val rewriteseq: Seq,
                         override val rewriteinst: Instlist,
                         override val rewriteoptspecinst2: Option[(String, String)],
                         override val rewritelemmaname2: String,
                         override val rewriteseq2: Seq,
                         override val rewriteinst2: Instlist,
                         override val thefmapos: Fmapos) extends Rulearg {
  override def ilvrglemmaargp = true
  /** The instances of the left and the right lemma. */
  def inst_l: Instlist = rewriteinst
  def inst_r: Instlist = rewriteinst2
}
