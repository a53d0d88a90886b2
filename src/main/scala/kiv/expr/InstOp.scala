/*
 * An expression node that pairs a raw operation with one concrete instance of its polymorphic
 * type. Construction matches rawop's type against typ to get the type-variable instantiation,
 * throwing a Typeerror when typ is no instance. Almost every predicate and property is forwarded
 * to rawop, so the node differs from its operation only in its type.
 */
package kiv.expr

import kiv.mvmatch.PatExpr
import kiv.printer.{Prepenv, Prepobj, Prettyprint}
import kiv.util.Typeerror
 

@SerialVersionUID(123)
case class InstOp(override val rawop: NumOp, override val typ: Type) 
     extends Expr with PatExpr  with AcmatchInstOp with ACImatchInstOp with kiv.rewrite.AssocInstOp with Serializable {
  // identity comparison of operation and instance type
  override def equals(o: Any): Boolean = o match {
    case op: InstOp => (op.rawop eq rawop) && (op.typ eq typ)
    case _ => false
  }

  // instantiation of the type variables of rawop's type that yields typ
  val inst: (List[TyOv],List[Type]) =
    // typematch yields the matched type variables paired with their instance types; None means typ
    // does not instantiate rawop's type.
    rawop.typ.typematch(typ) match{
      case None => throw Typeerror("Illegal instance type " + Prettyprint.xpp(typ) + " for operation " + opsym.name + ":" + Prettyprint.xpp(rawop.typ))
      case Some(inst0) =>
        val tyvs = rawop.typ.typevars
        // Wrongly ordered variables only print a warning and leave an empty instantiation rather
        // than failing.
        if (inst0._1 != tyvs) {
          System.err.println("Operation " + opsym.name + ":" + rawop.typ.pp_type + " used with instance " + typ.pp_type + " has illegally ordered typevars")
          (List(), List())
        } else inst0
    }
  lazy val inst_distincttypevarsp = Type.distincttypevarsp(inst._2)

  def entrysym: Symbol = rawop.opsym
  override def opsym: Symbol = rawop.opsym
  def opstring: String = rawop.opsym.name
  override def numintp: Boolean = rawop.numintp
  override def numint: BigInt = rawop.numint
  override def numstringp: Boolean = rawop.numstringp
  override def numstring: String = rawop.numstring
  /**
   * Always true here, while the other predicates come from rawop.
   */
  override def instopp: Boolean = true
  override def opp: Boolean = rawop.opp
  override def prioint: Int = rawop.prioint
  override def totalopp : Boolean  =  rawop.totalopp
  override def partialopp : Boolean  =  rawop.partialopp
  override def optdomain : Option[Expr]  =  rawop.optdomain
  override def prep(container : Any, pos : Int, pe: Prepenv) : Prepobj = pe.prep_instop(container,pos,this)

  override def is_assocp = rawop.is_assocp
  override def is_commp = rawop.is_commp
  override def has_lidp = rawop.has_lidp
  override def has_ridp = rawop.has_ridp
  override def has_idp = rawop.has_idp
  override def modfunopp = rawop.modfunopp
  override def iteopp = rawop.iteopp
  override def eqopp = rawop.eqopp
}
