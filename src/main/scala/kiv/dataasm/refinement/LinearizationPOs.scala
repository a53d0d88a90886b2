package kiv.dataasm.refinement

import kiv.dataasm.assertions.AssertionUtils
import kiv.expr.FormulaPattern._
import kiv.expr._
import kiv.printer.Prettyprint._
import kiv.prog._
import kiv.proof.TreeConstrs
import kiv.signature._
import kiv.spec._
import kiv.spec.EnrGenspecConstrs._
import kiv.util.{Primitive, Typeerror}

/**
 * Proof obligations of a Data ASM refinement whose import has non-atomic operations. Every
 * concrete operation that is mapped with linearization points gets a generated procedure: the
 * concrete program in which the abstract operation runs, as ghost code over the abstract state,
 * right after the step at a label that is a linearization point, when the point's test holds.
 * The other mappings get the obligations of RefinementPOs.
 */
object LinearizationPOs {

  /** concrete procedure -> (generated linearized procedure, its linearization points) */
  type LinearizationMap = Map[Proc, (Proc, List[LinPoint])]

  def generateLinearizationMap(procmappingswithlps: List[ProcMappingWithLPs],
                               exportSpec: DataASMSpec7, importSpec: DataASMSpec7): (LinearizationMap, List[Proc]) = {
    val entries = procmappingswithlps.map { case ProcMappingWithLPs(cproc, aproc, lps) =>
      val labels = AssertionUtils.getLabels(importSpec.declarationOf(cproc).declprocdecl.prog)
      val lplabels = lps.map(_.label)
      val unknown = lplabels.filterNot(labels.contains)
      if (unknown.nonEmpty)
        throw Typeerror(xformat("Linearization points ~A are no labels of procedure ~A", unknown, cproc.procsym))
      if (lplabels.distinct != lplabels)
        throw Typeerror(xformat("Linearization points of procedure ~A are given more than once: ~A",
          cproc.procsym, lplabels.diff(lplabels.distinct)))
      val lpvars = lps.flatMap(lp => lp.test.free ++ lp.nondetparams.flatMap(_.free))
      val (fpl, _, _, _) = linearizedFpl(cproc, aproc, exportSpec, importSpec, lpvars)
      val linproc = GlobalSig.add_cached_entry(Proc(Symbol(cproc.procsym.name + "_lin"),
        ProcType(fpl.fvalueparams.map(_.typ), fpl.fvarparams.map(_.typ), fpl.foutparams.map(_.typ), cproc.resulttype),
        cproc.determp))
      cproc -> ((linproc, lps))
    }
    (entries.toMap, entries.map(_._2._1))
  }

  /**
   * The declarations of the generated procedures, the obligations and the specification enriched
   * by both.
   */
  def generateLinearizationPOs(exportSpec: DataASMSpec7, importSpec: DataASMSpec7,
                               procmappingswithlps: List[ProcMappingWithLPs], restmappings: List[ProcOrProgMapping],
                               extprocmappings: List[ProcOrProgMapping], abstraction: Expr, extprocs: List[Proc],
                               csig: Csignature, linearizationMap: Map[_ <: Proc, (Proc, List[LinPoint])],
                               usedspeclist: List[Spec]): (List[Anydeclaration], List[Theorem], Spec) = {
    val decllist: List[Anydeclaration] = procmappingswithlps.map { case ProcMappingWithLPs(cproc, aproc, _) =>
      // the key type is left open, since the caller's other branch gives an empty map
      val (linproc, lps) = linearizationMap.collectFirst { case (p, entry) if p == cproc => entry }.get
      linearizedDeclaration(cproc, aproc, linproc, lps, exportSpec, importSpec)
    }
    val csigwithextprocs = csig.copy(proccommentlist = Primitive.detunion(csig.proccommentlist, extprocs.map(x => (x, ""))))
    val enriched = mkenrichedspec("", usedspeclist, csigwithextprocs, List(), List(), List(), decllist, "", List())
    DefNewSig.setcurrentsig(enriched.specsignature)

    val linObligations = procmappingswithlps.zip(decllist).map { case (mapping, decl) =>
      linearizationPO(mapping, decl.declprocdecl, exportSpec, importSpec, abstraction)
    }

    // The mappings without linearization points are refined as in the atomic case, with the
    // abstraction over the state variables themselves.
    val nonlpmappings = restmappings ++
      Primitive.detdifference_eq(extprocmappings.filterNot(_.procmappingwithlpsp), restmappings)
    val refinementPOs = new RefinementPOs(exportSpec, importSpec, abstraction,
      exportSpec.globalFullStateWithoutTid, importSpec.globalFullStateWithoutTid, None, None,
      enriched.specsignature.varlist)
    val obligations = linObligations ++ refinementPOs.generate_asmrefinement_obligations(nonlpmappings)
    (decllist, obligations, enriched)
  }

  /**
   * The parameters of the linearized procedure: those of the concrete one, then the abstract
   * state, fresh copies of the abstract non-state reference parameters and fresh copies of the
   * abstract non-state output parameters (and of the abstract result, if there is one). Returns
   * the parameters and the three lists of copies.
   */
  private def linearizedFpl(cproc: Proc, aproc: Proc, exportSpec: DataASMSpec7, importSpec: DataASMSpec7,
                            lpvars: List[Xov]): (Fpl, List[Xov], List[Xov], Option[Xov]) = {
    val cfpl = importSpec.declarationOf(cproc).declprocdecl.fpl
    val afpl = exportSpec.declarationOf(aproc).declprocdecl.fpl
    val astate = exportSpec.globalFullState
    val forbidden = cfpl.allparams ++ afpl.allparams ++ astate ++ importSpec.globalFullState ++ lpvars
    val arefs = DefNewSig.new_xov_list(Primitive.detdifference_eq(afpl.fvarparams, astate), forbidden, forbidden, false)
    val forbidden1 = forbidden ++ arefs
    val aouts = DefNewSig.new_xov_list(Primitive.detdifference_eq(afpl.foutparams, astate), forbidden1, forbidden1, false)
    val aresOpt = aproc.resulttype match {
      case GlobalSig.unit_type => None
      case restype => Some(RefinementPOs.aResVar(restype))
    }
    val ownstate = Primitive.detdifference_eq(exportSpec.globalFullStateWithoutTid, cfpl.allparams)
    (Fpl(cfpl.fvalueparams, cfpl.fvarparams ++ ownstate ++ arefs, cfpl.foutparams ++ aouts ++ aresOpt.toList),
      arefs, aouts, aresOpt)
  }

  /**
   * The concrete declaration with the abstract operation inserted after the step of each
   * linearization point, guarded by the point's test. At a read-only point the abstract operation
   * runs on copies of the abstract state, so that only its outputs are kept.
   */
  private def linearizedDeclaration(cproc: Proc, aproc: Proc, linproc: Proc, lps: List[LinPoint],
                                    exportSpec: DataASMSpec7, importSpec: DataASMSpec7): Anydeclaration = {
    val cdecl = importSpec.declarationOf(cproc)
    val cfpl = cdecl.declprocdecl.fpl
    val afpl = exportSpec.declarationOf(aproc).declprocdecl.fpl
    val astate = exportSpec.globalFullState
    val lpvars = lps.flatMap(lp => lp.test.free ++ lp.nondetparams.flatMap(_.free))
    val (fpl, arefs, aouts, aresOpt) = linearizedFpl(cproc, aproc, exportSpec, importSpec, lpvars)

    // Non-state inputs of the abstract operation are the concrete ones at the same position
    // (check_proctype has compared their types).
    val cinputs = Primitive.detdifference_eq(cfpl.fvalueparams, importSpec.globalFullState)
    val ainputs = Primitive.detdifference_eq(afpl.fvalueparams, astate)
    val arefsrc = Primitive.detdifference_eq(afpl.fvarparams, astate)
    val aoutsrc = Primitive.detdifference_eq(afpl.foutparams, astate)
    def rename(x: Xov, from: List[Xov], to: List[Xov]): Xov =
      if (from.contains(x)) to(Primitive.indexOf_eq(from, x)) else x
    val aapl = ProgConstrs.mkapl(afpl.fvalueparams.map(rename(_, ainputs, cinputs)),
      afpl.fvarparams.map(rename(_, arefsrc, arefs)), afpl.foutparams.map(rename(_, aoutsrc, aouts)))
    val acall = ProgConstrs.mkcall(aproc, aapl)
    val aop: Prog = aresOpt match {
      case Some(ares) => ProgConstrs.mkparasg1(List(ProgConstrs.mkasg(ares, acall)))
      case None => acall
    }

    def lpprog(lp: LinPoint): Prog = {
      val op: Prog = if (!lp.readonly) aop else {
        val statevars = exportSpec.globalFullStateWithoutTid
        val forbs = fpl.allparams ++ lpvars
        val copies = DefNewSig.new_xov_list(statevars, forbs, forbs, false)
        Let(statevars.zip(copies).map { case (x, c) => ProgConstrs.mkvardecl(c, x) }, aop.repl(statevars, copies, true))
      }
      if (lp.test == GlobalSig.true_op) op else ProgConstrs.mkif(lp.test, op, None)
    }
    def atstep(step: PExpr, lp: LinPoint): PExpr = step match {
      case Atomic(mt, bxp, body) => Atomic(mt, bxp, Comp(body, lpprog(lp)))
      case _ => Comp(step, lpprog(lp))
    }
    def rec(pe: PExpr): PExpr = pe match {
      case Annotated(Some(lbl), act, asl, Some(p)) if lps.exists(_.label == lbl) =>
        Annotated(Some(lbl), act, asl, Some(atstep(rec(p), lps.find(_.label == lbl).get)))
      case Annotated(lbl, act, asl, Some(p)) => Annotated(lbl, act, asl, Some(rec(p)))
      case Comp(p1, p2) => Comp(rec(p1), rec(p2))
      case ai: AnyIf => ai.AnyIf_noeqcheck(ai.bxp, rec(ai.prog1), ai.optprog2.map(rec))
      case MatchProg(v, cases) => MatchProg(v, cases.map(c => MatchCase(c.matchPat, rec(c.prog))))
      case aw: AnyWhile => aw.AnyWhile_noeqcheck(aw.bxp, rec(aw.prog))
      case let: AnyLet => let.AnyLet_noeqcheck(let.vdl, rec(let.prog))
      case ch: AnyChoose => ch.AnyChoose_noeqcheck(ch.choosevl, ch.simplebxp, rec(ch.prog), rec(ch.prog2))
      case por: AnyPor => por.AnyPor_noeqcheck(rec(por.prog1), rec(por.prog2))
      case Atomic(mt, bxp, p) => Atomic(mt, bxp, rec(p))
      case Loop(p, cxp) => Loop(rec(p), cxp)
      case _ => pe
    }
    Declaration(cdecl.declname + "_lin", Procdecl(linproc, fpl, rec(cdecl.declprocdecl.prog)), cdecl.declcomment)
  }

  /**
   * lin-<name>: under the relies, the abstraction, the invariants and the abstract precondition,
   * every step of the linearized procedure keeps the abstraction, and at its end the concrete
   * non-state outputs (and result) equal those of the abstract operation.
   */
  private def linearizationPO(mapping: ProcMappingWithLPs, linprocdecl: Procdecl, exportSpec: DataASMSpec7,
                              importSpec: DataASMSpec7, abstraction: Expr): Theorem = {
    val ProcMappingWithLPs(cproc, aproc, _) = mapping
    val cdecl = importSpec.declarationOf(cproc)
    val adecl = exportSpec.declarationOf(aproc)
    val cfpl = cdecl.declprocdecl.fpl
    val afpl = adecl.declprocdecl.fpl
    val lfpl = linprocdecl.fpl
    val cstate = importSpec.globalFullState
    val astate = exportSpec.globalFullState

    // the copies are the parameters of the linearized procedure after the concrete ones
    val arefs = lfpl.fvarparams.drop(cfpl.fvarparams.length).takeRight(
      Primitive.detdifference_eq(afpl.fvarparams, astate).length)
    val aouts = lfpl.foutparams.drop(cfpl.foutparams.length)
    val refeqs = Primitive.detdifference_eq(cfpl.fvarparams, cstate).zip(arefs).map { case (c, a) => Eq(c, a) }
    val outeqs = Primitive.detdifference_eq(cfpl.foutparams, cstate).zip(aouts).map { case (c, a) => Eq(c, a) }

    val call = ProgConstrs.mkcall(linprocdecl.proc, Apl(lfpl.fvalueparams, lfpl.fvarparams, lfpl.foutparams))
    val (prog, reseqs) = cproc.resulttype match {
      case GlobalSig.unit_type => (call, Nil)
      case restype =>
        val cres = RefinementPOs.cResVar(restype)
        (ProgConstrs.mkparasg1(List(ProgConstrs.mkasg(cres, call))), List(Eq(cres, aouts.last)))
    }

    val crely = importSpec.invariants ++ importSpec.invariants.map(_.prime_plfma)
    val arely = exportSpec.invariants ++ exportSpec.invariants.map(_.prime_plfma)
    def alwRely(dataasm: DataASMSpec7): List[Expr] =
      if (dataasm.rely == GlobalSig.true_op) Nil else List(Alw(dataasm.rely))
    val absrely = FormulaFct.mk_t_f_imp(abstraction.prime_plfma, abstraction.dprime_plfma)
    val absguar = FormulaFct.mk_t_f_imp(abstraction, abstraction.prime_plfma)
    val post = FormulaFct.mk_t_f_conjunction(abstraction :: refeqs ++ outeqs ++ reseqs)

    // the abstract precondition over the inputs and copies that the generated call uses
    val cinputs = Primitive.detdifference_eq(cfpl.fvalueparams, cstate)
    val ainputs = Primitive.detdifference_eq(afpl.fvalueparams, astate)
    val arefsrc = Primitive.detdifference_eq(afpl.fvarparams, astate)
    val apre = adecl.pre.repl(ainputs ++ arefsrc, cinputs ++ arefs, true)

    val ant = List(Alw(FormulaFct.mk_t_f_conjunction(crely)), Alw(FormulaFct.mk_t_f_conjunction(arely))) ++
      alwRely(importSpec) ++ alwRely(exportSpec) ++ List(apre, abstraction) ++
      importSpec.invariants ++ exportSpec.invariants ++ refeqs
    val rgvl = Primitive.detunion_eq(cstate ++ exportSpec.globalFullStateWithoutTid, lfpl.allparams)
    val rgfma = Rgbox0(rgvl, absrely, absguar, GlobalSig.true_op, prog, post, ExceptionSpecification.default_dia)

    Theorem("lin-" + cdecl.declname, TreeConstrs.mkseq(ant, List(rgfma)), Nil, "")
  }
}
