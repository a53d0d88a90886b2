/*
 * Maps a morphism over a type. Type variables stay, and function types map their argument and
 * result types. A type application either keeps its constructor with mapped arguments or is
 * replaced by the target of a sort renaming.
 */
package kiv.spec

import kiv.expr._

trait ApplyMorphismType  {
   self: Type  =>
     def ap_morphism(morphism : Morphism) : Type =
      self match {
        case _: TyOv =>
          self
        case Funtype(typelist, typ) => 
          Type.mkfuntype(typelist map( _.ap_morphism(morphism)), typ.ap_morphism(morphism))
        case TyAp(tyco, tyargs)=>
          val mtyargs = tyargs map {_.ap_morphism(morphism)}
          val optsr = morphism.sortrenlist find {_.sort eq tyco} //is there a sort renaming for the sort?
          optsr match {
            // Without a renaming, the node is kept when the mapped arguments are equal by ==.
            case None => if(tyargs == mtyargs) this else Type.mktyap(tyco, mtyargs)

            // The renaming's type variables are bound to the mapped arguments. For example, a
            // renaming of list with variable a to seq(a), applied to list(nat), gives seq(nat).
            case Some(sr) => 
              val tvs = sr.asInstanceOf[Sortren].typevars
              val renty = sr.asInstanceOf[Sortren].rentype
              val tysubst = tvs zip mtyargs
              renty.typesubst(tysubst.toMap)
          }
      }
 
  def apply_morphism(x1: Morphism): Type = ap_morphism(x1)
}
