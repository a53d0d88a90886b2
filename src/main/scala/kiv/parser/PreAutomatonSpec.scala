/*
 * Holds the parsed, not yet type-checked parts of an automaton specification and presents them
 * through the PreSpec interface. Most members pass a field straight through. The lazy members
 * gather expressions, types, ranges and label tokens from the signature, the variables, the
 * declarations and the theorems. toplevelTypes reads toplevelExprs, and toplevelExprs reads
 * allPreTheorems, so these are built on first use in that dependency order.
 */
package kiv.parser

import kiv.automaton.AutomatonOption
import kiv.expr.Expr
import kiv.util.Primitive._

case class PreAutomatonSpec(asmname: Symbol,
                            speclist: List[SpecAndLocation],
                            speccomment: StringAndLocation,
                            presignature: PreSignature,
                            cgenlist: List[PreCgen],
                            axiomlist: List[PreSeqTheorem],
                            theoremlist: List[PreTheorem],
                            options: List[AutomatonOption],
                            statevars: List[PreAnyXov],
                            localstatevars: List[PreAnyXov],
                            ghostvars: List[PreAnyXov],
                            threadid: PreAnyXov,
                            externalLabels: (List[StringAndLocation], (PreGenDataspec, kiv.signature.Csignature)),
                            specialActions: (PreGenDataspec, kiv.signature.Csignature),
                            init: Expr,
                            decls: List[PreAutomatonDeclsWithAssertions],
                            optrely: Option[PreExpr],
                            override val specKeywords: List[StringAndLocation])
  extends PreSpec {
  override val optPresignature: Option[PreSignature] = Some(presignature)
  override def specifications = speclist;
  override def toplevelTypeDefs = presignature.tycodeflist;
  override lazy val toplevelExprs =
    // threadid goes first, then everything else in a fixed order; plain concatenation keeps any
    // duplicates.
    threadid :: (presignature.toplevelExprs ++
      statevars ++ localstatevars ++ ghostvars ++
      decls.flatMap(_.preLabInvariants).flatMap(_.getAllPreExprs) ++
      allPreTheorems.flatMap(_.getAllPreExprs) ++
      decls.flatMap(_.getAllPreExprs))
  override lazy val toplevelDeclaredVariables =
    presignature.vardeflist.map(_.toPreXov);
  override def declarations: List[PreDeclaration] = decls.flatMap(_.preAutomatonDecls)
  /**
   * Axioms come before theorems, while axioms alone returns only axiomlist.
   */
  override lazy val allPreTheorems = axiomlist ++ theoremlist
  override def axioms: List[PreTheorem] = axiomlist
  /**
   * Only the signature types and expression types go through detunion; special-action and
   * external-label types are appended afterwards without it.
   */
  override lazy val toplevelTypes = detunion(presignature.toplevelTypes, toplevelExprs.flatMap(_.getAllPreTypes)) ::: specialActions._1.toplevelTypes ::: externalLabels._2._1.toplevelTypes
  override def toplevelOpdefs = presignature.toplevelOpdefs;
  /**
   * Ranges come only from the label invariants of the declarations.
   */
  override lazy val specranges = decls.flatMap(_.preLabInvariants).flatMap(_.labranges)
  override def labelTokens = {
    val declLabelTokens = decls.flatMap(_.labelTokens)
    val theoremLabelTokens = allPreTheorems.flatMap(_.labelTokens)
    // Each external label string becomes a PreLabelDef, placed after the declaration and theorem
    // tokens.
    declLabelTokens ::: theoremLabelTokens ::: externalLabels._1.map((x) => PreLabelDef(x))
  }
}
