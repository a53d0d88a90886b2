/*
 * Adapts the parsed parts of a data specification to the PreSpec interface, so it exposes no
 * signature, theorems, declarations or top-level type definitions. Its top-level types, operations
 * and variables come from the datatype, size-function, less-predicate and variable definitions.
 */
package kiv.parser
import kiv.spec.Theorem

case class PreGenDataspec(speccomment: StringAndLocation,
                          parameterspec: scala.Option[SpecAndLocation],
                          usedspeclist: List[SpecAndLocation], 
                          predatatycodeflist: List[PreDatasortdef],
                          vardeflist: List[PreSigVar],
                          sizefctdeflist: List[PreSigOp], 
                          lessprddeflist: List[PreSigOp],
                          override val specKeywords: List[StringAndLocation]) extends PreSpec {
  
  override val optPresignature: scala.Option[PreSignature] = scala.None

  /**
   * Used specs come first and the parameter spec is appended only when present.
   */
  override def specifications = usedspeclist ::: parameterspec.toList
  override def toplevelTypeDefs: List[PreSigTyCo] = Nil
  override def toplevelExprs: List[PreExpr] = vardeflist.map(_.toPreXov)
  /**
   * Same mapping as toplevelExprs, but cached after first access.
   */
  override lazy val toplevelDeclaredVariables: List[PreXov] = vardeflist.map(_.toPreXov)
  override lazy val toplevelTypes: List[PreType] = 
    // Each datatype definition may give several types; order is datatypes, size functions, less
    // predicates, then variables.
    predatatycodeflist.flatMap(_.pretypes) ::: 
    sizefctdeflist.map(_.pretype) ::: 
    lessprddeflist.map(_.pretype) ::: 
    vardeflist.map(_.pretype)
  override def declarations: List[PreDeclaration] = Nil

  override def allPreTheorems: List[PreTheorem] = Nil
  override def axioms: List[PreTheorem] = Nil
  
  override def toplevelOpdefs = sizefctdeflist ++   lessprddeflist 
    
  // searches the parameter spec and the used specs, with no own theorems
  override def findBaseContract(baseContractName: String, 
                       specnameOpt: scala.Option[String], 
                       extratheorems: List[Theorem], 
                       baseContractNameLocOpt: scala.Option[Location]): Theorem = 
      // Unlike specifications, the search list puts the parameter spec before the used specs.
      findBaseContract(baseContractName, 
                       specnameOpt, 
                       Nil, 
                       extratheorems, 
                       parameterspec.map(_.spec).toList ++ usedspeclist.map(_.spec), 
                       baseContractNameLocOpt)  
    
  /**
   * Datatype-definition comments follow the inherited ones.
   */
  override def kivComments = super.kivComments ::: predatatycodeflist.flatMap(_.kivComments)
    
}
