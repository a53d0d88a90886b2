/*
 * Substitutes terms and types into programs in trace mode. tlinst walks the program structure:
 * expressions and tests go through inst_expr with trace on, nested programs recurse, and binders
 * (let, choose, forall, match patterns) rename their bound variables away from the substitution
 * before substituting inside. Assignment lists are handled by the assignment code, and any fresh
 * variables it returns are bound by a choose. tlinst_prog is the checked entry point, and
 * tlinst_exprprog handles formula programs, optionally replacing access-form entries by equations.
 */
package kiv.expr

import kiv.printer.Prettyprint._
import kiv.expr.Inst._
import kiv.util._
import kiv.util.Basicfuns.orl
import kiv.prog._
import kiv.instantiation.Substlist
import kiv.signature.{DefNewSig, GlobalSig}

trait InstProg { this: Prog =>

  def tlinst_exprprog(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): Prog = {
    // With selp, only variable-to-variable entries are substituted into the formula. Each
    // access-form entry v -> t becomes the equation v = t plus a primed equation built by
    // shift_var_term, and each variable in vs adds v' = v. All of these equations sit under one
    // Alw, and the access-form variables are bound existentially.
    val expr = if (selp) {
      val (vv, vavs, vats) = split_accessforms(subst)
      val alweqs = (vs.map (vr => FormulaPattern.Eq(new Prime(vr),vr)))++
        (Primitive.Map2((vr:Xov, tm:Expr) => FormulaPattern.Eq(vr,tm), vavs, vats))++
        Primitive.Map2((fu:Expr, x:Xov) => {val (resvs,rests) = fu.shift_var_term(new Prime(x)); FormulaPattern.Eq(new Prime(resvs),rests)}, vats, vavs)
      val sobj1 = fma.inst_expr_test(vv, tysubst, true, false)
      val exbdy = if(alweqs.isEmpty) sobj1 else FormulaPattern.Con(new Alw(FormulaFct.mkrawconjunction(alweqs)) , sobj1)
      if (!vavs.isEmpty) Ex(vavs, exbdy) else exbdy
    }
    else fma.inst_expr(subst, tysubst, true, false)
    if (fma eq expr) this else Exprprog(expr)
  }

  // tlinst, parallele termsubstitution fuer alle progs.

  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): Prog = this match {
    // Random assignments to access forms yield fresh variables, which are bound by Choose(newvs,
    // true, assignment, Abort).
    case Parasg1(assignlist) => {
      val parasgvs = this.vrs_parasg1(Nil)
      val (sassigns, newvs) = Inst.tlinst_assignlist(assignlist, vs, subst, tysubst, parasgvs, Nil, Nil, selp)
      if ((assignlist==sassigns) && newvs.isEmpty) this else
      if (newvs.isEmpty) Parasg1(sassigns)
      else Choose(newvs, GlobalSig.true_op, Parasg1(sassigns), Abort)
    }
    case p : AnyIf =>
      val (rbx, rprg1, roptprg2) = (p.bxp.tlinst(vs, subst, tysubst, selp), p.prog1.tlinst(vs, subst, tysubst, selp), p.optprog2.map(_.tlinst(vs, subst, tysubst, selp)))
      p.AnyIf(rbx, rprg1, roptprg2)

    case TryCatch(prog, handlers) =>
      val robj = prog.tlinst(vs, subst, tysubst, selp)
      val hanr = Primitive.smapcar[ExceptionHandler, ExceptionHandler](_.tlinst(vs, subst, tysubst, selp), handlers)
      if ((robj eq prog) && (handlers eq hanr)) this else TryCatch(robj, hanr)

    // A throw carries only a type, so only the type substitution applies.
    case Throw0(op, ty) =>
      val sty = ty.tysubst(tysubst)
      if (ty eq sty) this else Throw0(op, sty)

    case p : AnyWhile =>
      val (rbx, rprg) = (p.bxp.tlinst(vs, subst, tysubst, selp), p.prog.tlinst(vs, subst, tysubst, selp))
      p.AnyWhile(rbx, rprg)

    case Loop(prog, cxp) =>
      val robj1 = prog.tlinst(vs, subst, tysubst, selp)
      val robj2 = cxp.inst_expr(subst, tysubst, true, false)
      if ((prog eq robj1) && (cxp eq robj2)) this else Loop(robj1, robj2)

    // Value parameters go through the PExpr tlinst, and reference and output parameters go through
    // inst_expr in trace mode.
    case Call(proc, apl@Apl(avalueparams, avarparams, aoutparams)) =>
      val savalparams = Primitive.smapcar((vlp:PExpr) => vlp.tlinst(vs, subst, tysubst, selp), avalueparams)
      val savarparams = Primitive.smapcar((vrp:Expr) => vrp.inst_expr(subst, tysubst, true, false), avarparams)
      val saoutparams = Primitive.smapcar((vrp:Expr) => vrp.inst_expr(subst, tysubst, true, false), aoutparams)
      if ((avalueparams eq savalparams) && (avarparams eq savarparams) && (aoutparams eq saoutparams)) this
      else Call(proc, ProgConstrs.mkapl(savalparams, savarparams, saoutparams))

    case Bcall(proc, apl@Apl(avalueparams, avarparams, aoutparams), cxp) =>
      val savalparams = Primitive.smapcar((vlp:PExpr) => vlp.tlinst(vs, subst, tysubst, selp), avalueparams)
      val savarparams = Primitive.smapcar((vrp:Expr) => vrp.inst_expr(subst, tysubst, true, false), avarparams)
      val saoutparams = Primitive.smapcar((vrp:Expr) => vrp.inst_expr(subst, tysubst, true, false), aoutparams)
      val scx = cxp.inst_expr(subst, tysubst, true, false)
      if ((avalueparams eq savalparams) && (avarparams eq savarparams) && (aoutparams eq saoutparams) && (cxp eq scx)) this
      else Bcall(proc, ProgConstrs.mkapl(savalparams, savarparams, saoutparams), scx)

    // Pattern variables are bound in each case: they are dropped from the substitution and, where
    // they clash, renamed to fresh variables in both pattern and body before substituting.
    case MatchProg(matchvar, matchcases) =>
      val smatchcases = matchcases.map(mcase => {
        val (pat, dvs, prg) = (mcase.matchPat, mcase.matchPat.vars, mcase.prog)
        val critvars0 = dvs
        val rsub = subst -- dvs
        val (rsub_tvs, rsub_dom) = (vars_cod(rsub), dom(rsub))
        val pats1 = this.vrs(rsub_tvs)
        val forbs1 = Primitive.detunion_eq(pats1, rsub_dom)
        val newvars0 = DefNewSig.new_xov_list (critvars0, pats1, forbs1, true)
        val (critvars1, newvars1) = ListFct.Filter2[Xov, Xov]((x: Xov, y: Xov) => x != y, critvars0, newvars0)
        val sprg = prg.repl(critvars1, newvars1, true).tlinst(vs, rsub, tysubst, selp)
        val spat = pat.repl(critvars1, newvars1, true).tlinst(vs, rsub, tysubst, selp)
        MatchCase(spat, sprg)
      }
      )
      // The matched variable must stay a variable.
      val smatchvar = matchvar.inst_xov(subst, tysubst)
      if (!smatchvar.xovp) throw Typeerror(List(lformat("tlinst substitutes matched variable of match to non-var ~A", smatchvar)))
      MatchProg(smatchvar.asInstanceOf[Xov], smatchcases)

    // Uses the same renaming as match cases; declared variables are renamed in the declarations,
    // and their initial terms are substituted with the reduced substitution.
    case prog : AnyLet =>
      val (vdecls, prg) = (prog.vdl,prog.prog)
      val dvs = vdecls.map(_.vari)
      val rsub = subst -- dvs
      val (rsub_tvs, rsub_dom) = (vars_cod(rsub), dom(rsub))
      val critvars0 = dvs
      val pats1 = this.vrs(rsub_tvs)
      val forbs1 = Primitive.detunion_eq(pats1, rsub_dom)
      val newvars0 = DefNewSig.new_xov_list (critvars0, pats1, forbs1, true)
      val (critvars1, newvars1) = ListFct.Filter2[Xov, Xov]((x: Xov, y: Xov) => x != y, critvars0, newvars0)
      val nvdecls = Primitive.smapcar((vd:Vdecl) => vd.repl_vdeclvar(critvars1, newvars1, false).tlinst_vdeclterm(vs, rsub, tysubst, selp), vdecls)
      val sobj2 = prg.repl(critvars1, newvars1, true).tlinst(vs, rsub, tysubst, selp)
      prog.AnyLet(nvdecls, sobj2)

    case Skip => this //skip^? = skip
    case Abort => this
    // Bound variables are renamed away from the substituted terms. The test and the first program
    // get the renaming, while prog2 lies outside the binding and gets the full substitution.
    case prog : AnyChoose =>
      val (vl, bx, prg1, prg2) = (prog.choosevl, prog.simplebxp, prog.prog, prog.prog2)
      val (rsub, varli, freeterli) = (subst -- vl, dom(subst -- vl), vars_cod(subst -- vl))
      val critvars0 = vl
      val pats1 = Primitive.detunion_eq(prog.vars, freeterli)
      val forbs1 = Primitive.detunion_eq(pats1, varli)
      val newvars0 = DefNewSig.new_xov_list (critvars0, pats1, forbs1, true)
      val (critvars1, newvars1) = ListFct.Filter2[Xov, Xov]((x: Xov, y: Xov) => x != y, critvars0, newvars0)
      val rvl = Primitive.smapcar((vari:Xov) => vari.repl_xov(critvars1, newvars1), vl)
      val rsubandcrit = rsub ++ (critvars1 zip newvars1)
      val (sbx, sobj1, sobj2) = (bx.inst_expr(rsubandcrit, tysubst, true, false), prg1.tlinst(vs, rsubandcrit, tysubst, selp), prg2.tlinst(vs, subst, tysubst, selp))
      prog.AnyChoose(rvl, sbx, sobj1, sobj2)
    // Works like choose, but the fresh names avoid only pats1, built from bx.vrs(prog.vars) minus
    // the bound variables plus the term variables.
    case Forall(vl, bx, prg1, orgf) =>
      val (rsub, varli, freeterli) = (subst -- vl, dom(subst -- vl), vars_cod(subst -- vl))
      val critvars0 = vl
      val pats1 = Primitive.detunion_eq(Primitive.detdifference_eq(bx.vrs(prog.vars), vl), freeterli)
      val forbs1 = pats1
      val newvars0 = DefNewSig.new_xov_list (critvars0, pats1, forbs1, true)
      val (critvars1, newvars1) = ListFct.Filter2[Xov, Xov]((x: Xov, y: Xov) => x != y, critvars0, newvars0)
      val rvl = Primitive.smapcar((vari:Xov) => vari.repl_xov(critvars1, newvars1), vl)
      val rsubandcrit = rsub ++ (critvars1 zip newvars1)
      val (sbx, sobj1) = (bx.inst_expr(rsubandcrit, tysubst, true, false), prg1.tlinst(vs, rsubandcrit, tysubst, selp))
      if((bx eq sbx) && (vl eq rvl) && (prg1 eq sobj1)) this else Forall(rvl, sbx, sobj1, orgf)

    case Pblocked => this //pblocked^? = pblocked,
    case p : UnaryProg =>
      val rprg = p.prog.tlinst(vs, subst, tysubst, selp)
      p.UnaryProg(rprg)
    // Interleaving labels are expressions and are substituted in trace mode; the fairness and
    // precedence flags are kept.
    case IntPar(lbl1, prg1, lbl2, prg2, fair, prec) =>
      val (robj1, robj2, robj3, robj4) = (lbl1.inst_expr(subst, tysubst, true, false), prg1.tlinst(vs, subst, tysubst, selp), lbl2.inst_expr(subst, tysubst, true, false), prg2.tlinst(vs, subst, tysubst, selp))
      if ((lbl1 eq robj1) && (prg1 eq robj2) && (lbl2 eq robj3) && (prg2 eq robj4)) this
      else IntPar(robj1, robj2, robj3, robj4, fair, prec)
    case p : BinaryProg =>
      val (rprg1, rprg2) = (p.prog1.tlinst(vs, subst, tysubst, selp), p.prog2.tlinst(vs, subst, tysubst, selp))
      p.BinaryProg(rprg1, rprg2)
    case Await(bx) =>
      val rbx = bx.inst_expr(subst, tysubst, true, false)
      if (bx eq rbx) this else Await(rbx)
    case Atomic(movertype, bxp, prog) =>
      val (rbxp, rprog) = (bxp.inst_expr(subst, tysubst, true, false), prog.tlinst(vs, subst, tysubst, selp))
      if((bxp eq rbxp) && (rprog eq prog)) this else Atomic(movertype, rbxp, rprog)

    case p@Exprprog(fma) => tlinst_exprprog(vs, subst, tysubst, selp)
    case _ : Precall => throw Typeerror(List("tlinst called on precall"))

    // Assertions use Assertion.tlinst, and optional parts are compared by reference through
    // orNull.
    case Annotated(label, optaction, al, optprog)  =>
      val (ral, ract, rprg) = (Primitive.smapcar[Assertion, Assertion](_.tlinst(subst, tysubst), al),optaction map (_.inst_expr(subst, tysubst, true, false)), optprog map (_.tlinst(vs, subst, tysubst, selp)))
      if ((ral eq al) && (ract.orNull eq optaction.orNull) && (rprg.orNull eq optprog.orNull)) this else Annotated(label, ract, ral, rprg)

    case l : Labeled3 =>
      val (label,proc,optaction,substlist) = (l.label, l.proc, l.optaction, l.substlist)
      val (ract, rprg) = (optaction map (_.inst_expr(subst, tysubst, true, false)), l.optProg map (_.tlinst(vs, subst, tysubst, selp)))
      // Only the terms of the substitution list are substituted; its variables are kept.
      val sslist = Substlist(substlist.suvarlist, substlist.sutermlist.map(_.inst_expr(subst, tysubst, true, false)))
      if ((sslist == substlist) && (ract.orNull eq optaction.orNull) && (rprg.orNull eq l.optProg.orNull)) this
      else Labeled3(label,proc,ract,sslist,rprg)

    case ReturnProg(retlabel, retexpr) =>
        val rexp= retexpr.map(_.tlinst(vs, subst, tysubst, selp))
        if (retexpr.orNull eq rexp.orNull) this else ReturnProg(retlabel, rexp)

    case ReturnAsg(optXov, body) =>
        val sbody = body.tlinst(vs, subst, tysubst, selp)
        if (body eq sbody) this else ReturnAsg(optXov, sbody)
  }

  def tlinst_prog(vs: List[Xov], subst: Map[Xov, Expr], tysubst: Map[TyOv, Type], selp: Boolean): Prog = {
    // Requires selp and correct term types, with all mismatches listed in name order. Each
    // flexible variable needs a term that is unprimed or whose top function variable is flexible;
    // orl falls back to false when there is no such variable.
    if ( !selp) throw Typeerror(List("Error: tlinst-prog-intern called with sel? = Nil"))

    val incorrtypes = toSortedList(subst).flatMap (xtau => {val exprType = xtau._1.typ.typesubst(tysubst) ; val declared=xtau._2.typ; if (exprType!= declared) Some(xtau) else None})
    if (!incorrtypes.isEmpty)
      throw Typeerror(incorrtypes.map (xtau => lformat ("tlinst_prog called with ~A -> ~A, where the term should have type ~A, but has type ~A", xtau._1, xtau._2, xtau._1.typ.typesubst(tysubst), xtau._2.typ)))

    if (!subst.forall(xy => !xy._1.flexiblep || xy._2.unprimedplfmap ||
                            orl (xy._2.top_fctvar.flexiblep, false)))
      throw Typeerror(List(lformat("tlinst-prog called with ~A and ~A (unprimed access forms required for flexible variables)", subst, tysubst)))
    tlinst(vs, subst, tysubst, selp)
  }
}
