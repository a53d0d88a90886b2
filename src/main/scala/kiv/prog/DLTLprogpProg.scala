package kiv.prog

import kiv.util.Basicfuns._

trait DLTLprogpProg {
  this: Prog =>
 /**
 * Determine whether the program is a valid Dynamic Logic (DL) program, meaning that
 * it may appear in a box or diamond formula.
 * @return True if Prog p is a valid DL program, otherwise False
 */
  def DLp : Boolean =
    // Cases are tried in order, and each construct's subprograms and guards must be DL-valid too.
    // Pstar, Forall, the parallel constructs, Await, Pblocked, Exprprog and Precall are never DL
    // programs.
    this match {
      case pa: Parasg1 => pa.assignlist1.forall(_.DLp)
      case Comp(p1,p2) => p1.DLp && p2.DLp
      case ai: AnyIf => ai.prog1.DLp && ai.prog2.DLp && ai.bxp.DLp
      case TryCatch(p, handlers) => p.DLp && handlers.forall(_.prog.DLp)
      case MatchProg(v, ps) =>
        // The matched value must not be flexible.
        !v.flexiblep && ps.forall(mc => mc.matchPat.DLexprp && mc.prog.DLp)
      case Throw0(_, _) => true
      case aw: AnyWhile => aw.prog.DLp && aw.bxp.DLp
      case _: Pstar => false
      case loop: Loop => loop.prog.DLp && loop.cxp.DLexprp
      case Call(_, apl) => apl.DLp
      case Bcall(_, apl, inv) => apl.DLp && inv.DLexprp// could make sense for recursive declarations
      case let: AnyLet => let.vdl.forall(_.DLp) && let.prog.DLp
      case Skip | Abort => true
      case choose: AnyChoose =>
        // Every chosen variable must be non-flexible.
        choose.choosevl.forall(!_.flexiblep) && choose.prog.DLp && choose.prog2.DLp && choose.simplebxp.DLexprp
      case _: Forall => false
      case Pblocked | _: IntPar | _: AnyPar | _: Await => false
      case por: AnyPor => por.prog1.DLp && por.prog2.DLp  // for let internal choice operator in DL
      case Atomic(_, atinv, p) => p.DLp && atinv.DLexprp   // for let internal atomic operator in DL
      case Exprprog(_) | _: Precall => false           // expressions are replaced by dummy progs
      case When(p) => p.DLp        // ADL class   when(e) do a  or  p when e, where a is a basic ADL prog,
                                      //e.g. assignment
      case ReturnProg(_, ret) => ret.forall(_.DLp)     //return(p)  return from a method(exception class );
      // Annotated and labeled programs are valid only when they carry no action.
      case annotated: Annotated =>  annotated.optProg.forall(_.DLp) && annotated.optaction.isEmpty
      case Labeled3(_, _, optaction, _, optProg) => optProg.forall(_.DLp) && optaction.isEmpty
      case ra: ReturnAsg => ra.body.DLp        //  res = call ...   g(x) = call ..
    }

  /**
    * Determine whether the program is a valid program in sequential dynamic logic.
    * Sequential DL programs contain no parallel composition.
    * @return True if Prog p is a valid sequential DL program, otherwise False
    */

  def seqprogp: Boolean =
    this match {
      // Any parallel assignment counts as sequential, and its assignments are not inspected here,
      // unlike in DLp.
      case _: Parasg1 => true
      case Comp(p1, p2) => p1.seqprogp && p2.seqprogp
      case ai: AnyIf => ai.prog1.seqprogp && ai.prog2.seqprogp && ai.bxp.seqprogp
      case TryCatch(p, handlers) => p.seqprogp && handlers.forall(_.prog.seqprogp)
      // Unlike DLp, the matched value is not required to be non-flexible.
      case MatchProg(_, ps) => ps.forall(mc => mc.matchPat.DLexprp && mc.prog.seqprogp)
      case Throw0(_, _) => true
      // Only While is accepted, and Itlwhile is rejected by the next case.
      case w: While => w.prog.seqprogp && w.bxp.seqprogp
      case _: Itlwhile => false  //not implemented for itlwhile
      case _: Pstar => false
      case loop: Loop => loop.prog.seqprogp && loop.cxp.DLexprp
      case Call(_, _) => true
      // Plain calls pass, but Bcall is always rejected here, while DLp can accept it.
      case Bcall(_, _, _) => false // only non-recursive methods are allowed in sequential DL prog
      case let: AnyLet => let.vdl.forall(_.seqprogp) && let.prog.seqprogp
      case Skip | Abort => true
      case choose: AnyChoose =>  choose.prog.seqprogp && choose.prog2.seqprogp && choose.simplebxp.DLexprp
      case _: Forall => false
      case Pblocked | _: IntPar => false
      case _: AnyPar => false
      // Await counts as sequential here, although DLp rejects it.
      case Await(_) =>  true
      case por: AnyPor => por.prog1.seqprogp && por.prog2.seqprogp // for let internal choice operator in DL
      case Atomic(_, atinv, p) => p.seqprogp && atinv.DLexprp // for let internal atomic operator in DL
      case Exprprog(_) | _: Precall => false // expressions are replaced by dummy progs
      case When(p) => p.seqprogp // ADL class   when(e) do a  or  p when e, where a is a basic ADL prog,
      // e.g. assignment
      case ReturnProg(_, ret) => ret.forall(_.seqprogp)// return(p)  return from a method(exception class );
      case annotated: Annotated => annotated.optProg.forall(_.seqprogp) && annotated.optaction.isEmpty
      case Labeled3(_, _, optaction, _, optProg) => optProg.forall(_.seqprogp) && optaction.isEmpty
      case ra: ReturnAsg => ra.body.seqprogp //  res = call ...   g(x) = call ..
    }

 /** Determine whether p is a valid temporal logic program, i.e. whether it may
   * occur in a next, previous, weak next, or weak previous formula.
   * @return True if Prog p is a valid TL program, otherwise False
   * An unstablestate(await guard) as the first step in a temporal formula is allowed.
  Hence the interpretation of a temporal operator applied to a program p is that the
  following formula has to hold after p has possibly terminated.
  The execution of p, however, is required not to block.
 A diamond is equivalent in this to a next. Then for a formula <p> phi a slightly
 different semantics results than without the await command (<> phi <=> exists
 sequence ...sigma(1) sigma(2); sigma(1). In words: phi must hold after the first
 unstable state of a possibly terminating run of p. Thus even if p is not blocked
 the execution of p need not have terminated after the next time point.
 **/
  def TLp : Boolean =
    // Pblocked, Forall, Await and IntPar are rejected by DLp but can be valid here.
    this match {
      case Skip | Abort =>  true
      case pa: Parasg1 => pa.assignlist1.forall(_.TLp)
      case ai: AnyIf => ai.prog1.TLp && ai.prog2.TLp && ai.bxp.TLp
      case TryCatch(p, handlers) => p.TLp && handlers.forall(_.prog.TLp)
      case MatchProg(v, ps) =>
        // In TL the matched value must be a dynamic variable.
        v.dynxovp && ps.forall(mc => mc.matchPat.DLexprp && mc.prog.TLp)
      case Throw0(_, _) => true                // return expr in a block is checked elsewhere
      case aw: AnyWhile =>  aw.prog.TLp && aw.bxp.TLp
      // Cases are tried in order, so any UnaryProg subtype that needs its own check must be
      // matched above this case.
      case _: UnaryProg => prog.TLp
      case loop: Loop => loop.prog.TLp && loop.cxp.DLexprp
      // The top variables of all var and out actual parameters must be dynamic variables.
      case Call(_, apl) =>  orl(apl.avarparams.map(_.top_fctvar).forall(_.dynxovp)
        && apl.aoutparams.map(_.top_fctvar).forall(_.dynxovp),false)
      case Bcall(_, apl, inv) => orl(apl.avarparams.map(_.top_fctvar).forall(_.dynxovp)
        && apl.aoutparams.map(_.top_fctvar).forall(_.dynxovp),false) && inv.DLexprp
      case _: Precall => true
      case let: AnyLet => let.vdl.forall(_.TLp) && prog.TLp
      case choose: AnyChoose =>
        choose.prog.TLp && choose.prog2.TLp && choose.choosevl.forall(_.dynxovp) && choose.simplebxp.DLexprp
      case fa: Forall =>
        // Forall requires a fairness annotation and dynamic bound variables.
        fa.optrgfair.nonEmpty && fa.prog.TLp && fa.forallvl.forall(_.dynxovp) && fa.simplebxp.DLexprp
      case Pblocked => true
      case p:IntPar => p.prog1.TLp && p.prog2.TLp
      // This is the general fallback for binary constructs, so IntPar and any other specific
      // binary case must come before it.
      case b:BinaryProg => b.prog1.TLp && b.prog2.TLp
      case Await(f) => f.DLexprp // should be an implicit  diamond in front
      case Atomic(_, atinv, p) =>  p.TLp && atinv.DLexprp
      case Exprprog(_) => true                             // only used during tl and sp computation
      case ReturnProg(_, ret) =>  ret.forall(_.TLp)
      case annotated: Annotated =>  annotated.optProg.forall(_.TLp) && annotated.optaction.isEmpty
      case Labeled3(_, _, optaction, _, optProg) =>  optProg.forall(_.TLp) && optaction.isEmpty
      case ra: ReturnAsg =>       ra.body.TLp          //  res = call ...   g(x) = call ..
    }

}
