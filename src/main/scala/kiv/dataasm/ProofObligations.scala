package kiv.dataasm

import kiv.expr.Xov
import kiv.lemmabase.{FindBaseContracts, GenerateContractTheorems, LemmaVariant}
import kiv.parser.{PreContractTheorem, PreSeqTheorem, PreTheorem}
import kiv.printer.Prettyprint.xformat
import kiv.prog.{Opdeclaration0, OpdeclsWithAssertions, Proc}
import kiv.signature.Csignature
import kiv.spec.{ContractTheorem, CrashSpecification, DataASMOption, DataASMSpec7, DataASMType, DerivedTheorem,
                 ProcRestricted, Spec, Theorem}
import kiv.spec.EnrGenspecConstrs.mkenrichedspec
import kiv.util.Typeerror
import kiv.util.ScalaExtensions._

/** Which operations of a data ASM run concurrently, and the declarations split accordingly. */
object ProofObligations {

  /**
   * The procedures that run concurrently with other threads: in a concurrent data ASM those
   * reachable through calls from the interface operations (and, with withinternal, the internal
   * ones), except the initialization and recovery, which run alone. A sequential data ASM has none.
   */
  def find_concurrent_procs(decllist: List[Opdeclaration0], dataasmtype: DataASMType, initproc: ProcRestricted,
                            recoveryproc: Option[ProcRestricted], withinternal: Boolean): List[Proc] =
    if (!dataasmtype.isConcurrent) Nil
    else {
      val roots = decllist.filter(d => d.isInterface || (withinternal && d.isInternal)).map(_.declprocdecl.proc).toSet --
        (initproc.proc :: recoveryproc.toList.map(_.proc))
      val reachable = Callgraph(decllist).reachableNodes(roots)
      decllist.map(_.declprocdecl.proc).filter(reachable.contains)
    }

  /** The declarations that run alone and those that run concurrently. */
  def split_sequential_concurrent(decls: List[Opdeclaration0], dataasmtype: DataASMType, initproc: ProcRestricted,
                                  recoveryproc: Option[ProcRestricted]): (List[Opdeclaration0], List[Opdeclaration0]) = {
    val concurrent = find_concurrent_procs(decls, dataasmtype, initproc, recoveryproc, true)
    val (conc, seq) = decls.partition(d => concurrent.contains(d.declprocdecl.proc))
    (seq, conc)
  }

  /**
   * A data ASM specification over speclist. Signature, free axioms, theorems from declarations,
   * label annotations and the declarations with their labels extracted are those of the
   * enrichment of speclist by csignature, axiomlist, theoremlist and the operations of declsWA
   * (which also hold the label assertions). The lemma variants of the theorems and the contract
   * theorems (after the proof obligations, their base contracts found by contractFinding or else
   * in the specification itself) are the generated theorems; obligations and derived theorems are
   * taken as given. The initialization initproc is found again in the declarations by the
   * specification itself. OPEN: which proof obligations a data ASM (or, with reduced, a reduced
   * one) gets is not shown by the code, so neither initproc nor reduced is used yet.
   */
  def mkdataasmspec(specname: String, asmname: Symbol, speclist: List[Spec], usedsubmachines: List[Symbol],
                    csignature: Csignature, axiomlist: List[Theorem], theoremlist: List[Theorem],
                    pretheoremlist: List[PreTheorem], lemmavariantlist: List[LemmaVariant],
                    contracttheoremlist: List[ContractTheorem], obligations: List[Theorem],
                    options: List[DataASMOption], threadid: Option[Xov], state: List[Xov], localstate: List[Xov],
                    ghoststate: List[Xov], initproc: ProcRestricted, dataasmtype: DataASMType,
                    crash: CrashSpecification, declsWA: List[OpdeclsWithAssertions],
                    derivedtheoremlist: List[DerivedTheorem], speccomment: String,
                    contractFinding: Option[FindBaseContracts], reduced: Boolean): DataASMSpec7 = {
    val enriched = mkenrichedspec(specname, speclist, csignature, Nil, axiomlist, theoremlist,
                                  declsWA.flatMap(_.opdeclarationlist), speccomment, declsWA.flatMap(_.labassertions))
    val variantTheorems = lemmavariantlist.groupBy(variant => variant.origLemmaName.getOrElse(
      throw Typeerror(xformat("Could not Generate lemma variant '~A' since no base lemma is defined.", variant.variantName))))
      .toList.flatMap { case (baselemmaName, variants) =>
        val baselemma = enriched.theoremlist.find(_.theoremname == baselemmaName).getOrElse(
          throw Typeerror(xformat("Could not Generate lemma variants for base lemma '~A' since it could not be found.", baselemmaName)))
        val prevariants = pretheoremlist.find(_.theoremname.str == baselemmaName) match {
          case Some(prelemma: PreSeqTheorem) => prelemma._prelemmavariants
          case _ => Nil
        }
        baselemma.generateLemmaVariants(variants.map(v => (v, prevariants.find(_.variantName.str == v.variantName))))
      }
    val spec = DataASMSpec7(specname, asmname, speclist, enriched.availablesubmachines_direct, usedsubmachines,
      csignature, axiomlist, enriched.theoremlist, options, threadid, state, localstate, ghoststate, dataasmtype, crash,
      declsWA, enriched.decllist.filterType[Opdeclaration0], enriched.annotations, speccomment, obligations,
      enriched.freeaxiomlist, Nil, variantTheorems, lemmavariantlist, contracttheoremlist, derivedtheoremlist,
      enriched.specparamsignature, enriched.specparamaxioms, enriched.specparamdecls, enriched.specsignature,
      enriched.specgens, enriched.specaxioms, enriched.specdecls, enriched.speclabels)
    val contractTheorems = GenerateContractTheorems.generateTheoremsFromContracts(
      contracttheoremlist.map(contract => (contract, pretheoremlist.collectFirst {
        case pt: PreContractTheorem if pt.theoremname.str == contract.theoremname => pt })),
      obligations, contractFinding.getOrElse(spec))
    if (contractTheorems.isEmpty) spec else spec.copy(gentheoremlist = variantTheorems ++ contractTheorems)
  }
}
