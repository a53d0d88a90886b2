/*
 * Describes an instantiation of a spec: parameter specs, the instantiated spec, actual specs and a
 * pre-mapping between them. Its type definitions, declarations, variables and theorems are all
 * empty. Expressions, procedures and types are instead collected lazily from the renaming and
 * mapping lists of premapping.
 */
package kiv.parser

/**
 * a spec bound to specific actual specs
 */

case class PreInstantiatedSpec(paramspeclist: List[SpecAndLocation],
                               instspec: SpecAndLocation, actualspeclist: List[SpecAndLocation], speccomment: StringAndLocation,
                               premapping: PreMapping, override val specKeywords: List[StringAndLocation]) extends PreSpec {
  override val optPresignature: Option[PreSignature] = None

  /**
   * obj is the instantiated spec, not a parameter or actual spec.
   */
  def obj = instspec.spec
  /**
   * Order is kept: parameter specs first, then instspec, then the actual specs.
   */
  override def specifications = paramspeclist ++ (instspec :: actualspeclist)

  override def toplevelTypeDefs: List[PreSigTyCo] = List()
  override lazy val toplevelExprs: List[PreExpr] = {
    // A variable renaming yields the original and new variable, and an extended one yields the
    // original plus every new variable. Operator renamings yield only the original operator, and
    // other entries yield nothing.
    val renexprs = premapping.presymrenlist flatMap (_ match {
      case Prevarren(prevari, renvar, rencomment) => List(prevari, renvar)
      case Preopren(preop, renopsym, prioint, rencomment) => List(preop)
      case Preextvarren(prevari, renvars, rencomment) => prevari :: renvars
      case Preextopren(preop, renops, rencomment) => List(preop)
      case _ => Nil})
    // Only variable mappings add expressions: the mapped variable followed by its target list.
    val mapexprs = premapping.presymmaplist flatMap (_ match {
      case Prevarmap(vari, mapvarlist, mapcomment) => vari :: mapvarlist
      case _ => Nil})
    renexprs ++ mapexprs
  }

  override def toplevelDeclaredVariables: List[PreXov] = Nil
  override def declarations: List[PreDeclaration] = Nil
  override def allPreTheorems: List[PreTheorem] = List()
  override def axioms: List[PreTheorem] = List()

  /**
   * Each procedure renaming gives two entries: the original symbol with oloc, then the new symbol
   * with rloc.
   */
  override lazy val mappedProcedures = premapping.presymrenlist flatMap (_ match {
    case Preprocren(proc, oloc, renprocsym, rloc, rencomment) => List(SymbolAndLocation(proc.procsym, oloc), SymbolAndLocation(renprocsym, rloc))
    case _ => Nil})

  /**
   * Sort mappings give the polymorphic sort and its pretypes, while operator mappings give their
   * pretype only when one is present.
   */
  override lazy val toplevelTypes = premapping.presymmaplist flatMap (_ match {
    case Presortmap(prepolysort, maptypelist, mappretypelist, restrexpr, eqexpr, mapcomment) => prepolysort :: mappretypelist
    case Preopmap(op, locoriginal, optionalpretype, mapopvarproclist, mapcomment) => optionalpretype.toList
    case Preopvarprocmap(opvarproc, optionalpretype, mapopvarproclist, mapcomment) => optionalpretype.toList
    case _ => Nil
  }
  )

}
