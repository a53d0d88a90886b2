/*
 * Applies a morphism to an expression tree by structural recursion. Sorts, operations and
 * variables are renamed, and a node is rebuilt only where a part changed. Mapped applications are
 * type-checked again. Equality, if-then-else and modfun get fresh operator instances from
 * GlobalSig, and any other function must accept its mapped argument types. apply_morphism wraps
 * the recursion in orl with a Typeerror. apply_morphism_domain also widens a mapped domain to a
 * function target type through ApplyMorphism.add_ignored_args.
 */
package kiv.spec

import kiv.expr._
import kiv.signature.GlobalSig
import kiv.util.Primitive.smapcar
import kiv.util.Basicfuns.{orl, print_error_anyfail}
import kiv.util.Typeerror
import kiv.printer.Prettyprint.{lformat, xformat}


trait ApplyMorphismExpr {
  self: Expr =>

  /* applies the morphism to self; fails with an error if the result is ill-typed */
  def ap_morphism(morphism: Morphism): Expr = 
  self match {
    case Ap(fct, termlist) =>
      // Arguments are mapped first; when smapcar hands back termlist itself, the eq tests below
      // treat the application as unchanged.
      val rentermlist = smapcar((term: Expr) => term.ap_morphism(morphism), termlist)
      fct match {
        // The equality operator is not renamed but rebuilt from its arguments. There must be
        // exactly two, and their type objects must be identical (ne compares references).
        case InstOp(rawop, _) if GlobalSig.eq_rop == rawop =>
          if (termlist eq rentermlist) self
          else if (rentermlist.length != 2 || (rentermlist(0).typ ne rentermlist(1).typ))
            print_error_anyfail(xformat("termlist ~A ill-typed for equality.~%Original termlist:~%~A~%Morphism: ~A",
              rentermlist, termlist, morphism))
          else FormulaPattern.Eq(rentermlist.head, rentermlist(1))

        // (Ap (ITE ty) rentermlist) ==> (Ap (ITE rty) rentermlist)
        case InstOp(rawop, _) if GlobalSig.ite_rop == rawop =>
          if (termlist eq rentermlist) self
          else if (!(rentermlist.head.typ eq GlobalSig.bool_type) || (rentermlist(1).typ ne rentermlist(2).typ))
            print_error_anyfail(xformat("termlist ~A ill-typed for ite.~%Original termlist:~%~A~%Morphism: ~A",
              rentermlist, termlist, morphism))
          else new Ap(GlobalSig.ite_op(rentermlist(1).typ), rentermlist)

        // (Ap (MODFUNSYM ty) rentermlist) ==> (Ap (MODFUNSYM rty) rentermlist)
        case InstOp(Op(opsym, _, _, _), _) if GlobalSig.modfunsym == opsym =>
          // For modfun, with a first argument of type (t1,...,tn) -> t, the remaining arguments
          // must have types t1,...,tn,t. For example, f of type nat -> int needs the rest typed
          // [nat, int].
          if (termlist ne rentermlist) {
            val funty = rentermlist.head.typ
            if (!funty.funtypep ||
              funty.typelist ::: List(funty.typ) != rentermlist.tail.map({_.typ}))
              print_error_anyfail(xformat("termlist ~A ill-typed for modfun.~%Original termlist:~%~A~%Morphism: ~A",
                rentermlist, termlist, morphism))
            else Ap(GlobalSig.mkmodfun_op(funty), rentermlist)
          }
          else self

        // Any other function is mapped itself, and its argument types must equal the mapped
        // arguments' types.
        case _ =>
          val renfct = fct.ap_morphism(morphism)
          if ((fct eq renfct) && (termlist eq rentermlist)) self
          else if (renfct.typ.typelist != rentermlist.map({_.typ}))
            print_error_anyfail(xformat("termlist ~A ill-typed for ~A.~%Original application: ~A(~A):~%Morphism: ~A",
              rentermlist, renfct, fct, termlist, morphism))
          else Ap(renfct, rentermlist)
      }

    case Xov(pred, typ, num) =>
      // Variables delegate to ap_morphism_xov.
      self.asInstanceOf[Xov].ap_morphism_xov(morphism)

    case Prime(v) =>
      val renv = v.ap_morphism_xov(morphism)
      if (v eq renv) self
      else Prime(renv)

    case Dprime(v) =>
      val renv = v.ap_morphism_xov(morphism)
      if (v eq renv) self
      else Dprime(renv)

    case Blocked => Blocked

    case Numexpr(expr) =>
      val renfma = expr.ap_morphism(morphism)
      if (expr eq renfma) self
      else Numexpr(renfma)

    // Binders are always rebuilt through b.Binder, with both bound variables and body mapped.
    case b : Binder =>
      val vl = b.vl
      val body = b.body
      val renvl = smapcar((vari: Xov) => vari.ap_morphism_xov(morphism), vl)
      val renbody = body.ap_morphism(morphism)
      b.Binder(renvl, renbody)

    case op : InstOp =>
      val opsym1 = op.rawop
      // An operation renaming is found by eq on the raw op, among oprenp entries only; the first
      // match wins.
      val res = morphism.symrenlist.find(x => x.oprenp && (x.op eq opsym1))
      if (res.isEmpty) {
        // Without a renaming, an uninstantiated op is returned as is. Otherwise its instance type
        // is mapped, and a new InstOp is made only if that type differs by ==.
        if (op.inst._1.isEmpty) op
        else {
          val ity = op.typ
          val renity = ity.ap_morphism(morphism)
          if (renity == ity) op
          else InstOp(opsym1, renity)
        }
      }
      else {
        // With a renaming, the original instantiation pairs (tyvs zip tyts) are substituted into
        // the renamed op's type.
        val (tyvs, tyts) = op.inst
        val tysub = (tyvs zip tyts).toMap
        val rnumop = res.get.renop
        InstOp(rnumop, rnumop.typ.typesubst(tysub))
      }

    case vpe : Varprogexpr =>
      val vl = vpe.vl
      val prog = vpe.prog
      val svli = smapcar((x: Xov) => x.ap_morphism_xov(morphism), vl)
      val sprog = prog.ap_morphism(morphism)
      if ((vl eq svli) && (prog eq sprog)) self
      else new Varprogexpr(svli, sprog)

    // WP formulas map program, formula and exception specifications, and are always rebuilt.
    case wp : WPFma =>
      val sprog = wp.prog.ap_morphism(morphism)
      val sfma = wp.fma.ap_morphism(morphism)
      val rex = smapcar((ex: ExceptionSpecification) => ex.ap_morphism(morphism), wp.exceptions)
      wp.WPFma(sprog, sfma, rex)

    // Rely-guarantee formulas map every component, including the optional run condition, and are
    // always rebuilt.
    case rg : RGFma =>
      val svl = smapcar((x: Xov) => x.ap_morphism_xov(morphism), rg.vl)
      val srel = rg.rely.ap_morphism(morphism)
      val sgua = rg.guar.ap_morphism(morphism)
      val siv = rg.inv.ap_morphism(morphism)
      val soptrun = rg.optrun.map(_.ap_morphism(morphism))
      val sprg = rg.prog.ap_morphism(morphism)
      val sfm = rg.fma.ap_morphism(morphism)
      val rex = rg.exceptions.map(_.ap_morphism(morphism))
      rg.RGFma(svl, srel, sgua, siv, soptrun, sprg, sfm, rex)

    case tl : BinaryTLFma =>
      val renfma1 = tl.fma1.ap_morphism(morphism)
      val renfma2 = tl.fma2.ap_morphism(morphism)
      tl.BinaryTLFma(renfma1, renfma2)

    case tl : UnaryTLFma =>
      val renfma = tl.fma.ap_morphism(morphism)
      tl.UnaryTLFma(renfma)

    case Laststep =>
      Laststep

    // LastExc changes only when an oprenp entry matches its op by eq; the renamed op is cast to
    // Op.
    case le : LastExc =>
      le.optop match {
        case Some(op) =>
          val res = morphism.symrenlist.find(x => x.oprenp && (x.op eq op))
          if (res.nonEmpty) new LastExc(Some(res.get.renop.asInstanceOf[Op])) else self
        case None => self
      }

    // OldXov is always rebuilt around the renamed variable.
    case OldXov(v) =>
      OldXov(v.ap_morphism_xov(morphism))
  }

  /**
   * Same mapping as ap_morphism, with a Typeerror carrying the morphism and expression as the orl
   * alternative.
   */
  def apply_morphism(morphism: Morphism): Expr =
    orl(ap_morphism(morphism),
      throw Typeerror(List(lformat("morphism ~%~A~%could not be applied on ~%~A",
      morphism, self), "type error in apply-morphism-on-expr")))

  /**
   * Maps the domain. When the target type mttyp is a function type, the result is widened by
   * add_ignored_args, with the domain's free variables as forbidden names so fresh binders differ
   * from them.
   */
  def apply_morphism_domain(opsym: Symbol, mo: Morphism, mtyp: Type, mttyp: Type, actvars: List[Xov]): Expr = {
      val mdom = self.ap_morphism(mo)
      if (mttyp.funtypep)
           ApplyMorphism.add_ignored_args(opsym, mdom, mtyp, mttyp, actvars, mdom.free)
      else
           mdom
  }

}
