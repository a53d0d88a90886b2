/*
 * Unifies pre-types by threading a substitution from system type variables to types through unify
 * and its helpers; each mismatch stores the offending pair in unifypair and then calls fail. unify
 * dispatches on the left type and swaps its arguments so that a system variable comes first. It
 * hands argument lists to unifyl and tuples with a trailing row variable to unifyrtuptup and
 * unifyrtuprtup. New bindings go only through extend, which applies an occurs check.
 */
package kiv.parser

import kiv.signature._
import kiv.util.Basicfuns._

import scala.annotation.tailrec

object Unification {
  import ApplySubstitution._

  type Substitution = Map[PreSysTyOv, PreType]

  // the pair of types on which unification failed last
  var unifypair: Option[(PreType, PreType)] = None

  /**
   * Binding a variable to itself leaves subst unchanged, while binding it to a larger type that
   * contains it fails, since that would give a cyclic binding.
   */
  def extend(subst:Substitution, tyov:PreSysTyOv, ty:PreType): Substitution = {
    if(ty.isInstanceOf[PreSysTyOv] && ty == tyov) return subst
    if(ty.systyovs contains tyov) {
      unifypair =  Some((tyov, ty))
      fail
    }
    return scomp(subst, Map((tyov, ty)))
  }

  @tailrec
  def unify(subst:Substitution, ty1:PreType, ty2:PreType):Substitution =
    ty1 match {
      // A PreTyOv unifies only with an equal type or with a system variable, which binds to it.
      case PreTyOv(_) =>
        ty2 match {
          case PreSysTyOv(_) => unify(subst, ty2, ty1)
          case _ if(ty1 == ty2) => subst
          case _ =>
            unifypair = Some((ty1, ty2))
            fail
        }
      case tyov @ PreSysTyOv(_) =>
        // An already bound variable has its image unified with ty2, and an unbound one gets a new
        // binding.
        val sutyov = applySubst(tyov, subst)
        if(!sutyov.pretype_equals(tyov)) unify(subst, sutyov, applySubst(ty2, subst))
        else extend(subst, tyov, applySubst(ty2, subst))
      case PreTupTy(typeargs, tyov) => {
        ty2 match {
          case PreSysTyOv(_) => unify(subst, ty2, ty1)
          case PreTyOv(_) => {unifypair =  Some((ty1, ty2)); fail}
          case PreTupTy(typeargs2, tyov2) => unifyrtuprtup(subst, typeargs, tyov, typeargs2, tyov2, ty1,ty2)
          case PreTyAp(tyco2, typeargs2) =>
            // The plain tuple must have at least as many components, because the surplus becomes
            // the row variable's binding.
            if(tyco2.pretycosym != GlobalSig.tuptycosym || typeargs.length > typeargs2.length) {
              unifypair =  Some((ty1, ty2)); fail
            }
            unifyrtuptup(subst, typeargs, tyov, typeargs2, ty1,ty2)
        }
      }
      case PreTyAp(tyco, typeargs) =>
        ty2 match {
          case PreSysTyOv(_) => unify(subst, ty2, ty1)
          case PreTyOv(_) => {unifypair =  Some((ty1, ty2)); fail}
          case PreTyAp(tyco2, typeargs2) =>
            if(!(tyco pretyco_equals tyco2) || typeargs.length != typeargs2.length) {
              unifypair =  Some((ty1, ty2)); fail
            }
            unifyl(subst, typeargs.zip(typeargs2))
          case PreTupTy(typeargs2, tyov2) =>
            if(tyco.pretycosym != GlobalSig.tuptycosym || typeargs2.length > typeargs.length) {
              unifypair =  Some((ty1, ty2)); fail
            }
            unifyrtuptup(subst, typeargs2, tyov2, typeargs, ty1, ty2)
        }
    }

  /**
   * Pairs are unified left to right, each using the previous result, and an empty list returns
   * subst.
   */
  def unifyl(subst:Substitution, tupli:List[(PreType,PreType)]): Substitution = {
    var m = subst
    for(t <- tupli)
      m = unify(m, t._1, t._2)
    return m
  }

  @tailrec
  def unifyrtuptup(subst:Substitution, typeargs1:List[PreType], rtyov1:PreSysTyOv,
                          typeargs2:List[PreType], ty1:PreType, ty2:PreType): Substitution =
    // For (a, b | r) against tuple(x, y, z), a is unified with x and b with y, and then r is
    // unified with the one-component tuple of z.
    if(typeargs1.isEmpty)
      unify(subst, rtyov1, PreTyAp(PreTyCo(GlobalSig.tuptycosym, typeargs2.length), typeargs2))
    else if(typeargs2.isEmpty) {
      unifypair =  Some((ty1, ty2)); fail
    }
    else
      unifyrtuptup(unify(subst, typeargs1.head, typeargs2.head), typeargs1.tail, rtyov1, typeargs2.tail, ty1, ty2)

  @tailrec
  def unifyrtuprtup(subst:Substitution, typeargs1:List[PreType], rtyov1:PreSysTyOv,
                    typeargs2:List[PreType], rtyov2:PreSysTyOv, ty1:PreType, ty2:PreType): Substitution =
    // The side that runs out first binds its row variable to the other side's remaining components
    // and row variable.
    if(typeargs1.isEmpty)
      unify(subst, rtyov1, PreTupTy(typeargs2, rtyov2))
    else if(typeargs2.isEmpty)
      unify(subst, rtyov2, PreTupTy(typeargs1, rtyov1))
    else
      unifyrtuprtup(unify(subst, typeargs1.head, typeargs2.head), typeargs1.tail, rtyov1, typeargs2.tail, rtyov2, ty1, ty2)
}
