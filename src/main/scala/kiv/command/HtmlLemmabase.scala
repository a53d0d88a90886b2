package kiv.command

import kiv.lemmabase.Lemmabase
import kiv.printer.Prettyprint.lformat

/** The HTML export of a theorem base: the table of its theorems and their counts. */
trait HtmlLemmabase { self: Lemmabase =>

  def html_lemmabase: String =
    lformat("<table>~%<tr><th>name</th><th>goal</th><th>state</th><th>steps</th><th>interactions</th><th>uses</th></tr>~%~{~A~}</table>~%",
            thelemmas.sortBy(_.lemmaname).map(_.html_lemma))

  /** How many theorems there are and are proved, and the proof steps and interactions of their proofs. */
  def html_lemmabase_statistic: String = {
    val lems = thelemmas.filterNot(_.is_axiom)
    lformat("<ul>~%<li>Theorems: ~A</li>~%<li>Proved: ~A</li>~%<li>Proof steps: ~A</li>~%<li>Interactions: ~A</li>~%</ul>~%",
            lems.length, lems.count(_.provedp), lems.map(_.proofsteps).sum, lems.map(_.useractions).sum)
  }
}
