//////////////////////////////////////////////////////////////////////////////////////////
// Generic Spec
//////////////////////////////////////////////////////////////////////////////////////////

package kiv.parser

import kiv.spec.Theorem
import kiv.util.Primitive.{detunion}

/**
 * A generic spec always carries a signature, so optPresignature is always Some.
 */
case class PreGenericSpec(speccomment : StringAndLocation, paramspec : SpecAndLocation, usedspeclist : List[SpecAndLocation],
                          presignature : PreSignature, cgenlist : List[PreCgen], axiomlist : List[PreSeqTheorem],
                          theoremlist : List[PreTheorem], decllist : List[PreAnydeclaration], override val labassertions : List[PreLabAssertion],
                       override val specKeywords : List[StringAndLocation])
extends PreSpec {
  /** This class represents a specification.
    All lists are empty if they were not in the spec.
    @param speccomment A string that is displayed as comment, may be empty.
    @param paramspec The parameter this spec inherits from, may be empty.
    @param usedspeclist The list of specifications that are used for this spec.
    @param presignature The presignature contains all info about the types, functions, procedures and variables.
    @param cgenlist A list of constructor generated algebras.
    @param axiomlist A list of axioms for this spec.
    @param theoremlist A list of theorems that must be proved correct for this spec.
    @param decllist A list of procedure declarations.
    @param labassertions A list of assertions (axioms or theorems) possibly with labels and assumptions.
    @param specKeywords The keywords that introduced the declarations.
     */

  override val optPresignature : Option[PreSignature] = Some(presignature);

  /**
   * The parameter spec comes first, then the used specs, then the specs named by labelled
   * assertions; assertions without a spec add nothing.
   */
  override def specifications: List[SpecAndLocation] = paramspec :: usedspeclist ::: labassertions.flatMap(_.specopt)

  /** Returns all top level type definitions
      (does not digg into programs to collect local type definitions) */
  override def toplevelTypeDefs : List[PreSigTyCo] = presignature.tycodeflist

  /** Collects all toplevel expressions that appear in this declaration */
  override lazy val toplevelExprs : List[PreExpr] = presignature.toplevelExprs ++ allPreTheorems.flatMap(_.getAllPreExprs) ++
    decllist.flatMap(_.getAllPreExprs) ++ labassertions.flatMap(_.getAllPreExprs)
    /** Returns all variables declared in the signature */
  override lazy val toplevelDeclaredVariables: List[PreXov] = presignature.vardeflist.map(_.toPreXov)

    /** Returns all declarations, including procedure declarations introducted by "proc".
        Does not return variable, type, function, procedure or predicate declarations (returns toplevelExprs etc
        for that). Does not digg into programs */
  override def declarations : List[PreDeclaration] = decllist

  /**
   * Axioms precede theorems. Being lazy, this is evaluated on first use, so the lazy toplevelExprs
   * above can use it although it is declared later.
   */
  override lazy val allPreTheorems = axiomlist ++ theoremlist;
  /**
   * Only the axioms; theorems to be proved are excluded here.
   */
  override def axioms : List[PreTheorem] = axiomlist

  /** Collects all types that appear in this declaration */
  override lazy val toplevelTypes : List[PreType] = detunion(presignature.toplevelTypes,
          toplevelExprs.flatMap(_.getAllPreTypes))


  /** Returns all toplevel operation names introduced in this spec */
  override def toplevelOpdefs : List[PreSigOp] = presignature.toplevelOpdefs
  /**
   * Empty when there are no labelled assertions.
   */
  override lazy val specassertions : List[PreAssertion] = labassertions.flatMap(_.asserts)

  /**
   * Ranges of all labelled assertions, in declaration order.
   */
  override lazy val specranges : List[PreLabelRange] = labassertions.flatMap(_.labranges)

 override def findBaseContract(baseContractName : String, specnameOpt : Option[String], extratheorems : List[Theorem],
                                baseContractNameLocOpt : Option[Location]) : Theorem =
  // The search covers axioms and theorems of this spec plus the parameter and used specs, but not
  // specs referenced only by labelled assertions.
  findBaseContract(baseContractName, specnameOpt, allPreTheorems, extratheorems, (paramspec ::  usedspeclist).map(_.spec), baseContractNameLocOpt)

}
