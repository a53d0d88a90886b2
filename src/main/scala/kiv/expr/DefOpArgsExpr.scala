/*
 * Finds which non-predefined operations an expression, program or assertion uses. There are two
 * views. opargsrec, opargs and opargsinst pair each operation with its curried argument lists and
 * the type instantiation taken from the occurrence. dfops only threads an accumulator list of
 * AnyDefOp through every subterm, so each subterm extends the result of the one before. Equality
 * is recorded as DefEq keyed by the operand type, not as an operation. Program and assertion
 * subterms are handed to their own dfops, and exception specifications to exception_dfops.
 */
package kiv.expr

import kiv.util.Basicfuns._
import kiv.util.Primitive._
import kiv.signature._
import kiv.spec._
import kiv.expr.FormulaPattern._

object DefOpArgsExpr {
  /**
   * Each exception specification, whether tied to an operation or a default one, adds the
   * operations of its formula; the others run after it, in list order.
   */
  def exception_dfops(dops1: List[AnyDefOp], exceptions: List[ExceptionSpecification]): List[AnyDefOp] =
    exceptions.foldLeft(dops1){ case (dops2, exception) => exception match {
      case OpExceptionSpecification(_, fma) => fma.dfops(dops2)
      case DefaultExceptionSpecification(fma) => fma.dfops(dops2)
    }}
}

/* opargsrec gives the recursive list of used operations together with their
 * argument lists and type instantiations (predefined operation symbols are left out)
 */
trait DefOpArgsExpr {
  self: Expr =>

  import DefOpArgsExpr.exception_dfops
  
  /**
   * Ap is the only case that records the whole application; a bare InstOp records itself with no
   * argument lists.
   */
  def opargsrec: List[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv, Type])] = {
  	val res : List[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv,Type])] =
  	  this match {
       case InstOp(op : Op, _) =>
         if (GlobalSig.is_predef_op(op)) Nil
         else {
           val op2 = op
           // The instantiation maps the operation's declared type variables to the occurrence
           // type, so match_type must succeed here.
           List((DefOp(op2), this, Nil, op2.typ.match_type(typ).get))
         }
         
       case Eq(x,y) =>
         (DefEq(x.typ), this, List(termlist), Map[TyOv, Type](GlobalSig.typevara -> x.typ)) :: detunion(x.opargsrec, y.opargsrec) 
       case Con(x,y) => detunion(x.opargsrec, y.opargsrec)
       case Neg(x) => x.opargsrec
       case Dis(x,y) => detunion(x.opargsrec, y.opargsrec)
       case Imp(x,y) => detunion(x.opargsrec, y.opargsrec)
       case Equiv(x,y) => detunion(x.opargsrec, y.opargsrec)
       case Ite(x,y,z) => detunion(x.opargsrec, detunion(y.opargsrec, z.opargsrec))
       // The arguments are always searched, even when the head is not an operation term; Nil is
       // passed to orl as the fallback for the head entry.
       case Ap(fct, args) =>
               val argres : List[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv,Type])] = 
             	 args.flatMap(x => x.opargsrec)
               val fctres : List[(AnyDefOp, Expr, List[List[Expr]], Map[TyOv,Type])]  =
             	 orl ({val (defop, argsli, inst) = fct.opargsinst
             	   			// Curried applications append one list per level: for f(a)(b, c) the
             	   			// head Ap yields argument lists [[a], [b, c]] with this as the whole
             	   			// term.
             	   			List((defop, this, argsli ::: List(args), inst))}, Nil)
               detunion(fctres, argres)
       case _ => Nil
    }
    res
  }

  // precondition: is an operation term and argument needs not be a prefix case
  def opargs: (AnyDefOp, List[List[Expr]]) = this match {
    case InstOp(op, instty) =>
      // opargs accepts only occurrences whose type equals the declared type; polymorphic instances
      // go through opargsinst instead.
      if (GlobalSig.is_predef_op(op) || op.typ != instty) fail
      (DefOp(op), Nil)
    case Eq(x, y) => (DefEq(x.typ), List(termlist))
    case Ap(fct, args) =>
      val (defop, argsli) = fct.opargs
      (defop, argsli ::: List(args))
    case _ => fail
  }

  // precondition: is an operation term and argument needs not be a prefix case
  lazy val opargsinst: (AnyDefOp, List[List[Expr]], Map[TyOv, Type]) = this match {
    case InstOp(op, instty) =>
      if (GlobalSig.is_predef_op(op)) fail
      (DefOp(op), Nil, op.typ.match_type(instty).get)
    case Eq(x, y) =>
      (DefEq(x.typ), List(termlist), Map[TyOv, Type](GlobalSig.typevara -> x.typ))
    case Ap(fct, args) =>
      val (defop, argsli, inst) = fct.opargsinst
      (defop, argsli ::: List(args), inst)
    case _ => fail
  }

  /* 
    * This gives the list of occurring operations, extending dops.
    * Predefined operations are ignored, equality is recorded as DefEq.
    */
  def dfops(dops: List[AnyDefOp]): List[AnyDefOp] = this match {
    case InstOp(op : Op, typ) =>
      if (GlobalSig.is_predef_op(op))
        dops
      else
        adjoin(DefOp(op), dops)

    // Numeric and string literals, and all variables, contribute nothing.
    case InstOp(_: Numint, typ) =>
      dops

    case InstOp(_: Numstring, typ) =>
      dops
    case OldXov(v) =>
      dops

    case _: Xov =>
      dops

    case Eq(t1, t2) =>
      // do not take the Eq-op but instead DefEq
      adjoin(DefEq(t1.typ), adjoinmap((x: Expr, y: List[AnyDefOp]) => x.dfops(y), termlist, dops))

    // The head and the arguments are all visited through apexprs.
    case Ap(fct, args) =>
      adjoinmap(((x: Expr, y: List[AnyDefOp]) => x.dfops(y)), apexprs, dops)

    // Binders contribute only their body; the bound variables are not operations.
    case All(v, fma) =>
      fma.dfops(dops)

    case Ex(v, fma) =>
      fma.dfops(dops)

    case Lambda(v, expr) =>
      expr.dfops(dops)

    // Program first, then the postcondition, then the exception specifications.
    case WPFma(prog, fma, exceptions) =>
      val pdefops = prog.dfops(dops)
      val fmadfops = fma.dfops(pdefops)
      exception_dfops(fmadfops, exceptions)

    case rgbox: Rgbox0 => rgbox match {
      case Rgbox0(_, rely, guar, inv, prog, fma, exceptions) =>
        val rely_dfops = rely.dfops(dops)
        val guar_dfops = guar.dfops(rely_dfops)
        val inv_dfops = inv.dfops(guar_dfops)
        val prog_dfops = prog.dfops(inv_dfops)
        val fma_dfops = fma.dfops(prog_dfops)
        exception_dfops(fma_dfops, exceptions)
    }

    case rgdia: Rgdia0 => rgdia match {
      case Rgdia0(_, rely, guar, inv, run, prog, fma, exceptions) =>
        val rely_dfops  = rely.dfops(dops)
        val guar_dfops  = guar.dfops(rely_dfops)
        val inv_dfops   = inv.dfops(guar_dfops)
        val run_dfops   = run.dfops(inv_dfops)
        val prog_dfops  = prog.dfops(run_dfops)
        val fma_dfops   = fma.dfops(prog_dfops)
        exception_dfops(fma_dfops, exceptions)
    }

    case Laststep =>
      dops

    case LastExc(_) =>
      dops

    case Prime(v) =>
      v.dfops(dops)

    case Dprime(v) =>
      v.dfops(dops)

    case Alw(phi) =>
      phi.dfops(dops)

    case Star(phi) =>
      phi.dfops(dops)

    case Ev(phi) =>
      phi.dfops(dops)

    case Until(a, b) =>
      val adfops = a.dfops(dops)
      val bdfops = b.dfops(adfops)
      bdfops

    // Unless and Sustains visit b before a, while Until visits a first; only the order in which
    // operations are added differs.
    case Unless(a, b) =>
      val bdfops = b.dfops(dops)
      val adfops = a.dfops(bdfops)
      adfops

    case Sustains(a, b) =>
      val bdfops = b.dfops(dops)
      val adfops = a.dfops(bdfops)
      adfops

    case Snx(phi) =>
      phi.dfops(dops)

    case Wnx(phi) =>
      phi.dfops(dops)

    case Tlprefix(modreg, phi) =>
      val modregdops = modreg.dfops(dops)
      val fmadfops = phi.dfops(modregdops)
      fmadfops

    case Pall(fma) =>
      fma.dfops(dops)

    case Pex(fma) =>
      fma.dfops(dops)

    case Numexpr(n) =>
      n.dfops(dops)

    case Blocked =>
      dops

    case _: Varprogexpr =>
      dops
  }
   
}
