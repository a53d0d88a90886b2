package kiv.command

import kiv.printer.Prettyprint.{lformat, xpp}
import kiv.spec.Spec

/** The HTML export of a specification: its text and its symbol table. */
trait HtmlSpec { self: Spec =>

  def html_spec: String = lformat("<pre>~A</pre>~%", HtmlSpec.html_escape(xpp(this)))

  /** The sorts, operations and procedures of the specification with their types, as a table. */
  def html_symbols: String = {
    val sig = specsignature
    val rows = sig.sortlist.map(s => (s.tycosym.name, "sort")) :::
      (sig.oplist ::: sig.poplist).map(op => (op.opsym.name, xpp(op.typ))) :::
      sig.proclist.map(p => (p.procsym.name, xpp(p.proctype)))
    lformat("<table>~%<tr><th>symbol</th><th>type</th></tr>~%~{~A~}</table>~%",
            rows.map { case (na, ty) => lformat("<tr><td>~A</td><td>~A</td></tr>~%", HtmlSpec.html_escape(na), HtmlSpec.html_escape(ty)) })
  }
}

object HtmlSpec {
  /** The text with the characters that HTML reads as markup written as entities. */
  def html_escape(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
