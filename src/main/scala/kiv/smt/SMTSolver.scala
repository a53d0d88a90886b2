package kiv.smt

import java.io.File

import kiv.fileio.file

/**
 * An SMT solver: an outside program (Z3 or CVC4, found on the PATH) that reads a problem in
 * SMT-LIB 2 from a file written by SMTlib.createSMTlibFile and answers unsat, sat, unknown or
 * timeout, then gives the unsat core (the named axioms it used) or a model.
 */
abstract class SMTSolver(val solverType: SMTSolver.SolverType.Value, val features: Set[SMTSolver.Features.Value]) {
  import SMTSolver._

  /** The program's name on the PATH. */
  def binary: String

  /** The command line that reads the problem from standard input. */
  def commandLine(exe: File, timeout: Int): List[String]

  /** The problem with the commands that ask for core or model after its check-sat. */
  def problem(input: String, options: Set[RuntimeOptions.Value]): String = {
    val check =
      if (options.contains(RuntimeOptions.QuantifierElimination) && solverType == SolverType.Z3)
        input.replace("(check-sat)", "(check-sat-using (then qe smt))")
      else input
    check + (if (options.contains(RuntimeOptions.AssumeSatisfiable)) "(get-model)\n" else "(get-unsat-core)\n") + "(exit)\n"
  }

  /** Runs the solver on the problem in filename; names maps the names of axioms in the unsat
   *  core back to the lemmas. A timeout of 0 means none. */
  def run(filename: String, names: Map[String, UnsatCorePart], options: Set[RuntimeOptions.Value], timeout: Int): Result = {
    val exe = config_path.getOrElse(throw kiv.util.Usererror("SMT solver " + binary + " not found on the PATH"))
    val input = problem(file.read_file_into_string(filename), options)
    val result = ProcessLauncher.run(commandLine(exe, timeout), input, if (timeout > 0) Some(timeout * 1000L + 5000L) else None)
    parse(result, names)
  }

  def config_path: Option[File] = kiv.config.environment.getPathFromPATH(binary)

  /** Reads the answer: the status line, then the core or the model. */
  def parse(result: ProcessResult, names: Map[String, UnsatCorePart]): Result = {
    val lines = result.output.map(_.trim).filter(_.nonEmpty)
    lines.headOption match {
      case Some("unsat") =>
        val core = lines.tail.mkString(" ").replaceAll("[()|]", " ").split("\\s+").toList.filter(_.nonEmpty)
        val used = core.flatMap(names.get).toSet
        // The negated goal is named goal: a core without it shows that the axioms alone are inconsistent.
        if (core.isEmpty || core.contains("goal")) Result(ReturnStatus.Proved, used, Nil, None)
        else Result(ReturnStatus.Inconsistent, used, Nil, None)
      case Some("sat") =>
        val model = if (lines.tail.isEmpty) None else Some(Model(lines.tail.mkString("\n")))
        Result(ReturnStatus.Counterexample, Set(), Nil, model)
      case Some("timeout") => Result(ReturnStatus.Timeout, Set(), Nil, None)
      case None if result.exitStatus.isEmpty => Result(ReturnStatus.Timeout, Set(), Nil, None)
      case Some(l) if l.startsWith("unknown") => Result(ReturnStatus.Unknown, Set(), Nil, None)
      case _ => throw kiv.util.Usererror(("SMT solver " + binary + " failed:") :: result.toDebugOutput())
    }
  }
}

object SMTSolver {

  /** What a solver handles natively; the other theories are translated into axioms. */
  object Features extends Enumeration {
    val UnconstrainedArrays, LinearArithmetic, NonlinearArithmetic, Sequences, Lists, Sets = Value
  }

  object SolverType extends Enumeration {
    val Z3, CVC4 = Value
  }

  object RuntimeOptions extends Enumeration {
    val QuantifierElimination, TraceQI, AssumeSatisfiable = Value
  }

  object ReturnStatus extends Enumeration {
    val Proved, Inconsistent, Unknown, Timeout, Counterexample = Value
  }

  /** An axiom that an unsat core can name. */
  trait UnsatCorePart

  case class Quantifier(name: Option[String], formula: String, patterns: List[String])
  case class QuantifierInstance(quantifier: Quantifier, binding: List[String])

  case class Model(text: String) {
    override def toString: String = text
  }

  case class Result(status: ReturnStatus.Value, usedLemmas: Set[UnsatCorePart],
                    quantifierInfo: List[QuantifierInstance], model: Option[Model])
}

object Z3Solver extends SMTSolver(SMTSolver.SolverType.Z3,
  Set(SMTSolver.Features.UnconstrainedArrays, SMTSolver.Features.LinearArithmetic,
      SMTSolver.Features.NonlinearArithmetic, SMTSolver.Features.Lists, SMTSolver.Features.Sequences)) {
  def binary = "z3"
  def commandLine(exe: File, timeout: Int): List[String] =
    exe.getPath :: "-smt2" :: (if (timeout > 0) List("-T:" + timeout) else Nil) ::: List("-in")
}

object CVC4Solver extends SMTSolver(SMTSolver.SolverType.CVC4,
  Set(SMTSolver.Features.UnconstrainedArrays, SMTSolver.Features.LinearArithmetic,
      SMTSolver.Features.NonlinearArithmetic, SMTSolver.Features.Lists, SMTSolver.Features.Sets)) {
  def binary = "cvc4"
  def commandLine(exe: File, timeout: Int): List[String] =
    exe.getPath :: "--lang=smt2" :: (if (timeout > 0) List("--tlimit=" + timeout * 1000) else Nil)
}

/** The solvers by type, and whether a solver's program is installed. */
object SolverFactory {
  def apply(solverType: SMTSolver.SolverType.Value): SMTSolver = solverType match {
    case SMTSolver.SolverType.Z3 => Z3Solver
    case SMTSolver.SolverType.CVC4 => CVC4Solver
  }

  def apply(name: String): SMTSolver = apply(SMTSolver.SolverType.withName(name))

  def available(solverType: SMTSolver.SolverType.Value): Boolean = apply(solverType).config_path.isDefined
}
