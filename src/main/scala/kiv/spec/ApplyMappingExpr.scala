package kiv.spec

import kiv.expr._
import kiv.module.Exprorproc
import kiv.prog.{Apl, Skip}
import kiv.prog.ProgConstrs.mkcall
import kiv.signature.GlobalSig
import kiv.printer.Prettyprint.lformat
import kiv.util.Typeerror
import kiv.util.Primitive.{FlatMapCopy, smapcar}
import kiv.spec.ApplyMapping.{MapResult, mk_compound, make_split_dia}

/**
 * The mapping of an expression along a signature map (instantiation of a generic specification).
 * A sort may be mapped to several sorts, so an expression maps to a list of expressions, one per
 * component; a variable maps to its list of variables and an operation to its list of mapped
 * expressions or procedures. The simple mapping (ap_simplehmap) assumes no restrictions, no
 * congruences and no operations mapped to procedures; the full one (ap_hmap) also yields the
 * program that has to run first (calls of the procedures that operations are mapped to) and
 * restricts quantifiers to the restricted sorts.
 */
trait ApplyMappingExpr {
  self: Expr =>

  /** The instance type of an operation's type variables after the mapping (each one tuple type). */
  private def mapped_tysubst(iop: InstOp, hmap: Sigmap): Map[TyOv, Type] = {
    val (tyvs, tyts) = iop.inst
    (tyvs zip tyts.map(t => Type.mktupty(t.ap_hmap(hmap.sortmap)))).toMap
  }

  /**
   * An operation that the signature map does not change: only its instance type is mapped (for a
   * polymorphic operation, its instantiation of the type variables).
   */
  private def unmapped_instop(iop: InstOp, hmap: Sigmap): Expr = {
    val mty = if (iop.inst._1.nonEmpty) iop.rawop.typ.typesubst(mapped_tysubst(iop, hmap))
              else Type.mktupty(iop.typ.ap_hmap(hmap.sortmap))
    if (mty == iop.typ) iop else InstOp(iop.rawop, mty)
  }

  /**
   * An unmapped operation applied to the mapped arguments: a polymorphic operation takes each
   * argument as one tuple (its instance types are tuples), any other one the components.
   */
  private def unmapped_ap(iop: InstOp, stermlists: List[List[Expr]], hmap: Sigmap): Expr =
    Ap(unmapped_instop(iop, hmap), if (iop.inst._1.nonEmpty) stermlists.map(ExprConstrs.mktuple) else stermlists.flatten)

  private def mapped_op(iop: InstOp, hmap: Sigmap): Option[List[Exprorproc]] = iop.rawop match {
    case op: Op => hmap.get(op)
    case _ => None
  }

  /** The single result of a boolean expression; a formula never maps to several components. */
  private def single(es: List[Expr], what: String): Expr =
    if (es.lengthCompare(1) == 0) es.head
    else throw Typeerror(List(lformat("apply mapping: ~A ~A is mapped to ~A expressions", what, self, es.length)))

  // ------------------------------------------------------------------------------------------
  // the simple mapping
  // ------------------------------------------------------------------------------------------

  def ap_simplehmap(hmap: Sigmap): List[Expr] = (self: Expr) match {
    case x: Xov => x.ap_hmap_xov(hmap)
    case iop: InstOp =>
      mapped_op(iop, hmap) match {
        case Some(mapops) =>
          val tysub = mapped_tysubst(iop, hmap)
          mapops.map(mop =>
            if (mop.isexprp) mop.expr.typesubst(tysub)
            else throw Typeerror(List(lformat("apply simple mapping: operation ~A is mapped to procedure ~A", iop, mop.proc))))
        case None => List(unmapped_instop(iop, hmap))
      }
    case Ap(fct, termlist) => ap_simplehmap_ap(hmap)
    case b: Binder =>
      val svl = FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), b.vl)
      if (b.lambdap) b.body.ap_simplehmap(hmap).map(sbody => b.Binder(svl, sbody))
      else List(b.Binder(svl, b.body.ap_simplehmap_fma(hmap)))
    case wp: WPFma =>
      List(wp.WPFma(wp.prog.ap_simplehmap_pexpr(hmap), wp.fma.ap_simplehmap_fma(hmap),
        smapcar((ex: ExceptionSpecification) => ex.ap_simplehmap(hmap), wp.exceptions)))
    case rg: RGFma =>
      List(rg.RGFma(FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), rg.vl), rg.rely.ap_simplehmap_fma(hmap),
        rg.guar.ap_simplehmap_fma(hmap), rg.inv.ap_simplehmap_fma(hmap), rg.optrun.map(_.ap_simplehmap_fma(hmap)),
        rg.prog.ap_simplehmap_pexpr(hmap), rg.fma.ap_simplehmap_fma(hmap), rg.exceptions.map(_.ap_simplehmap(hmap))))
    case tl: BinaryTLFma => List(tl.BinaryTLFma(tl.fma1.ap_simplehmap_fma(hmap), tl.fma2.ap_simplehmap_fma(hmap)))
    case tl: UnaryTLFma => List(tl.UnaryTLFma(tl.fma.ap_simplehmap_fma(hmap)))
    case Prime(v) => v.ap_hmap_xov(hmap).map(Prime(_))
    case Dprime(v) => v.ap_hmap_xov(hmap).map(Dprime(_))
    case OldXov(v) => v.ap_hmap_xov(hmap).map(OldXov(_))
    case Numexpr(e) => List(Numexpr(single(e.ap_simplehmap(hmap), "number expression")))
    case Varprogexpr(vl, prog) =>
      List(Varprogexpr(FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), vl), prog.ap_simplehmap_pexpr(hmap)))
    case LastExc(optop) => List(LastExc(optop.map(_.ap_hmap_partialop(hmap))))
    case Blocked | Laststep => List(self)
    case _ => throw Typeerror(List(lformat("apply simple mapping: cannot map ~A", self)))
  }

  /** The simple mapping of an application (of any other expression, its simple mapping). */
  def ap_simplehmap_ap(hmap: Sigmap): List[Expr] = if (!self.app) ap_simplehmap(hmap) else {
    val fct = self.fct
    val termlist = self.termlist
    val stermlists = termlist.map(_.ap_simplehmap(hmap))
    if (fct.instopp && fct.eqopp) {
      val ty = termlist.head.typ
      if (!ty.funtypep && !ty.tyovp) ApplyMapping.ap_simplehmap_foleq(ty.tyco, ty.typeargs, stermlists.flatten, hmap)
      else ApplyMapping.ap_simplehmap_holeq(self, ty, stermlists.flatten, hmap)
    }
    else if (fct.instopp && fct.iteopp) ApplyMapping.ap_simplemapping_ite(stermlists)
    else if (fct.instopp && fct.modfunopp)
      ApplyMapping.ap_hmap_modfun(fct, (fct.ap_simplehmap(hmap) :: stermlists).map(es => (None, es)), None)._2
    else fct match {
      case iop: InstOp if mapped_op(iop, hmap).isEmpty => List(unmapped_ap(iop, stermlists, hmap))
      case _ =>
        val sargs = stermlists.flatten
        fct.ap_simplehmap(hmap).map(sfct => Ap(sfct, sargs))
    }
  }

  /** The simple mapping of a formula: exactly one formula. */
  def ap_simplehmap_fma(hmap: Sigmap): Expr = single(ap_simplehmap(hmap), "formula")

  // ------------------------------------------------------------------------------------------
  // the full mapping
  // ------------------------------------------------------------------------------------------

  /**
   * The program that runs first (if any) and the mapped expressions. Programs of the arguments
   * run before the program of the operation, from left to right.
   */
  def ap_hmap(hmap: Sigmap): MapResult = (self: Expr) match {
    case iop: InstOp =>
      mapped_op(iop, hmap) match {
        case Some(_) =>
          val tysub = mapped_tysubst(iop, hmap)
          val (optp, es) = iop.rawop.ap_hmap_op(hmap)
          (optp, es.map(_.typesubst(tysub)))
        case None => (None, List(unmapped_instop(iop, hmap)))
      }
    case Ap(_, _) => ap_hmap_ap(hmap)
    case b: Binder =>
      val svl = FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), b.vl)
      if (b.lambdap) {
        val (optp, sbodies) = b.body.ap_hmap(hmap)
        if (optp.nonEmpty) throw Typeerror(List(lformat("apply mapping: lambda ~A is mapped to a program", self)))
        (None, sbodies.map(sbody => b.Binder(svl, sbody)))
      } else {
        val sbody = b.body.ap_hmap_fma(hmap)
        val restrs = b.vl.map(v => ApplyMapping.restr_for_type(v.typ, Some((v, v.ap_hmap_xov(hmap))), hmap)).filterNot(_.truep)
        if (restrs.isEmpty) (None, List(b.Binder(svl, sbody)))
        else {
          val restr = FormulaFct.mk_t_f_conjunction(restrs)
          if (b.allp) (None, List(b.Binder(svl, FormulaFct.mk_t_f_imp(restr, sbody))))
          else (None, List(b.Binder(svl, FormulaFct.mk_t_f_conjunction(List(restr, sbody)))))
        }
      }
    case wp: WPFma =>
      (None, List(wp.WPFma(wp.prog.ap_hmap_pexpr(hmap), wp.fma.ap_hmap_fma(hmap),
        smapcar((ex: ExceptionSpecification) => ex.ap_simplehmap(hmap), wp.exceptions))))
    case rg: RGFma =>
      (None, List(rg.RGFma(FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), rg.vl), rg.rely.ap_hmap_fma(hmap),
        rg.guar.ap_hmap_fma(hmap), rg.inv.ap_hmap_fma(hmap), rg.optrun.map(_.ap_hmap_fma(hmap)),
        rg.prog.ap_hmap_pexpr(hmap), rg.fma.ap_hmap_fma(hmap), rg.exceptions.map(_.ap_simplehmap(hmap)))))
    case tl: BinaryTLFma => (None, List(tl.BinaryTLFma(tl.fma1.ap_hmap_fma(hmap), tl.fma2.ap_hmap_fma(hmap))))
    case tl: UnaryTLFma => (None, List(tl.UnaryTLFma(tl.fma.ap_hmap_fma(hmap))))
    case Numexpr(e) =>
      val (optp, es) = e.ap_hmap(hmap)
      (optp, List(Numexpr(single(es, "number expression"))))
    case Varprogexpr(vl, prog) =>
      (None, List(Varprogexpr(FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), vl), prog.ap_hmap_pexpr(hmap))))
    case _ => (None, ap_simplehmap(hmap))
  }

  /** The full mapping of an application (of any other expression, its full mapping). */
  def ap_hmap_ap(hmap: Sigmap): MapResult = if (!self.app) ap_hmap(hmap) else {
    val fct = self.fct
    val termlist = self.termlist
    val sterms = termlist.map(_.ap_hmap(hmap))
    val argprog = mk_compound(sterms.map(_._1))
    if (fct.instopp && fct.eqopp) {
      val ty = termlist.head.typ
      if (!ty.funtypep && !ty.tyovp) ApplyMapping.ap_hmap_foleq(ty.tyco, ty.typeargs, argprog, sterms.flatMap(_._2), hmap)
      else (argprog, ApplyMapping.ap_simplehmap_holeq(self, ty, sterms.flatMap(_._2), hmap))
    }
    else if (fct.instopp && fct.iteopp) ApplyMapping.ap_hmap_ite(sterms, argprog)
    else if (fct.instopp && fct.modfunopp) {
      val sfct = fct.ap_hmap(hmap)
      ApplyMapping.ap_hmap_modfun(fct, sfct :: sterms, mk_compound(List(argprog, sfct._1)))
    }
    else fct match {
      case iop: InstOp =>
        mapped_op(iop, hmap) match {
          case None => (argprog, List(unmapped_ap(iop, sterms.map(_._2), hmap)))
          case Some(mapops) =>
            val tysub = mapped_tysubst(iop, hmap)
            val sargs = sterms.flatMap(_._2)
            // an operation mapped to a procedure becomes a call with the arguments as value
            // parameters and fresh variables for its results
            val mapped = mapops.map(mop =>
              if (mop.isexprp) (None, List(Ap(mop.expr.typesubst(tysub), sargs)))
              else {
                val newvars = hmap.gen_and_add_actvars_for_types(mop.tartypelist)
                (Some(mkcall(mop.proc, Apl(sargs, Nil, newvars))), newvars)
              })
            (mk_compound(argprog :: mapped.map(_._1)), mapped.flatMap(_._2))
        }
      case _ =>
        val (fprog, sfcts) = fct.ap_hmap(hmap)
        val sargs = sterms.flatMap(_._2)
        (mk_compound(List(argprog, fprog)), sfcts.map(sfct => Ap(sfct, sargs)))
    }
  }

  /**
   * The full mapping of a formula: a program that has to run first makes the formula a diamond
   * formula after that program.
   */
  def ap_hmap_fma(hmap: Sigmap): Expr = {
    val (optp, es) = ap_hmap(hmap)
    val fma = single(es, "formula")
    if (optp.isEmpty) fma else make_split_dia(optp.get, fma)
  }

  // ------------------------------------------------------------------------------------------
  // with a mapping
  // ------------------------------------------------------------------------------------------

  /** The expression mapped along mapping (genvars: the variables of the generic specification). */
  def apply_mapping(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): (PExpr, List[Expr]) = {
    val hmap = mapping.toSigMap(self.allvars, genvars, actvars)
    val (optp, es) = ap_hmap(hmap)
    (optp.getOrElse(Skip), es)
  }

  /** The simple mapping of an expression that maps to exactly one expression. */
  def apply_mapping_expr_simple(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): Expr = {
    val hmap = mapping.toSigMap(self.allvars, genvars, actvars)
    single(ap_simplehmap(hmap), "expression")
  }

  /**
   * A residuum lambda (λ x. φ) mapped: its variables are mapped, its body is a formula. Without
   * a lambda, the residuum is mapped as a formula.
   */
  def apply_mapping_lambdaresiduum(mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): Expr = {
    val hmap = mapping.toSigMap(self.allvars, genvars, actvars)
    (self: Expr) match {
      case Lambda(vl, body) => Lambda(FlatMapCopy((x: Xov) => x.ap_hmap_xov(hmap), vl), body.ap_hmap_fma(hmap))
      case _ => ap_hmap_fma(hmap)
    }
  }
}
