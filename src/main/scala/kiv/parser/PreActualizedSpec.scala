package kiv.parser

/**
 * A generic spec actualized with the specs in speclist, by the renaming of its parameter symbols.
 */
case class PreActualizedSpec(spec: SpecAndLocation, speclist: List[SpecAndLocation], presymrenlist: List[PreSymren],
                             speccomment: StringAndLocation, override val specKeywords: List[StringAndLocation]) extends PreSpec {
  override val optPresignature: Option[PreSignature] = None
  override def specifications = spec :: speclist
  override def toplevelTypeDefs: List[PreSigTyCo] = List()
  /**
   * As for instantiated specs: op renamings give the original op, variable renamings both sides.
   */
  override lazy val toplevelExprs: List[PreExpr] = presymrenlist flatMap {
    case Prevarren(prevari, renvar, _) => List(prevari, renvar)
    case Preopren(preop, _, _, _) => List(preop)
    case Preextvarren(prevari, renvars, _) => prevari :: renvars
    case Preextopren(preop, _, _) => List(preop)
    case _ => Nil
  }
  override def toplevelDeclaredVariables: List[PreXov] = Nil
  override def declarations: List[PreDeclaration] = Nil
  override def allPreTheorems: List[PreTheorem] = List()
  override def axioms: List[PreTheorem] = List()
  override lazy val mappedProcedures = presymrenlist flatMap {
    case Preprocren(proc, oloc, renprocsym, rloc, _) => List(SymbolAndLocation(proc.procsym, oloc), SymbolAndLocation(renprocsym, rloc))
    case _ => Nil
  }
}
