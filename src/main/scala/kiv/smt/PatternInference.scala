/*
 * Infers SMT trigger patterns for lemmas. The first `apply` maps every lemma base of a spec and
 * returns the theory operators as a `State`. The second `apply` reuses that `State` for a goal's
 * axioms, passing empty spec and instance names. An explicit non-empty pattern on a lemma is kept.
 * Otherwise the left side of a weak rewrite rule becomes the pattern, provided it is not a bare
 * variable, binds all free variables of the sequent and uses no theory operator.
 */
package kiv.smt

import kiv.expr._
import kiv.lemmabase._
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.printer.Prettyprint
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.util.Usererror

object PatternInference {
  case class State(theoryOps: Set[Op])

  def apply(spec: ExportSpec): (ExportSpec, State) = {
    val theoryOps = getTheoryOps(spec)
    val addPatternFun = addPattern(theoryOps)_
    val inferSpecbases = spec.allspecbases.mapBases(addPatternFun)
    (spec.copy(allspecbases = inferSpecbases), State(theoryOps))
  }

  /**
   * Needs the `State` from the spec-level `apply` so that goal axioms are filtered against the
   * same theory operators.
   */
  def apply(goalState: GoalTransformationState, state: State): GoalTransformationState = {
    val inferred =
      goalState.axioms.map(linfo => addPattern(linfo, "", "", state.theoryOps))
    goalState.copy(axioms = inferred)
  }

  def addPattern(theoryOps: Set[Op])(base: Lemmabase, specname: String, instname: String): Lemmabase = {
    base.mapBase(addPattern(_, specname, instname, theoryOps))
  }

  private def addPattern(linfo: Lemmainfo0, specname: String, instname: String, theoryOps: Set[Op]): Lemmainfo0 = {
    val patterns = inferPattern(linfo, specname, instname, theoryOps)
    // Nothing is inferred as a nopattern, so the SMTInfo gets an empty list here.
    val nopatterns = List()

    val intersect = patterns.intersect(nopatterns)
    if (intersect.nonEmpty) {
      throw Usererror("smt: infered pattern and nopattern " + intersect.mkString("{", ", ", "}"))
    }

    // Patterns are replaced, while `otherDependencies` from any earlier SMTInfo are kept.
    val smtinfo = SMTInfo(patterns, nopatterns,
      if (linfo.smtinfos.isEmpty) Nil
      else linfo.smtinfos.get.otherDependencies)
    linfo.copy(smtinfos = Some(smtinfo))
  }

  private def inferPattern(linfo: Lemmainfo0, specname: String, instname: String, theoryOps: Set[Op]): List[Expr] = {
    if (linfo.smtinfos.nonEmpty && linfo.smtinfos.get.pattern != Nil) linfo.smtinfos.get.pattern
    else {
      val smtname = KIVLemmaName(specname, instname, linfo.lemmaname)
      inferPattern(smtname, linfo.thelemma, theoryOps)
    }
  }

  private def inferPattern(name: KIVLemmaName, seq: Seq, theoryOps: Set[Op]): List[Expr] = {
    seq match {
      case FormulaPattern.WeakRewriteRule(_, _, lhs, _) =>
        // For example, `f(x) = g(x, y)` gives Nil, because the free set {x} is not {x, y}. `f(x +
        // 1) = x` also gives Nil, because `+` is a theory operator.
        if (   !lhs.isInstanceOf[Xov]
            && lhs.free.toSet == seq.free.toSet /* use every var at least once in the pattern */
            && Algorithm.getOpsWithBool(lhs).intersect(theoryOps).isEmpty /* no theory operators (+,*,-,etc) in the pattern */)
          List(lhs)
        else
          Nil
      case _ =>
        // Axioms from a goal arrive with an empty lemma name, so the sequent itself is printed
        // instead.
        if (name.lemmaname == "")
          println(Prettyprint.xpp(seq) + ": not a rewrite rule")
        else
          println(name.lemmaname + ": not a rewrite rule")
        Nil
    }
  }

  /**
   * The set is fixed and does not depend on `spec`. It holds the Boolean connectives, equality and
   * if-then-else, plus integer arithmetic and comparison operators.
   */
  private def getTheoryOps(spec: ExportSpec): Set[Op] = {
    val boolTheory = Set(GlobalSig.true_rop, GlobalSig.false_rop, GlobalSig.and_rop, GlobalSig.or_rop, GlobalSig.equiv_rop,
      GlobalSig.imp_rop, GlobalSig.not_rop, GlobalSig.ite_rop, GlobalSig.eq_rop)
    val intTheory = Set(GlobalSig.int_pdiv_rop, GlobalSig.int_greater_rop, GlobalSig.int_greatereq_rop, GlobalSig.int_less_rop,
      GlobalSig.int_lesseq_rop, GlobalSig.int_sub_rop, GlobalSig.int_pmod_rop, GlobalSig.int_mult_rop, GlobalSig.int_add_rop,
      GlobalSig.int_unary_sub_rop)
    boolTheory ++ intTheory
  }
}
