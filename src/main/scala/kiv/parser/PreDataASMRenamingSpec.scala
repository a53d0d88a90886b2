/*
 * Parsed spec that only renames data ASMs of one existing spec; it declares no signature, theorems
 * or declarations itself and exposes the base spec and renaming contents.
 */
package kiv.parser

case class PreDataASMRenamingSpec(originalSpec: SpecAndLocation,
                                  renaming: List[PreDataASMRenaming],
                                  override val specKeywords: List[StringAndLocation]) extends PreSpec {

    override val optPresignature: Option[PreSignature] = None
    override def toplevelTypeDefs: List[PreSigTyCo] = List()
    override def toplevelDeclaredVariables: List[PreXov] = List()
    override def declarations: List[PreDeclaration] = List()
    override def allPreTheorems: List[PreTheorem] = List()
    override def axioms: List[PreTheorem] = List()
    override def speccomment: StringAndLocation = StringAndLocation("", ZeroLocation)

    override lazy val specifications = List(originalSpec)
    override lazy val toplevelExprs = renaming.flatMap(_.getAllPreExprs)
    /**
     * Renaming keywords follow the inherited spec keywords.
     */
    override lazy val keywordTokens = super.keywordTokens ::: renaming.flatMap(_.keywordTokens)
    /**
     * Each renaming yields old then new name, so two renamings give four names.
     */
    override lazy val asmNames = renaming.flatMap(ren => List(ren.oldName, ren.newName))
}
