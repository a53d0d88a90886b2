package kiv.fileio

import kiv.kivstate.Options
import kiv.project.{Devgraph, Unitname}
import kiv.spec.{Theorem, TheoremList}

/** The checks of theorems loaded from a file. */
trait LoadFctTheoremList {
  this: TheoremList =>

  /**
   * The theorems of the specification unitname whose sequent lies in the signature of one of the
   * specifications that it uses, each with the first such specification. None for a module.
   */
  def check_lemmas_subspec_signature(unitname: Unitname, options: Options, dvg: Devgraph): List[(Theorem, String)] =
    if (!unitname.specnamep) Nil
    else {
      val subspecs = dvg.devallusing(unitname.name).toList.filter(_ != unitname.name).sorted
      val subsigs = subspecs.map(name => (name, dvg.get_spec_dvg(name).currentsig))
      theoremlist.flatMap(th =>
        subsigs.find(nsig => th.theoremseq.check_currentsig_seq(nsig._2)).map(nsig => (th, nsig._1)))
    }
}
