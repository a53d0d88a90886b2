package kiv.dataasm

import kiv.prog.{Opdeclaration0, Proc}
import kiv.spec.{DataASMType, ProcRestricted}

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
}
