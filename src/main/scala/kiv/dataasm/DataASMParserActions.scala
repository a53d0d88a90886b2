package kiv.dataasm

import kiv.expr.{Expr, OpXovConstrs}
import kiv.parser._
import kiv.signature.Csignature
import kiv.spec.{DataASMReductionOption, DataASMReductionSpec6, DataASMRenamingSpec, DataASMSpec7, LabelRangedAssertions0,
                 ProcOrProgMapping, ReducedDataASMSpec, Spec, Varren}
import kiv.util.Typeerror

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

  /** The data ASM of originalSpec with the machines and state variables renamed as renaming says,
   *  one renaming after the other. */
  def make_dataasmrenamingspec(specname: String, originalSpec: SpecAndLocation, renaming: List[PreDataASMRenaming]): Spec = {
    val dataasm: DataASMSpec7 = originalSpec.spec match {
      case d: DataASMSpec7 => d
      case r: DataASMReductionSpec6 => r.dataasm
      case r: ReducedDataASMSpec => r.reduceddataasm
      case r: DataASMRenamingSpec => r.renamedASM
      case _ => throw Typeerror(List("The specification of a data ASM renaming must be a data ASM specification"))
    }
    val (renamed, varrens) = renaming.foldLeft((dataasm, List[Varren]()))((acc, ren) => {
      ren.checkStateRenaming()
      val oldstate = ren.oldState.map(_.xov)
      val newstate = (oldstate zip ren.newState).map { case (x, px) => OpXovConstrs.mkcachedxov(px.xovsym, x.typ, x.flexiblep) }
      (acc._1.renameASM(ren.oldName.sym, oldstate, ren.newName.sym, newstate),
       acc._2 ::: (oldstate zip newstate).map { case (x, y) => Varren(x, y, "") })
    })
    val renamedASM = renamed.setSpecname(specname) match {
      case d: DataASMSpec7 => d
      case _ => renamed
    }
    DataASMRenamingSpec(specname, originalSpec.spec, dataasm, renamedASM, varrens,
                        renaming.map(ren => ren.oldName.sym -> ren.newName.sym).toMap)
  }
}
