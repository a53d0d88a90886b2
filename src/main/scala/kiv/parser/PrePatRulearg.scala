/*
 * Holds parsed but not yet resolved arguments for proof-rule patterns, with one case class per
 * argument shape, each wrapping PreExpr, PrePExpr, PreSeq or substitution-list pieces. Two paths
 * run through them. Token queries (keyword, label and program tokens, spec and theorem names)
 * gather located source tokens from the wrapped pieces. toPatRulearg builds the matching
 * PatRulearg from each piece's resolved result. Composite arguments such as PrePatRulearglist and
 * PrePatFmaposargarg recurse into their children on both paths, and getAllPreExprs is the list
 * that the default token queries flatten.
 */
package kiv.parser

import kiv.util._
import kiv.mvmatch._
import kiv.proof.Seq
import kiv.rule._
import kiv.expr.Op

/**
 * By default, keyword and label tokens come from every expression in getAllPreExprs, while program
 * tokens, spec names and theorem names are empty; subclasses override only where their pieces
 * carry more.
 */
trait PrePatRulearg extends KivType {
  def keywordTokens: List[StringAndLocation] = getAllPreExprs.flatMap(_.keywordTokens)
  def labelTokens: List[PreLabelToken] = getAllPreExprs.flatMap(_.labelTokens)
  def progTokens: List[StringAndLocation] = List()
  def toPatRulearg: PatRulearg
  /**
   * Lazy, so each subclass builds its expression list once on first use; an argument left at this
   * empty default reports no keyword or label tokens.
   */
  lazy val getAllPreExprs: List[PreExpr] = List()
  def specNamesOfRulearg = List() : List[StringAndLocation]
  def theoremNamesOfRulearg = List() : List[StringAndLocation]
}

case class PrePatFmaarg(patthefma: PreExpr) extends PrePatRulearg {
  /**
   * resexpr is read and downcast, so conversion only succeeds once it holds a PatExpr; anything
   * else makes the cast throw ClassCastException, and the same holds for every resexpr cast below.
   */
  def toPatRulearg = PatFmaarg(patthefma.resexpr.asInstanceOf[PatExpr])
  /**
   * Yields the same tokens as the default would, since getAllPreExprs is just this one formula.
   */
  override def keywordTokens = patthefma.keywordTokens
  override lazy val getAllPreExprs = List(patthefma)
}
case class PrePatFmalistarg(patthefmalist: List[PreExpr]) extends PrePatRulearg {
  def toPatRulearg = PatFmalistarg(patthefmalist map (_.resexpr.asInstanceOf[PatExpr]))
  override lazy val getAllPreExprs = patthefmalist
}
case class PrePatProgarg(pattheprog: PrePExpr) extends PrePatRulearg {
  def toPatRulearg = PatProgarg(pattheprog.respexpr.asInstanceOf[PatPExpr])
  /**
   * Only program and rewrite arguments, and arguments wrapping them, report progTokens. Every
   * other kind keeps the empty default.
   */
  override lazy val getAllPreExprs = pattheprog.getAllPreExprs
  override def progTokens = pattheprog.progTokens
  /**
   * Label tokens are taken from the program expression directly instead of by flattening
   * getAllPreExprs.
   */
  override def labelTokens = pattheprog.labelTokens
}
case class PrePatTermarg(pattheterm: PreExpr) extends PrePatRulearg {
  def toPatRulearg = PatTermarg(pattheterm.resexpr.asInstanceOf[PatExpr])
  override lazy val getAllPreExprs = List(pattheterm)
}
case class PrePatVararg(patthevar: PreExpr) extends PrePatRulearg {
  def toPatRulearg = PatVararg(patthevar.resexpr.asInstanceOf[PatExpr])
  override lazy val getAllPreExprs = List(patthevar)
}
case class PrePatVartermarg(patthevar: PreExpr, pattheterm: PreExpr) extends PrePatRulearg {
  def toPatRulearg = PatVartermarg(patthevar.resexpr.asInstanceOf[PatExpr], pattheterm.resexpr.asInstanceOf[PatExpr])
  override lazy val getAllPreExprs = List(patthevar, pattheterm);
}
case class PrePatRulearglist(pattherulearglist: List[PrePatRulearg]) extends PrePatRulearg {
  def patrulearglistp = true
  /**
   * Converts children in order, recursing through nested lists; for example, a list of a formula
   * argument and a variable argument becomes a PatRulearglist of a PatFmaarg and a PatVararg.
   */
  def toPatRulearg = PatRulearglist(pattherulearglist map (_.toPatRulearg))
  override lazy val getAllPreExprs = pattherulearglist flatMap (_.getAllPreExprs)
  /**
   * Label and program tokens are gathered per child, so each child's own overrides, such as a
   * program argument's, take effect.
   */
  override def labelTokens = pattherulearglist.flatMap(_.labelTokens)
  override def progTokens = pattherulearglist.flatMap(_.progTokens)
}
case class PrePatTermlistarg(patthetermlist: List[PreExpr]) extends PrePatRulearg {
  def toPatRulearg = PatTermlistarg(patthetermlist map (_.resexpr.asInstanceOf[PatExpr]))
  override lazy val getAllPreExprs = patthetermlist
}
case class PrePatVarlistarg(patthevarlist: List[PreExpr]) extends PrePatRulearg {
  def toPatRulearg = PatVarlistarg(patthevarlist map (_.resexpr.asInstanceOf[PatExpr]));
  override lazy val getAllPreExprs = patthevarlist
}
case class PrePatFmaposargarg(patthefmapos: Fmapos, pattherulearg: PrePatRulearg) extends PrePatRulearg {
  /**
   * The formula position passes through unchanged; only the wrapped argument is converted.
   */
  def toPatRulearg = PatFmaposargarg(patthefmapos, pattherulearg.toPatRulearg)
  override lazy val getAllPreExprs = pattherulearg.getAllPreExprs
  override def labelTokens = pattherulearg.labelTokens
  override def progTokens = pattherulearg.progTokens
}
case class PrePatFmafmaposarg(patthefma: PreExpr, patthefmapos: Fmapos) extends PrePatRulearg {
  def toPatRulearg = PatFmafmaposarg(patthefma.resexpr.asInstanceOf[PatExpr], patthefmapos)
  override lazy val getAllPreExprs = List(patthefma)
}
case class PrePatInvariantarg(patindvar: PreExpr, patthefma: PreExpr, patthefmapos: Fmapos) extends PrePatRulearg {
  override lazy val getAllPreExprs = List(patindvar, patthefma)
  def toPatRulearg = PatInvariantarg(patindvar.resexpr.asInstanceOf[PatExpr], patthefma.resexpr.asInstanceOf[PatExpr], patthefmapos)
}
case class PrePatSubstlistarg(patthesubstlist: PrePatSubstlist) extends PrePatRulearg {
  def toPatRulearg = PatSubstlistarg(patthesubstlist.respatsubstlist)
  override lazy val getAllPreExprs = patthesubstlist.getAllPreExprs
}
case class PrePatVdinductionarg(patthesubstlist: PrePatSubstlist, pattheints: List[Int]) extends PrePatRulearg {
  def toPatRulearg = PatVdinductionarg(patthesubstlist.respatsubstlist, pattheints)
  override lazy val getAllPreExprs = patthesubstlist.getAllPreExprs
}
case class PrePatIndhyparg(patindtype: Inductiontype, patprecond: PreExpr, patpostcond: PreExpr, patindvar: PreExpr, patindsubst: PrePatSubstlist, patindpred: PreOp) extends PrePatRulearg {
  /**
   * patindpred is a PreOp, so its resolved operator is read from op and cast to Op, while the
   * other pieces come from resexpr or respatsubstlist.
   */
  def toPatRulearg = PatIndhyparg(patindtype, patprecond.resexpr.asInstanceOf[PatExpr], patpostcond.resexpr.asInstanceOf[PatExpr], patindvar.resexpr.asInstanceOf[PatExpr], patindsubst.respatsubstlist, patindpred.op.asInstanceOf[Op])
  override lazy val getAllPreExprs = List(patprecond, patpostcond, patindvar, patindpred) ::: patindsubst.getAllPreExprs
}
case class PrePatRewritearg(patrewriteoptspecinst: Option[(StringAndLocation, StringAndLocation)], patrewritelemmaname : StringAndLocation ,
                            patrewriteseq: PreSeq, patrewritesulist: PrePatSubstlist, patrewriterotatep: Boolean, 
                            patrewritepathsplus: (List[List[Int]], Boolean)) extends PrePatRulearg {
  override def progTokens = patrewriteseq.progTokens
  override def labelTokens = patrewriteseq.labelTokens
  /**
   * Keyword tokens come only from the sequent, so expressions in the substitution list contribute
   * none here, unlike under the default.
   */
  override def keywordTokens = patrewriteseq.keywordTokens
  /**
   * With Some((sp, isp)), isp is reported only when its location differs from ZeroLocation: a name
   * at a real source position yields List(sp, isp), one at ZeroLocation yields List(sp).
   */
  override def specNamesOfRulearg = patrewriteoptspecinst match {case Some((sp, isp)) => if (isp.loc == ZeroLocation) List(sp) else List(sp, isp); case None => List()}
  override def theoremNamesOfRulearg = List(patrewritelemmaname)
  /**
   * Names are reduced to their strings, dropping locations, and the parsed sequent is cast to Seq.
   */
  def toPatRulearg = PatRewritearg(patrewriteoptspecinst.map(p => (p._1.str, p._2.str)), patrewritelemmaname.str, patrewriteseq.resseq.asInstanceOf[Seq], patrewritesulist.respatsubstlist,
                                   patrewriterotatep, patrewritepathsplus) 
  override lazy val getAllPreExprs = patrewriteseq.getAllPreExprs ::: patrewritesulist.getAllPreExprs
}
case class PrePatApplyLemmaarg(patapplylemmaoptspecinst: Option[(StringAndLocation, StringAndLocation)], patapplylemmaname : StringAndLocation,
                               patapplylemmaseq: PreSeq, patapplylemmasulist: PrePatSubstlist, patapplylemmaaddprecondsp: Boolean) extends PrePatRulearg {
  /**
   * Same spec-name rule as the rewrite argument; keyword and label tokens, not overridden here,
   * come from the sequent and substitution-list expressions alike.
   */
  override def specNamesOfRulearg = patapplylemmaoptspecinst match {case Some((sp, isp)) => if (isp.loc == ZeroLocation) List(sp) else List(sp, isp); case None => List()}
  override def theoremNamesOfRulearg = List(patapplylemmaname)
  def toPatRulearg = PatApplyLemmaarg(patapplylemmaoptspecinst.map(p => (p._1.str, p._2.str)), patapplylemmaname.str, patapplylemmaseq.resseq.asInstanceOf[Seq], patapplylemmasulist.respatsubstlist, 
                                      patapplylemmaaddprecondsp)
  override lazy val getAllPreExprs = patapplylemmaseq.getAllPreExprs ::: patapplylemmasulist.getAllPreExprs
}
case class PrePatProoflemmaarg(patthetreepath: List[Int], patthesubstlist: PrePatSubstlist) extends PrePatRulearg {
  /**
   * The tree path is kept as given; only the substitution list is resolved.
   */
  def toPatRulearg = PatProoflemmaarg(patthetreepath, patthesubstlist.respatsubstlist) 
  override lazy val getAllPreExprs = patthesubstlist.getAllPreExprs
}
case class PrePatExrarg(patexrpos: Fmapos, patexrquant: PrePatQuantinput) extends PrePatRulearg {
  /**
   * The quantifier input is converted by its own toPatQuantinput, while the formula position
   * passes through.
   */
  def toPatRulearg = PatExrarg(patexrpos, patexrquant.toPatQuantinput) 
  override lazy val getAllPreExprs = patexrquant.getAllPreExprs
}
