/*
 * Applies a type substitution to a program by recursing over its structure, substituting in
 * subprograms, guard expressions, variables, call arguments, declarations and assertions. Most
 * cases compare each substituted part with the original by reference and return this when none
 * changed, so untouched subtrees stay shared. The abstract kinds BinaryProg, AnyIf, AnyWhile,
 * AnyLet, AnyChoose and UnaryProg are rebuilt through their own methods. Procedure names, Labeled3
 * labels and substitution lists, and Forall fairness data pass through unchanged. Precall programs
 * raise a Typeerror.
 */
package kiv.expr

import kiv.prog._
import kiv.util._

trait TypeSubstProg { this: Prog =>

  /**
   * Skips the traversal on an empty map and returns this program.
   */
  def typesubst(tysub: Map[TyOv, Type]): Prog =
    if (tysub.isEmpty) this else tysubst(tysub)

  def tysubst(tysub: Map[TyOv, Type]): Prog = this match {
    case Parasg1(assignlist) =>
      val rassignlist = Primitive.smapcar((a: Assign) => a.tysubst(tysub), assignlist)
      if (assignlist eq rassignlist) this else Parasg1(rassignlist)
    case p : BinaryProg =>
      val rprg1 = p.prog1 tysubst tysub
      val rprg2 = p.prog2 tysubst tysub
      p.BinaryProg(rprg1,rprg2)
    case p : AnyIf =>
      val sbx = p.bxp tysubst tysub
      val rprg1 = p.prog1 tysubst tysub
      val roptprg2 = p.optprog2 map (_ tysubst tysub)
      p.AnyIf(sbx,rprg1,roptprg2)
    case Throw0(s, ty) =>
      val sty = ty tysubst tysub
      if (ty eq sty) this
      else Throw0(s, sty)
    // Each handler keeps its operation, and only its program is substituted.
    case TryCatch(prog, handlers) =>
      val rprog = prog.tysubst(tysub)
      val shandlers = Primitive.smapcar((h: ExceptionHandler) => h match {
        case OpHandler(op, prog) => OpHandler(op, prog.tysubst(tysub))
        case DefaultHandler(prog) => DefaultHandler(prog.tysubst(tysub))
      }, handlers)
      if ((handlers eq shandlers) && (prog eq rprog)) this
      else TryCatch(rprog, shandlers)
    // Both the pattern and the program of every case are substituted, and the match variable goes
    // through tysubst_xov.
    case MatchProg(matchVar, matchCases) =>
        val smatchVar = matchVar.tysubst_xov(tysub)
        val rmatchCases = Primitive.smapcar((mc: MatchCase) =>
        MatchCase(mc.matchPat.tysubst(tysub), mc.prog.tysubst(tysub)), matchCases)
        if ((matchVar eq smatchVar) && (matchCases eq rmatchCases)) this
        else MatchProg(smatchVar, rmatchCases)
    case p : AnyWhile =>
      val sbx = p.bxp tysubst tysub
      val rprg = p.prog tysubst tysub
      p.AnyWhile(sbx,rprg)
    case Loop(prog,cxp) =>
      val rprg = prog tysubst tysub
      val scx = cxp tysubst tysub
      if ((prog eq rprg) && (cxp eq scx)) this
      else Loop(rprg,scx)
    // The procedure is kept, and value, var and out parameters are substituted separately. A new
    // Apl is built only if any of the three lists changed by reference.
    case Call(proc,Apl(valpars,varpars,outpars)) =>
      val rvalpars = Primitive.smapcar((t : PExpr) => t.tysubst(tysub),valpars)
      val rvarpars = Primitive.smapcar((v : Expr) => v.tysubst(tysub),varpars)
      val routpars = Primitive.smapcar((v : Expr) => v.tysubst(tysub),outpars)
      if ((valpars eq rvalpars) && (varpars eq rvarpars) && (outpars eq routpars))
        this
      else
        Call(proc,new Apl(rvalpars,rvarpars,routpars))
    // Works like Call, except that the expression cxp is also substituted and takes part in the
    // unchanged check.
    case Bcall(proc,Apl(valpars,varpars,outpars),cxp) =>
      val scxp = cxp.tysubst(tysub)
      val svalpars = Primitive.smapcar((t : PExpr) => t.tysubst(tysub),valpars)
      val svarpars = Primitive.smapcar((v : Expr) => v.tysubst(tysub),varpars)
      val soutpars = Primitive.smapcar((v : Expr) => v.tysubst(tysub),outpars)
      if ((valpars eq svalpars) && (varpars eq svarpars) && (outpars eq soutpars) && (cxp eq scxp))
        this
      else
        Bcall(proc,new Apl(svalpars,svarpars,soutpars),scxp)
    case p : AnyLet =>
      val svdl = Primitive.smapcar((vd : Vdecl) => vd.tysubst(tysub),p.vdl)
      val rprg = p.prog tysubst tysub
      p.AnyLet(svdl,rprg)
    case Skip | Abort => this
    case p : AnyChoose =>
      val rvl = TypeSubst.tysubst_xovlist(p.choosevl,tysub)
      val sbx = p.simplebxp tysubst tysub
      val rprg1 = p.prog1 tysubst tysub
      val rprg2 = p.prog2 tysubst tysub
      p.AnyChoose(rvl,sbx,rprg1,rprg2)
    // optrgfair is carried into the new Forall without substitution.
    case p : Forall =>
      val vl = p.forallvl
      val bx = p.simplebxp
      val prg = p.prog
      val orgf = p.optrgfair
      val rvl = TypeSubst.tysubst_xovlist(vl,tysub)
      val sbx = bx tysubst tysub
      val rprg = prg tysubst tysub
      if ((vl eq rvl) && (bx eq sbx) && (prg eq rprg))
        this
      else Forall(rvl,sbx,rprg,orgf)
    case Pblocked => this
    case p : UnaryProg =>
      val rprg = p.prog tysubst tysub
      p.UnaryProg(rprg)
    // Both labels are substituted along with both branches, while fair and precedence pass
    // through.
    case IntPar(lbl1,prog1,lbl2,prog2,fair,precedence) =>
      val rlb1 = lbl1 tysubst tysub
      val rprg1 = prog1 tysubst tysub
      val rlb2 = lbl2 tysubst tysub
      val rprg2 = prog2 tysubst tysub
      if ((lbl1 eq rlb1) && (prog1 eq rprg1) && (lbl2 eq rlb2) && (prog2 eq rprg2))
       this
      else IntPar(rlb1,rprg1,rlb2,rprg2,fair,precedence)
    case Await(bx) =>
      val sbx = bx tysubst tysub
      if (bx eq sbx) this else Await(sbx)
    case Atomic(movertype, bx, prog) =>
      val rbx = bx tysubst tysub
      val rprg = prog tysubst tysub
      if ((bx eq rbx) && (prog eq rprg)) this
      else Atomic(movertype,rbx,rprg)
    case Exprprog(fma) =>
      val rfm = fma tysubst tysub
      if (fma eq rfm) this else Exprprog(rfm)
    // Precall has no substitution and fails with a Typeerror.
    case _ : Precall => throw Typeerror(List("repl called on precall"))
    case Annotated(optlabel,optaction,al,optprog) =>
      val ral = Primitive.smapcar((a : Assertion) => a tysubst tysub,al)
      val rprog = optprog map (_ tysubst tysub)
      val ract = optaction map (_ tysubst tysub)
      // orNull turns None into null, so two Nones count as unchanged and two Somes are compared by
      // the reference of their contents.
      if ((ral eq al) && (rprog.orNull eq optprog.orNull) && (ract.orNull eq optaction.orNull))
        this
      else
        Annotated(optlabel,ract,ral,rprog)
    // Only the optional program and action are substituted, while label, proc and substlist are
    // kept.
    case Labeled3(label, proc, optaction, substlist, optprog) =>
      val rprog = optprog map (_ tysubst tysub)
      val ract = optaction map (_ tysubst tysub)
      if ((rprog.orNull eq optprog.orNull) && (ract.orNull eq optaction.orNull))
        this
      else
        Labeled3(label, proc, ract, substlist, rprog)
    case ReturnProg(retlabel, retexpr) =>
      val rexp = retexpr map (_.tysubst(tysub))
      // For example, a retexpr of None maps to None, both sides are null, and this is returned.
      if (retexpr.orNull eq rexp.orNull) this
      else
        ReturnProg(retlabel, rexp)
    case ReturnAsg(optXov, body) =>
      val rbody = body tysubst tysub
      // tysubst on an Xov returns an Expr, which is cast back to Xov; a result of any other kind
      // raises ClassCastException.
      val roptXov = optXov map (_.tysubst(tysub).asInstanceOf[Xov])
      if ((body eq rbody) && (optXov eq roptXov)) this
      else
        ReturnAsg(roptXov, rbody)
  }

}
