/*
 * Applies substitutions of system type variables to parser pretypes at three levels of strictness,
 * and composes two substitutions. Ordinary type variables (PreTyOv) are never replaced; only
 * PreSysTyOv keys are. A tuple type with a rest variable is flattened when that rest resolves to
 * another tuple type or a tuple constructor application, and the constructor arity is recounted
 * from the merged argument list.
 */
package kiv.parser

import kiv.util.Basicfuns
import kiv.util.Typeerror

object ApplySubstitution {

  type Substitution = Map[PreSysTyOv, PreType]

  def applySubst(ty: PreType, subst: Substitution) : PreType = ty match {
    case PreTyOv(_) => ty
    // Only one step is taken: a replacement that itself holds bound system variables is not
    // substituted again.
    case itypeof : PreSysTyOv => subst.getOrElse(itypeof, ty)
    case PreTyAp(incotype, itypeargs) => PreTyAp(incotype, itypeargs map (x => applySubst(x, subst)))
    case PreTupTy(itypeargs, itypevar) => {
      val itypeargs1 = itypeargs map (x => applySubst(x, subst))
      // The rest may be bound to a tuple, whose components are appended after the known ones. For
      // example, arguments [a] with a rest bound to a tuple application over [b,c] give a tuple
      // constructor of arity 3 over [a,b,c].
      applySubst(itypevar, subst) match {
        case itv : PreSysTyOv => PreTupTy(itypeargs1, itv)
        case PreTupTy(itypeargs2, itypevar2) =>
          PreTupTy(itypeargs1 ::: itypeargs2, itypevar2)
        case PreTyAp(PreTyCo(tuptycosym,_), itypeargs2) =>
          val itypeargs3 = itypeargs1 ::: itypeargs2
          PreTyAp(PreTyCo(tuptycosym,itypeargs3.length), itypeargs3)
        case ity => throw Typeerror(List("Internal error: Illegal type instance " + ity.pp_pretype + " for resttuple"))
        }
    }
  }

  /** Like applySubst, but substituted system type variables are followed further through the substitution. */
  def applySubstRecursive(ty: PreType, subst: Substitution) : PreType = ty match {
    case PreTyOv(_) => ty
    case itypeof : PreSysTyOv =>
      // Follows bindings until it reaches an unbound variable, so the substitution must not be
      // cyclic or this does not terminate.
      if (subst.contains(itypeof)) applySubstRecursive(subst(itypeof), subst) else itypeof
    case PreTyAp(incotype, itypeargs) => PreTyAp(incotype, itypeargs map (x => applySubstRecursive(x, subst)))
    case PreTupTy(itypeargs, itypevar) => {
      val itypeargs1 = itypeargs map (x => applySubstRecursive(x, subst))
      applySubstRecursive(itypevar, subst) match {
        case itv : PreSysTyOv => PreTupTy(itypeargs1, itv)
        case PreTupTy(itypeargs2, itypevar2) =>
          PreTupTy(itypeargs1 ::: itypeargs2, itypevar2)
        case PreTyAp(PreTyCo(tuptycosym,_), itypeargs2) =>
          val itypeargs3 = itypeargs1 ::: itypeargs2
          PreTyAp(PreTyCo(tuptycosym,itypeargs3.length), itypeargs3)
        case ity => throw Typeerror(List("Internal error: Illegal type instance " + ity.pp_pretype + " for resttuple"))
        }
    }
  }

  /**
   * Calls Basicfuns.fail when a system variable is unbound or a tuple rest stays open, so a
   * returned type contains no system variables.
   */
  def applySubstComplete(ty: PreType, subst: Substitution) : PreType = ty match {
    case PreTyOv(_) => ty
    case itypeof : PreSysTyOv =>
      if (!subst.contains(itypeof)) Basicfuns.fail
      else applySubstComplete(subst(itypeof), subst)
    case PreTyAp(incotype, itypeargs) =>
      PreTyAp(incotype, itypeargs map (x => applySubstComplete(x, subst)))
    case PreTupTy(itypeargs, itypevar) => {
      val itypeargs1 = itypeargs map (x => applySubstComplete(x, subst))
      applySubstComplete(itypevar, subst) match {
        case _ : PreSysTyOv => Basicfuns.fail
        case PreTupTy(_,_) => Basicfuns.fail
        case PreTyAp(PreTyCo(tuptycosym,_), itypeargs2) =>
          val itypeargs3 = itypeargs1 ::: itypeargs2
          // A resolved tuple must have at least two components.
          if (itypeargs3.length<2) Basicfuns.fail
          else PreTyAp(PreTyCo(tuptycosym,itypeargs3.length), itypeargs3)
        case ity => throw Typeerror(List("Internal error: Illegal type instance " + ity.pp_pretype + " for resttuple"))
        }
    }
  }

  /* Compose two substitutions. */
  def scomp(subst1: Substitution, subst2: Substitution) : Substitution = {
    // Each value in subst1 gets subst2 applied, and subst2 bindings are added only for keys subst1
    // lacks, so subst1 wins on shared keys. For example, {s1->s2} composed with {s2->int} gives
    // {s1->int, s2->int}.
    subst1.transform((k, v) => applySubst(v, subst2)) ++ subst2.filter(p => !subst1.isDefinedAt(p._1))
  }

}
