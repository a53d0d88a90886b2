/*
 * Substitutes sterm for cterm inside programs, recursing through statements into their embedded
 * expressions and assignments. Binding constructs (match patterns, let, choose, forall) are
 * skipped entirely when their bound variables meet the variables of cterm or sterm. Code that runs
 * after, or inside a loop over, assignments to those variables is left alone. Most cases return
 * this when no component changed by reference, so callers such as the modal cases of expression
 * substitution can test for change with eq.
 */
package kiv.expr

import kiv.util._
import kiv.prog._
import Primitive._ 

trait SubstTermProg {
  this: Prog => 
  /**
   * Parallel assignments substitute each right-hand side; the node is rebuilt only when some
   * assignment came back as a new object.
   */
  def subst_trm(cterm:Expr, sterm:Expr) : Prog  = this match {
  case Parasg1(assignlist1) =>
    val sassignlist = smapcar((a: Assign) => a.subst_trm(cterm, sterm), assignlist1)
       if(assignlist1 eq sassignlist) this else Parasg1(sassignlist)

  case Comp(prog1, prog2) =>
    val sprg1 = prog1.subst_trm(cterm, sterm)
       val prog1asgv = prog1.asgv
    // prog2 runs after prog1, so it is rewritten only if prog1 assigns no variable of cterm or
    // sterm; e.g. in x := 1; y := x, replacing x leaves y := x unchanged.
    val sprg2 = if(disjoint_eq(prog1asgv, cterm.vars) && 
                   disjoint_eq(prog1asgv, sterm.vars))
                  prog2.subst_trm(cterm, sterm)
/* variables of cterm and sterm are not
   assigned in prog1 */
                 else prog2
          if((prog1 eq sprg1)  &&  (prog2 eq sprg2))  this 
          else Comp(sprg1,sprg2)

  case If0(bxp, prog1, optprog2) =>
     val sbx = bxp.subst_trm (cterm, sterm)
     val sprg1 = prog1.subst_trm(cterm, sterm)
     val soptprg2 = optprog2 map (_ subst_trm(cterm, sterm) )
     // The else branch is compared through orNull so that None on both sides counts as unchanged.
     if((bxp eq sbx)  &&  (prog1 eq sprg1)  &&  (optprog2.orNull eq soptprg2.orNull)) this
     else If0(sbx, sprg1, soptprg2) 
 
  case Itlif0(bxp, prog1, optprog2) =>
     val sbx = bxp.subst_trm (cterm, sterm)
     val sprg1 = prog1.subst_trm(cterm, sterm)
     val soptprg2 = optprog2 map (_ subst_trm(cterm, sterm) )
     if((bxp eq sbx)  &&  (prog1 eq sprg1)  &&  (optprog2.orNull eq soptprg2.orNull)) this
     else Itlif0(sbx, sprg1, soptprg2) 
 
  case TryCatch(prog, handlers) =>
    val rprg = prog.subst_trm(cterm, sterm)
    // Handlers are rebuilt with substituted bodies; this case builds a new TryCatch even when
    // nothing changed.
    val rhandlers = handlers.map({
        case OpHandler(op, prog) => OpHandler(op, prog.subst_trm(cterm, sterm))
        case DefaultHandler(prog) => DefaultHandler(prog.subst_trm(cterm, sterm))
    })
    TryCatch(rprg, rhandlers)

  case MatchProg(matchVar, matchCases) =>
    val mcpatvars = Destrfuns.nreverse(adjoinmap((mc : MatchCase,  vs : List[Xov]) =>
      mc vrs_matchcasepat vs, matchCases, Nil))
    // Pattern variables from all cases are collected; if any meets the variables of cterm or sterm
    // the whole match is returned unchanged, otherwise only case bodies are rewritten, never
    // matchVar or the patterns.
    if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), mcpatvars))
      this
    else {
      val rmatchCases = matchCases map (mc => {
        val rprog = mc.prog.subst_trm(cterm, sterm)
        if (mc.prog eq rprog) mc else MatchCase(mc.matchPat, rprog)
      })

      if (matchCases eq rmatchCases) this else
        MatchProg(matchVar, rmatchCases)
    }

  case Throw0(_, _) => this

  case While(bxp, prog2) =>
       val asgvs = prog2.asgv
    val fcterm = cterm.vars
    val fsterm = sterm.vars
    // Only the guard is ever rewritten, and only when both cterm and sterm contain variables and
    // none of them is assigned in the body; the body itself is always kept. E.g. replacing x by y
    // in while x > 0 do x := x - 1 changes nothing because x is assigned.
    if(fcterm.nonEmpty && 
          fsterm.nonEmpty && 
          disjoint_eq(fcterm, asgvs) && 
          disjoint_eq(fsterm, asgvs)){
                 /* variables of cterm and sterm are not
                    assigned in prog2 */
      val sbx = bxp.subst_trm(cterm, sterm)
       if(bxp eq sbx) this else While(sbx, prog2)
     }
           else this
  case Itlwhile(bxp, prog2) =>
       val asgvs = prog2.asgv
    val fcterm = cterm.vars
    val fsterm = sterm.vars
    if(fcterm.nonEmpty && 
          fsterm.nonEmpty && 
          disjoint_eq(fcterm, asgvs) && 
          disjoint_eq(fsterm, asgvs)){
                 /* variables of cterm and sterm are not
                    assigned in prog2 */
      val sbx = bxp.subst_trm(cterm, sterm)
       if(bxp eq sbx) this else Itlwhile(sbx, prog2)
     }
           else this

  case (Pstar(_)|When(_)) => this
  case Loop(prog2, cxp) =>
      // Only cxp is rewritten; the loop body prog2 is kept.
      val scx = cxp.subst_trm(cterm, sterm)
       if(cxp eq scx) this else Loop(prog2, scx)

  case Call(proc, Apl(valparams, varparams, outparams)) =>
     // Only value parameters are rewritten; var and out parameters are kept.
     val svalparams = smapcar((p: PExpr) => p.subst_trm(cterm, sterm), valparams)
          if(valparams eq svalparams) this 
          else Call(proc, Apl(svalparams, varparams, outparams))

  case Bcall(proc, Apl(valparams, varparams, outparams), cxp) =>
         val scxp = cxp.subst_trm(cterm, sterm)
     val svalparams = smapcar((p: PExpr) => p.subst_trm(cterm, sterm), valparams)
         if((cxp eq scxp) && (valparams eq svalparams)) this 
         else Bcall(proc, Apl(svalparams, varparams, outparams), scxp)

  case Let(vdecllist, prog2) =>
    // Declared variables are gathered; if any meets the variables of cterm or sterm the let is
    // left as is, otherwise the declarations and the body are rewritten.
    val vvs = Destrfuns.nreverse(adjoinmap((x: Vdecl, vs: List[Xov]) => x vrs_vdeclvar vs, vdecllist, Nil))
    if(!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), vvs)) this
    else{
         val svdecllist = smapcar((vd: Vdecl) => vd.subst_trm(cterm, sterm), vdecllist)
      val svdl = if(vdecllist eq svdecllist) vdl else svdecllist
         val sprg = prog2.subst_trm(cterm, sterm)
      if((vdl eq svdl)  &&  (prog2 eq sprg)) this else Let(svdl, sprg)
        }
 case Itllet(vdecllist, prog2) =>
    val vvs = Destrfuns.nreverse(adjoinmap((x: Vdecl, vs: List[Xov]) => x vrs_vdeclvar vs, vdecllist, Nil))
    if(!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), vvs)) this
    else{
         val svdecllist = smapcar((vd: Vdecl) => vd.subst_trm(cterm, sterm), vdecllist)
      val svdl = if(vdecllist eq svdecllist) vdl else svdecllist
         val sprg = prog2.subst_trm(cterm, sterm)
      if((vdl eq svdl)  &&  (prog2 eq sprg)) this else Itllet(svdl, sprg)
    }

  case Skip => this
  case Abort => this

  case Choose (choosevl, bxp, prog2, prog21) =>
    // Chosen variables block substitution entirely when they meet the variables of cterm or sterm;
    // otherwise the guard, the body and the alternative program are rewritten.
    val varsvl = Destrfuns.nreverse(adjoinmap((x: Expr, vs: List[Xov]) => x vrs vs, choosevl, Nil))
    if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), varsvl))
      this
    else {
      val sprg = prog2.subst_trm(cterm, sterm)
      val sprg2 = prog21.subst_trm (cterm, sterm)
      val sbx = bxp.subst_trm(cterm, sterm)
      if((bxp eq sbx)  &&  (prog2 eq sprg)  &&  (prog21 eq sprg2)) this
      else Choose (choosevl, sbx, sprg, sprg2)
    }
  case Itlchoose (choosevl, bxp, prog2, prog21) =>
    val varsvl = Destrfuns.nreverse(adjoinmap((x: Expr, vs: List[Xov]) => x vrs vs, choosevl, Nil))
    if (!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), varsvl))
      this
    else {
      val sprg = prog2.subst_trm(cterm, sterm)
      val sprg2 = prog21.subst_trm (cterm, sterm)
      val sbx = bxp.subst_trm(cterm, sterm)
      if((bxp eq sbx)  &&  (prog2 eq sprg)  &&  (prog21 eq sprg2)) this
      else Itlchoose (choosevl, sbx, sprg, sprg2)
    }

  case Forall (forallvl, bxp, prog2, orgf) =>
         // Same binder check as choose, over forallvl; orgf is carried along unchanged.
         val varsvl = Destrfuns.nreverse(adjoinmap((x: Expr, vs: List[Xov]) => x vrs vs, forallvl, Nil))
    if(!disjoint_eq(detunion_eq(cterm.vars, sterm.vars), varsvl)) this
    else{
         val sprg = prog2.subst_trm(cterm, sterm)
         val sbx = bxp.subst_trm(cterm, sterm)
      if((bxp eq sbx)  &&  (prog2 eq sprg)) this else Forall(forallvl, sbx, sprg, orgf)
        }
  case Pblocked => this
  // IntPar cannot be substituted into and fails; the other parallel forms are returned unchanged.
  case IntPar(_, _, _, _, _, _) => Basicfuns.fail
  case Rpar(_, _) => this
  case Spar(_, _) => this
  case Apar(_, _) => this
  case Await(bxp) =>
         val sbx = bxp.subst_trm(cterm, sterm);
       if(bxp eq sbx) this else Await(sbx)

  case Por(prog1, prog2) =>
       val sprg1 = prog1.subst_trm(cterm, sterm);
       val sprg2 = prog2.subst_trm(cterm, sterm);
            if ((prog1 eq sprg1) && (prog2 eq sprg2)) this else Por(sprg1, sprg2)

  case Itlpor(prog1, prog2) =>
       val sprg1 = prog1.subst_trm(cterm, sterm);
       val sprg2 = prog2.subst_trm(cterm, sterm);
            if ((prog1 eq sprg1) && (prog2 eq sprg2)) this else Itlpor(sprg1, sprg2)

  case Atomic(movertype, bxp, prog2) =>
        val sbx = bxp.subst_trm(cterm, sterm)
        val sprg = prog2.subst_trm(cterm, sterm)
        if((bxp eq sbx)  &&  (prog2 eq sprg)) this else Atomic(movertype, sbx, sprg)
 
     case Exprprog(fma) =>
       val rfm = fma.subst_trm(cterm, sterm)
       if(fma eq rfm) this else Exprprog(rfm)
     // A Precall reaching substitution raises a Typeerror tagged subst-term-precall.
     case Precall(_, _) => throw Typeerror(List("subst-term-precall"))
     case Annotated(optlabel, optaction, assertions, optProg) =>
        // The optional program and action are rewritten and compared through orNull, so absent
        // parts count as unchanged; assertions are never touched.
        val sprg = optProg map (_ subst_trm(cterm, sterm) )
        val sact = optaction map (_ subst_trm(cterm, sterm) )
        if((sprg.orNull eq optProg.orNull) && (optaction.orNull eq sact.orNull)) this else Annotated(optlabel,sact,assertions,sprg)
       
     case Labeled3(label, proc, optaction, substlist, optProg) =>
        val sprg = optProg map (_ subst_trm(cterm, sterm) )
        val sact = optaction map (_ subst_trm(cterm, sterm) )
        // Besides program and action, substlist is rewritten and compared by reference.
        val ssubst = substlist.subst_trm(cterm, sterm)
        if((sprg.orNull eq optProg.orNull) && ssubst.eq(substlist) && (optaction.orNull eq sact.orNull)) this else Labeled3(label,proc,sact,ssubst,sprg)

     case ReturnProg(retlabel, retexpr) =>
        // The optional return expression is rewritten; None stays None.
        val sexp = retexpr map (_ subst_trm(cterm, sterm) )
        if(retexpr.orNull eq sexp.orNull) this 
        else ReturnProg(retlabel, sexp)
 
     case ReturnAsg(optXov, body) =>
       // Only the body is rewritten; optXov is kept.
       val sbody = body.subst_trm(cterm, sterm)
       if (sbody eq body) this 
       else ReturnAsg(optXov, sbody)

}
}
