package kiv.dataasm

import kiv.expr.Expr
import kiv.parser._
import kiv.signature.Csignature
import kiv.spec.{DataASMReductionOption, LabelRangedAssertions0, ProcOrProgMapping, Spec}

/** The parser's constructors of data ASM specifications (see ParserActions.convertPreSpecToSpec). */
trait DataASMParserActions {
  this: Parse =>

  /** OPEN: a data ASM specification (DataASMSpec7) with its signature, declarations and proof
   *  obligations. */
  def make_dataasmspec(specname: String, asmname: Symbol, speclist: List[SpecAndLocation], speccomment: String,
                       csig: Csignature, axiomlist: List[PreSeqTheorem], submachinelist: List[SymbolAndLocation],
                       theoremlist: List[PreTheorem], options: List[PreDataASMOption], statevars: List[PreAnyXov],
                       localstatevars: List[PreAnyXov], ghoststatevars: List[PreAnyXov], threadid: Option[PreAnyXov],
                       dataasmtype: PreDataASMType, crashspec: PreCrashSpecification,
                       declsWA: List[PreASMDeclsWithAssertions], prespec: PreDataASMSpec,
                       presignature: Option[PreSignature]): Spec = ???

  /** OPEN: a reduced data ASM (Reduced.mkreduceddataasmspec), which needs mkdataasmspec. */
  def make_reduceddataasmspec(specname: String, asmname: SymbolAndLocation, speclist: List[Spec], csig: Csignature,
                              dataasmtype: PreDataASMType, options: List[DataASMReductionOption],
                              contracts: List[PreContractRestatement], labassertions: List[PreLabAssertion]): Spec = ???

  /** OPEN: a data ASM refinement (Refinement.mkdataasmrefinementspec), which needs LinearizationPOs. */
  def make_dataasmrefinementspec(specname: String, exportspec: SpecAndLocation, importspec: SpecAndLocation,
                                 usedspeclist: List[SpecAndLocation], comment: String, presignature: PreSignature,
                                 procmappings: List[ProcOrProgMapping], abs: (Expr, PreExpr),
                                 internalequivalence: Option[(Expr, PreExpr)], recoveryrestriction: Option[(Expr, PreExpr)],
                                 theoremlist: List[PreTheorem], prespec: Option[PreDataASMRefinementSpec],
                                 labassertions: List[LabelRangedAssertions0]): Spec = ???

  /** OPEN: a data ASM with its machine and state renamed (DataASMRenamingSpec). */
  def make_dataasmrenamingspec(specname: String, originalSpec: SpecAndLocation, renaming: List[PreDataASMRenaming]): Spec = ???
}
