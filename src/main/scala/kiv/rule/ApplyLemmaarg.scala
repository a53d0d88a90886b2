package kiv.rule

import kiv.instantiation.Instlist
import kiv.printer.Prepenv
import kiv.proof.Seq

case class ApplyLemmaarg(override val applylemmaoptspecinst: Option[(String,String)],
                         override val applylemmaname: String,
                         override val applylemmaseq: Seq,
                         override val applylemmainst: Instlist,
                         override val applylemmaaddprecondsp: Boolean) extends Rulearg
{
  /**
   * Returning this keeps applylemmaaddprecondsp, whereas the ACI conversion always sets it to
   * false.
   */
  override def toApplyLemmaarg = this // cf. ACIRewritearg.toApplyLemmaarg
  override def applylemmaargp = true

  override def prep(container : Any, pos : Int, pe : Prepenv) = pe.prep_applylemmaarg(container, pos, this)

  /* Convert this rule argument into a rewrite rule argument, taking the rewrite-specific information
   * from oldrwarg. This changes the dynamic type of the argument. If the given rule argument is not a
   * rewrite argument a NotImplementedError is thrown. */
  def toRewritearg(oldrwarg: Rulearg): Rulearg = oldrwarg match {
    case _: Rewritearg =>
      // applylemmaaddprecondsp has no field in a rewrite argument and is dropped.
      Rewritearg(applylemmaoptspecinst, applylemmaname, applylemmaseq, applylemmainst, oldrwarg.rewriterotatep, oldrwarg.rewritepathsplus)
    case _: ACIRewritearg =>
      // Besides rotation and paths, the ACI variant also keeps oldrwarg's instantiated lhs, rest
      // lhs and simplifier rules. Lemma, sequent and instantiation come from this.
      ACIRewritearg(applylemmaoptspecinst, applylemmaname, applylemmaseq, applylemmainst, oldrwarg.rewriteinstlhs, oldrwarg.rewriterestlhs, oldrwarg.rewritesimps, oldrwarg.rewriterotatep, oldrwarg.rewritepathsplus)
    case _ => ???
  }
}
