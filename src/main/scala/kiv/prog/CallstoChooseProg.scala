/*
 * Replaces each procedure call inside a program with a guarded nondeterministic choice, using the
 * predicate variable that ps pairs with the called procedure. Every other construct is walked
 * recursively, and its expressions, assignments, handlers, declarations and match patterns go to
 * their own calls_to_choose. Most cases return this when nothing below them changed, so unchanged
 * subtrees stay shared. Bcall and Precall cannot be converted and raise a Usererror.
 */
package kiv.prog

import kiv.signature.DefNewSig
import kiv.expr._
import kiv.util.{Basicfuns, Primitive, Usererror}

trait CallstoChooseProg { this: Prog =>


    def calls_to_choose (ps: List[(Proc,Xov)]) : Prog = 
      this match{
      case Parasg1(assignlist1) =>
        val sassignlist1 = 
          Primitive.smapcar(((_:Assign).calls_to_choose(ps)),assignlist1)
        if (assignlist1 eq sassignlist1) this else Parasg1(sassignlist1)

      // BinaryProg, AnyIf, AnyWhile, AnyLet and AnyChoose rebuild through their own constructor
      // methods without an identity check.
      case b:BinaryProg =>
        val rprog1=b.prog1.calls_to_choose(ps)
        val rprog2=b.prog2.calls_to_choose(ps)
        b.BinaryProg(rprog1,rprog2)
      case ai:AnyIf =>
        val sbxpnew=ai.bxp.calls_to_choose(ps)
        val sprog1new=ai.prog1.calls_to_choose(ps)
        val soptprog2new=ai.optprog2 map ((x:PExpr) => x.calls_to_choose(ps))
        ai.AnyIf(sbxpnew,sprog1new,soptprog2new)
      case _:Throw0 => this
      case TryCatch(prog, handlers) =>
        val rprog=prog.calls_to_choose(ps)
        val shandlers = 
          Primitive.smapcar(((_:ExceptionHandler).calls_to_choose(ps)),handlers)
        // The TryCatch is kept only when both the body and the handler list come back as the same
        // objects.
        if ((handlers eq shandlers) && (prog eq rprog)) this else TryCatch(rprog,shandlers)

      // matchVar itself is not rewritten; only the patterns and case bodies are.
      case MatchProg(matchVar, matchCases) =>
        val smatchCases = 
          Primitive.smapcar(((mc:MatchCase) => {
            val rpat = mc.matchPat.calls_to_choose(ps)
            val sprog = mc.prog.calls_to_choose(ps)
            // A MatchCase is reused when neither its pattern nor its body changed.
            if ((mc.matchPat eq rpat) && (mc.prog eq sprog)) mc else MatchCase(rpat,sprog)}),
                            matchCases)
        if (matchCases eq smatchCases) this else MatchProg(matchVar, smatchCases)

      case aw:AnyWhile =>
        val sbxpnew=aw.bxp.calls_to_choose(ps)
        val sprognew=aw.prog.calls_to_choose(ps)
        aw.AnyWhile(sbxpnew,sprognew)
      case Loop(prog, cxp) =>
        val sprog=prog.calls_to_choose(ps)
        val sctr=cxp.calls_to_choose(ps)	   
        if ((cxp eq sctr) && (prog eq sprog)) this
        else Loop(sprog,sctr)
      case Call(proc, apl) =>
        // if the procedure's predicate holds, choose new values for the var parameters
        // that the call reaches, otherwise abort; without a predicate the call stays
        Basicfuns.orl({
          // The lookup compares Proc objects with eq, not structural equality.
          val predv=Primitive.find(((pa:(Proc,Xov)) => (pa._1 eq proc)),ps)._2
          val vp=apl.avalueparams
          // Collects the variables of the value arguments, which the fresh names must avoid.
          val freevp=Primitive.detunionmap_eq(((_:PExpr).vars),vp)
          val vrp0=apl.avarparams
          // el2xl turns the var argument expressions into the variable list used for fresh naming
          // and assignment.
          val vrp=Basicfuns.el2xl(vrp0)
          val forbs=freevp ::: vrp
          // forbs is passed twice so the fresh variables clash neither with value-argument
          // variables nor with the var parameters themselves.
          val vrpnew= DefNewSig.new_xov_list(vrp,forbs,forbs,true)
          // The fresh values are copied back by position, e.g. for var arguments x, y with fresh
          // x0, y0 this gives the parallel assignment x := x0, y := y0.
          val pasg=ProgConstrs.mkparasg1(Primitive.Map2
                                ((vari:Xov,term:PExpr) => ProgConstrs.mkasg(vari,term), vrp, vrpnew))
          // veqes equates the original var arguments with their fresh counterparts.
          val veqes=Exprfuns.mk_con_equation(vrp0, vrpnew)
          // Builds: if pred(value args, var args) then choose fresh values such that the diamond
          // of the original call reaches veqes, assign them, and abort if no choice exists;
          // otherwise Abort.
          ProgConstrs.mkif(ExprConstrs.mkpap(predv, vp ::: vrp0),
                ProgConstrs.mkchoose(vrpnew, ExprConstrs.mkdia(this, veqes, ExceptionSpecification.default_dia), pasg, Abort),
                Some(Abort))
        },this)
      case _:Bcall =>
        throw Usererror(List("calls-to-choose-bcall"))
      case let:AnyLet =>
        val svdl=Primitive.smapcar(((_:Vdecl).calls_to_choose(ps)),let.vdl)
        val prognew=let.prog.calls_to_choose(ps)
        let.AnyLet(svdl, prognew)
      case Skip => this
      case Abort => this
      // choosevl is copied as is; only the guard and both branches recurse.
      case choose:AnyChoose =>
        val sbxpnew=choose.simplebxp.calls_to_choose(ps)
        val sprognew=choose.prog.calls_to_choose(ps)
        val sprog2new=choose.prog2.calls_to_choose(ps)
        choose.AnyChoose(choose.choosevl, sbxpnew ,sprognew, sprog2new)
      case Forall(vl, sbxp, sprog, optrgfair) =>
        val sbxpnew=sbxp.calls_to_choose(ps)
        val sprognew=sprog.calls_to_choose(ps)
        if ((sbxp eq sbxpnew) && (sprog eq sprognew)) this
        else Forall(vl, sbxpnew, sprognew, optrgfair)
      case Pblocked => this
      case b:UnaryProg =>
        val rprog=b.prog.calls_to_choose(ps)
        b.UnaryProg(rprog)
      // Both labels and both branches recurse; the fairness and precedence flags are copied.
      case IntPar(lbl1, sprog1, lbl2, sprog2, fair, precedence) =>
        val slbl1new=lbl1.calls_to_choose(ps)
        val sprog1new=sprog1.calls_to_choose(ps)
        val slbl2new=lbl2.calls_to_choose(ps)
        val sprog2new=sprog2.calls_to_choose(ps)
        if ((lbl1 eq slbl1new) && (sprog1 eq sprog1new) && (lbl2 eq slbl2new) && (sprog2 eq sprog2new)) this
        else IntPar(slbl1new,sprog1new,slbl2new,sprog2new,fair,precedence)
      case Await(sbxp) =>
        val sbxpnew=sbxp.calls_to_choose(ps)
        if (sbxp eq sbxpnew) this else Await(sbxpnew)
      case Atomic(movertype, sbxp, sprog) =>
        val sbxpnew=sbxp.calls_to_choose(ps)
        val sprognew=sprog.calls_to_choose(ps)
        if ((sbxp eq sbxpnew) && (sprog eq sprognew)) this
        else Atomic(movertype, sbxpnew,sprognew)
      // The expression of an Exprprog is not searched for calls.
      case Exprprog(_) => this
      case _:Precall =>
        throw Usererror(List("calls-to-choose-precall"))
      // Annotated and Labeled3 rewrite only an attached program and stay unchanged without one.
      case Annotated(label, optaction, assertionlist, Some(sprog)) =>
        val sprognew=sprog.calls_to_choose(ps)
        if (sprog eq sprognew) this
        else Annotated(label, optaction, assertionlist, Some(sprognew))
      case Annotated(_, _, _, None) => this
      case Labeled3(label, proc, optaction, substlist, Some(sprog)) =>
        val sprognew=sprog.calls_to_choose(ps)
        if (sprog eq sprognew) this
        else Labeled3(label, proc, optaction, substlist, Some(sprognew))
      case Labeled3(_, _, _, _, None) => this
      case ReturnProg(retlabel,retexpr) =>
        val sexp=retexpr map (_.calls_to_choose(ps))
        // orNull compares the inner expressions, because map builds a new Some even when the
        // expression is unchanged; two None options both give null and keep the node.
        if(retexpr.orNull eq sexp.orNull) this else ReturnProg(retlabel,sexp)
      case ReturnAsg(optXov, body) =>
        val sbody=body.calls_to_choose(ps)
        if(body eq sbody) this else ReturnAsg(optXov,sbody)}


}
