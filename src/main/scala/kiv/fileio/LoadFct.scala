package kiv.fileio

import kiv.heuristic.PatternEntries
import kiv.kivstate.Options
import kiv.lemmabase.Lemmabase
import kiv.parser.Parse
import kiv.printer.Prettyprint.lformat
import kiv.project.{Devgraph, Unitname}
import kiv.signature.Currentsig
import kiv.spec.{Spec, Theorem}
import kiv.spec.TheoremList._
import kiv.util.Basicfuns._
import kiv.util.{Failure, KIVError}
import GlobalFileDirNames._

/**
 * Loads the text files of a project: the name of the projects file, the patterns of a unit and
 * the theorems of its sequents file. The _til_ok functions show what went wrong and read the file
 * again as often as the user asks for it (after correcting it); when he does not, they fail.
 */
object LoadFct {

  /** the keywords that may follow "used for:" in a sequents file */
  val known_usedfors: List[String] = List("s", "ls", "as", "ss", "las", "lss", "ws", "lws", "elim",
    "varelim", "forward", "localforward", "cut", "localcut", "tl", "cp", "criticalpair", "smt", "nosmt", "norw", "copied")

  private def til_ok[A](what: String, file_name: String)(load: => A): A = {
    val res = try { Right(load) } catch {
      case Failure => throw Failure
      case e: KIVError => Left(e.errorstringlist.mkString("\n"))
    }
    res match {
      case Right(x) => x
      case Left(msg) =>
        if (print_confirm(lformat("I cannot load the ~A~%~A.~%Reason: ~A~2%Try to load again?", what, file_name, msg)))
          til_ok(what, file_name)(load)
        else fail
    }
  }

  /**
   * The name of the projects file that the file projectsfilename in dir gives (its first line),
   * if there is such a file.
   */
  def load_projects_file_name_file_if_exists(dir: Directory): Option[String] = {
    val file_name = Directory.concdir(dir.truename, projects_file_name_file)
    if (!file.file_existsp(file_name)) None
    else file.read_lines_from_file(file_name).map(_.trim).find(_.nonEmpty)
  }

  /** The patterns of the patterns file in dir, parsed over csig; none without a file. */
  def load_patterns_til_ok(dir: Directory, csig: Currentsig): PatternEntries = {
    val file_name = Directory.concdir(dir.truename, patterns_file_name)
    if (!file.file_existsp(file_name)) new PatternEntries(Nil)
    else til_ok("patterns file", file_name)(Parse.parse_patterns(file.read_file_into_string(file_name), csig))
  }

  /**
   * The theorems of the sequents file in dir, parsed over csig with the named specifications
   * specs. Theorems with unknown keywords after "used for:" make the file incorrect. Names are
   * made legal and unique, also against ex_names. New theorems (those not in the base) whose
   * sequent lies in the signature of a subspecification are reported.
   */
  def load_theorems_from_sequents_til_ok(optbase: Option[Lemmabase], csig: Currentsig, unitname: Unitname, dir: Directory,
                                         options: Options, dvg: Devgraph, specs: List[(String, Spec)],
                                         ex_names: List[String]): List[Theorem] = {
    val file_name = Directory.concdir(dir.truename, sequents_file_name)
    if (!file.file_existsp(file_name)) Nil
    else {
      val theorems = til_ok("sequents file", file_name) {
        val ths = Parse.parse_theoremlist(file.read_file_into_string(file_name), csig, specs)
        val bad = ths.find_bad_used_fors
        if (bad.nonEmpty)
          throw new kiv.util.Fileerror(bad.map(th => lformat("Theorem ~A is used for unknown ~{~A~^, ~}.",
            th.theoremname, th.partition_usedfors._2)))
        ths
      }
      val known = optbase.map(_.theseqlemmas.map(_.thelemma)).getOrElse(Nil)
      val subsig = theorems.filterNot(th => known.contains(th.theoremseq)).check_lemmas_subspec_signature(unitname, options, dvg)
      if (subsig.nonEmpty)
        show_info(lformat("The following theorems lie in the signature of a subspecification:~%~{~A~^~%~}",
          subsig.map(p => p._1.theoremname + " (" + p._2 + ")")))
      theorems.make_unique_theorems(ex_names)
    }
  }
}
