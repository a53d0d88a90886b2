package kiv.expr

import kiv.util.{Basicfuns, Primitive}
import kiv.prog.{Apl, Assign, Prog}
import kiv.rewrite.ACIList
import kiv.simplifier.Csimprule

/**
 * Equality modulo associativity and commutativity of the operations for which the simplifier has
 * installed these rules (NumOp.is_assocp, is_commp), and modulo renaming of bound variables. The
 * rules used are recorded in Acmatch.
 */
object EqualmodAC {

  /** two binders are equal if the bodies are, with the bound variables renamed alike */
  def eqlmod_ac_quant(vl1 : List[Xov], body1 : Expr, vl2 : List[Xov], body2 : Expr) : Boolean =
    vl1.lengthCompare(vl2.length) == 0 && vl1.lazyZip(vl2).forall((x, y) => x.typ eq y.typ) && {
      if (Primitive.list_equals_eq(vl1, vl2)) body1.eql_mod_ac(body2)
      else {
        val free2 = Primitive.detdifference_eq(body2.free, vl2)
        Primitive.disjoint_eq(vl1, free2) && body1.eql_mod_ac(body2.replace(vl2, vl1, false))
      }
    }

  /** the same elements modulo associativity and commutativity, in any order */
  def multiset_eql_mod_ac(l1 : List[Expr], l2 : List[Expr]) : Boolean = l1 match {
    case Nil => l2.isEmpty
    case e :: rest =>
      val i = l2.indexWhere(e.eql_mod_ac(_))
      i >= 0 && multiset_eql_mod_ac(rest, l2.take(i) ::: l2.drop(i + 1))
  }

  def exceptions_eql_mod_ac(excs1 : List[ExceptionSpecification], excs2 : List[ExceptionSpecification]) : Boolean =
    excs1.lengthCompare(excs2.length) == 0 && excs1.lazyZip(excs2).forall(_.eql_mod_ac_exc(_))
}

trait EqualmodACExpr {
  this: Expr =>

  def eql_mod_ac(e2 : Expr) : Boolean = (this eq e2) || this == e2 || (this match {
    case Ap(f, List(a, b)) if e2.app && f == e2.fct && f.instopp && (f.is_assocp.nonEmpty || f.is_commp.nonEmpty) =>
      val l1 = if (f.is_assocp.nonEmpty) Acmatch.aflatten(f, this) else List(a, b)
      val l2 = if (f.is_assocp.nonEmpty) Acmatch.aflatten(f, e2) else e2.termlist
      val res =
        if (f.is_commp.nonEmpty) EqualmodAC.multiset_eql_mod_ac(l1, l2)
        else l1.lengthCompare(l2.length) == 0 && l1.lazyZip(l2).forall(_.eql_mod_ac(_))
      if (res) { Acmatch.use_rule(f.is_assocp); Acmatch.use_rule(f.is_commp) }
      res
    case Ap(f, args) =>
      e2.app && f.eql_mod_ac(e2.fct) && args.lengthCompare(e2.termlist.length) == 0 &&
        args.lazyZip(e2.termlist).forall(_.eql_mod_ac(_))
    case b : Binder =>
      (b.getClass eq e2.getClass) && EqualmodAC.eqlmod_ac_quant(b.vl, b.body, e2.vl, if (e2.lambdap) e2.lambdaexpr else e2.fma)
    case u : UnaryTLFma => (u.getClass eq e2.getClass) && u.fma.eql_mod_ac(e2.fma)
    case b : BinaryTLFma => (b.getClass eq e2.getClass) && b.fma1.eql_mod_ac(e2.fma1) && b.fma2.eql_mod_ac(e2.fma2)
    case wp : WPFma =>
      (wp.getClass eq e2.getClass) && wp.prog == e2.prog && wp.fma.eql_mod_ac(e2.fma) &&
        EqualmodAC.exceptions_eql_mod_ac(wp.exceptions, e2.exceptions)
    case Numexpr(e) => e2.numexprp && e.eql_mod_ac(e2.numexpr)
    case _ => false
  })

  def equal_mod_ac_test(e2 : Expr, acilist : ACIList) : Boolean = eql_mod_ac(e2)
  def equal_mod_ac_test(e2 : Expr) : Boolean = eql_mod_ac(e2)

  /** the associativity and commutativity rules that make this expression equal to pat; fails if it is not */
  def equal_mod_ac(pat : Expr, acilist : ACIList) : List[Csimprule] = {
    val (oldrules, oldrulno) = Acmatch.get_acmatch_usedrules
    Acmatch.init_acmatch(Nil, 0)
    val res = eql_mod_ac(pat)
    val used = Acmatch.get_acmatch_usedrules._1
    Acmatch.init_acmatch(oldrules, oldrulno)
    if (res) used else throw Basicfuns.fail
  }

  /** whether a renaming of the free variables makes this expression equal to e2 */
  def equal_mod_renaming(e2 : PExpr) : Boolean = equal_mod_renaming(e2, null).isDefined
}

trait EqualmodACExceptionSpecification {
  this: ExceptionSpecification =>

  def eql_mod_ac_exc(exc2 : ExceptionSpecification) : Boolean = (this, exc2) match {
    case (OpExceptionSpecification(op1, f1), OpExceptionSpecification(op2, f2)) => (op1 eq op2) && f1.eql_mod_ac(f2)
    case (DefaultExceptionSpecification(f1), DefaultExceptionSpecification(f2)) => f1.eql_mod_ac(f2)
    case _ => false
  }
}

/**
 * These traits add no members; each self-type only limits which type may mix it in.
 */
trait EqualmodACProg {
  self: Prog =>

}

trait EqualmodRenProg {
  self: Prog =>

}

trait EqualmodRenExceptionSpecification {
  self: ExceptionSpecification =>

}

/** compared with their program (see EqualmodAC), so these traits add no members */
trait EqualmodACApl { self: Apl => }
trait EqualmodRenApl { self: Apl => }
trait EqualmodACAssign { self: Assign => }
trait EqualmodRenAssign { self: Assign => }
