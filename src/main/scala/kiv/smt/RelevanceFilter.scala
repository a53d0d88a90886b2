/*
 * Defines lemma naming and pattern data for SMT export, plus a filter that shrinks an ExportSpec
 * before it reaches an SMT solver. RelevanceFilter.apply builds a set of spec names from the
 * solver's LinearArithmetic, NonlinearArithmetic and UnconstrainedArrays features. It then runs
 * the spec lemma bases through a composed chain of base and lemma predicates and copies the result
 * into the ExportSpec. The lemma predicates further down are the building blocks of that chain.
 * config.smt.inductivelyProvenCheck decides whether inductively proven lemmas are also let
 * through.
 */
package kiv.smt

import kiv.expr._
import kiv.lemmabase._
import kiv.lemmabase.SpeclemmabaseList.toSpeclemmabaseList
import kiv.project.Devgraph
import kiv.proof.Seq
import kiv.smt.ToolBox.compose
import kiv.smt.SMTSolver.Features._
import kiv.spec.{BasicdataSpec4, ComplexSpec4, GendataSpec5}
import kiv.util.KivType
import kiv.config

case class KIVLemmaName(specname: String, instname: String, lemmaname: String) extends KivType with SMTSolver.UnsatCorePart {
  /**
   * Yields None for an empty lemma name. A name with spaces gets an INTERNAL prefix and loses its
   * spaces, so ("s", "i", "a b") gives INTERNAL-s-i-ab, while ("s", "i", "ab") gives s-i-ab.
   */
  def LemmaId: Option[String] =
    if (lemmaname == "") None
    else if (lemmaname.contains(' ')) Some("INTERNAL-" + specname + "-" + instname + "-" + lemmaname.filterNot(_ == ' '))
    else Some(s"$specname-$instname-$lemmaname")
}

case class SMTInfo(pattern: List[Expr] = Nil, nopattern: List[Expr] = Nil,
                   otherDependencies: List[KIVLemmaName] = Nil) extends KivType {

  /**
   * Rewrites every pattern and nopattern expression with f, and carries otherDependencies over
   * unchanged.
   */
  def apply(f: Expr => Expr) = copy(pattern = pattern.map(f), nopattern = nopattern.map(f))
}

/**
 * Carries a goal together with the operations, axioms and sorts gathered for it, all of them empty
 * by default.
 */
case class GoalTransformationState(goal: Seq, ops: Set[Op] = Set(),
                                   axioms: List[Lemmainfo0] = Nil, sorts: Set[TyCo] = Set())

object RelevanceFilter {

  /**
   * Removes irrelevant lemmas from an ExportSpec and returns the smaller ExportSpec.
   *
   * @param exportSpec The ExportSpec to run the filter on.
   *
   * @param solver The SMT solver to optimize for.
   *
   * @return A smaller ExportSpec.
   */
  def apply(exportSpec: ExportSpec, solver: SMTSolver): ExportSpec = {
    // Each present feature adds its own group of spec names, so a solver with only
    // LinearArithmetic yields just the seven nat and int basic names.
    val removeSpecNames: Set[String] =
      (if (solver.features contains LinearArithmetic)
        Set("nat-basic1", "nat-basic2", "nat-basic",
          "nat", "int-basic1", "int-basic2", "int-abs")
      else Set()) ++
        (if (solver.features contains NonlinearArithmetic)
          Set("nat-mult", "nat-div", "int-mult", "int-div")
        else Set()) ++
        (if (solver.features contains UnconstrainedArrays)
          Set("array")
        else Set())

    val allbasesFilter : List[Speclemmabase] => List[Speclemmabase] =
      // The two chains differ only in the fourth step, which chooses the lemma test.
      if(!config.smt.inductivelyProvenCheck) {
        compose(
          _.filterBases((specname, _) => removeSpecNames contains specname),
          _.filterLinfos(isDataspecAxiom(exportSpec.dvg) _),
          _.filterLinfos(isSeqgoal _),
          _.filterLinfos(or(isAxiom,isUsedForSMT) _),
          _.filterLinfos(isHOL _)
        )} else {
        compose(
          _.filterBases((specname, _) => removeSpecNames contains specname),
          _.filterLinfos(isDataspecAxiom(exportSpec.dvg) _),
          _.filterLinfos(isSeqgoal _),
          _.filterLinfos2{(lemmadir, li, spn, instn) =>
            // A lemma passes this step if it is inductively proven in its lemma directory for the
            // given spec and instance, or if it is an axiom, or if it carries the smt feature.
            li.isInductivelyProven(lemmadir, spn, instn) ||
              isAxiom(li) || isUsedForSMT(li)
          },
          _.filterLinfos(isHOL _)
        )
      }

    val newSpecbases: List[Speclemmabase] = allbasesFilter(exportSpec.allspecbases)

    exportSpec.copy(allspecbases = newSpecbases)
  }

  private def isDataspecAxiom(dvg: Devgraph)(lemma: Lemmainfo0, specname: String, Instname: String): Boolean = {
    val the_spec = dvg.get_spec_dvg(specname)
    val dataspecaxiomp = the_spec.isInstanceOf[GendataSpec5] ||
      the_spec.isInstanceOf[BasicdataSpec4] ||
      the_spec.isInstanceOf[ComplexSpec4]
    // Returns false only for an axiom of a data specification whose name begins with disj, sel,
    // inj or case. Every other lemma, and every lemma of any other kind of spec, gives true.
    if (dataspecaxiomp) {
      val name = lemma.lemmaname
      val lemmatype = lemma.lemmatype
      lemmatype != Axiomlemma ||
        //we keep some axioms, namely disj, sel, inj, case axioms
        (!name.startsWith("disj") && !name.startsWith("sel") &&
          !name.startsWith("inj") && !name.startsWith("case"))
    }
    else true
  }
  private def not(pred: Lemmainfo0 => Boolean): Lemmainfo0 => Boolean = !pred(_)
  /**
   * Curried so that or(p, q) _ yields a single Lemmainfo0 predicate that filterLinfos can take.
   */
  private def or(pred0: Lemmainfo0 => Boolean, pred1: Lemmainfo0 => Boolean)(lemmainfo: Lemmainfo0): Boolean =
    pred0(lemmainfo) || pred1(lemmainfo)
  private def and(pred0: Lemmainfo0 => Boolean, pred1: Lemmainfo0 => Boolean)(lemmainfo: Lemmainfo0): Boolean =
    pred0(lemmainfo) && pred1(lemmainfo)
  private def or2(pred0: (Lemmainfo0, List[Speclemmabase]) => Boolean, pred1: Lemmainfo0 => Boolean)(lemmainfo: Lemmainfo0, speclist: List[Speclemmabase]): Boolean =
    pred0(lemmainfo, speclist) || pred1(lemmainfo)

  def isProven(lemmainfo: Lemmainfo0): Boolean = lemmainfo.provedp
  def isAxiom(lemmainfo: Lemmainfo0): Boolean = lemmainfo.lemmatype == Axiomlemma
  def isUsedForSMT(lemmainfo: Lemmainfo0): Boolean = lemmainfo.simpfeatures.contains("smt")
  def isUsedForNoSMT(lemmainfo: Lemmainfo0): Boolean = lemmainfo.simpfeatures.contains("nosmt")
  def isSeqgoal(lemmainfo: Lemmainfo0): Boolean = lemmainfo.lemmagoal.isInstanceOf[Seqgoal]
  /**
   * Casts the goal to Seqgoal, so a lemma with any other kind of goal throws ClassCastException.
   * isSeqgoal tells whether the cast holds.
   */
  def isHOL(lemmainfo: Lemmainfo0): Boolean = ToolBox.isHOL(lemmainfo.lemmagoal.asInstanceOf[Seqgoal].goalseq)
  def isRewrite(lemmainfo: Lemmainfo0): Boolean =
    // True only for a sequent goal with exactly one succedent formula that is either an equation
    // or an implication whose conclusion is an equation. So x = y and p -> f(x) = y qualify, but x
    // < y does not.
    isSeqgoal(lemmainfo) && {
      val seq = lemmainfo.lemmagoal.goalseq
      //Ok, we have a formula on the right side. This should either be a rewrite rule (=),
      // or the right side of an implication should be a rewrite rule.
      seq.suc.size == 1 && (seq.suc.head match {
        case FormulaPattern.Imp(_, FormulaPattern.Eq(_, _)) => true
        case FormulaPattern.Eq(_, _) => true
        case _ => false
      })
    }
}
