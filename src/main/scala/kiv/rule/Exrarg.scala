package kiv.rule

import kiv.expr.Xov
import kiv.proof.Seq
import kiv.spec.Gen

/** The position of a quantifier and the instances for it. */
case class Exrarg(override val exrpos: Fmapos, override val exrquant: Quantinput) extends Rulearg {
  override def exrargp = true
}

/** A variable together with variables and sequents (e.g. for induction with several hypotheses). */
case class Varwithvarseqsarg(override val varwithvarseqsvar: Xov,
                             override val varwithvarseqsvarseqs: List[(Xov, Seq)]) extends Rulearg {
  override def varwithvarseqsargp = true
}

/** As Varwithvarseqsarg, with a generator clause. */
case class VarGenwithvarseqsarg(override val varwithvarseqsvar: Xov,
                                override val thegen: Gen,
                                override val varwithvarseqsvarseqs: List[(Xov, Seq)]) extends Rulearg {
  override def vargenwithvarseqsargp = true
}
