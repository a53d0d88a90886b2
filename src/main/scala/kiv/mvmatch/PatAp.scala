package kiv.mvmatch

import kiv.expr._
import kiv.signature._
import kiv.util._

case class PatAp(override val patfct : PatExpr,override val pattermlist : List[PatExpr]) extends KivType with PatExpr  {
  override def patapp: Boolean = true

  
    override lazy val typ : Type = patfct match {
    // Equality is always boolean, whatever the operand types.
    case x:InstOp if (GlobalSig.eq_rop==x.rawop) =>
    GlobalSig.bool_type
    case x:InstOp if (GlobalSig.ite_rop==x.rawop) =>
    // For if-then-else the first argument is the condition, so the result type comes from the
    // second argument, the then-branch.
    pattermlist.tail.head.typ
    // UEBUNG, Typsystem;
    // in Expr wird die Funktion modfct (Accessor auf eine Komponente eines
    // Records) vom Typ attr x srt -> attr.
    // Dies ist im zugrundeliegenden Typsystem nicht darstellbar, deshalb
    // wird hier der Typ attr durch srt beschrieben. Frage: ist das korrekt
    // und wenn ja warum?
    case x:InstOp=>x.rawop match {case Op(GlobalSig.modfunsym,_,_,_)=>
    // For the record accessor the result type is taken from the first argument, the record itself.
    pattermlist.head.typ
    case _=> patfct.typ.typ}
      case _ =>  patfct.typ.typ}
      
      
  override lazy val patfma =
    if (GlobalSig.not_op==patfct) pattermlist.head
    else throw Typeerror(List(simpleClassName + ".patfma undefined"))
  override lazy val patfma1 =
    if (GlobalSig.and_op==patfct ||
      GlobalSig.or_op==patfct ||
      GlobalSig.imp_op==patfct ||
      GlobalSig.equiv_op==patfct ||
      (patfct.iteopp)) pattermlist.head
    else throw Typeerror(List(simpleClassName + ".patfma1 undefined"))
  /**
   * Throws a Typeerror unless the head is a binary connective or if-then-else; for if-then-else
   * this yields the then-branch.
   */
  override lazy val patfma2 =
    if (GlobalSig.and_op==patfct ||
      GlobalSig.or_op==patfct ||
      GlobalSig.imp_op==patfct ||
      GlobalSig.equiv_op==patfct ||
      (patfct.iteopp)) pattermlist.tail.head
    else throw Typeerror(List(simpleClassName + ".patfma2 undefined"))
    
  
  
    override def prep (container:Any, pos:Int, pe:kiv.printer.Prepenv): kiv.printer.Prepobj = pe.prep_patap(container, pos, this)

}
