package kiv.prog

import kiv.expr.PExpr

/**
 * Removal of the annotations of a program (see RemoveAnnotations): assertions whose scope does not
 * name the kept specification or lemma are dropped, labels only when they are not kept, and an
 * annotation or label with nothing left is replaced by its body (or skip).
 */
trait RemoveAnnotationsProg { this: Prog =>

  /**
   * Keeps the labels and the assertions for the specification specname and the lemma lemname.
   */
  def removeIrrelevantAssertions(specname: String, lemname: String, proc: Proc): PExpr =
    RemoveAnnotations.calledProc.withValue(Some(proc)) {
      RemoveAnnotations.keptSpecLemmaName.withValue(Some((specname, lemname))) {
        RemoveAnnotations.keepLabels.withValue(true) { remove_annotations } } }

  /**
   * Drops all labels and assertions.
   */
  def removeLabelsAndAssertions(proc: Proc): PExpr =
    RemoveAnnotations.calledProc.withValue(Some(proc)) {
      RemoveAnnotations.keptSpecLemmaName.withValue(None) {
        RemoveAnnotations.keepLabels.withValue(false) { remove_annotations } } }

  def remove_annotations: PExpr = {
    def rm(p: PExpr): PExpr = p match { case prog: Prog => prog.remove_annotations case _ => p }
    val keeplabels = RemoveAnnotations.keepLabels.value
    this match {
      case Annotated(optlabel, optaction, al, optprog) =>
        val ral = RemoveAnnotations.keptSpecLemmaName.value match {
          case Some((specname, lemname)) => RemoveAnnotations.filterAssertions(al, specname, lemname)
          case None => Nil
        }
        val rlabel = if (keeplabels) optlabel else None
        val roptprog = optprog.map(rm)
        if (rlabel.isEmpty && ral.isEmpty) roptprog.getOrElse(Skip)
        else Annotated(rlabel, if (rlabel.isEmpty) None else optaction, ral, roptprog)
      case Labeled3(label, proc, optaction, substlist, optprog) =>
        val roptprog = optprog.map(rm)
        if (keeplabels) Labeled3(label, proc, optaction, substlist, roptprog) else roptprog.getOrElse(Skip)
      case p: BinaryProg => p.BinaryProg(rm(p.prog1), rm(p.prog2))
      case p: AnyIf => p.AnyIf(p.bxp, rm(p.prog1), p.optprog2.map(rm))
      case p: AnyWhile => p.AnyWhile(p.bxp, rm(p.prog))
      case p: AnyLet => p.AnyLet(p.vdl, rm(p.prog))
      case p: AnyChoose => p.AnyChoose(p.choosevl, p.simplebxp, rm(p.prog), rm(p.prog2))
      case p: UnaryProg => p.UnaryProg(rm(p.prog))
      case Loop(prog, cxp) => val rprog = rm(prog); if (rprog eq prog) this else Loop(rprog, cxp)
      case Forall(vl, bxp, prog, optrgfair) => val rprog = rm(prog); if (rprog eq prog) this else Forall(vl, bxp, rprog, optrgfair)
      case Atomic(mt, bxp, prog) => val rprog = rm(prog); if (rprog eq prog) this else Atomic(mt, bxp, rprog)
      case IntPar(lbl1, prog1, lbl2, prog2, fair, prec) =>
        val (rprog1, rprog2) = (rm(prog1), rm(prog2))
        if ((rprog1 eq prog1) && (rprog2 eq prog2)) this else IntPar(lbl1, rprog1, lbl2, rprog2, fair, prec)
      case TryCatch(prog, handlers) =>
        TryCatch(rm(prog), handlers.map {
          case OpHandler(op, hprog) => OpHandler(op, rm(hprog))
          case DefaultHandler(hprog) => DefaultHandler(rm(hprog))
        })
      case MatchProg(matchVar, matchCases) => MatchProg(matchVar, matchCases.map(mc => MatchCase(mc.matchPat, rm(mc.prog))))
      case ReturnAsg(optXov, body) => val rbody = rm(body); if (rbody eq body) this else ReturnAsg(optXov, rbody)
      case _ => this
    }
  }
}
