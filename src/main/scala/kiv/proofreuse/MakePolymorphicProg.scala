/*
 * Rewrites a program tree so that the expressions, variables, procedures, substitutions and
 * handler operations inside it are made polymorphic for a given element name, and checks the types
 * of the expressions a program holds. mk_polymorphic recurses over each program constructor and
 * hands leaves to the expression-level mk_polymorphic or to the helpers imported from
 * MakePolymorphic. check_types walks a similar tree, returns nothing and reports failure only by
 * throwing. Both reject Precall nodes with a Typeerror.
 */
package kiv.proofreuse

import kiv.prog._
import kiv.util.Primitive._
import kiv.expr._
import kiv.instantiation.Substlist
import kiv.util.Typeerror
import MakePolymorphic._
import kiv.util.ScalaExtensions.ListExtensions
import kiv.signature.GlobalSig

/**
 * The self-type mixes this into Prog, so `this` in both methods is the program node being
 * processed.
 */
trait MakePolymorphicProg { this: Prog =>

  /**
   * Cases that compare new children with old ones, by eq or ==, return this when nothing changed,
   * so unchanged subtrees stay shared. Call, Bcall and Exprprog build a new node every time.
   */
  def mk_polymorphic(elemna: String): Prog = this match {
    case op @ Parasg1(asslist) =>
      val sasslist = smapcar(asslist)(x => mk_polymorphic_assign(x, elemna))
      // The reference test returns the original node only when smapcar hands back the very list
      // object it was given.
      if (asslist eq sasslist) op else Parasg1(sasslist)
    case op @ AnyIf(bxp, prog1, _) =>
      val sbxp = bxp.mk_polymorphic(elemna); val sprog1 = prog1.mk_polymorphic(elemna)
      // The optional else branch is mapped inside its Option, and the node is rebuilt through op's
      // own AnyIf method rather than a fixed constructor.
      val soptprog2 = op.optprog2 map (_ mk_polymorphic elemna); op.AnyIf(sbxp, sprog1, soptprog2) 
    case Throw0(_, _) => this
    case op @ TryCatch(prog, handlers) => 
      val rprog = prog.mk_polymorphic(elemna)
      val shandlers = handlers map (handler => handler match {
        case OpHandler(hop, hprog) =>
          // The converted handler operation is cast back to Op, so a result of any other kind
          // fails with a ClassCastException.
          val sprog = hprog.mk_polymorphic(elemna); val sop = hop.make_polymorphic(elemna).asInstanceOf[Op]
          if ((sprog == hprog) && (sop == hop)) handler else OpHandler(sop, sprog)
        case DefaultHandler(hprog) =>
          val sprog = hprog.mk_polymorphic(elemna)
          if (sprog == hprog) handler else DefaultHandler(sprog)
      })
      // Handler lists are compared structurally, so a rebuilt but equal list still yields this.
      if((handlers == shandlers) && (prog == rprog)) this else TryCatch(rprog, shandlers)
    case op @ MatchProg(matchvar, matchcases) =>
      val smatchvar = matchvar.mk_polymorphic(elemna).asInstanceOf[Xov]
      val smatchcases = matchcases map (mc => MatchCase(mc.matchPat.mk_polymorphic(elemna), mc.prog.mk_polymorphic(elemna)))
      if((matchvar eq smatchvar) && (matchcases == smatchcases)) this else MatchProg(smatchvar, smatchcases)
    case op @ AnyWhile(bxp, prog) =>
      val sbxp = bxp.mk_polymorphic(elemna); val sprog = prog.mk_polymorphic(elemna)
      op.AnyWhile(sbxp, sprog)
    case op @ Loop(prog, cxp) =>
      val sprog = prog.mk_polymorphic(elemna); val sctr = cxp.mk_polymorphic(elemna)
      if((cxp eq sctr) && (prog eq sprog)) this else Loop(sprog, sctr)
    case op @ Call(proc, apl) => Call(mk_polymorphic_proc(proc, elemna), mk_polymorphic_apl(apl, elemna))
    case op @ Bcall(proc, apl,cxp) => 
      Bcall(mk_polymorphic_proc(proc, elemna), mk_polymorphic_apl(apl, elemna), cxp.mk_polymorphic(elemna))
    case op: AnyLet  => 
      // vdl and prog come from the node's own members, because this case matches on type and binds
      // no fields.
      val svdl = smapcar(vdl)(x => mk_polymorphic_vdecl(x, elemna))
      val sprog = prog.mk_polymorphic(elemna); op.AnyLet(svdl, sprog) 
    case Skip => this
    case Abort => this
    case op @ AnyChoose(choosevl, simplebxp, prog, prog2) =>
      // Converted choose variables are cast back to Xov and fail if the conversion yields another
      // expression kind.
      val schoosevl = choosevl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]); val sbxp = simplebxp.mk_polymorphic(elemna)
      val sprog = prog.mk_polymorphic(elemna); val sprog2 = prog2.mk_polymorphic(elemna)
      op.AnyChoose(schoosevl, sbxp, sprog, sprog2)
    case op @ Forall(forallvl, bxp, prog, orgf) =>
      val sforallvl = forallvl.map(_.mk_polymorphic(elemna).asInstanceOf[Xov]); val sbxp = bxp.mk_polymorphic(elemna)
      val sprog = prog.mk_polymorphic(elemna)
      if((bxp eq sbxp) && (prog eq sprog) && (forallvl == sforallvl)) this
      else Forall(sforallvl, sbxp, sprog, orgf) 
    case Pblocked => this
    case op @ Pstar(prog) => val rprog = prog.mk_polymorphic(elemna); if(prog eq rprog) this else Pstar(rprog)
    case op @ IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
      val slbl1 = lbl1.mk_polymorphic(elemna); val sprog1 = prog1.mk_polymorphic(elemna)
      val slbl2 = lbl2.mk_polymorphic(elemna); val sprog2 = prog2.mk_polymorphic(elemna)
      if((lbl1 eq slbl1) && (prog1 eq sprog1) &&
         (lbl2 eq slbl2) && (prog2 eq sprog2)) this 
      else IntPar(slbl1, sprog1, slbl2, sprog2, fair, precedence)
    case op @ BinaryProg(prog1, prog2) => 
      val sprog1 = prog1.mk_polymorphic(elemna); val sprog2 = prog2.mk_polymorphic(elemna)
      op.BinaryProg(sprog1, sprog2) 
    case op @ Await(bxp) => val sbxp = bxp.mk_polymorphic(elemna); if(bxp eq sbxp) this else Await(sbxp)
    case op @ Atomic(atomicstate, bxp, prog) =>
      val sbxp = bxp.mk_polymorphic(elemna); val sprog = prog.mk_polymorphic(elemna)
      if((bxp eq sbxp) && (prog eq sprog)) this else Atomic(atomicstate, sbxp, sprog)
    case op @ When(prog) => val sprog = prog.mk_polymorphic(elemna); if(prog eq sprog) this else When(sprog)
    case op @ Exprprog(fma) => Exprprog(fma.mk_polymorphic(elemna))
    // Precall nodes have no conversion and abort the whole rewrite.
    case op: Precall => throw Typeerror(List("mk_polymorphic-precall"))
    case op @ Annotated(label, optaction, annotation, optProg) =>
      val sannotation = annotation map (_.mk_polymorphic(elemna))
      optProg match {
        case Some(prog) => 
          val sprog = prog.mk_polymorphic(elemna)
          if((prog eq sprog) && (annotation == sannotation)) this
          else Annotated(label, optaction, sannotation, Some(sprog))
        case None => if(annotation == sannotation) this else Annotated(label, optaction, sannotation, None)
      }
    case op @ Labeled3(label, proc, optaction, substlist, optProg) =>
      val sproc = mk_polymorphic_proc(proc, elemna)
      val ssubstlist = mk_polymorphic_subst(substlist, elemna)
      optProg match {
        case Some(prog) =>
          val sprog = prog.mk_polymorphic(elemna)
          if((prog eq sprog) && (sproc eq proc) && (ssubstlist == substlist)) this 
          else Labeled3(label, sproc, optaction, ssubstlist, Some(sprog))
        case None => if((sproc eq proc) && (ssubstlist == substlist)) this 
                     else Labeled3(label, sproc, optaction, ssubstlist, None)
      }
    case op @ ReturnProg(retlabel, retexpr) =>
      val sexp = retexpr.map(_.mk_polymorphic(elemna))
      // orNull turns None into null, so two Nones compare equal. For Some(e), the test holds only
      // if the converted expression is the same object as e.
      if(retexpr.orNull eq sexp.orNull) this else ReturnProg(retlabel, sexp)
    case op @ ReturnAsg(optXov, body) => 
      val sbody = body.mk_polymorphic(elemna)
      if(body eq sbody) this else ReturnAsg(optXov, sbody)
  }

  /**
   * Only the contained expressions are checked. Procedures, match patterns, Forall variables and
   * annotations are not.
   */
  def check_types : Unit = this match {
    case Parasg1(asslist) =>
      // Assignments whose rasgp is true are skipped entirely.
      for(a <- asslist) {if (!a.rasgp) a.term.check_types}
    case ai @ AnyIf(bxp, prog1, _) => bxp.check_types; prog1.check_types; ai.prog2.check_types
    case Throw0(_, _) => ()
    case TryCatch(prog1, handlers) =>
      for(a <- handlers) {
        // the operation of an op handler must be in the current signature
        a.prog.check_types; if(a.ophandlerp) {
          val op = a.asInstanceOf[OpHandler].op
          // Tuple constructor, selector and update operations are not searched in the signature.
          // Wrapping op alone in a list makes the contains test below succeed for them.
          val curops = if(!op.tupconstropp && !op.tupselopp && !op.tupupdopp)
                         // For other operations, the entries registered under op's symbol in the
                         // current global signature are kept if they are Ops, and op must be equal
                         // to one of them.
                         GlobalSig.current_sig_entries(op.opsym).filterType[Op]
                       else List(op)
          // The error names op.toInstOp rather than op itself.
          if(!curops.contains(op)) throw check_error(op.toInstOp, " is not in currentsig")
        }
      }
      // The protected body is checked only after every handler has passed.
      prog1.check_types
    case MatchProg(_, ms) => ms.foreach(_.prog.check_types)
    case AnyWhile(bxp, prog) => bxp.check_types; prog.check_types
    case Loop(prog, cxp) => prog.check_types; cxp.check_types;
    case Call(proc, apl) =>
      // Value, var and out parameters are checked in that order. The called procedure is not
      // checked.
      for(a <- apl.avalueparams) {a.check_types}
      for(a <- apl.avarparams) {a.check_types}
      for(a <- apl.aoutparams) {a.check_types}    
    case Bcall(proc, apl, cxp) =>
      // The Bcall bound expression cxp is checked before the parameters.
      cxp.check_types
      for(a <- apl.avalueparams) {a.check_types}
      for(a <- apl.avarparams) {a.check_types}
      for(a <- apl.aoutparams) {a.check_types}
    case AnyLet(avdl, prog) =>
      // Only declarations with vardeclp set have a term to check.
      for(a <- avdl) {if (a.vardeclp) {a.term.check_types}}
      prog.check_types
    case Skip => ()
    case Abort => ()
    case AnyChoose(choosevl, simplebxp, prog, prog2) =>
      simplebxp.check_types; prog.check_types; prog2.check_types
    case Forall(forallvl, bxp, prog, orgf) => bxp.check_types; prog.check_types
    case Pblocked => ()
    case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
      prog1.check_types; prog2.check_types
    case BinaryProg(prog1,prog2) => prog1.check_types; prog2.check_types
    case Await(bxp) => bxp.check_types
    case Atomic(atomicstate, bxp, prog) => bxp.check_types; prog.check_types
    // This catches single-child nodes not matched by an earlier case.
    case UnaryProg(prog) => prog.check_types
    case Exprprog(fma) => fma.check_types
    case _: Precall => throw Typeerror(List("check_types-precall"))
    // The annotation list is not checked; only the optional wrapped program is.
    case Annotated(label, optaction, annotation, optProg) => 
      optProg match {
        case Some(p) => p.check_types
        case None => ()
      }  
    case Labeled3(label, proc, optaction, substlist: Substlist, optProg) => 
      // Every term of the label's substitution is checked before the optional program.
      for(a <- substlist.sutermlist) a.check_types
      optProg match {
        case Some(p) => p.check_types
        case None => ()
      }
    case ReturnProg(retlabel, exp) => 
      exp match {
        case Some(p) => p.check_types
        case None => ()
      }
    // The optional variable is not checked; only the body is.
    case ReturnAsg(optXov, body) => body.check_types
  }

}
