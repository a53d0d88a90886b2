/*
 * Removes ghost code from a program tree by structural recursion, and separately checks whether a
 * program may serve as ghost code. rmGhost passes the ghost variable list and the per-procedure
 * classification map down through the constructs. Along the way it drops ghost assignments, turns
 * a conditional or choose whose test reads ghost variables into Skip when its bodies assign only
 * ghost (or, for choose, chosen) variables, and replaces calls with whatever their procedure's
 * RmGhostProcType builds. Loop tests, counters, awaits and atomic tests may not read ghost
 * variables, and several constructs are rejected outright with a Typeerror. okGhost walks the same
 * kinds of node and rejects loops, exceptions, parallel constructs and calls to procedures not
 * classified PureGhostProc.
 */
package kiv.prog

import kiv.expr._
import kiv.printer.Prettyprint
import kiv.util.Primitive._
import kiv.util.Typeerror

trait rmghostProg {
  self : Prog =>

  def rmGhost(ghostvars: List[Xov], rmGhostProcTypes: Map[Proc, RmGhostProcType]): PExpr = {
    self match {
      case Parasg1(assignlist1) => {
        val sassignlist1 = smapcan((a: Assign) => a.rmGhost(ghostvars, rmGhostProcTypes), assignlist1)
        // Each assignment expands to zero or one elements; if all are dropped the parallel
        // assignment becomes Skip, and if smapcan hands back the original list the node itself is
        // reused.
        if (assignlist1 eq sassignlist1) self else if (sassignlist1.isEmpty) Skip else Parasg1(sassignlist1)
      }
      // A side that reduced to Skip is dropped, so for a;g with g a ghost assignment the result is
      // just the reduced a.
      case Comp(prog1, prog2) => {
        val rprog1 = prog1.rmGhost(ghostvars, rmGhostProcTypes)
        val rprog2 = prog2.rmGhost(ghostvars, rmGhostProcTypes)
        if ((prog1 eq rprog1) && (prog2 eq rprog2)) self
        else if (rprog1 eq Skip) rprog2
        else if (rprog2 eq Skip) rprog1
        else Comp(rprog1, rprog2)
      }
      case ai: AnyIf => {
        val sbxp = ai.bxp.rmGhost(ghostvars, rmGhostProcTypes)
        // The test is reduced first; only ghost variables that survive this reduction make the
        // conditional a ghost one.
        val ghost = !disjoint_eq(sbxp.vars, ghostvars)
        if (ghost) {
          val ghostbxp = detintersection_eq(sbxp.vars, ghostvars)
          // A ghost-dependent conditional becomes Skip only when both branches assign just ghost
          // variables, e.g. if g > 0 then g := 1 else h := 2 with g and h ghost; any non-ghost
          // target is reported together with the ghost variables of the test.
          if (subsetp_eq(ai.prog1.asgvars, ghostvars) && subsetp_eq(ai.prog2.asgvars, ghostvars)) Skip
          else {
            val bodyvs = detunion_eq(detdifference_eq(ai.prog1.asgvars, ghostvars), detdifference_eq(ai.prog2.asgvars, ghostvars))
            throw Typeerror(Prettyprint.xformat("rmGhost: Illegal ~A, where test depends on ghost variables ~{~A~^, ~}, but body assigns non-ghost variables ~{~A~^, ~}", self, ghostbxp, bodyvs))
          }
        } else {
          val sprog1 = ai.prog1.rmGhost(ghostvars, rmGhostProcTypes)
          val soptprog20 = ai.optprog2.map(_.rmGhost(ghostvars, rmGhostProcTypes))
          // drop an else branch that became skip only through the removal
          val soptprog2 = if (ai.optprog2 != Some(Skip) && soptprog20 == Some(Skip)) None else soptprog20
          ai.AnyIf(sbxp, sprog1, soptprog2)
        }
      }
      case Throw0(_, _) => throw Typeerror(List("rmGhost called with Throw"))
      case TryCatch(_, _) => throw Typeerror(List("rmGhost called with TryCatch"))
      case MatchProg(_, _) => throw Typeerror(List("rmGhost called with MatchProg"))
      // Loop tests are reduced like conditional tests, but there is no Skip fallback: any ghost
      // variable left in the test raises an error.
      case aw: AnyWhile => {
        val sbxp = aw.bxp.rmGhost(ghostvars, rmGhostProcTypes)
        val ghost = !disjoint_eq(sbxp.vars, ghostvars)
        if (ghost)
          throw Typeerror(Prettyprint.xformat("rmGhost: Illegal  ~A, where test depends on ghost variables ~{~A~^, ~}", self, detintersection_eq(sbxp.vars, ghostvars)))
        else {
          val sprog = aw.prog.rmGhost(ghostvars, rmGhostProcTypes)
          aw.AnyWhile(sbxp, sprog)
        }
      }
      // The counter expression is checked but not rewritten.
      case Loop(prog1, cxp) => {
        val ghost = !disjoint_eq(cxp.vars, ghostvars)
        if (ghost)
          throw Typeerror(Prettyprint.xformat("rmGhost: Illegal ~A, where counter depends on ghost variables ~{~A~^, ~}", self, detintersection_eq(cxp.vars, ghostvars)))
        else {
          val sprog = prog1.rmGhost(ghostvars, rmGhostProcTypes)
          if (prog1 eq sprog) self else
            Loop(sprog, cxp)
        }
      }
      // Calls are delegated to the callee's classification: PureGhostProc yields Skip,
      // PureNonGhostProc keeps the call, and GhostRemovableProc calls the reduced procedure; a
      // callee missing from the map is an error.
      case call@Call(proc, apl) =>{
        val optRmGhostType = rmGhostProcTypes.get(proc)
        optRmGhostType match {
          case None => throw Typeerror("rmGhost: Call to unknown procedure " + proc.procsym.name + ".")
          case Some(rmGhostProcType) => rmGhostProcType.mkRmGhostCall(call, ghostvars)
        }
      }
      case Bcall(_, _, _) => throw Typeerror(List("rmGhost called with Bcall"))
      case let: AnyLet => {
        // Non-rvardecl bindings whose term mentions a ghost variable become ghost themselves: in
        // let x = g + 1 with g ghost, the binding of x is dropped and x becomes ghost; the
        // remaining bindings are kept as they are.
        val (ghostlets, nonghostlets) = self.vdl.partition(vd => !vd.rvardeclp && !disjoint_eq(vd.term.vars, ghostvars))
        val newghostvars = ghostlets.map(_.vari)
        if (newghostvars.nonEmpty) System.out.println(Prettyprint.xformat("Warning: ~A binds new ghost variables ~{~A~^, ~}", self, newghostvars))
        // New ghost variables are prepended so that the body is reduced against the extended list,
        // which lets later uses of x be removed or reported.
        val sprog = self.prog.rmGhost(newghostvars ::: ghostvars, rmGhostProcTypes)
        // If nothing was removed the let is reused; if every binding was ghost the let disappears
        // and only its reduced body remains.
        if (self.prog.eq(sprog) && self.vdl == nonghostlets) self
        else if (nonghostlets.isEmpty) sprog
        else let.AnyLet(nonghostlets, sprog)
      }
      case Skip | Abort => self
      case choose: AnyChoose => {
        val ghost = !disjoint_eq(choose.simplebxp.vars, ghostvars)
        if (ghost) {
          val ghostbxp = detintersection_eq(choose.simplebxp.vars, ghostvars)
          // As for conditionals, a ghost-dependent choose becomes Skip only if its main body
          // assigns just ghost or chosen variables and its alternative assigns just ghost
          // variables.
          if (subsetp_eq(choose.prog.asgvars, choose.choosevl ::: ghostvars) && subsetp_eq(choose.prog2.asgvars, ghostvars)) Skip
          else {
            val bodyvs = detunion_eq(detdifference_eq(choose.prog.asgvars, choose.choosevl ::: ghostvars), detdifference_eq(choose.prog2.asgvars, ghostvars))
            throw Typeerror(Prettyprint.xformat("rmGhost: Illegal ~A, where test depends on ghost variables ~{~A~^, ~}, but body assigns non-ghost variables ~{~A~^, ~}", self, ghostbxp, bodyvs))
          }
        } else {
          // The test is kept as it is, and the chosen variables are not added to the ghost list
          // for the bodies.
          val sprog = self.prog.rmGhost(ghostvars, rmGhostProcTypes)
          val sprog2 = self.prog2.rmGhost(ghostvars, rmGhostProcTypes)
          choose.AnyChoose(choose.choosevl, choose.simplebxp, sprog, sprog2)
        }
      }
      case Forall(_, _, _, _) => throw Typeerror("rmGhost called with Forall")
      case Pblocked => throw Typeerror("rmGhost called with Pblocked")
      // Generic one-child node: the inner program is reduced and the same kind of node is rebuilt
      // through p.UnaryProg.
      case p: UnaryProg => {
        val rprog = self.prog.rmGhost(ghostvars, rmGhostProcTypes)
        p.UnaryProg(rprog)
      }
      case Await(bxp) => {
        if (disjoint_eq(bxp.vars, ghostvars)) self
        else throw Typeerror(Prettyprint.xformat("rmGhost: ~A with text involving ghost variables ~{~A~^, ~} not allowed", self, detintersection_eq(bxp.vars, ghostvars)))
      }
      case por: AnyPor => {
        val sprog1 = por.prog1.rmGhost(ghostvars, rmGhostProcTypes)
        val sprog2 = por.prog2.rmGhost(ghostvars, rmGhostProcTypes)
        por.AnyPor(sprog1, sprog2)
      }
      // The atomic test is only checked, not rewritten; the body is reduced, and the node is
      // reused if the body did not change.
      case Atomic(movertype, bxp, prog) => {
        if (disjoint_eq(bxp.vars, ghostvars)) {
          val sprog = prog.rmGhost(ghostvars, rmGhostProcTypes)
          if (prog eq sprog) self else Atomic(movertype, bxp, sprog)
        }
        else throw Typeerror(Prettyprint.xformat("rmGhost: ~A with test involving ghost variables ~{~A~^, ~} not allowed", self, detintersection_eq(bxp.vars, ghostvars)))
      }
      case Exprprog(_) => throw Typeerror("rmGhost: Exprprog not allowed")
      case Precall(_, _) => throw Typeerror(Prettyprint.xformat("rmGhost: ~A not allowed", self))
      // Labels of annotated programs gain a "_" prefix; because Option.map creates a new Some, a
      // present label never passes the eq test, so only an unlabeled node with an unchanged
      // program is returned as itself.
      case Annotated(optlabel, optaction, annotation, optprog) => {
        val sprog = optprog.map(_.rmGhost(ghostvars, rmGhostProcTypes))
        val slabel = optlabel.map("_" + _)
        if ((sprog.orNull eq optprog.orNull) && (slabel eq optlabel)) self else
          Annotated(slabel, optaction, annotation, sprog)
      }
      // Here the label is always prefixed and the node is always rebuilt.
      case Labeled3(label, proc, optaction, substlist, optprog) => {
        val sprog = optprog.map(_.rmGhost(ghostvars, rmGhostProcTypes))
        val slabel = "_" + label
        Labeled3(slabel, proc, optaction, substlist, sprog)
      }
      // Only the optional returned program is reduced; the label stays the same.
      case ReturnProg(optlab, optret) => {
        val soptret = optret.map(_.rmGhost(ghostvars, rmGhostProcTypes))
        if (optret.orNull eq soptret.orNull) self else ReturnProg(optlab, soptret)
      }
      // The returned body is reduced and must be ghost-free afterwards, like the right-hand side
      // of an assignment.
      case ReturnAsg(vari, body) => {
        val sbody = self.body.rmGhost(ghostvars, rmGhostProcTypes)
        if (disjoint_eq(sbody.vars, ghostvars))
          if (body eq sbody) self else ReturnAsg(self.optXov, sbody)
        else throw Typeerror(Prettyprint.xformat("rmGhost: Term ~A assigned to ~A contains ghost variables ~{~A~^, ~}", self.body, self.optXov, detintersection_eq(sbody.vars, ghostvars)))
      }
      case IntPar(_, _, _, _, _, _) => throw Typeerror(Prettyprint.xformat("rmGhost: ~A not allowed", self))
      case AnyPar(_, _) | Await(_) => throw Typeerror(Prettyprint.xformat("rmGhost: ~A not allowed", self))
    }
  }

  /* Check that the program is allowed as ghost code */
  def okGhost(rmGhostProcTypes: Map[Proc, RmGhostProcType]) {
    // Accepted constructs return normally or recurse into their subprograms; parallel assignments,
    // Skip, Abort and ReturnProg are accepted without further checks.
    self match {
      case Parasg1(assignlist1) =>
      case Comp(prog1, prog2) => {
        prog1.okGhost(rmGhostProcTypes)
        prog2.okGhost(rmGhostProcTypes)
      }
      case _: AnyIf => {
        self.prog1.okGhost(rmGhostProcTypes)
        if (self.optprog2.nonEmpty)
          self.optprog2.get.okGhost(rmGhostProcTypes)
      }
      case TryCatch(_, _) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      case MatchProg(_, _) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      case Throw0(_, _) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      // No form of loop passes: While, While*, Pstar and Loop are all rejected.
      case While(bxp, prog) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      case Itlwhile(bxp, prog) => throw Typeerror(Prettyprint.xformat("While* loop ~A not allowed in ghost code", self))
      case Pstar(prog) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      case Loop(prog, cxp) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      // Ghost code may call only procedures classified PureGhostProc, whose calls rmGhost later
      // turns into Skip.
      case Call(proc, apl) => {
        rmGhostProcTypes.get(proc) match {
          case None => throw Typeerror("okGhost: Call to unknown procedure " + proc.procsym.name + ".")
          case Some(PureGhostProc) => {}
          case _ => throw Typeerror("okGhost: Call to non-ghostcode procedure " + proc.procsym.name + ".")
        }
      }
      case Bcall(_, _, _) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      case let: AnyLet => let.prog.okGhost(rmGhostProcTypes)
      case Skip | Abort =>
      case choose: AnyChoose => {
        choose.prog.okGhost(rmGhostProcTypes)
        choose.prog2.okGhost(rmGhostProcTypes)
      }
      case Forall(vl, _, prog, _) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      case Pblocked => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      case IntPar(_, _, _, _, _, _) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      case AnyPar(_, _) | Await(_) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      case por: AnyPor => {
        por.prog1.okGhost(rmGhostProcTypes)
        por.prog2.okGhost(rmGhostProcTypes)
      }
      case Atomic(movertype, simplebxp, prog) => prog.okGhost(rmGhostProcTypes)
      case Exprprog(prog) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      case Precall(_, apl) => throw Typeerror(Prettyprint.xformat("okGhost: ~A not allowed in ghost code", self))
      case When(prog) => prog.okGhost(rmGhostProcTypes)
      case ReturnProg(_, _) =>
      case Annotated(optlabel, optaction, annotation, optprog) => optprog.foreach(_.okGhost(rmGhostProcTypes))
      case Labeled3(label, proc, optaction, substlist, optprog) => optprog.foreach(_.okGhost(rmGhostProcTypes))
      case ReturnAsg(vari, body) => body.okGhost(rmGhostProcTypes)
    }
  }

}
