package kiv.command

import kiv.command.HtmlSpec.html_escape
import kiv.lemmabase.Lemmainfo0
import kiv.printer.Prettyprint.{lformat, xpp}

/** The HTML export of a theorem: a row of the table of its theorem base. */
trait HtmlLemmainfo { self: Lemmainfo0 =>

  def html_lemma_state: String =
    if (is_axiom) "axiom"
    else if (!proofexistsp) "no proof"
    else if (!provedp) "partial proof"
    else if (!strongvalidp) "invalid proof"
    else "proved"

  /** The row of the theorem: name, goal, state, proof steps, interactions and used theorems. */
  def html_lemma: String =
    lformat("<tr id=\"~A\"><td>~A</td><td><pre>~A</pre></td><td>~A</td><td>~A</td><td>~A</td><td>~{~A~^, ~}</td></tr>~%",
            html_escape(lemmaname), html_escape(lemmaname),
            html_escape(if (lemmagoal.seqgoalp) xpp(lemmagoal.goalseq) else xpp(lemmagoal)),
            html_lemma_state, proofsteps, useractions,
            usedlemmas.map(na => lformat("<a href=\"#~A\">~A</a>", html_escape(na), html_escape(na))))
}
