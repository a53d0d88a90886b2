/*
 * Rewrites a program tree bottom-up, turning Precall nodes into Calls taken from call_li where a
 * match exists, and, when a data ASM name is given, redirecting calls to the prefixed procedure.
 * Each case rewrites the node's subprograms, expressions, declarations and assignments through
 * their own precall_to_call, passing call_li and dataasmname down the tree unchanged. Most cases
 * return the original node when every rewritten part is the same object, so untouched subtrees
 * stay shared.
 */
package kiv.prog

import kiv.util.Basicfuns._
import kiv.util.Primitive._

trait PrecalltocallProg {
  this: Prog =>
  def precall_to_call(call_li: List[Call], dataasmname : Option[String]): Prog = {
    this match {
      case Parasg1(assignlist) =>
        val sassignlist = smapcar((a: Assign) => a.precall_to_call(call_li, dataasmname), assignlist)
        if (assignlist eq sassignlist) this else Parasg1(sassignlist)
      case x : BinaryProg =>
        val rprog1 = x.prog1.precall_to_call(call_li, dataasmname)
        val rprog2 = x.prog2.precall_to_call(call_li, dataasmname)
        // One case covers every binary program kind; the node's own BinaryProg method builds the
        // result from both rewritten parts.
        x.BinaryProg(rprog1, rprog2 )
      case ai : AnyIf =>
        val sbxp = ai.bxp.precall_to_call(call_li, dataasmname)
        val rprog1 = ai.prog1.precall_to_call(call_li, dataasmname)
        // The optional else branch is rewritten only when present.
        val roptprog2 = ai.optprog2.map(x => x.precall_to_call(call_li,dataasmname))
        ai.AnyIf(sbxp, rprog1, roptprog2)

      case a@TryCatch(prog, handlers) =>
          val rprog = prog.precall_to_call(call_li, dataasmname)
          // Each handler keeps its operator or default role, and only its body is rewritten.
          val hanr = handlers.map({
            case OpHandler(op, p) =>
              OpHandler(op, p.precall_to_call(call_li,dataasmname))
            case DefaultHandler(p) =>
              DefaultHandler(p.precall_to_call(call_li,dataasmname))
          })
          // The handler list counts as unchanged by == equality, not by object identity.
          if (rprog.eq(prog) && handlers.==(hanr)) a else TryCatch(rprog, hanr)

      case m@MatchProg(matchVar, matchCases) =>
        val rmatchCases = matchCases.map({
          case mc@MatchCase(pat,prog)   =>
            val spat = pat.precall_to_call(call_li, dataasmname)
            val rprog = prog.precall_to_call(call_li,dataasmname)
            if (spat.eq(mc.matchPat) && rprog.eq(mc.prog)) mc else MatchCase(spat, rprog)
        })
        // The case list also counts as unchanged by == equality; each single case was already
        // reused when its pattern and body came back identical.
        if (matchCases.==(rmatchCases)) m else MatchProg(matchVar, rmatchCases)
      case _ : Throw0 => this
      case aw : AnyWhile =>
        val sbxp = aw.bxp.precall_to_call(call_li, dataasmname)
        val rprog = aw.prog.precall_to_call(call_li, dataasmname)
        aw.AnyWhile(sbxp, rprog)
      case x : UnaryProg =>
        val rprog = x.prog.precall_to_call(call_li, dataasmname)
        x.UnaryProg(rprog)

      case l@Loop(prog, cxp) =>
        val rprog = prog.precall_to_call(call_li, dataasmname)
        val scxp = cxp.precall_to_call(call_li, dataasmname)
        if (prog.eq(rprog) && cxp.eq(scxp)) l else Loop(rprog, scxp)

      case x@Call(proc, apl) =>
        // with a data ASM name, the procedure is replaced by its prefixed counterpart if one is called
        val optrproc = if (dataasmname.isEmpty) None else {
          // Example: with dataasmname Some("M") and a call to p, the first entry of call_li whose
          // procedure is named M_p supplies the new procedure; with None no lookup happens and
          // proc is kept.
          call_li.find(_.proc.procsym.name == (dataasmname.get + "_" + proc.procsym.name)).map(_.proc)
        }
        val rproc = optrproc.getOrElse(proc)
        val rapl = apl.precall_to_call(call_li, dataasmname)
        if (proc.eq(rproc) && apl.eq(rapl)) x else Call(rproc, rapl)

      case Bcall(proc, apl, cxp) =>
        // Only the arguments and cxp are rewritten; unlike Call, proc is never redirected to a
        // prefixed procedure.
        val scxp = cxp.precall_to_call(call_li, dataasmname)
        val sapl = apl.precall_to_call(call_li, dataasmname)
        if (cxp.eq(scxp) && apl.eq(sapl)) this else Bcall(proc, sapl, scxp)
      case let : AnyLet =>
        val svdl = smapcar((vdecl: Vdecl) => vdecl.precall_to_call(call_li, dataasmname), let.vdl)
        val sprog = let.prog.precall_to_call(call_li, dataasmname)
        let.AnyLet(svdl, sprog)
      case Skip | Abort => this
      case choose : AnyChoose =>
        val rsbxp = choose.simplebxp.precall_to_call(call_li, dataasmname)
        val rprog = choose.prog.precall_to_call(call_li, dataasmname)
        val rprog2 = choose.prog2.precall_to_call(call_li, dataasmname)
        // choosevl is passed through unchanged; only the condition and both branches are
        // rewritten.
        choose.AnyChoose(choose.choosevl,rsbxp,rprog,rprog2)
      case l@Forall(forallvl, bxp, prog, orgf) =>
        val sbxp = bxp.precall_to_call(call_li, dataasmname)
        val rprog = prog.precall_to_call(call_li, dataasmname)
        if (bxp.eq(sbxp) && prog.eq(rprog)) l else Forall(forallvl, sbxp, rprog, orgf)
      case Pblocked => this
      case l@IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
        // Both labels and both branches are rewritten, while fair and precedence are copied as
        // they are.
        val rlbl1 = lbl1.precall_to_call(call_li, dataasmname)
        val rprog1 = prog1.precall_to_call(call_li, dataasmname)
        val rlbl2 = lbl2.precall_to_call(call_li, dataasmname)
        val rprog2 = prog2.precall_to_call(call_li, dataasmname)
        if (lbl1.eq(rlbl1) && prog1.eq(rprog1) && lbl2.eq(rlbl2)
          && prog2.eq(rprog2)) l else IntPar(rlbl1, rprog1, rlbl2, rprog2, fair,  precedence)
      case Await(bxp) =>
        val rexp = bxp.precall_to_call(call_li, dataasmname)
        if (bxp eq rexp) this else Await(rexp)
      case a@Atomic(movertype, bxp, prog) =>
        val sbxp = bxp.precall_to_call(call_li, dataasmname)
        val rprog = prog.precall_to_call(call_li, dataasmname)
        if (prog.eq(rprog) && bxp.eq(sbxp)) a else Atomic(movertype, sbxp, rprog)
      case a@Exprprog(fma) =>
        val rexp = fma.precall_to_call(call_li, dataasmname)
        if (fma eq rexp) this else Exprprog(rexp)
      case Precall(procsym, apl : Apl) =>
        val Apl(valuep, xovp, outp) = apl
        // a precall without parameters becomes the matching call itself,
        // otherwise the parameters are merged into the matching call;
        // if no call matches, the program stays unchanged
        orl({ if (valuep.isEmpty && xovp.isEmpty && outp.isEmpty) {
          // Here a call matches only when its procsym is the very same object, and find takes the
          // first such call in call_li.
          val cl = find((ca : Call) => ca.proc.procsym eq procsym, call_li)
          Call(cl.proc,Apl(cl.apl.avalueparams, cl.apl.avarparams,cl.apl.aoutparams ))
        } else fail},
        {
          // The lookup first tries a call with the identical procsym, then, with a data ASM name,
          // one whose procedure carries that name plus an underscore as prefix, e.g. M_p for p.
          val c : Call = call_li.find (_.proc.procsym eq procsym) match {
            case Some(c) => c
            case None =>
              dataasmname.flatMap(x=> call_li.find( _.proc.procsym.name == (x + "_" + procsym.name))) match {
              case Some(c) => c
              case None => fail
            }
          }
          // Example: precall values (a) and call values (b) give (a, b), and var parameters
          // likewise put the precall's first, while outputs become the call's (o) followed by the
          // precall's (q).
          Call(c.proc,Apl(valuep ++ c.apl.avalueparams, xovp ++ c.apl.avarparams, c.apl.aoutparams ++ outp))
        },
{this})
      case a@Annotated(optlabel, optaction, annotation, optprog) =>
        val sact = optaction.map(_.precall_to_call(call_li, dataasmname))
        val sprg = optprog.map(_.precall_to_call(call_li, dataasmname))
        // orNull turns None into null, so two absent parts compare equal under eq and the node is
        // kept.
        if (sact.orNull.eq(optaction.orNull) && sprg.orNull.eq(optprog.orNull)) a
        else Annotated(optlabel, sact, annotation, sprg)
      case a@Labeled3(label, proc, optaction, substlist, optprog) =>
        val sact = optaction.map(_.precall_to_call(call_li, dataasmname))
        val sprg = optprog.map(_.precall_to_call(call_li, dataasmname))
        if (sact.orNull.eq(optaction.orNull) && sprg.orNull.eq(optprog.orNull)) a
        else Labeled3(label, proc, sact, substlist, sprg)
      case a@ReturnProg(retlabel, retexpr) =>
        val sexp = retexpr.map(_.precall_to_call(call_li,dataasmname))
        // A missing return expression stays missing and keeps the node.
        if (retexpr.orNull eq sexp.orNull) a else ReturnProg(retlabel, sexp)
      case a@ReturnAsg(optXov, body) =>
        val sbody = body.precall_to_call(call_li, dataasmname)
        if (body.eq(sbody)) a else ReturnAsg(optXov, sbody)

    }

  }
}
