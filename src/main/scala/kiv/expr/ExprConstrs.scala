package kiv.expr

import kiv.util.Typeerror
import kiv.printer.Prettyprint.lformat
import kiv.signature.GlobalSig
import GlobalSig.bool_type

/**
 * The constructors of expressions. The ones that check types throw Typeerror for arguments that
 * do not fit; the mkc... constructors of program formulas build without a check.
 */
object ExprConstrs {

  private def checkfma(fma : Expr, where : String) : Unit =
    if (fma.typ ne bool_type)
      throw Typeerror(List(lformat("Type ~A of expression ~A is not bool.", fma.typ, fma), "type error in " + where))

  /** fct applied to termlist; the argument types must be the argument types of fct (eq) */
  def mkap(fct : Expr, termlist : List[Expr]) : Expr = {
    val fty = fct.typ
    if (!fty.funtypep)
      throw Typeerror(List(lformat("Expression ~A of type ~A is no function and cannot be applied to ~A", fct, fty, termlist),
                           "type error in mkap"))
    val argtys = fty.typelist
    if (argtys.lengthCompare(termlist.length) != 0 || !argtys.lazyZip(termlist).forall((ty, t) => ty eq t.typ))
      throw Typeerror(List(lformat("Function ~A of type ~A cannot be applied to ~A of types ~A", fct, fty, termlist, termlist.map(_.typ)),
                           "type error in mkap"))
    Ap(fct, termlist)
  }

  /** a predicate applied to termlist */
  def mkpred(fct : Expr, termlist : List[Expr]) : Expr =
    if (fct.typ.funtypep && (fct.typ.typ ne bool_type))
      throw Typeerror(List(lformat("~A is no predicate", fct), "type error in mkpred"))
    else mkap(fct, termlist)

  /**
   * The operation op applied to termlist, at the instance of its type that the argument types
   * give. A constant is taken at its own type.
   */
  def mkopap(op : NumOp, termlist : List[Expr]) : Expr =
    if (termlist.isEmpty) op.toInstOp
    else {
      if (!op.typ.funtypep)
        throw Typeerror(List(lformat("Constant ~A cannot be applied to ~A", op, termlist), "type error in mkopap"))
      TypeSubst.typematch_list(op.typ.typelist, termlist.map(_.typ)) match {
        case Some((tyvs, tyts)) if op.typ.typelist.lengthCompare(termlist.length) == 0 =>
          mkap(InstOp(op, op.typ.typesubst(tyvs.zip(tyts).toMap)), termlist)
        case _ =>
          throw Typeerror(List(lformat("Operation ~A of type ~A cannot be applied to ~A of types ~A", op, op.typ, termlist, termlist.map(_.typ)),
                               "type error in mkopap"))
      }
    }

  def OpAp(op : NumOp, termlist : List[Expr]) : Expr = mkopap(op, termlist)

  /**
   * An application to program expressions: an Ap if the function and all arguments are
   * expressions, else a PAp.
   */
  def AnyAp(fct : PExpr, termlist : List[PExpr]) : PExpr =
    if (fct.exprp && termlist.forall(_.exprp)) Ap(fct.toExpr, termlist.map(_.toExpr))
    else PAp(fct, termlist)

  /** like AnyAp, with the check of the argument types */
  def mkpap(fct : PExpr, termlist : List[PExpr]) : PExpr = {
    val fty = fct.typ
    if (!fty.funtypep || fty.typelist.lengthCompare(termlist.length) != 0 ||
        !fty.typelist.lazyZip(termlist).forall((ty, t) => ty eq t.typ))
      throw Typeerror(List(lformat("Function ~A of type ~A cannot be applied to ~A", fct, fty, termlist), "type error in mkpap"))
    AnyAp(fct, termlist)
  }

  /** the tuple of the expressions; a single expression is its own tuple */
  def mktuple(es : List[Expr]) : Expr =
    if (es.lengthCompare(1) == 0) es.head
    else {
      val tys = es.map(_.typ)
      Ap(InstOp(GlobalSig.mktupconstr(es.length), Type.mkfuntype(tys, Type.mktupty(tys))), es)
    }

  def mknumint(n : BigInt, ty : Type) : NumOp = GlobalSig.add_cached_entry(Numint(n, ty))

  def mknumstring(s : String, ty : Type) : NumOp = GlobalSig.add_cached_entry(Numstring(s, ty))

  // Binders

  def mkall(vl : List[Xov], fma : Expr) : Expr = { checkfma(fma, "mkall"); All(vl, fma) }

  def mkex(vl : List[Xov], fma : Expr) : Expr = { checkfma(fma, "mkex"); Ex(vl, fma) }

  def mklambda(vl : List[Xov], body : Expr) : Expr = Lambda(vl, body)

  // Program formulas

  def mkbox(prog : PExpr, fma : Expr, exceptions : List[ExceptionSpecification]) : Expr = { checkfma(fma, "mkbox"); Boxe(prog, fma, exceptions) }

  def mkdia(prog : PExpr, fma : Expr, exceptions : List[ExceptionSpecification]) : Expr = { checkfma(fma, "mkdia"); Diae(prog, fma, exceptions) }

  def mksdia(prog : PExpr, fma : Expr, exceptions : List[ExceptionSpecification]) : Expr = { checkfma(fma, "mksdia"); Sdiae(prog, fma, exceptions) }

  def mkcbox(prog : PExpr, fma : Expr, exceptions : List[ExceptionSpecification]) : Expr = Boxe(prog, fma, exceptions)

  def mkcdia(prog : PExpr, fma : Expr, exceptions : List[ExceptionSpecification]) : Expr = Diae(prog, fma, exceptions)

  def mkcsdia(prog : PExpr, fma : Expr, exceptions : List[ExceptionSpecification]) : Expr = Sdiae(prog, fma, exceptions)

  def mkrgbox(vl : List[Xov], rely : Expr, guar : Expr, inv : Expr, prog : PExpr, fma : Expr, exceptions : List[ExceptionSpecification]) : Expr = {
    checkfma(fma, "mkrgbox")
    Rgbox0(vl, rely, guar, inv, prog, fma, exceptions)
  }

  def mkrgdia(vl : List[Xov], rely : Expr, guar : Expr, inv : Expr, run : Expr, prog : PExpr, fma : Expr, exceptions : List[ExceptionSpecification]) : Expr = {
    checkfma(fma, "mkrgdia")
    Rgdia0(vl, rely, guar, inv, run, prog, fma, exceptions)
  }

  def mkvarprogexpr(vl : List[Xov], prog : PExpr) : Expr = Varprogexpr(vl, prog)

  // Temporal formulas

  def mkalw(fma : Expr) : Expr = { checkfma(fma, "mkalw"); Alw(fma) }

  def mkev(fma : Expr) : Expr = { checkfma(fma, "mkev"); Ev(fma) }

  def mksnx(fma : Expr) : Expr = { checkfma(fma, "mksnx"); Snx(fma) }

  def mkpall(fma : Expr) : Expr = { checkfma(fma, "mkpall"); Pall(fma) }

  def mkpex(fma : Expr) : Expr = { checkfma(fma, "mkpex"); Pex(fma) }

  def mkwnx(fma : Expr) : Expr = { checkfma(fma, "mkwnx"); Wnx(fma) }

  def mkstar(fma : Expr) : Expr = { checkfma(fma, "mkstar"); Star(fma) }

  def mkuntil(fma1 : Expr, fma2 : Expr) : Expr = { checkfma(fma1, "mkuntil"); checkfma(fma2, "mkuntil"); Until(fma1, fma2) }

  def mkunless(fma1 : Expr, fma2 : Expr) : Expr = { checkfma(fma1, "mkunless"); checkfma(fma2, "mkunless"); Unless(fma1, fma2) }

  def mksustains(fma1 : Expr, fma2 : Expr) : Expr = { checkfma(fma1, "mksustains"); checkfma(fma2, "mksustains"); Sustains(fma1, fma2) }

  def mktlprefix(fma1 : Expr, fma2 : Expr) : Expr = { checkfma(fma1, "mktlprefix"); checkfma(fma2, "mktlprefix"); Tlprefix(fma1, fma2) }

  /** The temporal atoms are patterns too. */
  def mklast : Laststep.type = Laststep

  def mkblocked : Blocked.type = Blocked

  // Primed variables

  def mkprime(x : Xov) : Expr = Prime(x)

  def mkdprime(x : Xov) : Expr = Dprime(x)
}
