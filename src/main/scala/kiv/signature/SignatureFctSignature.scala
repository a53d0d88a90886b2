/*
 * Set operations on signatures built from five lists: sorts, operations, procedures, variables and
 * poplist entries. Union, intersection, difference and duplicate removal apply one list operation
 * to each pair of matching lists and rebuild a Signature. The subset and disjointness tests walk
 * the lists in turn and stop at the first list that fails.
 */
package kiv.signature

import kiv.expr
import kiv.util.Primitive._

trait SignatureFctSignature{this: Signature =>

  //auxiliary functions:
  def opsofsig : List[expr.Op] = oplist ::: poplist

  def sigsyms : List[Symbol] = {
    val sortSyms : List[Symbol] = sortlist map (_.sortsym)
    val opSyms : List[Symbol] = oplist map (_.opsym)
    val procSyms : List[Symbol] = proclist map (_.procsym)
    val varSyms : List[Symbol] = varlist map (_.xovsym)
    val popSyms : List[Symbol] = poplist map (_.opsym)
    sortSyms ::: opSyms ::: procSyms ::: varSyms ::: popSyms
  }

  //union.
  def signature_union(sig2 : Signature) : Signature = {
    Signature(detunion_eq(sortlist, sig2.sortlist),
    detunion_eq(oplist, sig2.oplist),
    detunion_eq(proclist, sig2.proclist),
    detunion_eq(varlist, sig2.varlist),
    detunion_eq(poplist, sig2.poplist))
  }

  //intersection
  def signature_intersection(sig2 : Signature) : Signature = {
    Signature(detintersection_eq(sortlist, sig2.sortlist),
    detintersection_eq(oplist, sig2.oplist),
    detintersection_eq(proclist, sig2.proclist),
    detintersection_eq(varlist, sig2.varlist),
    detintersection_eq(poplist, sig2.poplist))
  }

  //  difference.
  def signature_difference(sig2 : Signature) : Signature = {
    Signature(detdifference_eq(sortlist, sig2.sortlist),
    detdifference_eq(oplist, sig2.oplist),
    detdifference_eq(proclist, sig2.proclist),
    detdifference_eq(varlist, sig2.varlist),
    detdifference_eq(poplist, sig2.poplist))
  }

  //  first signature is subignature of second one.
  def signature_subsetp(sig2 : Signature) : Boolean =
    // Operations are compared through constlist, fctlist and prdlist rather than oplist, unlike in
    // union, intersection and difference.
    subsetp_eq(sortlist, sig2.sortlist) && subsetp_eq(constlist, sig2.constlist) &&
    subsetp_eq(fctlist, sig2.fctlist) && subsetp_eq(prdlist, sig2.prdlist) &&
    subsetp_eq(proclist, sig2.proclist) && subsetp_eq(varlist, sig2.varlist) &&
    subsetp_eq(poplist, sig2.poplist)

  //  equality.
  def signature_equalp(sig2 : Signature) : Boolean = signature_subsetp(sig2) && sig2.signature_subsetp(this)

  //  signature containing any of the sorts.
  def signature_with_any_sorts(sorts : List[expr.TyCo]) : Signature = {
  // Sorts stay only if listed in sorts. Operations, variables and poplist entries stay when any
  // sort in their type is listed; for example, an operation whose type uses one listed sort and
  // one unlisted sort is kept.
  Signature(detintersection_eq(sortlist,sorts),
    oplist filter {op => op.typ.sorts_of_type.exists(sorts.contains(_))},
    proclist filter {proc => proc.proctype.proctype_any_member(sorts)},
    varlist filter {vari => vari.typ.sorts_of_type.exists(sorts.contains(_))},
    poplist filter {pop => pop.typ.sorts_of_type.exists(sorts.contains(_))}
  )
  }

  //  signature without variables of some sorts.
  def novarsofsorts_sig(soli : List[expr.Type]) = {
    // A variable is dropped only when its whole type equals an entry of soli; sorts and operations
    // that use those types stay.
    Signature(sortlist, oplist, proclist,
      varlist filterNot {x => soli.contains(x.typ)}, poplist
    )
  }

  //  remove duplicates in sorts, ops, procs.
  def signature_remove_duplicates : Signature = {
  Signature(distinct_eq(sortlist), distinct_eq(oplist),
    distinct_eq(proclist), distinct_eq(varlist), distinct_eq(poplist))
  }

  //    sig1 and sig2 do not share any symbols.
  def signature_disjointp(sig2 : Signature) : Boolean = {
    // Checks the same seven lists as signature_subsetp, so a symbol shared through oplist is found
    // via constlist, fctlist or prdlist.
    disjoint_eq(sortlist,sig2.sortlist) && disjoint_eq(constlist,sig2.constlist) &&
    disjoint_eq(fctlist,sig2.fctlist) && disjoint_eq(prdlist,sig2.prdlist) &&
    disjoint_eq(proclist,sig2.proclist) && disjoint_eq(varlist,sig2.varlist) &&
    disjoint_eq(poplist,sig2.poplist)
  }

  /**
   * Gives the same symbols in the same order as sigsyms.
   */
  def signature_symbols : List[Symbol] = {
  List(sortlist map {_.sortsym}, oplist map (_.opsym),
                proclist map (_.procsym),
                varlist map (_.xovsym), poplist map (_.opsym)).flatten
  }
}
