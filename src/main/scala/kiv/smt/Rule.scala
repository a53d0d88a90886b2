/*
 * Runs an external SMT solver (Z3 or CVC4) on the current sequent and, on a proof, closes the goal
 * with a lemma tree built from the lemmas the solver reports as used, plus generated-by clauses.
 * The six preconfigured objects differ in solver, model search, quantifier elimination and debug
 * output. check gates the rule on system options and solver availability. noninteractiveApply
 * calls the solver, optionally shows a debug report, and maps each returned status to a rule
 * result or a failure. update then hands back the goal infos that the result carried in
 * Ginfosrestarg.
 */
package kiv.smt

import kiv.fileio.file
import kiv.kivstate.Devinfo
import kiv.lemmabase._
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.rule._
import kiv.signature.GlobalSig
import kiv.simplifier.{Csimpgen, Csimpseq}
import kiv.smt.ToolBox._
import kiv.util._
import kiv.util.Basicfuns
import kiv.util.ScalaExtensions._

/**
 * Constructor arguments are name, solver, tryModel, useQuantifierElimination and debug, so this
 * variant turns all three flags off.
 */
object Z3RuleSMT extends Rule("Z3", SMTSolver.SolverType.Z3, false, false, false)
/**
 * Unlike the CVC4 debug variant, this one also sets tryModel, so Unknown or Counterexample results
 * trigger a second solver run that searches for a model.
 */
object Z3RuleDebug extends Rule("Z3 (Debug)", SMTSolver.SolverType.Z3, true, false, true)
object Z3RuleQE extends Rule("Z3 (QE)", SMTSolver.SolverType.Z3, false, true, false)
object CVC4RuleSMT extends Rule("CVC4", SMTSolver.SolverType.CVC4, false, false, false)
object CVC4RuleDebug extends Rule("CVC4 (Debug)", SMTSolver.SolverType.CVC4, false, false, true)
object CVC4RuleQE extends Rule("CVC4 (QE)", SMTSolver.SolverType.CVC4, false, true, false)

object Rule {

  /**
   * Returns what all_transby_lemmas yields for the single proof lemma name; the result is passed
   * to every checkValidity call in noninteractiveApply.
   */
  def cyclicLemmas(proofLemmaName: String, allLemmas: List[Lemmainfo0], specname: String) : List[String] = {
    val topbaseinfo = new LemmainfoList(allLemmas)
    val transitiveDependencies = topbaseinfo.all_transby_lemmas(proofLemmaName :: Nil)
    transitiveDependencies
  }

}

case class Rule(_name: String, solvername : SMTSolver.SolverType.Value, tryModel : Boolean, useQuantifierElimination : Boolean, debug: Boolean) extends
    kiv.rule.Rule(_name, Set(Maingoaltype)) {

  /**
   * Quantifier instantiation tracing is switched on exactly when debug is.
   */
  val traceQI = debug

  // Forbids combining quantifier elimination with debug tracing, since the options set below can
  // carry only one of the two.
  assert(!useQuantifierElimination || !traceQI)

  /**
   * Gives Notestres when SMT use is disabled in the system options or the solver is not available,
   * so the rule is then not offered.
   */
  def check(seq : Seq,goalinfo : Goalinfo,devinfo : Devinfo) : Testresult = {
    if (!devinfo.devinfosysinfo.sysoptions.usesmt || !SolverFactory.available(solvername))
      Notestres
    else
      Oktestres
  }

  /**
   * Accepts either no argument or an Intboolarg, whose integer becomes the timeout.
   */
  def checkArguments(seq : Seq,goalinfo : Goalinfo,devinfo : Devinfo,args : Rulearg) : Testresult =
    args match {
      case Emptyarg | _: Intboolarg => Oktestres
      case _ => Notestres
    }

  /**
   * Returns the goal infos that noninteractiveApply stored in Ginfosrestarg; any other rest
   * argument fails.
   */
  override def update(tree : Tree,goalinfo : Goalinfo,restargs : Rulerestarg) : List[Goalinfo] =

    restargs match {
      case Ginfosrestarg(gl) => gl
      case _ => throw Basicfuns.fail
    }

  /**
   * Interactive use passes Emptyarg, so the timeout is 0.
   */
  def interactiveApply(seq : Seq,goalinfo : Goalinfo,testres : Testresult,devinfo : Devinfo) : Ruleresult =
    noninteractiveApply(seq,goalinfo,testres,devinfo,Emptyarg)

  def noninteractiveApply(seq : Seq,goalinfo : Goalinfo,testres : Testresult,devinfo : Devinfo,args : Rulearg) : Ruleresult =
  {
  assert(
    args == Emptyarg ||
      args.isInstanceOf[Intboolarg])

    // An Intboolarg carrying 30 gives timeout 30; an empty argument gives 0.
    val timeout = if (args == Emptyarg) 0 else args.intboolint

    try {

      val options = {
        if (useQuantifierElimination) Set(SMTSolver.RuntimeOptions.QuantifierElimination)
        else if (traceQI) Set(SMTSolver.RuntimeOptions.TraceQI)
        else Set.empty[SMTSolver.RuntimeOptions.Value]
      }

      // The name string selects the solver's entry in smtdatalist and enables the Z3-only
      // quantifier report; an unmatched solver type raises a MatchError, which the catch below
      // wraps in a Usererror.
      val solverna = solvername match {
        case SMTSolver.SolverType.Z3       => "Z3"
        case SMTSolver.SolverType.CVC4     => "CVC4"
      }

      val optalgo = devinfo.devinfosysinfo.sysdatas.smtdatalist.find(_._1 == solverna)

      if (optalgo.isEmpty)
        Basicfuns.show_info_fail("No SMT data for prover "+ solvername + "available")

      val algo = optalgo.get._2
      val holSeq = filterHOL(seq)
      val proofname =  devinfo.devinfosysinfo.proofname

      // With debug on and solver Z3, the file becomes ./<module dir>/<export
      // subdir>/Z3-<proofname>.smt, and the export directory is created first if it is missing.
      val debugfile =
        if (debug) {
          val projectname = devinfo.projectname
          val exportdir = "./"+devinfo.devinfosysinfo.sysdatas.moduledirectory.truename+"/"+kiv.fileio.GlobalFileDirNames.export_subdirectory
          if (!file.directory_p(exportdir)) file.mkdir(exportdir)
          val filename = file.true_filename("./"+devinfo.devinfosysinfo.sysdatas.moduledirectory.truename+"/"+kiv.fileio.GlobalFileDirNames.export_subdirectory+"/"+solvername+"-"+proofname+".smt")
          Some(filename)
        }
        else
          None

      // Fetch all cyclic lemmas.
      val cyclicLemmas = Rule.cyclicLemmas(devinfo.get_unitinfo.unitinfosysinfo.proofname, devinfo.rbas.thelemmas, devinfo.devinfocurrentunit.name)

      // The whole tuple is kept so the fallback case can report it verbatim.
      val tuple@(solverInput, solverResult, axioms, datatypes, sorts, ops) = algo.checkValidity(solverna, holSeq, proofname, cyclicLemmas, debugfile, options, timeout)

      if (debug) {
        val info : StringBuilder = new StringBuilder()

        // Groups instantiations by quantifier, lists the most instantiated first and prints at
        // most 100 bindings per quantifier.
        if (solverna == "Z3") {
          info append "Quantifier Instantiations (approx.):\n\n"
          val quantInstances = solverResult.quantifierInfo.groupBy(_.quantifier).toList.sortBy(-_._2.size)
          if (quantInstances.isEmpty) {
            info append "none"
          } else {
            for ((_, instances) <- quantInstances) {
              val quantifier = instances.head.quantifier
              info append instances.size + " instantiations of lemma \"" + quantifier.name.getOrElse("") + "\":\n"
              info append "  " + quantifier.formula + ", inferred patterns " + quantifier.patterns.mkString(",") + "\n"

              val truncated = instances.size > 100
              if (truncated)
                info append "  first 100 instantiations:\n"
              else
                info append "  instantiations:\n"

              for (instance <- instances.take(100)) {
                info append "    " + instance.binding.mkString(" ; ") + "\n"
              }
            }
          }
        }

        // Axioms with an empty lemma name count as unnamed, names containing a space as internal,
        // and all others as KIV lemmas.
        val (unnamedAxioms, namedAxioms) = axioms.partition(_._1.lemmaname == "")
        val (internalAxioms, kivAxioms) = namedAxioms.partition(_._1.lemmaname contains ' ')

        info append "\n\nAxioms:\n\n"
        if (kivAxioms.isEmpty)
          info append "none"
        else
          for (axiom <- kivAxioms)
            info append (axiom._1.lemmaname + ": " + Prettyprint.xpp(axiom._2.thelemma) + "\n")

        info append "\n\nInternal Axioms:\n\n"
        // Prints "none" only when both the internal and the unnamed groups are empty.
        if (internalAxioms.isEmpty && unnamedAxioms.isEmpty)
          info append "none"
        for (axiom <- internalAxioms)
          info append (axiom._1.lemmaname + ": " + Prettyprint.xpp(axiom._2.thelemma) + "\n")
        info append "\n"
        for (axiom <- unnamedAxioms)
          info append (Prettyprint.xpp(axiom._2.thelemma) + "\n")

        // Lists the sorts of those datatypes that are marked freely.
        val freedts = datatypes.filter(_.freely).flatMap(_.sortlist)
        if (!freedts.isEmpty)
          info append "\n\nFree Data Types:\n\n" + freedts.map(_.sortsym.name).mkString(", ") + "\n"
        if (!sorts.isEmpty)
          info append "\n\nUninterpreted Sorts:\n\n" + sorts.map(_.sortsym.name).mkString(", ") + "\n"
        if (!ops.isEmpty)
          info append ("\n\nUninterpreted Operations:\n\n" + ops.map(op => Prettyprint.xpp(new Ppop(op)) + " :: " + Prettyprint.xpp(op.typ)).mkString("\n") + "\n")

        Basicfuns.show_titled_info("SMT Debug Info", info.toString())
      }

      solverResult.status match {
        case SMTSolver.ReturnStatus.Proved =>

          // Only KIV lemma names with a non-empty name count as dependencies of the proof.
          val usedLemnames : Set[KIVLemmaName] = solverResult.usedLemmas.filterType[KIVLemmaName].filter(s => s.lemmaname != "")

          // Include internally used lemmas to the dependencies
          val (internlemnames, kivlemnames) = usedLemnames.partition(_.lemmaname contains ' ')
          // Internal names are replaced by the otherDependencies in their axiom's smtinfos; the
          // get assumes every internal name reported as used appears among the axioms.
          val depkivnamelinfos = internlemnames.map(lemname => axioms.find(_._1 == lemname))
          val depkivlemnames = depkivnamelinfos.flatMap(_.get._2.smtinfos.toList.flatMap(_.otherDependencies))
          val usedLemmas = depkivlemnames.union(kivlemnames)

          // Each used lemma is looked up as a sequent by findLemma and converted with Csimpseq.
          val lemmas = usedLemmas.toList.map(lem => Csimpseq(findLemma(lem, devinfo)))

          // Collects generated-by clauses from the Gengoal lemmas of the current base and of every
          // instance base of every specification base.
          val generatedByClausesRaw = (devinfo.rbas.thelemmas.filter(_.lemmagoal.isInstanceOf[Gengoal]) ++ devinfo.rspb.flatMap(_.speclbbases.flatMap(_.instlbbase.thelemmas.filter(_.lemmagoal.isInstanceOf[Gengoal])))).map(_.lemmagoal.goalgen)

          // Leave out generated-by clauses of the built-in sorts nat, int and array
          val generatedByClausesWithoutBuiltins = generatedByClausesRaw.filter(gen => !gen.gensortlist.contains(GlobalSig.nat_type) && !gen.gensortlist.contains(GlobalSig.int_type) && !gen.gensortlist.exists(_.toSort.sortsym.name =="array"))

          val generatedByClauses = generatedByClausesWithoutBuiltins.map(Csimpgen)

          val (vtree1: Vtree, ginfos, simpresult) =
                 seq.mk_lemma_tree_plus(lemmas ++ generatedByClauses,name,devinfo.rbas,devinfo.devinfosysinfo)
          // Rebuilds the tree with every subtree except the last, keeping the conclusion and the
          // comment.
          val newTree = TreeConstrs.mkvtree(vtree1.concl_2,vtree1.subtr.init,vtree1.comment)
          Ruleresult(name,newTree,Refineredtype,args,
                     Ginfosrestarg(ginfos),Simplifierresult(simpresult))

        // The solver found the lemmas themselves contradictory; the names are printed and the rule
        // fails.
        case SMTSolver.ReturnStatus.Inconsistent =>

          val usedLemnames : Set[KIVLemmaName] = solverResult.usedLemmas.filterType[KIVLemmaName]

          println("SMT rule: Specification constains inconsistent lemmas " + usedLemnames)
          throw Basicfuns.fail

        // With tryModel set, the solver runs again with AssumeSatisfiable and no debug file. A
        // model is shown only when that run returns Counterexample with a model, and the rule
        // fails in every case.
        case SMTSolver.ReturnStatus.Unknown =>
          println("SMT rule: unknown")
          if (tryModel) {
            println("SMT rule: unknown, trying to find model")
            val satResult = algo.checkValidity(solverna, holSeq, proofname, cyclicLemmas, None, options+SMTSolver.RuntimeOptions.AssumeSatisfiable, timeout)
            if (satResult._2.status == SMTSolver.ReturnStatus.Counterexample && satResult._2.model.isDefined) {
              println("SMT rule: found model")
              Basicfuns.show_info_fail("Counterexample found:\n\n" + satResult._2.model.get.toString)
            }
            else
              println("SMT rule: no model found")
          }
          throw Basicfuns.fail

        case SMTSolver.ReturnStatus.Timeout =>
          println("SMT rule: timeout")
          throw Basicfuns.fail

        // Handled like Unknown: an optional model search, then failure.
        case SMTSolver.ReturnStatus.Counterexample =>
          if (tryModel) {
            println("SMT rule: counterexample, trying to find model")

            val satResult = algo.checkValidity(solverna, holSeq, proofname, cyclicLemmas, None, options+SMTSolver.RuntimeOptions.AssumeSatisfiable, timeout)
            if (satResult._2.status == SMTSolver.ReturnStatus.Counterexample && satResult._2.model.isDefined) {
              println("SMT rule: found model")
              Basicfuns.show_info_fail("Counterexample found:\n\n" + satResult._2.model.get.toString)
            }
            else
              println("SMT rule: no model found")
          }
          else {
            println("SMT rule: counterexample")
          }
          throw Basicfuns.fail

        // Any other status fails with the full solver tuple as its message.
        case _ =>
          throw Usererror(List(tuple.toString))
      }
    }
    catch {
      // KIVError passes through unchanged, and other throwables are wrapped in a Usererror that
      // keeps the original as its cause.
      case e : kiv.util.KIVError => throw e
      case e : Throwable => throw Usererror(List(e.toString), e)
    }

  }

  /** Use lemmaname to look up the correct KIVLemma */
  private def findLemma(lemma : KIVLemmaName, devinfo : Devinfo) : Seq = {
    // Uses the current unit's lemma base when the specname matches the unit name; otherwise it
    // finds the specification base by speclbname, then the instance by instname. A missing entry
    // makes get throw, and the caller's catch turns that into a Usererror.
    val lemmas : List[Lemmainfo0] =
      if (lemma.specname == devinfo.devinfounitname.name) {
        devinfo.rbas.thelemmas
      }
      else {
        val insiderspecbases = devinfo.devinfospecbases
        insiderspecbases.find(lb => lb.speclbname == lemma.specname).get.speclbbases.find(lb => lb.instlbname == lemma.instname).get.instlbbase.thelemmas
      }
    lemmas.find(l => l.lemmaname == lemma.lemmaname).get.lemmagoal.goalseq
  }

}
