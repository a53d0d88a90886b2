/*
 * Scans the proofs directory of each non-library specification in a project, checks its file names
 * against the lemma base stored there, and reports unexpected files to standard error.
 * checkProject changes into the project directory and loads the development graph. It then passes
 * each unit to checkSpec. checkSpec sorts the unexpected files into axiom proofs, old proofs and
 * other files. The three mutable flags, read only by checkSpec, decide which of those groups get
 * deleted.
 */
package kiv.fileio

import kiv.lemmabase.Lemmabase
import kiv.util.StringFct.trim_final_digits
import kiv.project.DevgraphFct.load_devgraph_til_ok
import kiv.project.Devunit
import kiv.util.Primitive

/**
 * Checks a Proofs-Verzeichnis for temporary Proof-Dateien and Info-Dateien
 * Beispiel: Alle Proof-Dateien fr das alte Statement von alter_name (gleich ob grnblau oder brau)
 * alter_name_olddef1
 * alter_name.problem.olddef1
 *
 **/
object CheckObsoleteProofs {

  def main(args: Array[String]) = {
    checkProject("?/lib/localsig-basic")
  }

  /**
   * Deletion is nested: removeoldproofs only takes effect when remove is set, and
   * removeaxiomproofs only when both are set, so by default nothing is deleted.
   */
  var remove = false
  var removeoldproofs = false
  var removeaxiomproofs = false

  def checkProject(projectPath: String) = {
    file.cd(projectPath)

    val devgraph = load_devgraph_til_ok()
    println("Checking project: " + projectPath)

    val speclist = devgraph.devspeclist
    for (du <- speclist) {
      if (!du.libp)
        checkSpec(du, projectPath)
    }
    println("Done checking project: " + projectPath)
  }

  def checkSpec(du: Devunit, projectPath: String) = {
    val optsp = du.specspec
    val specname = du.specname
    optsp match {
      case None =>
        System.out.println("Not checking " + specname + "(not installed)");
      case Some(_) =>
        System.out.println("Checking " + specname);
        val specProofdir = projectPath + "/specs/" + specname + "/proofs/"
        val lemFile = specProofdir + "Base"

        val base : Lemmabase = file.load_obj(None, lemFile).asInstanceOf[Lemmabase]
        // Each lemma contributes its proof and info file names, split by is_axiom; axiom files
        // count as unexpected because oknames is built without them.
        val axproofnames = base.thelemmas.flatMap(x => if (x.is_axiom) List(x.prooffilename, x.infofilename) else List())
        val okproofnames = base.thelemmas.flatMap(x => if (!x.is_axiom) List(x.prooffilename, x.infofilename) else List())

        val oknames = List("lock", "Base", "Provedstatelocks.ppl", "Provedstateinfo.ppl") ::: okproofnames

        val filelist = file.list_directory(specProofdir)
        val nonokfilelist = Primitive.detdifference(filelist, oknames)

        val (axproofs, nonok) = nonokfilelist.partition(x => axproofnames contains x)
        // Names are compared after trim_final_digits, so a numbered copy of a lemma's proof or
        // info file counts as an old proof; anything matching neither list ends up in murks.
        val (oldproofs, murks) = nonok.partition(x => okproofnames.contains(trim_final_digits(x)) || axproofnames.contains(trim_final_digits(x)))

        if (murks.nonEmpty) System.err.println("Specification " + specname + " contains obsolete files:\n" + murks + "\n")
        if (axproofs.nonEmpty) System.err.println("Specification " + specname + " contains proofs for axioms:\n" + axproofs + "\n")
        if (oldproofs.nonEmpty) System.err.println("Specification " + specname + " contains old proofs:\n" + oldproofs + "\n")
        if (remove) {
          murks.foreach(x => file.delete_file(specProofdir + x))
          if (removeoldproofs) {
            oldproofs.foreach(x => file.delete_file(specProofdir + x))
            if (removeaxiomproofs) {
              axproofs.foreach(x => file.delete_file(specProofdir + x))
            }
          }
        }
    }
  }
}
