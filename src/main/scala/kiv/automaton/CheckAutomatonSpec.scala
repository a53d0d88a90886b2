/*
 * Validates the declarations, programs and assertions of an automaton specification. Each public
 * check gathers every violation it finds and then throws one Typeerror listing all messages, or
 * returns normally if there are none. checkNormalDeclProgs walks normal declaration bodies
 * recursively and follows calls into auxiliary declarations. checkAtomicDeclProgs relies on
 * checkAtomicProg to limit atomic and global step bodies to plain constructs. The remaining checks
 * cover custom actions and variable scope, ghost variable flow, declaration-level rules and the
 * typing and variables of assertions, invariants and the rely condition. Per-declaration checks
 * share a local buffer that is cleared after each declaration, so every message is prefixed with
 * the name of the declaration it came from.
 */
package kiv.automaton

import kiv.expr.{Expr, OpXovConstrs, PAp, PExpr, Type, Xov}
import kiv.printer.Prettyprint
import kiv.parser._
import kiv.prog._
import kiv.signature.GlobalSig.bool_type
import kiv.spec.LabelRange
import kiv.util.Primitive._
import kiv.util.Typeerror
import AutomatonSpecUtils._

import scala.collection.mutable.ArrayBuffer

/**
 * All mutable buffers are created inside the individual checks, so calls to this object do not
 * affect one another.
 */
object CheckAutomatonSpec {

  /**
   * A normal declaration body must be a tree of labelled steps ending in labelled returns. This
   * method enforces that shape and checks each reached auxiliary declaration in the context of its
   * first caller.
   */
  def checkNormalDeclProgs(normalDecls : List[LabOpdecl], auxDecls : List[LabOpdecl]) = {
    // Holds the messages for the declaration currently being checked. The driver below prefixes
    // them and clears the buffer before moving to the next declaration.
    val foundErrors = ArrayBuffer[String]()
    // Each auxiliary declaration is added before its body is entered, so its body is checked only
    // once no matter how many calls reach it. After the walk, any auxiliary declaration missing
    // from this buffer is reported as unused.
    val checkedAuxDecls = ArrayBuffer[LabOpdecl]()
    // This buffer is never cleared, so a label must be unique across all normal declarations and
    // reached auxiliary bodies in one call, not only within a single declaration.
    val foundInternalLabels = ArrayBuffer[String]()

    // currLab is the label of the enclosing annotation this statement belongs to; None means the
    // statement must carry its own label. needsRet marks a tail position that must end in a
    // return. isItl marks that the statement follows an await or an itl construct inside the same
    // step. nonTau records that the step has an action or lies in a choose/por branch. callers is
    // the chain of auxiliary declarations currently being entered.
    def checkNormalProg(currProg : PExpr, currLab : Option[String], needsRet : Boolean, isItl : Boolean, nonTau : Boolean,
                        callers : List[LabOpdecl]) : Unit = currProg match {
      case ap: PAp => foundErrors += (Prettyprint.xpp(ap) + " not supported as a program.")
      case e: Expr => foundErrors += ("Expression " + Prettyprint.xpp(e) + " not supported as a program.")
      // A labelled return is a leaf step. It needs a return label and no return expression. Inside
      // an auxiliary body (callers non-empty), the label must be toCaller: "l5: return toCaller"
      // passes there, but "l5: return done" is reported.
      case Annotated(Some(label),optaction,assl,Some(ReturnProg(optretlabel,optretexpr))) =>
        if (currLab.nonEmpty) foundErrors += ("Label " + label + " found, where no label is needed")
        if (foundInternalLabels.contains(label)) foundErrors += ("Non unique label found: " + label)
        foundInternalLabels += label
        assl match {
          case List(CutAssertion(UniversalScope, _)) =>
          case Nil =>
          case _ => foundErrors += ("Illegal assertion found at label " + label + ". Only a single assertion or no assertion allowed.")
        }
        if (optretlabel.isEmpty) foundErrors += ("No return label found for return at label " + label)
        if (!optretexpr.isEmpty) foundErrors += ("No return expression allowed for return at label " + label)
        if (!callers.isEmpty && optretlabel.nonEmpty && optretlabel.get != "toCaller") {
          foundErrors += ("Auxiliary program return without return label 'toCaller' found at label " + label)
        }
      // The inner program is checked with this label as its current label. isItl is reset, and
      // nonTau is set exactly when the annotation carries an action.
      case Annotated(Some(label),optaction,assl,Some(prog)) =>
        if (currLab.nonEmpty) foundErrors += ("Label " + label + " found, where no label is needed")
        if (foundInternalLabels.contains(label)) foundErrors += ("Non unique label found: " + label)
        foundInternalLabels += label
        assl match {
          case List(CutAssertion(UniversalScope, _)) =>
          case Nil =>
          case _ => foundErrors += ("Illegal assertion found at label " + label + ". Only a single assertion or no assertion allowed.")
        }
        if (!prog.progp) foundErrors += "Program at annotated must be a real program"
        checkNormalProg(prog, Some(label), needsRet, false, !optaction.isEmpty, callers)
      case Annotated(None,_,_,Some(_)) => foundErrors += "Annotation without label found"
      case Annotated(Some(label),_,_,None) => foundErrors += ("Label " + label + " does not have a program")
      // A composition headed by a labelled await forms one step. The rest is checked under the
      // await's label with isItl true. For example, in "l1: await b; x := 1", the assignment is
      // checked with currLab Some(l1) and passes as a leaf.
      case Comp(Annotated(Some(label),optaction,assl,Some(Await(simplebxp))),prog2) =>
        if (currLab.nonEmpty) foundErrors += ("Label " + label + " found, where no label is needed")
        if (foundInternalLabels.contains(label)) foundErrors += ("Non unique label found: " + label)
        foundInternalLabels += label
        assl match {
          case List(CutAssertion(UniversalScope,_)) =>
          case Nil =>
          case _ => foundErrors += ("Illegal assertion found at label " + label + ". Only a single assertion or no assertion allowed.")
        }
        checkNormalProg(prog2, Some(label), needsRet, true, !optaction.isEmpty, callers)
      // Reached only when an await is not the labelled head of a composition, which the previous
      // case would have matched.
      case Await(_) => foundErrors += ("An await (always labelled) must be the only statement of the left side of a composition: " + currProg)
      // Only the first part inherits the label, and only inside an itl context. The second part
      // must be labelled itself and carries the tail requirement; the first never needs a return.
      // An ordinary labelled composition such as "l1: (x := 1; y := 2)" is rejected.
      case Comp(prog1,prog2) =>
        if (!prog1.progp || !prog2.progp) foundErrors += "Programs at composition must be real programs"
        if (currLab.nonEmpty && !isItl) foundErrors += ("Illegally labelled composition found at label " + currLab.get)
        checkNormalProg(prog1, if (isItl) currLab else None, false, isItl, nonTau, callers)
        checkNormalProg(prog2, None, needsRet, false, false, callers)
      // Case order matters here. Annotations, compositions and awaits are handled above, so any
      // other unlabelled statement is reported at this point and its body is not inspected. Every
      // case below can therefore rely on currLab being defined when it calls currLab.get.
      case _ if currLab.isEmpty => foundErrors += ("Label missing for program: " + currProg)
      // These leaves cannot end in a return, so each of them in tail position is reported. This
      // includes an Atomic, whose body is then not checked.
      case Skip | Parasg1(_) | Call(_,_) | Atomic(_, _, _) if (needsRet) =>
        foundErrors += ("Return missing for program at label " + currLab.get)
      // After an await or inside an itl construct, no further itl construct or atomic may follow.
      // This also rejects itl constructs nested directly inside itl constructs, because their
      // branches are checked with isItl true.
      case Itlif0(_,_,_) | Itlwhile(_, _) | Itllet(_, _) | _ : Itlchoose | Itlpor(_, _) | Atomic(_, _, _) if (isItl) =>
        foundErrors += ("An itl program must not follow to an itl program at label " + currLab.get)
      case Skip | Abort =>
      case Parasg1(asl) =>
        // Every assignment must be an ordinary assignment whose right side is an expression. All
        // offending assignments are printed in one message.
        val illegalAsgs = asl filterNot (asg => asg.asgp && asg.term.exprp)
        if (!illegalAsgs.isEmpty) foundErrors += ("Illegal (non normal or non expr) assignments found at label " + currLab.get + ": " + Prettyprint.xpp(illegalAsgs))
      // Auxiliary declarations are matched by reference identity. A call with no match is treated
      // as an atomic call, which is not allowed after an itl program.
      case Call(proc, apl) =>
        val calledDecl = auxDecls.find(_.declproc eq proc)
        if (apl.avalueparams.exists(!_.exprp)) foundErrors += "A call must not have programs in its value parameters"
        if (isItl && calledDecl.isEmpty) foundErrors += ("An atomic call must not follow to an itl program at label " + currLab.get)
        // For a non-auxiliary callee, orNull yields null and callers never holds null, so this
        // fires only for auxiliary calls already on the chain, such as A calling B calling A, or A
        // calling itself.
        if (callers.contains(calledDecl.orNull)) foundErrors += ("An auxiliary call of '" + calledDecl.get.declproc.procsym.name + "' at label " + currLab.get + " is either cyclic or recursive")
        // The auxiliary body is checked from its top with no label, a required return and the
        // callee pushed onto callers. Because of this, returns inside it must use toCaller.
        if (!calledDecl.isEmpty && !checkedAuxDecls.contains(calledDecl.get)) {
          checkedAuxDecls += calledDecl.get
          checkNormalProg(calledDecl.get.declprocdecl.prog, None, true, false, false, calledDecl.get :: callers)
        }
      // The body of an atomic is checked separately by checkAtomicProg, and those messages are
      // prefixed with the step label.
      case Atomic(_, _, prog) =>
        if (!prog.progp) foundErrors += "Program at atomic must be a real program"
        foundErrors ++= (checkAtomicProg(prog) map ("Atomic at " + currLab.get + ": " + _))
      // The bodies of loop, while and let are checked without a label, so every statement inside
      // must carry its own label. isItl is reset for them.
      case Loop(cxp,prog) =>
        if (!prog.progp) foundErrors += "Program at loop must be a real program"
        checkNormalProg(prog, None, needsRet, false, nonTau, callers)
      case While(bxp,prog) =>
        if (!bxp.exprp || !prog.progp) foundErrors += "A while must have a normal expresssion test and a real program"
        checkNormalProg(prog, None, needsRet, false, nonTau, callers)
      case Let(vdl,prog) =>
        if (vdl.exists(vd => vd.vardeclp && !vd.term.exprp)) foundErrors += "A let must not assign any programs"
        if (!prog.progp) foundErrors += "Program at let must be a real program"
        checkNormalProg(prog, None, needsRet, false, nonTau, callers)
      // An itl while belongs to the current step: its body keeps the label and runs with isItl
      // true. By the itl rule above, the body therefore cannot be another itl construct or an
      // atomic.
      case Itlwhile(bxp,prog) =>
        if (!bxp.exprp || !prog.progp) foundErrors += "A while* must have a normal expresssion test and a real program"
        checkNormalProg(prog, currLab, needsRet, true, nonTau, callers)
      case Itllet(vdl,prog) =>
        if (vdl.exists(vd => vd.vardeclp && !vd.term.exprp)) foundErrors += "A let* must not assign any programs"
        if (!prog.progp) foundErrors += "Program at let* must be a real program"
        checkNormalProg(prog, currLab, needsRet, true, nonTau, callers)
      // Both branches of an ordinary if start new labelled steps and inherit the tail requirement.
      // An absent else branch is accepted.
      case If0(bxp,prog1,optprog2) =>
        if (!bxp.exprp || !prog1.progp || !optprog2.forall(_.progp)) foundErrors += "An if must have a normal expresssion test and real programs"
        checkNormalProg(prog1, None, needsRet, false, nonTau, callers)
        optprog2 match {
          case Some(prog) => checkNormalProg(prog, None, needsRet, false, nonTau, callers)
          case None =>
        }
      // The branches of an itl if stay in the current step under the same label, with isItl true.
      case Itlif0(bxp,prog1,optprog2) =>
        if (!bxp.exprp || !optprog2.forall(_.progp)) foundErrors += "An if* must have a normal expresssion test and real programs"
        checkNormalProg(prog1, currLab, needsRet, true, nonTau, callers)
        optprog2 match {
          case Some(prog) => checkNormalProg(prog, currLab, needsRet, true, nonTau, callers)
          case None =>
        }
      // An ordinary choose is rejected after an itl program whose step has an action. Its first
      // branch is checked with nonTau true, while the second keeps the incoming flag.
      case choose : Choose =>
        val prog1 = choose.prog
        val prog2 = choose.prog2
        if (isItl && nonTau) foundErrors += ("A choose must not follow to an itl program with non tau action at label " + currLab.get)
        if (!prog1.progp || !prog2.progp) foundErrors += "A choose must have real programs"
        checkNormalProg(prog1, None, needsRet, false, true, callers)
        checkNormalProg(prog2, None, needsRet, false, nonTau, callers)
      case itlchoose : Itlchoose =>
        val prog1 = itlchoose.prog
        val prog2 = itlchoose.prog2
        if (!prog1.progp || !prog2.progp) foundErrors += "A choose* must have real programs"
        checkNormalProg(prog1, currLab, needsRet, true, true, callers)
        checkNormalProg(prog2, currLab, needsRet, true, nonTau, callers)
      // Both branches of a por are checked with nonTau true. The same rejection after an itl
      // program with an action applies.
      case Por(prog1,prog2) =>
        if (!prog1.progp || !prog2.progp) foundErrors += "A por must have real programs"
        if (isItl && nonTau) foundErrors += ("An or must not follow to an itl program with non tau action at label " + currLab.get)
        checkNormalProg(prog1, None, needsRet, false, true, callers)
        checkNormalProg(prog2, None, needsRet, false, true, callers)
      case Itlpor(prog1,prog2) =>
        if (!prog1.progp || !prog2.progp) foundErrors += "A por* must have real programs"
        checkNormalProg(prog1, currLab, needsRet, true, true, callers)
        checkNormalProg(prog2, currLab, needsRet, true, true, callers)
      // These program forms are explicitly outside the supported subset and are reported using the
      // current label.
      case _ : Exprprog | _ : Precall | _ : AnyPar | _ : IntPar | _ : Bcall |
         _ : ReturnAsg | _ : Forall  | _ : Annotated | _ : Labeled3 | _ : ReturnProg | _ : TryCatch |
         _ : MatchProg | Pblocked | _ : Throw0| _ : When| _ : Pstar =>
        foundErrors += ("The program found at label " + currLab.get + " is not a program supported by the automaton specification")
    }

    // Each normal declaration is checked from its top with no label, a required return, no itl
    // context and no callers. Errors found in auxiliary bodies reached from it are attributed to
    // this declaration's name.
    val basicerrs = normalDecls flatMap (decl => {
      checkNormalProg(decl.declprocdecl.prog, None, true, false, false, Nil)
      val errs = foundErrors.map(decl.declname + ": " + _).toList
      foundErrors.clear()
      errs
    })

    // These are auxiliary declarations not reachable by calls from any normal declaration.
    val unusedAuxDecls = detdifference(auxDecls, checkedAuxDecls.toList)
    val allerrs = if (!unusedAuxDecls.isEmpty) {
      ("Unused auxiliary declarations found: " + Prettyprint.xpp(unusedAuxDecls map (_.declname))) :: basicerrs
    } else basicerrs

    // The unused-auxiliary message, if any, comes first, followed by the per-declaration messages
    // in declaration order.
    if (!allerrs.isEmpty) throw Typeerror(allerrs)
  }

  /*
  Checks an expression for its occurence as an atomic program. Non-atomic assignments, ifs, lets, whiles are being searched for recursively.
   */
  protected def checkAtomicProg(currProg : PExpr) : List[String] = currProg match {
    case ap : PAp => List(Prettyprint.xpp(ap) + " not supported as a program.")
    // Unlike the other messages, this one carries its own fixed prefix.
    case e : Expr => List("progStepGstepfMap: Expression " + Prettyprint.xpp(e) + " not supported as a program.")
    case _ : ReturnProg | _ : Annotated => List("No program labelling or return allowed in atomic program")
    // Both branches are required here, and the test and both branches must be ordinary. Messages
    // from nested branches are appended after this one.
    case If(bxp, prog1, prog2) =>
      val bxpcheck = if (bxp.exprp && prog1.progp && prog2.progp) Nil else List("If must have a normal test and normal programs")
      bxpcheck ::: checkAtomicProg(prog1) ::: checkAtomicProg(prog2)
    case Comp(prog1, prog2) => checkAtomicProg(prog1) ::: checkAtomicProg(prog2)
    case Por(prog1, prog2) => checkAtomicProg(prog1) ::: checkAtomicProg(prog2)
    // The body of a let and the right side of each of its bindings must be ordinary. Problems
    // nested in the body are appended after these messages.
    case Let(vdl, prog) =>
      val progcheck = if (!prog.progp) List("Let must have a normal program") else Nil
      val vdlcheck = vdl flatMap (vd => if (vd.vardeclp && !vd.term.exprp)
                                          List("Let assignment must be a normal expression") else Nil)
      progcheck ::: vdlcheck ::: checkAtomicProg(prog)
    case While(bxp, prog) =>
      val bxpcheck = if (bxp.exprp && prog.progp) Nil else List("While must have a normal test and a normal program")
      bxpcheck ::: checkAtomicProg(prog)
    case choose : Choose =>
      val prog1 = choose.prog
      val prog2 = choose.prog2
      val progcheck = if (!prog1.progp || !prog2.progp) List("Choose must have normal programs") else Nil
      progcheck ::: checkAtomicProg(prog1) ::: checkAtomicProg(prog2)
    // Produces one message for each ordinary assignment whose right side is not an expression. An
    // empty list is returned when all assignments pass.
    case Parasg1(asl) =>
      asl flatMap (asg => if (asg.asgp && !asg.term.exprp) List("Assignment must be a normal expression") else Nil)
    case Skip => Nil
    // Itl constructs, awaits, nested atomics, calls and abort are all rejected inside an atomic
    // body.
    case _ : Itlif0 | _ : Itlwhile | _ : Itlchoose | _ : Itllet | _ : Itlpor | _ : Await | _ : Atomic | _ : Call | Abort =>
      List("No Itl program, await, atomic, call or abort allowed in atomic program")
  }

  /**
   * Atomic step bodies must be a body composed with a final labelled return, or just that return.
   * Global step bodies are checked as a whole by checkAtomicProg.
   */
  def checkAtomicDeclProgs(atomicStepDecls : List[LabOpdecl], globalStepDecls : List[LabOpdecl]) = {

    val err1 : List[String] = atomicStepDecls flatMap (decl => decl.declprocdecl.prog match {
      case comp : Comp =>
        // comp_to_list flattens the composition. For "x := 1; y := 2; return l", the list is [x :=
        // 1, y := 2, return l]: only the first two are checked as atomic parts, and the last must
        // be a return with a label and no expression.
        val progs = comp.comp_to_list
        val progerr = progs.init flatMap (checkAtomicProg(_)) map (decl.declname + ": " + _)
        val allerr = if (progs.last.returnp && !progs.last.returnlabel.isEmpty && progs.last.returnexpr.isEmpty) progerr
        else (decl.declname + ": Atomic step must be either a composition with return as last element or a return") :: progerr
        // Messages in this branch get the procedure symbol name placed in front of the declaration
        // name prefix that was already added.
        allerr map (decl.declproc.procsym.name + ": " + _)
      case ReturnProg(retlabel,retexpr) =>
        if (!retlabel.isEmpty && retexpr.isEmpty) Nil
        else List(decl.declname + ": Atomic step return requires only a return label")
      case _ =>
        List(decl.declname + ": Atomic step program needs to be a composition with body and return or a return")
    })

    val err2 : List[String] = globalStepDecls flatMap (decl => {
      val errs = checkAtomicProg(decl.declprocdecl.prog)
      errs map (decl.declname + ": " + _)
    })

    val errs = err1 ::: err2
    if (!errs.isEmpty) throw Typeerror(errs)
  }

  /**
   * This check covers custom step actions, the variables bound by let and choose, and the callee
   * of each call. It walks each normal declaration body along with the list of variables currently
   * in scope.
   */
  def checkNormalDeclsCallAction(normalDecls : List[LabOpdecl], auxDecls : List[LabOpdecl], actionType : Type, definedVars : List[Xov],
                                 basePdecls : List[Procdecl]) = {
    val foundErrors = ArrayBuffer[String]()
    val checkedAuxDecls = ArrayBuffer[LabOpdecl]()

    def checkCallActionProg(currProg : PExpr, currLab : Option[String], dvars : List[Xov]) : Unit = currProg match {
      case ap: PAp => throw Typeerror("checkNormalDeclsCallAction: " + Prettyprint.xpp(ap) + " not supported as a program.")
      case e: Expr => throw Typeerror("checkNormalDeclsCallAction: Expression " + Prettyprint.xpp(e) + " not supported as a program.")
      // These leaves need no checks here. The bodies of atomics and the right sides of assignments
      // are not inspected by this walk.
      case Abort | Skip | _ : Atomic | _ : Parasg1 | _ : ReturnProg => ()
      // A custom action is not allowed on a por. Its type must be the action type itself, compared
      // by reference, and its free variables must all be in scope.
      case Annotated(Some(label),optaction,assl,Some(prog)) =>
        if (optaction.isDefined) {
          if (prog.porp || prog.itlporp) foundErrors += ("Label " + label + ": no custom action allowed at or / or*.")
          if (optaction.get.typ ne actionType) foundErrors += ("A special action expression defined at label " + label + " is not of type action: " + optaction.get)
          val illegalvars = detdifference_eq(optaction.get.free, dvars)
          if (!illegalvars.isEmpty) foundErrors += ("An action defined at label " + label + " contains undefined variables: " + Prettyprint.xpp(illegalvars))
        }
        checkCallActionProg(prog, Some(label), dvars)
      // An annotation without a label or without a program aborts the whole check immediately
      // instead of being collected as a message.
      case _ : Annotated => throw Typeerror("Illegal annotated program in checkNormalDeclsCallAction")
      // For a composition, if or por, both parts are visited through the generic prog1/prog2
      // accessors, and the current label is kept.
      case Comp(_, _) | AnyIf(_, _, _) | AnyPor(_, _) => checkCallActionProg(currProg.prog1, currLab, dvars)
                                                             checkCallActionProg(currProg.prog2, currLab, dvars)
      case AnyWhile(_, prog) => checkCallActionProg(prog, currLab, dvars)
      case Loop(_, prog) => checkCallActionProg(prog, currLab, dvars)
      // A let may not bind a variable that is already in scope. This covers state variables,
      // parameters and earlier let/choose variables. For example, with dvars [s, p], "let p = 1 in
      // ..." is reported. The body is then checked with the new variables added to the scope.
      case AnyLet(_, _) =>
        val vars = currProg.vdl map (_.vari)
        val illegalVars = detintersection_eq(vars, dvars)
        if (!illegalVars.isEmpty) foundErrors += ("The following variables are allocated by let at label " + currLab.getOrElse("-") + " either more than once or illegaly (state variable): " + Prettyprint.xpp(illegalVars))
        checkCallActionProg(currProg.prog, currLab, dvars ::: vars)
      // Variables bound by choose are in scope only in the first branch. The second branch is
      // checked with the outer scope.
      case AnyChoose(_, _, _, _) =>
        val illegalVars = detintersection_eq(currProg.choosevl, dvars)
        if (!illegalVars.isEmpty) foundErrors += ("The following variables are allocated by choose at label " + currLab.getOrElse("-") + " either more than once or illegaly (state variable): " + Prettyprint.xpp(illegalVars))
        checkCallActionProg(currProg.prog, currLab, dvars ::: currProg.choosevl)
        checkCallActionProg(currProg.prog2, currLab, dvars)
      // An auxiliary callee is entered only once across all declarations, so its body is checked
      // with the scope of its first caller. A callee that is neither auxiliary nor a base
      // procedure is reported.
      case Call(proc, apl) =>
        val auxDecl = auxDecls.find(decl => decl.declproc eq proc)
        val baseDecl = basePdecls.find(decl => decl.proc eq proc)
        if (!auxDecl.isEmpty && !checkedAuxDecls.contains(auxDecl.get)) {
          checkedAuxDecls += auxDecl.get
          checkCallActionProg(auxDecl.get.declprocdecl.prog, None, dvars)
        } else if (auxDecl.isEmpty && baseDecl.isEmpty) {
          foundErrors += ("Call at label " + currLab.getOrElse("-") + " with unknown procedure found: " + proc.procsym.name)
        }
      // Unsupported forms abort the check with a Typeerror instead of adding to the collected
      // messages.
      case _ : Labeled3 | _ : AnyPar | _ : When | _ : Await | _ : Bcall |
           _ : Exprprog | _ : Forall | _ : IntPar | Pblocked | _ : Throw0 | _ : TryCatch | _ : Pstar | _ : Precall |
      _ : ReturnAsg | _ : MatchProg =>
        throw Typeerror("Illegal program in checkNormalDeclsCallAction")
    }

    val allerrs = normalDecls flatMap (decl => {
      // Initially, the scope holds the defined variables plus the declaration's value parameters.
      checkCallActionProg(decl.declprocdecl.prog, None, definedVars ::: decl.declprocdecl.fpl.fvalueparams)
      val errs = foundErrors.map(decl.declname + ": " + _).toList
      foundErrors.clear()
      errs
    })

    if (!allerrs.isEmpty) throw Typeerror(allerrs)
  }

  /**
   * For every declaration, checkGhostProg starts outside any ghost branch. Messages are prefixed
   * with the declaration name and the buffer is cleared before the next declaration.
   */
  def checkGhostVarsUsage(decllist : List[LabOpdecl], ghostvars : List[Xov]) = {
    val foundErrors = ArrayBuffer[String]()

    /*
    Checks that ghost variables do not flow into assignments of non ghost variables, into the conditions of await, while, atomic,
    choose and loop, or into call parameters. An if whose test uses ghost variables opens a ghost branch, in which only ghost
    variables may be assigned and no await, while, atomic, let, choose, loop or call may occur.
     */
    def checkGhostProg(currProg : PExpr, ghostBranch : Boolean) : Unit = currProg match {
      case ap: PAp => throw Typeerror("checkGhostVarsUsage: " + Prettyprint.xpp(ap) + " not supported as a program.")
      case e: Expr => throw Typeerror("checkGhostVarsUsage: Expression " + Prettyprint.xpp(e) + " not supported as a program.")
      // Returns, abort and skip use no variables and always pass.
      case ReturnProg(_, _) | Abort | Skip =>
      case Annotated(Some(_), _, _, Some(prog)) =>
        checkGhostProg(prog, ghostBranch)
      case _ : Annotated =>
        throw Typeerror("Illegal annotated program in mkStepDataNormalProg")
      case Comp(_, _) | AnyPor(_, _) =>
        checkGhostProg(currProg.prog1, ghostBranch)
        checkGhostProg(currProg.prog2, ghostBranch)
      case Await(_) =>
        if (ghostBranch) foundErrors += "No await allowed in ghost branch."
        val illegal = detintersection_eq(currProg.simplebxp.free, ghostvars)
        if (!illegal.isEmpty) foundErrors += ("No ghost variables allowed in await condition: " + Prettyprint.xpp(illegal))
      case Parasg1(asgs) =>
        asgs foreach (asg => {
          // A ghost target may read anything. A non-ghost target is always rejected inside a ghost
          // branch, and is rejected anywhere if its right side reads ghost variables. With
          // ghostvars [g], "x := g + 1" is reported, but "g := x" passes.
          val illegalNonGhost = detintersection_eq(asg.free_assignterm, ghostvars)
          if (!ghostvars.contains(asg.vari) && ghostBranch) foundErrors += ("Illegal assignment of non ghost variable " + asg.vari + " in ghost branch.")
          if (!ghostvars.contains(asg.vari) && !illegalNonGhost.isEmpty) foundErrors += ("Assignment of non ghost variable " + asg.vari + " contains ghost variables: " + Prettyprint.xpp(illegalNonGhost))
        })
      case AnyWhile(_, _) =>
        if (ghostBranch) foundErrors += "No while/while* allowed in ghost branch."
        val illegal = detintersection_eq(currProg.bxp.toExpr.free, ghostvars)
        if (!illegal.isEmpty) foundErrors += ("No ghost variables allowed in while condition: " + Prettyprint.xpp(illegal))
        // The while itself has already been reported if it sits in a ghost branch. Its body is
        // checked as non-ghost, so the ghost flag does not extend into it. The same applies to
        // atomic, let, choose and loop below.
        checkGhostProg(currProg.prog, false)
      case Atomic(_, _, _) =>
        if (ghostBranch) foundErrors += "No atomic allowed in ghost branch."
        val illegal = detintersection_eq(currProg.simplebxp.free, ghostvars)
        if (!illegal.isEmpty) foundErrors += ("No ghost variables allowed in atomic condition: " + Prettyprint.xpp(illegal))
        checkGhostProg(currProg.prog, false)
      // Once set, the ghost flag stays set: a ghost test, or an enclosing ghost branch, makes both
      // branches ghost. For example, "if g > 0 then x := 1" reports the assignment to x.
      case AnyIf(_, _, _) =>
        val ghostBxp = detintersection_eq(currProg.bxp.toExpr.free, ghostvars)
        val ghost = ghostBranch || !ghostBxp.isEmpty
        checkGhostProg(currProg.prog1, ghost)
        checkGhostProg(currProg.prog2, ghost)
      case AnyLet(_, _) =>
        if (ghostBranch) foundErrors += "No let/let* allowed in ghost branch."
        currProg.vdl foreach (vd => {
          val illegal = detintersection_eq(vd.term.toExpr.free, ghostvars)
          if (!illegal.isEmpty) foundErrors += ("Assignment of let variable " + vd.vari + " contains ghost variables: " + Prettyprint.xpp(illegal))
        })
        checkGhostProg(currProg.prog, false)
      case AnyChoose(_, _, _, _) =>
        if (ghostBranch) foundErrors += "No choose/choose* allowed in ghost branch."
        val illegal = detintersection_eq(currProg.simplebxp.free, ghostvars)
        if (!illegal.isEmpty) foundErrors += ("No ghost variables allowed in choose condition: " + Prettyprint.xpp(illegal))
        checkGhostProg(currProg.prog, false)
        checkGhostProg(currProg.prog2, false)
      case Loop(_, _) =>
        if (ghostBranch) foundErrors += "No loop allowed in ghost branch."
        val illegal = detintersection_eq(currProg.cxp.free, ghostvars)
        if (!illegal.isEmpty) foundErrors += ("No ghost variables allowed in loop condition: " + Prettyprint.xpp(illegal))
        checkGhostProg(currProg.prog, false)
      case Call(_, _) =>
        if (ghostBranch) foundErrors += "No call allowed in ghost branch."
        // Free variables are gathered from all actual parameters, value and reference alike.
        val illegal = detintersection_eq(currProg.apl.allparams flatMap (_.toExpr.free), ghostvars)
        if (!illegal.isEmpty) foundErrors += ("No ghost variables allowed in call: " + Prettyprint.xpp(illegal))
      case _ : AnyPar | _ : Bcall | _ : Exprprog | _ : Forall | _ : IntPar | Pblocked | _ : Throw0 | _ : TryCatch | _ : Pstar |
           _ : Labeled3 | _ : Precall | _ : ReturnAsg | _ : When | _ : MatchProg =>
        throw Typeerror("Illegal program in mkStepDataNormalProg")
    }

    val allerrs = decllist flatMap (decl => {
      checkGhostProg(decl.declprocdecl.prog, false)
      val errs = foundErrors.map(decl.declname + ": " + _).toList
      foundErrors.clear()
      errs
    })

    if (!allerrs.isEmpty) throw Typeerror(allerrs)
  }

  def checkAutomatonSpecDecls(decllist : List[LabOpdecl], statevars : List[Xov], globalvars : List[Xov],
                              internalLabels : List[String], externalLabels : List[String]) = {
    // Normal and atomic declarations must carry a label, while auxiliary and global declarations
    // must not. Other kinds are not constrained here.
    val err1 = decllist flatMap (decl => decl.labdecltype match {
      case NormalLabOperation | AtomicLabOperation if decl.optlabel.isEmpty => List(decl.declname + ": Declaration has no label although a label is required")
      case AuxiliaryLabOperation | GlobalLabOperation if !decl.optlabel.isEmpty => List(decl.declname + ": Declaration has a label although no label is allowed")
      case _ => Nil
    })

    // Reference parameters of non-auxiliary declarations must be state variables. Auxiliary
    // declarations are exempt from this rule.
    val err2 = decllist flatMap (decl => {
      val fpl = decl.declprocdecl.fpl
      val refButNoStateXov = detdifference_eq(fpl.fvarparams, statevars)
      //pcf and lsf are not reported as reference parameters of global declarations
      val refButNoStateXov0 = if (decl.labdecltype eq GlobalLabOperation) {
        refButNoStateXov.filterNot(x => x.xovsym.name == "pcf" || x.xovsym.name == "lsf")
      } else refButNoStateXov
      if (!refButNoStateXov0.isEmpty && decl.labdecltype != AuxiliaryLabOperation)
        List(decl.declname + ": Declaration has reference parameters, which aren't state variables: " + Prettyprint.xpp(refButNoStateXov0))
      else Nil
    })

    // Variables allocated by let or choose may not reuse state variable names in non-global
    // declarations, or global variable names in global declarations.
    val allocatedStateVars = detintersection_eq(allocatedVarsDecls(decllist.filterNot(_.labdecltype eq GlobalLabOperation)), statevars)
    val illegalstatevars = allocatedStateVars ::: detintersection_eq(allocatedVarsDecls(decllist.filter(_.labdecltype eq GlobalLabOperation)), globalvars)
    val err3a = if (!illegalstatevars.isEmpty) List("Statevars must not be allocated by 'choose' or 'let'; found: " + Prettyprint.xpp(illegalstatevars)) else Nil

    // The assertion check forms next-state names by appending '0' to state variable names, so
    // names already ending in '0' or '1' are reported.
    val illegalstatevars0 = statevars.filter(x => List('0', '1').contains(x.xovsym.name.last))
    val err3b = if (!illegalstatevars0.isEmpty) List("Statevars should not end with '0' or '1'; found: " + Prettyprint.xpp(illegalstatevars0))
                else Nil

    val commonLabels = detintersection(internalLabels, externalLabels)
    val err4a = if (!commonLabels.isEmpty) List("Internal and external labels must be disjoint; common labels: " + Prettyprint.xpp(commonLabels))
                else Nil

    // Only ASCII letters and digits are allowed, so a label such as "l_1" is reported. Internal
    // labels are passed through removeInlining before this test.
    val allowedChars = ('a' to 'z') ++ ('A' to 'Z') ++ ('0' to '9')
    val illegalLabels = (externalLabels ::: removeInlining(internalLabels)).filterNot(_.forall(allowedChars.contains(_)))
    val err4b = if (!illegalLabels.isEmpty) List("Labels should only consist of letters or digits; illegal labels: " + Prettyprint.xpp(illegalLabels))
    else Nil

    // Auxiliary declarations may not have contracts. For all others, the precondition type must be
    // the boolean type itself, compared by reference.
    val contractDecls = decllist.filter(_.contract.nonEmpty)
    val auxContractDecls = contractDecls.filter(_.labdecltype eq AuxiliaryLabOperation)
    val err5a = if (!auxContractDecls.isEmpty) List("The following auxiliary declarations have contracts: " + Prettyprint.xpp(auxContractDecls map (_.declname)))
                else Nil
    val nonFormulaPreconditions = contractDecls.filter(_.contract.get.pre.typ ne bool_type)
    val err5b = if (!nonFormulaPreconditions.isEmpty) List("The following declarations contain preconditions, which are not formulas: " + Prettyprint.xpp(nonFormulaPreconditions map (_.declname)))
                else Nil
    // Precondition variables must come from the state variables, or from the global variables for
    // global declarations, plus the value parameters. pcf and lsf are ignored for global
    // declarations, matching the rule for reference parameters above.
    val illegalVarsPreconditions = contractDecls.map(decl => {
      val prefree0 = decl.contract.get.pre.free
      val prefree = if (decl.labdecltype eq GlobalLabOperation) {
        prefree0.filterNot(x => x.xovsym.name == "pcf" || x.xovsym.name == "lsf")
      } else prefree0
      val allowedVars = (if (decl.labdecltype eq GlobalLabOperation) globalvars else statevars) ::: decl.declprocdecl.fpl.fvalueparams
      (decl.declname,detdifference_eq(prefree,allowedVars))
    }).filter(!_._2.isEmpty)
    val err5c = if (!illegalVarsPreconditions.isEmpty) illegalVarsPreconditions.map(ill => ill._1 + ": Declaration contains non state variables in its precondition: " + Prettyprint.xpp(ill._2))
                else Nil

    // All groups of messages are combined into one Typeerror, in the fixed order shown.
    val allerr = err1 ::: err2 ::: err3a ::: err3b ::: err4a ::: err4b ::: err5a ::: err5b ::: err5c
    if (!allerr.isEmpty) throw Typeerror(allerr)
  }

  /**
   * assertionByLabel maps each label to its assertion and the variables that assertion may use.
   * Each labelled invariant pairs a list of label ranges with a formula.
   */
  def checkAutomatonSpecAssertions(allLabels : List[String], statevars : List[Xov], assertionByLabel : Map[String, (Expr, List[Xov])],
                                   labinvariants : List[(List[LabelRange], Expr)], optrely : Option[Expr]) = {

    val nonFormulaAssertions = assertionByLabel.filter(asbylab => asbylab._2._1.typ ne bool_type)
    val err1a = if (!nonFormulaAssertions.isEmpty) List("The following assertions are not formulas: " + Prettyprint.xpp(nonFormulaAssertions map (asbylab => asbylab._1 + ": " + asbylab._2)))
                else Nil
    // An assertion is reported when it has free variables outside its own allowed variable list.
    val illegalVarsAssertions = assertionByLabel.filter(asbylab => !detdifference_eq(asbylab._2._1.free,asbylab._2._2).isEmpty)
    val err1b = if (!illegalVarsAssertions.isEmpty) List("The following assertions use illegal variables: " + Prettyprint.xpp(illegalVarsAssertions map (asbylab => asbylab._1 + ": " + detdifference_eq(asbylab._2._1.free,asbylab._2._2))))
                else Nil

    val nonFormulaLabInvs = labinvariants.filter(labin => labin._2.typ ne bool_type)
    val err2a = if (!nonFormulaLabInvs.isEmpty) List("The following labelled invariants are not formulas: " + Prettyprint.xpp(nonFormulaLabInvs map (labin => labin._1.toString + ": " + labin._2)))
                else Nil
    // A range that matches none of the labels is reported. Ranges with equal endpoints are listed
    // as illegal single labels, and all others as unmatched ranges.
    val err2b = labinvariants flatMap (labin => {
      val illegalLabrangs = labin._1.filter(_.matchedlabels(allLabels).isEmpty)
      val (illegalLabs, illegalRangs) = illegalLabrangs.partition(lr => lr.fromlabel == lr.tolabel)
      (if (!illegalLabs.isEmpty) List("Illegal labels found for labelled invariant: " + Prettyprint.xpp(labin._1) + " illegal: " + Prettyprint.xpp(illegalLabs))
       else Nil) :::
      (if (!illegalRangs.isEmpty) List("Unmatched ranges found for labelled invariant: " + Prettyprint.xpp(labin._1) + " unmatched: " + Prettyprint.xpp(illegalRangs))
       else Nil)
    })
    // A label without an assertion contributes an empty list. That empties the intersection and
    // leaves only the state variables allowed.
    val err2c = labinvariants flatMap (labin => {
      val allowedVars = labin._1 flatMap (lr => {
        lr.matchedlabels(allLabels) map (assertionByLabel.getOrElse(_, (null, Nil))._2)
      })

      // The allowed variables are the intersection across all matched labels, plus the state
      // variables. For example, if l1 allows [a, b] and l2 allows [b], an invariant over l1..l2
      // may use b and the state variables.
      val allowedVars0 = if (!allowedVars.isEmpty) allowedVars.tail.foldLeft(allowedVars.head)(detintersection_eq(_,_)) ::: statevars
                         else statevars

      val illegalVars = detdifference_eq(labin._2.free, allowedVars0)
      if (!illegalVars.isEmpty) List("Labelled Invariant with labels " + Prettyprint.xpp(labin._1) + " uses illegal variables: " + Prettyprint.xpp(illegalVars))
      else Nil
    })

    val err3a = if (!optrely.isEmpty && (optrely.get.typ ne bool_type)) List("The rely condition is not a formula: " + optrely.get)
                else Nil
    // Every state variable except the first gets a next-state copy, named with an appended '0' and
    // keeping its type and flexibility. With statevars [t, x, y], the rely may use t, x, y, x0 and
    // y0.
    val primedstatevars = statevars.tail map (x => OpXovConstrs.mkcachedxov(Symbol(x.xovsym.name + "0"),x.typ,x.flexiblep))
    val xrelyvars = if (optrely.isEmpty) Nil else detdifference_eq(optrely.get.free, statevars ::: primedstatevars)
    val err3b = if (!xrelyvars.isEmpty) List("The rely condition should use state variables (with added 0 for the next state) or the thread id, but uses: " + Prettyprint.xpp(xrelyvars))
                else Nil
    val allerr = err1a ::: err1b ::: err2a ::: err2b ::: err2c ::: err3a ::: err3b

    // All assertion, invariant and rely messages are reported together in one Typeerror.
    if (!allerr.isEmpty) throw Typeerror(allerr)

  }

}
