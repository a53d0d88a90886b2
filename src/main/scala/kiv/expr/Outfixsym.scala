package kiv.expr

/**
 * Outfix operations are written with brackets around their later arguments, as a[i]; their
 * symbols begin with a closing bracket (the parser looks them up by that, see InferPreExpr).
 */
object Outfixsym {
  def outfixsymp(sym : Symbol) : Boolean = sym.name.nonEmpty && "]⌉⌋⟧⌝".contains(sym.name(0))
}
