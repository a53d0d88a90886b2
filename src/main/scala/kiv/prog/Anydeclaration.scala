package kiv.prog

import kiv.expr.Expr
import kiv.parser.{LabOperationType, Location, PrePExpr, ZeroLocation}
import kiv.signature.GlobalSig
import kiv.spec.{ApplyMorphismAnydeclaration, Property}
import kiv.util.{KivType, Typeerror}

/**
 * The declaration of a procedure in a specification: a plain Declaration, an Extdeclaration with
 * properties, or an operation of an ASM (Opdeclaration0, LabOpdecl). The parser records where the
 * declaration stands and its unconverted program in location and preprog.
 */
abstract class Anydeclaration extends KivType with ApplyMorphismAnydeclaration with ApplyMappingAnydeclaration {
  def declname : String
  def declprocdecl : Procdecl
  def declcomment : String
  def declproc : Proc = declprocdecl.proc

  def declarationp : Boolean = false
  def extdeclarationp : Boolean = false
  def opdeclarationp : Boolean = false
  def labopdeclp : Boolean = false

  // Only the operations of an ASM have a type and a contract; plain declarations have neither
  // label, action nor properties.
  def decltype : OperationType = throw Typeerror(List(simpleClassName + ".decltype undefined"))
  def labdecltype : LabOperationType = throw Typeerror(List(simpleClassName + ".labdecltype undefined"))
  def contract : Option[OperationContract] = None
  def optlabel : Option[String] = None
  def optaction : Option[Expr] = None
  def declpropertylist : List[Property] = Nil
  // The conditions of the contract; without one (as for a plain declaration) they are true.
  def pre : Expr = contract.map(_.pre).getOrElse(GlobalSig.true_op)
  def guar : Expr = contract.map(_.guar).getOrElse(GlobalSig.true_op)
  def post : Expr = contract.map(_.post).getOrElse(GlobalSig.true_op)

  var location : Location = ZeroLocation
  var preprog : PrePExpr = _
}
