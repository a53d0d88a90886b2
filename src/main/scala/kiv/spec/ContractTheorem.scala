package kiv.spec

import kiv.expr.Expr
import kiv.printer.{Prepenv, Prepobj}
import kiv.util.KivType

//specname: An optional name of the spec or whatever container for which a new contract will be generated,
//strengthendPrecond and Postcond should be set, if the contract theorem was changed, otherwise they should be empty
case class ContractTheorem(theoremname : String, theoremtostrengthen : String, specname : Option[String], strengthendPrecond : Option[Expr], strengthendPostcond : Option[Expr], withannotationp: Boolean, theoremusedfors: List[String], theoremcomment: String) extends KivType {
  override def prep(container: Any, pos: Int, pe: Prepenv): Prepobj = ???
}
