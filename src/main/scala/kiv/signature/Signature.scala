package kiv.signature

import kiv.expr.{Op, TyCo, Xov}
import kiv.prog.Proc
import kiv.spec.{ApplyMappingSignature, ApplyMorphismSignature, MorphismFctSignature}
import kiv.util.KivType
import kiv.util.Primitive.{detdifference_eq, detunion_eq}

/**
 * A signature: sorts, total operations, procedures, variables and partial operations.
 */
case class Signature(sortlist: List[TyCo], oplist: List[Op], proclist: List[Proc], varlist: List[Xov], poplist: List[Op])
  extends KivType with CheckSigSignature with SignatureFctSignature with ApplyMappingSignature
    with ApplyMorphismSignature with MorphismFctSignature {

  /** The total operations of a sort (no function type). */
  def constlist: List[Op] = oplist.filter(op => !op.typ.funtypep)
  /** The total operations of a function type whose result is not bool. */
  def fctlist: List[Op] = oplist.filter(op => op.typ.funtypep && !(op.typ.typ eq GlobalSig.bool_type))
  /** The total operations of a function type whose result is bool. */
  def prdlist: List[Op] = oplist.filter(op => op.typ.funtypep && (op.typ.typ eq GlobalSig.bool_type))

  /** The union list by list, with no check of the result. */
  def rawsignature_union(sig2: Signature): Signature =
    Signature(detunion_eq(sortlist, sig2.sortlist), detunion_eq(oplist, sig2.oplist),
      detunion_eq(proclist, sig2.proclist), detunion_eq(varlist, sig2.varlist), detunion_eq(poplist, sig2.poplist))

  def rawsignature_difference(sig2: Signature): Signature =
    Signature(detdifference_eq(sortlist, sig2.sortlist), detdifference_eq(oplist, sig2.oplist),
      detdifference_eq(proclist, sig2.proclist), detdifference_eq(varlist, sig2.varlist),
      detdifference_eq(poplist, sig2.poplist))

  /** The signature with the variables vars instead of its own. */
  def replvars(vars: List[Xov]): Signature = Signature(sortlist, oplist, proclist, vars, poplist)

  def novars_signature: Signature = Signature(sortlist, oplist, proclist, Nil, poplist)

  def nopartialops_signature: Signature = Signature(sortlist, oplist, proclist, varlist, Nil)

  private def entries: List[Sigentry] = sortlist ::: oplist ::: proclist ::: varlist ::: poplist

  /** The signature as a Currentsig, without the predefined entries. */
  def toCurrentsig: Currentsig = {
    val csig = Currentsig.empty_currentsig
    entries.foreach(entry => csig.cursigadjoin(entry.entrysym, entry))
    csig
  }

  /** The signature together with the predefined entries that every signature keeps. */
  def toCurrentsigWithKeep: Currentsig = rawsignature_union(SigdefConstrs.predef_sig).toCurrentsig

  /** Adds all entries to the current signature. */
  def addsig(): Unit = entries.foreach(entry => GlobalSig.add_current_entry(entry))
}

object Signature {
  val empty_signature: Signature = Signature(Nil, Nil, Nil, Nil, Nil)
}
