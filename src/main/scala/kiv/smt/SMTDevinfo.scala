package kiv.smt

import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmainfo0
import kiv.printer.Prettyprint
import kiv.util.Basicfuns

/** The views of what the SMT solvers get from the current unit: the lemmas marked for them and
 *  the patterns and dependencies of each lemma. */
trait SMTDevinfo {
  self: Devinfo =>

  /** The lemmas of the current unit that the solvers use besides the axioms (feature smt). */
  def viewSMTTheorems: Devinfo = {
    val lemmas = get_unitinfo.unitinfobase.thelemmas.filter(RelevanceFilter.isUsedForSMT)
    val text = if (lemmas.isEmpty) "No theorem is marked for SMT (feature smt)."
               else lemmas.map(l => l.lemmaname + ":\n" + Prettyprint.xpp(l.lemmagoal)).mkString("\n\n")
    Basicfuns.show_titled_info("SMT Theorems", text)
    self
  }

  /** The SMT information of the lemmas of the current unit that have one: their patterns, the
   *  terms that must not be patterns and the lemmas they depend on. */
  def viewSMTInfos: Devinfo = {
    def info(l: Lemmainfo0): String = {
      val i = l.smtinfos.get
      l.lemmaname + ":\n  patterns: " + i.pattern.map(Prettyprint.xpp(_)).mkString(", ") +
        "\n  no patterns: " + i.nopattern.map(Prettyprint.xpp(_)).mkString(", ") +
        "\n  depends on: " + i.otherDependencies.map(n => n.specname + "/" + n.instname + "/" + n.lemmaname).mkString(", ")
    }
    val lemmas = get_unitinfo.unitinfobase.thelemmas.filter(_.smtinfos.isDefined)
    Basicfuns.show_titled_info("SMT Infos", if (lemmas.isEmpty) "No lemma has SMT information." else lemmas.map(info).mkString("\n\n"))
    self
  }
}
