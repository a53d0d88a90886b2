/*
 * Walks a program to gather its called procedures, its precall symbols and its call nodes into the
 * shared Calledprocs buffers. Each public query clears its buffers, runs the recursive walk, then
 * reads the result back.
 */
package kiv.prog

import kiv.util._

trait CalledprocsProg {self:Prog=>

    def calls : List[Call] = {
    // Clearing first keeps calls gathered by an earlier walk out of this result.
    Calledprocs.resetcalls
    clls
    Calledprocs.getcalls
  }

  def calledprocs : (List[Proc], List[Symbol]) = {
    Calledprocs.reset
    calledprcs
    Calledprocs.getcalled
  }

  /**
   * Returns only the symbol half, and it still clears any procedures gathered before.
   */
  def precalled_procsyms : List[Symbol] = this.calledprocs._2

  /**
   * Recurses into every subprogram, test and assigned term. It adds the proc of Call and Bcall
   * nodes and the procsym of Precall nodes, so a procedure called twice is listed once.
   */
  def calledprcs() {
    this match {
      case _: Comp | _: AnyPor | _: AnyPar | _: IntPar => prog1.calledprcs; prog2.calledprcs
      case _: AnyIf => bxp.calledprcs; prog1.calledprcs; prog2.calledprcs
      case TryCatch(p1,lst) => p1.calledprcs; 
	lst.foreach(_.prog.calledprcs)
      case MatchProg(_, matchcases) => matchcases.foreach(_.prog.calledprcs)
      case Parasg1(ll) => ll.foreach ( _ match {
	case Asg(_,t) => t.calledprcs
	case Casg(_,t) => t.calledprcs
	// Rasg adds nothing to the search.
	case _: Rasg =>
      })
      case _: Pstar | _: Loop | _: Forall | _: Atomic | _: When => prog.calledprcs
      // Only declarations where vardeclp holds have a term to search. The body is always searched.
      case _: AnyLet => vdl foreach (vd => if (vd.vardeclp) vd.term.calledprcs); prog.calledprcs
      case _: AnyWhile => bxp.calledprcs; prog.calledprcs
      case ann: Annotated => val optprog = ann.optProg; if (optprog.nonEmpty) optprog.get.calledprcs
      case Labeled3(_, _, _, _, optprog) => if (optprog.nonEmpty) optprog.get.calledprcs
      case _: Call | _: Bcall => Calledprocs.addproc(proc)
      case pc: Precall => Calledprocs.addprocsym(pc.procsym)
      case _: AnyChoose => prog.calledprcs; prog2.calledprcs
      case ReturnProg(_, optp) => if (optp.nonEmpty) optp.get.calledprcs
      case ra: ReturnAsg => ra.body.calledprcs
      // These leaf programs call nothing.
      case Skip | Abort | _: Throw0 | Pblocked | _: Await | _: Exprprog =>
    }
    ()
  }
  // Same walk as calledprcs, but it records whole Call nodes. Bcall or Precall raises a Typeerror,
  // so it suits only programs with neither.
  def clls() {
    this match {
      case _: Comp | _: AnyPor | _: AnyPar | _: IntPar => prog1.clls; prog2.clls
      case _: AnyIf => bxp.clls; prog1.clls; prog2.clls
      case TryCatch(p1,lst) => p1.clls; 
	lst foreach (_.prog.clls)
      case MatchProg(_, matchcases) => matchcases.foreach(_.prog.clls)
      case Parasg1(ll) => ll.foreach ( _ match {
	case Asg(_,t) => t.clls
	case Casg(_,t) => t.clls
	case _: Rasg =>
      })
      case _: Pstar | _: Loop | _: Forall | _: Atomic | _: When => prog.clls
      case _: AnyLet => vdl foreach (vd => if (vd.vardeclp) vd.term.clls); prog.clls
      case _: AnyWhile => bxp.clls; prog.clls
      case ann: Annotated => val optprog = ann.optProg; if (optprog.nonEmpty) optprog.get.clls
      case Labeled3(_, _, _, _, optprog) => if (optprog.nonEmpty) optprog.get.clls
      case c: Call => Calledprocs.addcall(c)
      case _: Bcall => throw Typeerror("Illegal Bcall in prog.calls")
      case _: Precall => throw Typeerror("Illegal Precall in prog.calls")
      case _: AnyChoose => prog.clls; prog2.clls
      case ReturnProg(_, opte) => if (opte.isDefined) opte.get.clls
      case ra: ReturnAsg => ra.body.clls
      case Skip | Abort | _: Throw0 | Pblocked | _: Await | _: Exprprog =>
    }
    ()
  }


}
