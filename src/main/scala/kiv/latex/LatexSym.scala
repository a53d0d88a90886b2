package kiv.latex

/** Turns names and printed text into LaTeX source: special characters are escaped, logical
 *  symbols of the concrete syntax become math symbols. */
object LatexSym {

  val symbols: Map[Char, String] = Map(
    '∀' -> "$\\forall$", '∃' -> "$\\exists$", 'λ' -> "$\\lambda$", '⊦' -> "$\\vdash$",
    '→' -> "$\\rightarrow$", '↔' -> "$\\leftrightarrow$", '¬' -> "$\\neg$", '∧' -> "$\\wedge$",
    '∨' -> "$\\vee$", '≤' -> "$\\leq$", '≥' -> "$\\geq$", '≠' -> "$\\neq$", '×' -> "$\\times$",
    '⟨' -> "$\\langle$", '⟩' -> "$\\rangle$", '⊃' -> "$\\supset$", '∈' -> "$\\in$",
    '∪' -> "$\\cup$", '∩' -> "$\\cap$", '⊆' -> "$\\subseteq$", '∅' -> "$\\emptyset$",
    '‹' -> "$<$", '⦉' -> "$\\langle\\!|$", '⦊' -> "$|\\!\\rangle$", '⟪' -> "$\\langle\\!\\langle$",
    '⟫' -> "$\\rangle\\!\\rangle$", 'τ' -> "$\\tau$", 'φ' -> "$\\varphi$", 'ψ' -> "$\\psi$",
    '\\' -> "$\\backslash$", '{' -> "\\{", '}' -> "\\}", '$' -> "\\$", '&' -> "\\&", '#' -> "\\#",
    '%' -> "\\%", '_' -> "\\_", '^' -> "\\^{}", '~' -> "\\~{}", '<' -> "$<$", '>' -> "$>$",
    '|' -> "$|$")

  /** The LaTeX text of a name or a printed string. */
  def latex(str: String): String = {
    val sb = new StringBuilder
    for (c <- str) sb ++= symbols.getOrElse(c, c.toString)
    sb.toString
  }
}
