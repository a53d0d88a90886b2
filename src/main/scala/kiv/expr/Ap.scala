/*
 * Application node of the function expression fct to the arguments termlist. The fma accessors
 * read arguments by position once fct is recognised as negation, a binary connective or an
 * if-then-else operator, and throw Typeerror for any other function. The type is worked out once,
 * on first use.
 */
package kiv.expr

import kiv.util._
import kiv.signature._
import kiv.printer.Prepenv
import kiv.printer.Prepobj

@SerialVersionUID(123L)
case class Ap(override val fct : Expr, override val termlist : List[Expr]) extends Expr with LazyHashCode {
   override def app = true
   override def pfct : PExpr = fct
   override def ptermlist : List[PExpr] = termlist
   override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj =
      pe.prep_ap(container,pos,this)
   /**
    * Defined only when fct is not_op, where it returns the single argument.
    */
   override def fma : Expr =
      if (fct == GlobalSig.not_op)
         termlist.head
      else throw Typeerror (List(this.simpleClassName + ".fma undefined"))
   /**
    * For ite(c, a, b), fma1 is c, fma2 is a and fma3 is b. For and, or, imp and equiv, fma1 and
    * fma2 are the two operands.
    */
   override def fma1 : Expr =
      if (fct == GlobalSig.and_op || fct == GlobalSig.or_op || fct == GlobalSig.imp_op || fct == GlobalSig.equiv_op)
         termlist.head
      else if (fct.instopp && fct.rawop == GlobalSig.ite_rop)
         termlist.head
      else throw Typeerror (List(this.simpleClassName + ".fma1 undefined"))
   override def fma2 : Expr =
      if (fct == GlobalSig.and_op || fct == GlobalSig.or_op || fct == GlobalSig.imp_op || fct == GlobalSig.equiv_op)
         termlist.tail.head
      else if (fct.instopp && fct.rawop == GlobalSig.ite_rop)
         termlist.tail.head
      else throw Typeerror (List(this.simpleClassName + ".fma2 undefined"))
   override def fma3 : Expr =
      if (fct.instopp && fct.rawop == GlobalSig.ite_rop)
         termlist.tail.tail.head
      else throw Typeerror (List(this.simpleClassName + ".fma3 undefined"))
   /**
    * Equality yields bool, and ite takes its second argument's type. An op whose opsym is
    * modfunsym takes its first argument's type, and anything else falls back to fct.typ.typ.
    */
   override lazy val typ : Type =
      if (fct.isInstanceOf[InstOp])
         if (fct.asInstanceOf[InstOp].rawop == GlobalSig.eq_rop)
            GlobalSig.bool_type
         else if (fct.asInstanceOf[InstOp].rawop == GlobalSig.ite_rop)
            termlist.tail.head.typ
         else if (fct.asInstanceOf[InstOp].rawop.isInstanceOf[Op] && GlobalSig.modfunsym == fct.asInstanceOf[InstOp].rawop.asInstanceOf[Op].opsym)
            termlist.head.typ
         else fct.typ.typ
      else fct.typ.typ

   /**
    * tupp and anytupp apply the same test on fct.
    */
   override def tupp = fct.instopp && fct.rawop.tupconstropp
   override def anytupp = fct.instopp && fct.rawop.tupconstropp
}
