/*
 * Holds a substitution from variables to expressions together with one from type variables to
 * types. compose chains two such instantiations by running the second's maps over the first's
 * ranges through typesubst and inst. It then keeps the second's bindings whose variables the first
 * does not already bind.
 */
package kiv.instantiation

import kiv.printer.{Prepobj, Prepenv}

import kiv.util._
import kiv.expr._
import kiv.signature._



case class Instlist(subst : Map[Xov,Expr],tysubst : Map[TyOv,Type])
     extends KivType
        with CurrentsigInstlist
        with AllvarsInstlist
        with DefOpArgsInstlist
        with OldvarsInstlist
        with SubstReplInstlist
        with InstInstlist
        with TypeSubstInstlist
        with VarsInstlist
{
  // applies secondinst to the range of this instantiation and adds
  // the bindings of secondinst outside the domain of this one
  def compose(secondinst : Instlist) : Instlist =
  {
    val firstsu = subst
    val firsttysu = tysubst
    val secondsu = secondinst.subst
    val secondtysu = secondinst.tysubst

    val domfirstsu = firstsu.keySet
    val domfirsttysu = firsttysu.keySet

    // The type part keeps the first's types rewritten by the second's type map, plus the second's
    // bindings for type variables the first leaves unbound.
    val tysu0 = firsttysu.map({case (tyov,ty) => (tyov,ty.typesubst(secondtysu))}) ++
    		    secondtysu.filterNot({case (tyov,_) => domfirsttysu.contains(tyov)})
    // The first's variables are retyped through its own type map before the second's bindings are
    // filtered against them.
    val domfirstsutysu = domfirstsu.map(_.typesubst(firsttysu))
    val su = firstsu.map({case (v,t) => (v,t.inst(secondsu,secondtysu,true,false))}) ++
    		 secondsu.filterNot({case (v,_) => domfirstsutysu.contains(v)})
    // Drops each type variable bound to that very same object, since such a binding changes
    // nothing.
    val tysu = tysu0.filterNot({case (tyov,ty) => tyov eq ty})
    Instlist(su,tysu)
  }
  /**
   * Splits the map into parallel lists of variables and terms, keeping each pair aligned.
   */
  def to_substlist = {val (vs,ts) = Primitive.unzipMap(subst); Substlist(vs,ts)}

  def instvarlist = subst.keys.toList
   
  override def prep(container:Any,pos:Int,pe:Prepenv) : Prepobj = pe.prep_instlist(container,pos,this)
}
