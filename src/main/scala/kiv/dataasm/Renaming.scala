/*
 * Renames a data ASM machine and its state variables by building one Morphism and pushing it
 * through every part of a DataASMSpec7. renamingMorphism pairs old and new state variables and
 * adds a procedure renaming for each procedure whose name changes. renameASM builds that morphism
 * once from its own and its submachines' procedures, then applies it to signature comments,
 * theorems, state lists, declarations, annotations and parameter parts. renameMachine carries the
 * same morphism down the submachine tree.
 */
package kiv.dataasm

import kiv.dataasm.reductions.Reduced
import kiv.expr.Xov
import kiv.parser.Machine
import kiv.prog.OpdeclsWithAssertions
import kiv.spec._

/**
 * The renaming of a data ASM (as a data ASM renaming specification says): the machine oldname,
 * the ASM itself or one of its submachines, gets the name newname, its procedures oldname_op
 * become newname_op, and its state variables oldstate become newstate, everywhere in the ASM
 * (the lemma variants, contract and derived theorems are kept as they are).
 */
object Renaming {

  /** The morphism of the renaming over the procedures procs. */
  def renamingMorphism(procs: List[kiv.prog.Proc], oldname: Symbol, newname: Symbol,
                       oldstate: List[Xov], newstate: List[Xov]): Morphism = {
    // distinct gives each procedure at most one Procren; procedures that renameProcedure leaves
    // unchanged (q == p) are dropped, so the morphism holds only real renamings.
    val procrens = procs.distinct.flatMap(p => {
      val q = Reduced.renameProcedure(p, oldname, newname)
      if (q == p) Nil else List(Procren(p, q, ""))
    })
    // zip pairs by position and stops at the shorter list: oldstate List(a, b) with newstate
    // List(c) yields only a to c.
    Morphism((oldstate zip newstate).map { case (x, y) => Varren(x, y, "") } ::: procrens)
  }

  /**
   * The morphism is applied before the name swap, and the recursion reaches nested available
   * submachines, so every machine in the tree is renamed with the same morphism.
   */
  private def renameMachine(m: Machine, mo: Morphism, oldname: Symbol, newname: Symbol): Machine = {
    val m1 = m.apply_morphism(mo)
    m1.copy(name = if (m1.name == oldname) newname else m1.name,
            availablesubmachines = m1.availablesubmachines.map(renameMachine(_, mo, oldname, newname)),
            usedsubmachines = m1.usedsubmachines.map(s => if (s == oldname) newname else s))
  }

  trait RenamingDataASMType { self: DataASMType => }
  trait RenamingReducedASM { self: ReducedDataASMSpec => }

  trait RenamingASM {
    self: DataASMSpec7 =>

    def renameASM(oldname: Symbol, oldstate: List[Xov], newname: Symbol, newstate: List[Xov]): DataASMSpec7 = {
      // Submachine procedures are included so that calls into a renamed submachine inside this
      // ASM's own code are renamed too.
      val procs = decllist.map(_.declprocdecl.proc) ::: availablesubmachines.flatMap(_.procedures)
      val mo = renamingMorphism(procs, oldname, newname, oldstate, newstate)
      def thm(t: Theorem): Theorem = t.copy(theoremseq = t.theoremseq.apply_morphism(mo))
      def seq(s: kiv.proof.Seq): kiv.proof.Seq = s.apply_morphism(mo)
      def lra(l: LabelRangedAssertions0): LabelRangedAssertions0 = l.copy(assertions = l.assertions.map(_.ap_morphism(mo)))
      // The ASM's own name changes only when it is oldname; otherwise only the matching submachine
      // and the usedsubmachines entries equal to oldname change.
      copy(name = if (name == oldname) newname else name,
        availablesubmachines_direct = availablesubmachines_direct.map(renameMachine(_, mo, oldname, newname)),
        usedsubmachines = usedsubmachines.map(s => if (s == oldname) newname else s),
        csignature = csignature.copy(proccommentlist = csignature.proccommentlist.map { case (p, c) => (p.ap_morphism(mo), c) },
                                     varcommentlist = csignature.varcommentlist.map { case (x, c) => (x.ap_morphism_xov(mo), c) }),
        axiomlist = axiomlist.map(thm), theoremlist = theoremlist.map(thm),
        threadid = threadid.map(_.ap_morphism_xov(mo)),
        state = state.map(_.ap_morphism_xov(mo)), localstate = localstate.map(_.ap_morphism_xov(mo)),
        ghoststate = ghoststate.map(_.ap_morphism_xov(mo)),
        dataasmtype = dataasmtype.apply_morphism(mo), crash = crash.apply_morphism(mo),
        rawdeclswithassertionslist = rawdeclswithassertionslist.map(d =>
          OpdeclsWithAssertions(d.opdeclarationlist.map(_.apply_morphism(mo)), d.labassertions.map(lra))),
        decllist = decllist.map(_.apply_morphism(mo)),
        annotations = annotations.map(a => a.copy(proc = a.proc.ap_morphism(mo), assertions = a.assertions.map(_.ap_morphism(mo)))),
        obligations = obligations.map(thm), freeaxiomlist = freeaxiomlist.map(thm), genaxiomlist = genaxiomlist.map(thm),
        gentheoremlist = gentheoremlist.map(thm),
        specparamsignature = specparamsignature.apply_morphism(mo, Nil), specparamaxioms = specparamaxioms.map(seq),
        specparamdecls = specparamdecls.map(_.ap_morphism(mo)),
        specsignature = specsignature.apply_morphism(mo, Nil), specgens = specgens.map(_.apply_morphism(mo)),
        specaxioms = specaxioms.map(seq), specdecls = specdecls.map(_.ap_morphism(mo)),
        speclabels = speclabels.map(l => l.copy(optproc = l.optproc.map(_.ap_morphism(mo)), xovlist = l.xovlist.map(_.ap_morphism_xov(mo)))))
    }
  }
}
