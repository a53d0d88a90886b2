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
      case _ => map_subprogs((p, _) => rm(p))
    }
  }
}
