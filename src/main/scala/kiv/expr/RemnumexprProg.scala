/*
 * Rewrites a program tree with remnumexpr, descending into assignments, tests, nested programs,
 * call parameters, declarations, annotations and embedded formulas. Most cases rebuild a node only
 * when some rewritten child is not the identical object (eq), so untouched subtrees stay shared
 * with the input. The node families BinaryProg, AnyIf, AnyWhile, UnaryProg, AnyLet and AnyChoose
 * instead hand their rewritten children to the node's own constructor method with no identity
 * check. Throw0, Skip, Abort and Pblocked are returned as they are, and a Precall raises a
 * Typeerror.
 */
package kiv.expr

import kiv.prog._
import kiv.util.{Primitive, Typeerror}

trait RemnumexprProg { this: Prog =>

  def remnumexpr : Prog = this match {
    // Each assignment of the parallel assignment is rewritten, and the identity of the resulting
    // list decides whether a new Parasg1 is needed.
    case Parasg1(assignlist) => {val sassignlist = Primitive.smapcar((_: Assign).remnumexpr, assignlist)
						if(assignlist eq sassignlist) this else Parasg1(sassignlist) }
    case bp : BinaryProg => val sprog1 = bp.prog1.remnumexpr
                            val sprog2 = bp.prog2.remnumexpr
                            bp.BinaryProg(sprog1, sprog2)
    case ai : AnyIf => val sbxp = ai.bxp.remnumexpr
                       val sprog1 = ai.prog1.remnumexpr
                       // The else branch is optional, so it is mapped inside the Option and stays
                       // None when absent.
                       val soptprog2 = ai.optprog2.map(_.remnumexpr)
                       ai.AnyIf(sbxp, sprog1, soptprog2)
    case TryCatch(prog, handlers) => val sprog = prog.remnumexpr
			  	                     val shandlers = Primitive.smapcar((_: ExceptionHandler).remnumexpr, handlers)
                                     // The body is compared by identity and the handler list by
                                     // equality, and both must match to keep the node.
                                     if ((prog eq sprog) && (handlers == shandlers)) this
                                     else TryCatch(sprog, shandlers)
    // Only the cases are rewritten; the matched variable is kept as it is.
    case MatchProg(matchVar, matchCases) => val smatchCases = Primitive.smapcar((_: MatchCase).remnumexpr, matchCases)
                                            if (matchCases eq smatchCases) this
                                            else MatchProg(matchVar, smatchCases)
    case Throw0(_, _) => this
    case aw : AnyWhile => val sbxp = aw.bxp.remnumexpr
                          val sprog = aw.prog.remnumexpr
                          aw.AnyWhile(sbxp, sprog)
    case up : UnaryProg => val sprog = up.prog.remnumexpr
                           up.UnaryProg(sprog)
    case Loop(prog, cxp) => val sprog = prog.remnumexpr
                            val scxp = cxp.remnumexpr
                            if ((prog eq sprog) && (cxp eq scxp)) this
                            else Loop(sprog, scxp)
    case Call(proc, apl) =>
                         val sapl = apl.remnumexpr
                         if (apl eq sapl) this else Call(proc,sapl)
    case Bcall(proc, apl, cxp) => val sapl = apl.remnumexpr
                                  val scxp = cxp.remnumexpr
                                  if ((apl eq sapl) && (cxp eq scxp)) this
                                  else Bcall(proc, sapl, scxp)
    case let : AnyLet => val svdl = Primitive.smapcar((_: Vdecl).remnumexpr, let.vdl)
                         val sprog = let.prog.remnumexpr
                         let.AnyLet(svdl, sprog)
    case Skip => this
    case Abort => this
    case choose : AnyChoose => val sbxp = choose.simplebxp.remnumexpr
                               val sprog = choose.prog.remnumexpr
                               val sprog2 = choose.prog2.remnumexpr
                               // The chosen variables pass through unchanged, while the condition
                               // and both branches are rewritten.
                               choose.AnyChoose(choose.choosevl, sbxp, sprog, sprog2)
    case Forall(forallvl, simplebxp, prog, optrgfair) => val sbxp = simplebxp.remnumexpr
                                                         val sprog = prog.remnumexpr
                                                         if ((simplebxp eq sbxp) && (prog eq sprog)) this
                                                         else Forall(forallvl, sbxp, sprog, optrgfair)
    case Pblocked => this
    case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
      val slbl1 = lbl1.remnumexpr
      val sprog1 = prog1.remnumexpr
      val slbl2 = lbl2.remnumexpr
      val sprog2 = prog2.remnumexpr
      if ((lbl1 eq slbl1) && (prog1 eq sprog1) && (lbl2 eq slbl2) && (prog2 eq sprog2)) this
      else IntPar(slbl1, sprog1, slbl2, sprog2, fair, precedence)
    case Await(bxp) => val sbxp = bxp.remnumexpr
                       if (bxp eq sbxp) this else Await(sbxp)
    case Atomic(movertype, bxp, prog) => val sprog = prog.remnumexpr
                                         val sbxp = bxp.remnumexpr
                                         if ((prog eq sprog) && (bxp eq sbxp)) this
                                         else Atomic(movertype, sbxp, sprog)
    case Exprprog(fma) => val rfma = fma.remnumexpr
                          if (fma eq rfma) this else Exprprog(rfma)
    // A Precall has no rewriting here and aborts with a Typeerror that carries the message list.
    case _ : Precall => throw Typeerror(List("remnumexpr-preprocdeclc undefined"))
    case Annotated(optlabel, optaction, assertionlist, optProg) =>
                  val sact = optaction.map(_.remnumexpr)
                  val sprg = optProg.map(_.remnumexpr)
    	          // orNull turns None into null, so two absent options compare as null eq null and
    	          // count as unchanged. For a Some, map builds a new Some, so the wrapped values
    	          // are compared instead. Example: optaction None and optProg Some(p), with p
    	          // unchanged, keep this.
    	          if ((sprg.orNull eq optProg.orNull) && (sact.orNull eq optaction.orNull)) this
          	      else Annotated(optlabel,sact,assertionlist,sprg)
    case Labeled3(label, proc, optaction, substlist, optProg) =>
                  val sact = optaction.map(_.remnumexpr)
                  val sprg = optProg.map(_.remnumexpr)
    	          if ((sprg.orNull eq optProg.orNull) && (sact.orNull eq optaction.orNull)) this
                  else Labeled3(label,proc,sact,substlist,sprg)
    case ReturnProg(returnlabel, returnexpr) =>
                  val sexp = returnexpr.map(_.remnumexpr)
                  // An absent return expression stays None and keeps the node.
                  if ((returnexpr.orNull eq sexp.orNull)) this else ReturnProg(returnlabel, sexp)
    case ReturnAsg(opv, body) => val sbody = body.remnumexpr
                                 if (sbody eq body) this else ReturnAsg(opv, sbody)
  }

}
