/*
 * Holds an automaton refinement specification as an immutable case class. It pairs an exported and
 * an imported automaton spec with the usual Spec data, such as signatures, axioms, theorems,
 * obligations and declarations. It adds an optional abstraction expression, local abstractions
 * scoped to label ranges, and an expression-to-expression-list mapping. Renaming builds a modified
 * copy, and printing is handed to the Prepenv.
 */
package kiv.spec

import kiv.expr.Expr
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.SpecAssertions

/**
 * Being a case class, copy and equality cover every constructor field, including the non-override
 * ones such as exportautspec and actionmapping.
 */
case class AutomatonRefinement2(override val specname: String,
                           val exportautspec: Spec,
                           val importautspec: Spec,
                           override val speclist: List[Spec],
                           override val availablesubmachines_direct: List[kiv.parser.Machine],
                           override val speccomment : String,
                           override val csignature: kiv.signature.Csignature,
                           override val cgenlist: List[Cgen],
                           override val axiomlist: List[Theorem],
                           override val theoremlist: List[Theorem],
                           val optabstraction: Option[Expr],
                           val localabstractions: List[(List[LabelRange], Expr)],
                           val actionmapping: List[(Expr, List[Expr])],
                           override val obligations: List[Theorem],
                           val theoremsfromobligations: List[Theorem],
                           override val freeaxiomlist: List[Theorem],
                           override val genaxiomlist: List[Theorem],
                           override val specparamsignature: kiv.signature.Signature,
                           override val specparamaxioms: List[kiv.proof.Seq],
                           override val specparamdecls: List[kiv.prog.Anydeclaration],
                           override val specsignature: kiv.signature.Signature,
                           override val specgens: List[Gen],
                           override val specaxioms: List[kiv.proof.Seq],
                           override val specdecls: List[kiv.prog.Anydeclaration],
                           override val speclabels: List[LabelVars1],
                           override val annotations: List[LabelAssertions2]
                          ) extends Spec
{
  // renames the spec and moves its label assertions to the new name
  override def setSpecname(name : String ) : Spec =
    // The specname in the rename call still reads this instance's old name, so assertions move
    // from the old name to the new one.
    copy(specname = name,
         annotations = SpecAssertions.rename_spec_labassertions(annotations, specname, name))

  /**
   * Overrides the Spec predicate so this kind of spec answers true.
   */
  override def automatonrefinementp = true
  override def prep(container : Any, pos : Int, pe : Prepenv ) : Prepobj =
    // Passes container and pos through unchanged and hands itself to the environment's
    // automaton-refinement case.
    pe.prep_automatonrefinement(container, pos, this)
}
