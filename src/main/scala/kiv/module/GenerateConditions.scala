package kiv.module

import kiv.expr._
import kiv.expr.FormulaFct.{mk_t_f_conjunction, mk_t_f_imp}
import kiv.expr.FormulaPattern.{Eq, Equiv}
import kiv.prog.{Anydeclaration, Apl, Call, Procdecl}
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkseq
import kiv.signature.{DefNewSig, GlobalSig, Signature}
import kiv.spec.{Gen, Mapping, Sigmap, Theorem}
import kiv.spec.ApplyMapping.{make_split_dia, restr_for_type, has_trivial_congruence_type}

/**
 * The axioms that stand for generated-by clauses, well-founded predicates and procedure
 * declarations, and the proof obligations of an instantiation (InstspecConstr): a mapping of a
 * parameter specification into an actual one must give operations that terminate, stay in the
 * restricted carriers and respect the congruences, and must keep the generated-by clauses, the
 * well-founded predicates and the declarations of the parameter.
 */
object GenerateConditions {

  private def apply_to(f: Expr, args: List[Expr]): Expr =
    if (args.isEmpty) f else ExprConstrs.mkap(f, args)

  private def apply_op(op: NumOp, args: List[Expr]): Expr = ExprConstrs.OpAp(op, args)

  /** A fresh predicate variable over ty, none of forbs. */
  private def newpred(ty: Type, forbs: List[Xov]): Xov =
    DefNewSig.newxov("P", Type.mkfuntype(List(ty), GlobalSig.bool_type), false, Nil, forbs, false)

  private def newvars(tys: List[Type], forbs: List[Xov]): List[Xov] =
    tys.foldLeft(List[Xov]())((news, ty) => news :+ DefNewSig.newxov("x", ty, false, Nil, news ::: forbs, false))

  /**
   * The structural induction axiom of a generated-by clause: a predicate that holds for the
   * constants and is kept by the generating functions holds for all elements. For nat generated
   * by 0, +1: ⊦ P(0) ∧ (∀ x. P(x) → P(x +1)) → ∀ x. P(x).
   */
  def generate_induction_axiom(gen: Gen, spvars: List[Xov]): Seq = {
    val preds = gen.gensortlist.foldLeft(List[(Type, Xov)]())((ps, so) => ps :+ (so, newpred(so, spvars ::: ps.map(_._2))))
    val forbs = spvars ::: preds.map(_._2)
    def pred_of(ty: Type): Option[Xov] = preds.find(_._1 == ty).map(_._2)
    def holds(x: Expr): Option[Expr] = pred_of(x.typ).map(p => apply_to(p, List(x)))
    val constcases = gen.genconstlist.flatMap(c => holds(apply_op(c, Nil)).toList)
    val fctcases = gen.genfctlist.flatMap(f => {
      val xs = newvars(f.typ.typelist, forbs)
      holds(apply_op(f, xs)).map(concl => {
        val hyps = xs.flatMap(x => holds(x).toList)
        ExprConstrs.mkall(xs, mk_t_f_imp(mk_t_f_conjunction(hyps), concl))
      }).toList
    })
    val concls = preds.map { case (so, p) =>
      val x = newvars(List(so), forbs).head
      ExprConstrs.mkall(List(x), apply_to(p, List(x)))
    }
    mkseq(Nil, List(mk_t_f_imp(mk_t_f_conjunction(constcases ::: fctcases), mk_t_f_conjunction(concls))))
  }

  /**
   * The Noetherian induction axiom of a well-founded predicate ≺ on s:
   * ⊦ (∀ x. (∀ y. y ≺ x → P(y)) → P(x)) → ∀ x. P(x).
   */
  def noethind_axiom(prd: Op, spvars: List[Xov]): Seq = {
    val so = prd.typ.typelist.head
    val p = newpred(so, spvars)
    val List(x, y) = newvars(List(so, so), p :: spvars)
    val step = ExprConstrs.mkall(List(x), mk_t_f_imp(
      ExprConstrs.mkall(List(y), mk_t_f_imp(apply_op(prd, List(y, x)), apply_to(p, List(y)))), apply_to(p, List(x))))
    mkseq(Nil, List(mk_t_f_imp(step, ExprConstrs.mkall(List(x), apply_to(p, List(x))))))
  }

  /**
   * The axiom of a procedure declaration p(x; y; z) { α } with precondition pre: calling p and
   * running α give the same results, ⊦ pre → (⟨p#(x; y; z)⟩ (y = y0 ∧ z = z0) ↔ ⟨α⟩ (y = y0 ∧ z = z0)).
   * The result variables y0, z0 are new, none of forbs.
   */
  def generate_decl_axiom(pre: Expr, decl: Procdecl, forbs: List[Xov]): Seq = {
    val fpl = decl.fpl
    val resvars = fpl.fvarparams ::: fpl.foutparams
    val used = decl.prog.vars ::: fpl.fvalueparams ::: resvars ::: pre.free ::: forbs
    val newres = DefNewSig.new_xov_list(resvars, Nil, used, false)
    val post = mk_t_f_conjunction((resvars zip newres).map { case (v, v0) => Eq(v, v0) })
    val call = Call(decl.proc, Apl(fpl.fvalueparams, fpl.fvarparams, fpl.foutparams))
    val equiv = Equiv(ExprConstrs.mkdia(call, post, ExceptionSpecification.default_dia),
                      ExprConstrs.mkdia(decl.prog, post, ExceptionSpecification.default_dia))
    mkseq(Nil, List(mk_t_f_imp(pre, equiv)))
  }

  /** The higher-order variables of the conditions: the predicate variables of the axioms. */
  private def predvars(seqs: List[Seq]): List[Xov] =
    seqs.flatMap(s => s.ant ::: s.suc).flatMap(_.free).distinct.filter(x => x.typ.funtypep && x.typ.typ == GlobalSig.bool_type)

  /**
   * The generated-by clauses of the parameter must hold for the mapped sorts: each that the
   * mapping does not turn into a clause of the actual specification (or a weaker one) gives its
   * mapped induction axiom as a condition. Gives the conditions and their predicate variables.
   */
  def generate_uniform_conditions(mapping: Mapping, gsig: Signature, actvars: List[Xov],
                                  pgens: List[Gen], agens: List[Gen]): (List[Theorem], List[Xov]) = {
    val genvars = gsig.varlist
    val conds = pgens.flatMap(gen => {
      val mgen = kiv.util.Basicfuns.orl(Some(mapping_of_gen(gen, mapping, genvars, actvars)), None)
      val kept = mgen.exists(g => agens.exists(g.is_weaker_gen(_)))
      if (kept) Nil
      else {
        val indax = generate_induction_axiom(gen, genvars)
        indax.apply_mapping_axiom(mapping, genvars, actvars).map(ax =>
          Theorem("uniform-" + gen.gensortlist.map(kiv.printer.Prettyprint.xpp(_)).mkString("-"), ax, Nil,
                  "the mapped sorts are generated as the parameter says"))
      }
    })
    (conds, predvars(conds.map(_.theoremseq)))
  }

  private def mapping_of_gen(gen: Gen, mapping: Mapping, genvars: List[Xov], actvars: List[Xov]): Gen = {
    val solist = gen.gensortlist.flatMap(mapping.map_sort_to_sortlist(_)).distinct
    val oplist = (gen.genconstlist ::: gen.genfctlist).flatMap(mapping.map_op_to_oplist(_, genvars, actvars)).distinct
    val (cos, fcts) = oplist.partition(e => e.constp || e.numeralp)
    Gen(solist, cos, fcts, gen.freep)
  }

  /**
   * The well-founded predicates of the parameter must stay well-founded: each that is not mapped
   * to a well-founded predicate of the actual specification gives its mapped Noetherian induction
   * axiom as a condition. Gives the conditions and their predicate variables.
   */
  def generate_noethpred_conditions(mapping: Mapping, gsig: Signature, actvars: List[Xov],
                                    pnoeths: List[Op], anoeths: List[Op]): (List[Theorem], List[Xov]) = {
    val genvars = gsig.varlist
    val conds = pnoeths.flatMap(prd => {
      val mapped = kiv.util.Basicfuns.orl(mapping.map_op_to_oplist(prd, genvars, actvars), Nil)
      if (mapped.length == 1 && anoeths.exists(a => mapped.head == a)) Nil
      else noethind_axiom(prd, genvars).apply_mapping_axiom(mapping, genvars, actvars).map(ax =>
        Theorem("noeth-" + prd.opsym.name, ax, Nil, "the mapped predicate is well-founded"))
    })
    (conds, predvars(conds.map(_.theoremseq)))
  }

  /** Variables for the arguments of op: the generic variable and its mapped components each. */
  private def argmaps(op: Op, hmap: Sigmap): List[(Xov, List[Xov])] =
    if (op.typ.funtypep) hmap.gen_and_add_varmaps_for_types(op.typ.typelist) else Nil

  private def restrs(tys: List[Type], maps: List[(Xov, List[Xov])], hmap: Sigmap): Expr =
    mk_t_f_conjunction((tys zip maps).map { case (ty, m) => restr_for_type(ty, Some(m), hmap) })

  private def argtypes(op: Op): List[Type] = if (op.typ.funtypep) op.typ.typelist else Nil
  private def restype(op: Op): Type = if (op.typ.funtypep) op.typ.typ else op.typ

  /** The formula fma after the program (if any) that computes the mapped operation. */
  private def after(optprog: Option[PExpr], fma: Expr): Expr = optprog.map(make_split_dia(_, fma)).getOrElse(fma)

  /** Each operation mapped to a procedure terminates for arguments in the restricted carriers. */
  def generate_term_conditions(hmap: Sigmap, targetops: List[Op]): List[Theorem] =
    targetops.flatMap(op => {
      val maps = argmaps(op, hmap)
      val (optprog, _) = apply_op(op, maps.map(_._1)).ap_hmap_ap(hmap)
      optprog.map(prog => Theorem("term-" + op.opsym.name,
        mkseq(Nil, List(mk_t_f_imp(restrs(argtypes(op), maps, hmap), make_split_dia(prog, GlobalSig.true_op)))),
        Nil, "the mapped operation terminates")).toList
    })

  /** Each mapped operation gives, for arguments in the restricted carriers, a result in the
   *  restricted carrier of its result sort. */
  def generate_existence_conditions(hmap: Sigmap, targetops: List[Op]): List[Theorem] =
    targetops.flatMap(op => {
      val resmap = hmap.gen_and_add_varmap(restype(op))
      val resrestr = restr_for_type(restype(op), Some(resmap), hmap)
      if (resrestr == GlobalSig.true_op) Nil
      else {
        val maps = argmaps(op, hmap)
        val (optprog, resterms) = apply_op(op, maps.map(_._1)).ap_hmap_ap(hmap)
        val inrestr = resrestr.subst(resmap._2, resterms, true, false)
        List(Theorem("exist-" + op.opsym.name,
          mkseq(Nil, List(mk_t_f_imp(restrs(argtypes(op), maps, hmap), after(optprog, inrestr)))),
          Nil, "the mapped operation stays in the restricted carrier"))
      }
    })

  /** Each mapped operation gives congruent results for congruent arguments in the restricted
   *  carriers. */
  def generate_congruence_conditions(hmap: Sigmap, targetops: List[Op]): List[Theorem] =
    targetops.filterNot(op => has_trivial_congruence_type(op.typ, hmap)).flatMap(op => {
      val maps1 = argmaps(op, hmap)
      val maps2 = argmaps(op, hmap)
      val argeqs = (maps1 zip maps2).flatMap { case (m1, m2) => Eq(m1._1, m2._1).ap_hmap_ap(hmap)._2 }
      val (optprog, reseqs) = Eq(apply_op(op, maps1.map(_._1)), apply_op(op, maps2.map(_._1))).ap_hmap_ap(hmap)
      val hyps = mk_t_f_conjunction(restrs(argtypes(op), maps1, hmap) :: restrs(argtypes(op), maps2, hmap) :: argeqs)
      List(Theorem("congr-" + op.opsym.name,
        mkseq(Nil, List(mk_t_f_imp(hyps, after(optprog, mk_t_f_conjunction(reseqs))))),
        Nil, "the mapped operation respects the congruence"))
    })

  /** The declarations of the parameter must hold for the mapped procedures: each mapped
   *  declaration axiom is a condition. */
  def generate_decl_conditions(mapping: Mapping, genvars: List[Xov], decls: List[Anydeclaration],
                               actvars: List[Xov]): List[Theorem] =
    decls.flatMap(decl => {
      val dax = generate_decl_axiom(decl.pre, decl.declprocdecl, Nil)
      dax.apply_mapping_axiom(mapping, genvars, actvars).map(ax =>
        Theorem("decl-" + decl.declname, ax, Nil, "the mapped procedure satisfies the declaration"))
    })
}
