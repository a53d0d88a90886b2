/*
 * Applies a morphism to a program by structural recursion over the program forms. It renames
 * variables, procedures and exception ops, and maps embedded expressions, assertions and actions.
 * Most cases compare old and new parts by eq and return the original node when nothing changed.
 * BinaryProg, AnyIf, AnyWhile, UnaryProg, AnyLet and AnyChoose instead rebuild through a method on
 * the matched node. Precall and ReturnAsg raise a Typeerror.
 */
package kiv.spec

import kiv.expr._
import kiv.instantiation.Substlist
import kiv.prog._
import kiv.util.Primitive.smapcar
import kiv.util.Typeerror

trait ApplyMorphismProg { self: Prog =>

  def ap_morphism(morphism: Morphism): Prog= self match {
    // A parallel assignment maps each assignment and is kept when the mapped list is the same
    // object.
    case Parasg1(assignlist1) =>
      val sassignli1 = smapcar((assign: Assign) => assign.ap_morphism(morphism), assignlist1)
      if (assignlist1 eq sassignli1) self else Parasg1(sassignli1)

    // Binary programs are always rebuilt via pp.BinaryProg, without an identity test; AnyIf,
    // AnyWhile, UnaryProg, AnyLet and AnyChoose below do the same.
    case pp : BinaryProg =>
      val sprog1 = pp.prog1.ap_morphism(morphism)
      val sprog2 = pp.prog2.ap_morphism(morphism)
      pp.BinaryProg(sprog1, sprog2)

    // The thrown op is renamed when an oprenp entry matches it by eq, and only then is ty mapped;
    // otherwise the node is returned whole.
    case Throw0(op, ty) =>
      val res = morphism.symrenlist.find(x => x.oprenp && (x.op eq op))
      if (res.nonEmpty) Throw0(res.get.renop.asInstanceOf[Op], ty.ap_morphism(morphism))
      else this

    case ai : AnyIf =>
      val sbxp = ai.bxp.ap_morphism(morphism)
      val sprog1 = ai.prog1.ap_morphism(morphism)
      val soptprog2 = ai.optprog2.map(_.ap_morphism(morphism))
      ai.AnyIf(sbxp, sprog1, soptprog2)

    // Handler ops are renamed like the thrown op, and the handler bodies as well. Unchanged is
    // tested with ==, not eq.
    case TryCatch(prog, handlers) =>
      val rprog = prog.ap_morphism(morphism)
      // Every handler is rebuilt as a new object, so an eq test would always fail; == is what
      // detects the no-change case.
      val shandlers = handlers.map {
        case OpHandler(op, prog) =>
          val sprog = prog.ap_morphism(morphism)
          OpHandler(op.ap_morphism_op(morphism), sprog)
        case DefaultHandler(prog) =>
          val sprog = prog.ap_morphism(morphism)
          DefaultHandler(sprog)
      }
      if ((handlers == shandlers) && (prog == rprog)) this else TryCatch(rprog, shandlers)

    // Match cases are also always rebuilt, hence == for the cases and eq for the match variable.
    case MatchProg(mvar, cases) =>
      val smvar = mvar.ap_morphism_xov(morphism)
      val scases = cases.map {
        case MatchCase(matchPat, prog) =>
          val smatchPat = matchPat.ap_morphism(morphism)
          val sprog = prog.ap_morphism(morphism)
          MatchCase(smatchPat, sprog)
      }
      if ((mvar eq smvar) && (cases == scases)) this else MatchProg(smvar, scases)

    case aw : AnyWhile =>
      val sbxp = aw.bxp.ap_morphism(morphism)
      val sprog = aw.prog.ap_morphism(morphism)
      aw.AnyWhile(sbxp, sprog)

    case up : UnaryProg =>
      val sprog = up.prog.ap_morphism(morphism)
      up.UnaryProg(sprog)

    case Loop(prog, cxp) =>
      val sprog = prog.ap_morphism(morphism)
      val scxp = cxp.ap_morphism(morphism)
      if ((prog eq sprog) && (cxp eq scxp)) self else Loop(sprog, scxp)

    case Call(proc, apl) =>
      val sproc = proc.ap_morphism(morphism)
      val sapl = apl.ap_morphism(morphism)
      if ((proc eq sproc) && (apl eq sapl)) self else Call(sproc, sapl)

    case Bcall(proc, apl, cxp) =>
      val sproc = proc.ap_morphism(morphism)
      val sapl = apl.ap_morphism(morphism)
      val scxp = cxp.ap_morphism(morphism)
      if ((proc eq sproc) && (apl eq sapl) && (cxp eq scxp)) self else Bcall(sproc, sapl, scxp)

    case let : AnyLet =>
      val svdl = smapcar((vdecl: Vdecl) => vdecl.ap_morphism(morphism), let.vdl)
      val sprog = let.prog.ap_morphism(morphism)
      let.AnyLet(svdl, sprog)

    case Skip => Skip

    case Abort => Abort

    case choose : AnyChoose =>
      val svl = smapcar((vari: Xov) => vari.ap_morphism_xov(morphism), choose.choosevl)
      val sbxp = choose.simplebxp.ap_morphism(morphism)
      val sprog = choose.prog.ap_morphism(morphism)
      val sprog2 = choose.prog2.ap_morphism(morphism)
      choose.AnyChoose(svl, sbxp, sprog, sprog2)

    // orgf is carried over without mapping.
    case Forall(forallvl, bxp, prog, orgf) =>
      val svl = smapcar((vari: Xov) => vari.ap_morphism_xov(morphism), forallvl)
      val sbxp = bxp.ap_morphism(morphism)
      val sprog = prog.ap_morphism(morphism)
      if ((forallvl eq svl) && (bxp eq sbxp) && (prog eq sprog)) this else Forall(svl, sbxp, sprog, orgf)

    case Pblocked => Pblocked

    // Both labels and both branches are mapped; fair and precedence are copied.
    case ip : IntPar =>
      val lbl1 = ip.lbl1
      val prog1 = ip.prog1
      val lbl2 = ip.lbl2
      val prog2 = ip.prog2
      val fair = ip.fair
      val precedence = ip.precedence
      val slbl1 = lbl1.ap_morphism(morphism)
      val sprog1 = prog1.ap_morphism(morphism)
      val slbl2 = lbl2.ap_morphism(morphism)
      val sprog2 = prog2.ap_morphism(morphism)
      if ((lbl1 eq slbl1) && (prog1 eq sprog1) && (lbl2 eq slbl2) && (prog2 eq sprog2)) self
      else IntPar(slbl1, sprog1, slbl2, sprog2, fair, precedence)

    case Await(bxp) =>
      val sbxp = bxp.ap_morphism(morphism)
      if (bxp eq sbxp) this else Await(sbxp)

    // Atomic is always rebuilt; the mover type is copied.
    case Atomic(movertype, bxp, prog) => Atomic(movertype, bxp.ap_morphism(morphism), prog.ap_morphism(morphism))

    case Exprprog(fma) =>
      val rfma = fma.ap_morphism(morphism)
      if (fma eq rfma) this else Exprprog(rfma)

    case _: Precall =>
      throw Typeerror(List("apply-morphism on precall"))

    case ReturnProg(retlabel, retexpr) =>
      val sexp = retexpr.map(_.ap_morphism(morphism)) 
      // Options are compared through orNull, so None against None compares null eq null and counts
      // as unchanged, and Some compares the contained objects.
      if (retexpr.orNull eq sexp.orNull) this else ReturnProg(retlabel, sexp)

    // The label is kept; assertions, the optional action and the optional program are mapped.
    case Annotated(label, optaction, al, optProg) =>
      val sal = smapcar((as: Assertion) => as.ap_morphism(morphism), al)
      val sprog = optProg.map(_.ap_morphism(morphism))
      val sact = optaction.map(_.ap_morphism(morphism))
      if ((al eq sal) && (optProg.orNull eq sprog.orNull) && (optaction.orNull eq sact.orNull)) this
      else Annotated(label, sact, sal, sprog)

    // Only the terms of the substitution list are mapped; its variables vs are reused as they are
    // in the new Substlist, alongside the mapped action, program and procedure.
    case Labeled3(label, proc, optaction, substlist: Substlist, optProg) =>
      val vs = substlist.suvarlist; val ts = substlist.sutermlist
      val sprog = optProg.map(_.ap_morphism(morphism))
      val sts = smapcar((term: Expr) => term.ap_morphism(morphism), ts)
      val sact = optaction.map(_.ap_morphism(morphism))
      val sproc = proc.ap_morphism(morphism)
      if ((ts eq sts) && (optProg.orNull eq sprog.orNull) && (optaction.orNull eq sact.orNull) &&
        (sproc eq proc)) this
      else Labeled3(label, sproc, sact, new Substlist(vs, sts), sprog)

    case _: ReturnAsg =>
      throw Typeerror(List("apply mapping on ReturnAsg"))
  }

}
