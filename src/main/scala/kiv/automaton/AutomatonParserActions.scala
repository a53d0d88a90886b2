package kiv.automaton

import kiv.expr.Expr
import kiv.parser._
import kiv.signature.Csignature
import kiv.spec.{AutomatonProofs, Cgen, Spec, Theorem}

/** The parser's constructors of automaton specifications (see ParserActions.convertPreSpecToSpec). */
trait AutomatonParserActions {
  this: Parse =>

  /** The proofs about an automaton: its theorems over the base specification. */
  def make_automatonproofs(specname: String, basespec: Spec, theoremlist: List[Theorem]): Spec =
    AutomatonProofs(specname, basespec, theoremlist)

  /** OPEN: builds the step specification with AutomatonSpecConstr.mkAutomatonStepSpec, which
   *  needs TheoremGeneratorEnv (not written yet). */
  def make_automatonspec(specname: String, asmname: Symbol, speclist: List[Spec], speccomment: String,
                         csig: Csignature, cgenlist: List[Cgen], axiomlist: List[Theorem], theoremlist: List[Theorem],
                         options: List[AutomatonOption], statevars: List[PreAnyXov], localstatevars: List[PreAnyXov],
                         ghostvars: List[PreAnyXov], threadid: PreAnyXov,
                         externalLabels: (List[String], (PreGenDataspec, Csignature)),
                         specialActions: (PreGenDataspec, Csignature), init: Expr,
                         decls: List[PreAutomatonDeclsWithAssertions], optrely: Option[PreExpr],
                         presignature: Option[PreSignature]): Spec = ???

  /** OPEN: builds the refinement with TheoremGeneratorRefinement. */
  def make_automatonrefinement(specname: String, exportspec: SpecAndLocation, importspec: SpecAndLocation,
                               speclist: List[Spec], speccomment: String, presignature: PreSignature,
                               cgenlist: List[Cgen], axiomlist: List[Theorem], theoremlist: List[Theorem],
                               abstraction: Option[PreExpr], localabstractions: List[PreLabExpr],
                               actionmapping: List[(PreExpr, List[PreExpr])]): Spec = ???
}
