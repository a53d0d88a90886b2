/*
 * Splits each operation of a data ASM into atoms, each an AffectedStatement holding a label,
 * precondition and the sequential composition of the steps that touch the affected part of the
 * global state. getAffectedStatements walks the procedure body recursively and carries along a
 * prefix of programs that belong to the current atom. At interleaving points the prefix is closed
 * into at most one statement, and the following code starts a new atom with an empty prefix and a
 * true precondition. With BuildExtendedAtoms, right-moving lets, conditions and atomic blocks stay
 * in the current atom instead of closing it.
 */
package kiv.dataasm.reductions

import scala.language.postfixOps

import kiv.dataasm.{Calls, Utils}
import kiv.expr._
import kiv.prog._
import kiv.signature._
import kiv.signature.DefNewSig.new_xov_list
import kiv.expr.ExprConstrs.mkex
import kiv.printer.Prettyprint._
import kiv.prog.ProgConstrs.{mkif, mkparasg1}
import kiv.prog.ProgFct.mk_comp
import kiv.spec.{DataASMSpec7, LabelAssertions2}
import kiv.util.{Typeerror, Usererror}
import kiv.util.ScalaExtensions._
import kiv.util.Primitive._

/**
 * One atom: the optional label that starts it, the enclosing procedure, the precondition assumed
 * at its start, the thread id term of the operation and the composed program of its affected
 * steps.
 */
case class AffectedStatement(optlabel: Option[String], proc: Proc, pre: Expr, thread: Option[Expr], prog: Prog) {
  /**
   * Read and write sets start as null and stay null until assigned, so users must set them before
   * reading.
   */
  var read : Set[Xov] = null
  var write : Set[Xov] = null
}

/**
 * Options that change how atoms are cut; only BuildExtendedAtoms exists.
 */
sealed abstract class DataASMAtomsOption
case object BuildExtendedAtoms extends DataASMAtomsOption {
  def BuildExtendedAtoms = this
}

//////////////////////////////////////////////////////////////////
// Construct atomic blocks for a given data asm
//////////////////////////////////////////////////////////////////

case class Atoms(dataasm: DataASMSpec7,
                      threadid: Xov,
                      subspecdecls: Map[Proc, Procdecl],
                      annotations: List[LabelAssertions2],
                      affectedVars: List[Xov],
                      options: List[DataASMAtomsOption]) {

  /**
   * When set, right-moving Let declarations, If conditions and Atomic blocks inside a Comp are
   * merged into the current atom instead of ending it.
   */
  val extendedAtoms = options.contains(BuildExtendedAtoms)

  val fullstate = dataasm.globalFullStateWithoutTid
  /**
   * Only global state variables named in affectedVars count; a step whose variables are disjoint
   * from this list is left out of atom bodies.
   */
  val affectedState : List[Xov] = fullstate intersect affectedVars

  /**
   * Returns the atoms of one operation, in the order detunion combines them, starting from the
   * operation's declared precondition.
   */
  def getAffectedStatements(decl: Opdeclaration0) : List[AffectedStatement] = {
    val proc = decl.declproc
    val prog = decl.declprocdecl.prog
    val precondition = decl.pre
    val thread = decl.decltype.threadId

    // Closes an atom; an empty prefix produces no statement at all, so steps that touch no
    // affected state leave no trace.
    def mkAffectedStmt(lbl : Option[String], pre : Expr, progs : List[Prog]) : List[AffectedStatement] =
      if (progs.isEmpty)
        Nil
      else
        List(AffectedStatement(lbl, proc, pre, thread, mk_comp(progs)))

    /**
     *
     * @return Pair of the list of affected statements and the final label (or None if no label)
     */
    def affectedStmtsProg(optLabel: Option[String], prefixProgs: List[Prog], prog: PExpr, precondition : Expr = GlobalSig.true_op, atomicityInference : AtomicityInference) : (List[AffectedStatement], Option[String]) = {
      // recursion with the current atomicity inference
      def rec(_optLabel: Option[String], _prefixProgs: List[Prog], _prog: PExpr, _precondition : Expr) : (List[AffectedStatement], Option[String]) =
        // Same as the outer call but keeps the caller's ownership information; cases that
        // introduce local variables call affectedStmtsProg directly with an extended inference
        // instead.
        affectedStmtsProg(_optLabel, _prefixProgs, _prog, _precondition, atomicityInference)

      // Each case either appends to prefixProgs and continues the current atom, or closes it with
      // mkAffectedStmt and recurses with None, Nil and true for the next atom. The second result
      // is the label at which control ends, used by the caller to name the following atom.
      prog match {
        // Skip ends the atom with whatever prefix has been collected.
        case Skip =>
          (mkAffectedStmt(optLabel, precondition, prefixProgs), None)
        // An aborting path yields no atom, dropping the prefix collected so far.
        case Abort =>
          (Nil, None)
        case parasg: Parasg1 => {
          val affectedProgs =
            // Example: with affectedState = [x], the step y := 1 is dropped while x := y appends
            // and closes an atom containing it.
            if (disjoint_eq(parasg.vars, affectedState))
              prefixProgs
            else
              prefixProgs :+ parasg
          (mkAffectedStmt(optLabel, precondition, affectedProgs), None)
        }
        // Only establish and assume assertions contribute to the precondition; other assertion
        // kinds are ignored.
        case Annotated(optlbl, _, assertionlist, optProg) =>
          val assertionPreconds = for {
            a <- assertionlist
            if (a.establishassertp || a.assumeassertp)
          } yield a.cutfma
          // Assertions mentioning a variable already assigned in the prefix are dropped, because
          // they describe a state after the atom started, not its initial state.
          val validAssertionPreconds = filterValidPreconds(assertionPreconds, prefixProgs)
          val newprecond = mk_simp_t_f_con(precondition :: validAssertionPreconds)

          // An outer label wins, so an atom is named after the first label encountered since it
          // opened.
          val newLbl : Option[String] = if (optLabel.isDefined) optLabel else optlbl
          optProg match {
            // An annotation without a body ends here, and its label is passed up so the next
            // statement starts an atom named by it.
            case None => (mkAffectedStmt(newLbl, newprecond, prefixProgs), optlbl)
            case Some(prg) => rec(newLbl, prefixProgs, prg, newprecond)
          }
        // Labels carry no inline assertions; their assertions come from the annotation list for
        // this spec, label and procedure.
        case Labeled3(label, _, _, _, optProg) =>
          val assertionPreconds = for {
            a <- getMatchingAssertions(label, proc)
            if (a.establishassertp || a.assumeassertp)
          } yield a.cutfma
          val validAssertionPreconds = filterValidPreconds(assertionPreconds, prefixProgs)
          val newprecond = mk_simp_t_f_con(precondition :: validAssertionPreconds)

          val newLbl : Option[String] = if (optLabel.isDefined) optLabel else Some(label)
          optProg match {
            case None => (mkAffectedStmt(newLbl, newprecond, prefixProgs), Some(label))
            case Some(prg) => rec(newLbl, prefixProgs, prg, newprecond)
          }
        // A Let declares local variables that the inference treats as owned by the thread inside
        // its body.
        case Let(vl, prg) => {
          val vardecls = vl.filterType[Vardecl]
          lazy val vardeclAsg = Parasg1(vardecls map (v => Asg(v.vari, v.term)))

          val extAtomicityInference = atomicityInference.withLocalVariableOwnership(vl map (_.vari))
          // All declared variables must move right for the declaration to stay in the current
          // atom.
          val vlInSameAtom = extendedAtoms && movesRight(vl, atomicityInference)

          if(vlInSameAtom) {
            // We can continue adding the program to the same atom
            affectedStmtsProg(optLabel, prefixProgs :+ vardeclAsg , prg, precondition, extAtomicityInference)
          } else {
            // The initialising terms decide whether the declaration is recorded; if none read
            // affected state, the atom closes without it.
            val freevars = vardecls flatMap (_.termAsExpr.free)
            val affectedLetProgs = if (disjoint_eq(freevars, affectedState))
              prefixProgs
            else
              prefixProgs :+ vardeclAsg

            // In the current atom, we declare the variables
            val letAs = mkAffectedStmt(optLabel, precondition, affectedLetProgs)

            // In the next atom, we execute the rest of the let program: we must not add prefix programs of the current atom
            val (recAs, recFinLbl) = affectedStmtsProg(None, Nil, prg, GlobalSig.true_op, extAtomicityInference)
            (detunion(letAs, recAs), recFinLbl)
          }
        }
        // Interleaved lets never split an atom: the declaration is appended if it reads affected
        // state and the body continues in the same atom.
        case Itllet(vl, prg) => {
          val vardecls = vl.filterType[Vardecl]
          lazy val vardeclAsg = Parasg1(vardecls map (v => Asg(v.vari, v.term)))

          val freevars = vardecls flatMap (_.termAsExpr.free)
          val newPrefixProgs = if (disjoint_eq(freevars, affectedState))
            prefixProgs
          else
            prefixProgs :+ vardeclAsg

          val extAtomicityInference = atomicityInference.withLocalVariableOwnership(vl map (_.vari))
          affectedStmtsProg(optLabel, newPrefixProgs, prg, precondition, extAtomicityInference)
        }
        // A nondeterministic choice is an interleaving point: the prefix is closed first and each
        // branch starts its own atom.
        case Por(prg1,prg2) =>
          val porAs = mkAffectedStmt(optLabel, precondition, prefixProgs)
          val (rec1As, rec1FinLbl) = rec(None, Nil, prg1, GlobalSig.true_op)
          val (rec2As, rec2FinLbl) = rec(None, Nil, prg2, GlobalSig.true_op)
          // A final label survives only if both branches end at the same one; otherwise the next
          // atom is unlabeled.
          val finLbl = if (rec1FinLbl == rec2FinLbl) rec1FinLbl else None
          (detunion(porAs, detunion(rec1As, rec2As)), finLbl)
        // The interleaved choice keeps both branches in the current atom, each getting its own
        // copy of prefix and precondition.
        case Itlpor(prg1, prg2) =>
          val (rec1As, rec1FinLbl) = rec(optLabel, prefixProgs, prg1, precondition)
          val (rec2As, rec2FinLbl) = rec(optLabel, prefixProgs, prg2, precondition)
          val finLbl = if (rec1FinLbl == rec2FinLbl) rec1FinLbl else None
          (detunion(rec1As, rec2As), finLbl)
        case If(bxp, alpha, beta) => {
          if(!bxp.exprp) throw Typeerror(xformat("Invalid If in getAffectedStatements: bxp ~A is no Expr.", bxp))
          val simpleBxp = bxp.toExpr
          // Only with extended atoms and a right-moving condition can the branch decision join the
          // current atom.
          val conditionInSameAtom = extendedAtoms && movesRight(simpleBxp, atomicityInference)

          if (conditionInSameAtom) {
            // Each branch gets a guard that aborts unless its condition holds, so the then atom
            // assumes bxp and the else atom assumes its negation.
            val conditionThenProg = mkConditionPrefixProg(simpleBxp)
            val (thenAs, thenFinLbl) = rec(optLabel, prefixProgs :+ conditionThenProg, alpha, precondition)
            val conditionElseProg = mkConditionPrefixProg(simpleBxp.negate)
            val (elseAs, elseFinLbl) = rec(optLabel, prefixProgs :+ conditionElseProg, beta, precondition)

            val finlabel = if (thenFinLbl == elseFinLbl) thenFinLbl else None
            (detunion(thenAs, elseAs), finlabel)
          } else {
            // Otherwise the condition is recorded as an assignment to a fresh boolean, keeping the
            // read of affected state in the closing atom.
            lazy val bv0 = freshBv(prefixProgs)
            lazy val bxpAsg = Parasg1(List(Asg(bv0, simpleBxp)))
            val affectedIfProgs = if (disjoint_eq(simpleBxp.free, affectedState))
              prefixProgs
            else
              prefixProgs :+ bxpAsg

            val ifAs = mkAffectedStmt(optLabel, precondition, affectedIfProgs)
            // Branches start fresh atoms, and their final labels are discarded, so the code after
            // the If begins unlabeled.
            val (thenAs, _) = rec(None, Nil, alpha, GlobalSig.true_op)
            val (elseAs, _) = rec(None, Nil, beta, GlobalSig.true_op)
            (detunion(ifAs, detunion(thenAs, elseAs)), None)
          }
        }
        // Interleaved conditionals always stay in the same atom, splitting the prefix into a
        // guarded then copy and a guarded else copy.
        case Itlif(bxp, alpha, beta) => {
          if(!bxp.exprp) throw Typeerror(xformat("Invalid Itlif in getAffectedStatements: bxp ~A is no Expr.", bxp))
          val simpleBxp = bxp.toExpr
          val conditionThenProg = mkConditionPrefixProg(simpleBxp)
          val (thenAs, thenFinLbl) = rec(optLabel, prefixProgs :+ conditionThenProg, alpha, precondition)

          val conditionElseProg = mkConditionPrefixProg(simpleBxp.negate)
          val (elseAs, elseFinLbl) = rec(optLabel, prefixProgs :+ conditionElseProg, beta, precondition)

          val finlabel = if (thenFinLbl == elseFinLbl) thenFinLbl else None
          (detunion(thenAs, elseAs), finlabel)
        }
        // With an aborting else branch the choice reduces to a choice assignment of v under bxp,
        // recorded in the closing atom if bxp reads affected state.
        case Choose(List(v), bxp, alpha, Abort) => {
           lazy val casg=Parasg1(List(Casg(v,Lambda(List(v),bxp))))
           val affectedChooseProgs = if (disjoint_eq(bxp.free, affectedState))
             prefixProgs
           else
             prefixProgs :+ casg

           val chooseAs = mkAffectedStmt(optLabel, precondition, affectedChooseProgs)
           val extAtomicityInference = atomicityInference.withLocalVariableOwnership(List(v))
           val (prgAs, finlabel) = affectedStmtsProg(None, Nil, alpha, GlobalSig.true_op, extAtomicityInference)
           (detunion(chooseAs, prgAs), finlabel)
        }
        // General choose: variables are renamed to fresh ones before being recorded, so the
        // recorded choice cannot clash with names used in the body.
        case Choose(vl, bxp, alpha, beta) => {
          val someChooseProg = if (disjoint_eq(bxp.free, affectedState))
            prefixProgs
          else {
            // forbVars excludes global state and every variable of every declared procedure from
            // the fresh names.
            val vl0=new_xov_list(vl,forbVars,forbVars,true)
            val bxp0=bxp.subst(vl,vl0,true,false)

            val prog =
            // One variable becomes a plain choice assignment; several become a Choose that copies
            // the witnesses into a second fresh list and sets a fresh boolean to true, or to false
            // if no witness exists.
            if(vl.tail.isEmpty) {
              val casg=Casg(vl0.head,Lambda(List(vl0.head),bxp0))
              Parasg1(List(casg))
            } else {
                val newvl=new_xov_list(vl,forbVars++vl0,forbVars++vl0,true)
                val bv0=freshBv(prefixProgs)
                Choose(vl0, bxp0,
                       mkparasg1(newvl:::List(bv0), vl0:::List(GlobalSig.true_op)),
                       mkparasg1(List(bv0), List(GlobalSig.false_op)))
            }
            prefixProgs :+ prog
          }

          val chooseAs = mkAffectedStmt(optLabel, precondition, someChooseProg)
          val extAtomicityInference = atomicityInference.withLocalVariableOwnership(vl)
          val (someAs, someFinLbl) = affectedStmtsProg(None, Nil, alpha, GlobalSig.true_op, extAtomicityInference)
          // The ifnone branch gets no ownership for vl, since no values were chosen there.
          val (ifnoneAs, ifnoneFinLbl) = rec(None, Nil, beta, GlobalSig.true_op)
          val finLbl = if(someFinLbl == ifnoneFinLbl) someFinLbl else None
          (detunion(chooseAs, detunion(someAs, ifnoneAs)), finLbl)
        }
        // Interleaved single-variable choose with abort appends the choice assignment and
        // continues the atom, with v now owned.
        case Itlchoose(List(v), bxp, alpha, Abort) => {
          val casg=Parasg1(List(Casg(v,Lambda(List(v),bxp))))
          val extAtomicityInference = atomicityInference.withLocalVariableOwnership(List(v))
          affectedStmtsProg(optLabel, prefixProgs :+ casg, alpha, precondition, extAtomicityInference)
        }
        case Itlchoose(vl, bxp, alpha, beta) => {
          val vl0=new_xov_list(vl,forbVars,forbVars,true)
          val bxp0=bxp.subst(vl,vl0,true,false)

          // The some branch chooses into fresh names and copies them back into vl, aborting if no
          // witness exists.
          val someChooseProg = Choose(vl0, bxp0, mkparasg1(vl, vl0), Abort)
          // The ifnone branch aborts when a witness exists, so that copy of the prefix assumes
          // none does.
          val ifnoneChooseProg = If0(mkex(vl0,bxp0), Abort, None)

          val extAtomicityInference = atomicityInference.withLocalVariableOwnership(vl)
          val (someAs, someFinLbl) = affectedStmtsProg(optLabel, prefixProgs :+ someChooseProg, alpha, precondition, extAtomicityInference)
          val (ifnoneAs, ifnoneFinLbl) = rec(optLabel, prefixProgs :+ ifnoneChooseProg, beta, precondition)
          val finlabel = if(someFinLbl == ifnoneFinLbl) someFinLbl else None
          (detunion(someAs, ifnoneAs), finlabel)
        }
        // Calls are classified by whether any argument mentions affected state.
        case c@Call(_, apl) => {
          val freevars = apl.allparamsAsExprs flatMap (_ free) distinct
          val affectsCall = !disjoint_eq(freevars, affectedState)

          if (!affectsCall) {
            (mkAffectedStmt(optLabel, precondition, prefixProgs), None)
          } else if (calls.isCallInsideMachine(c.proc)) {
            // Calls inside the machine act only through their state parameters, so the remaining
            // parameters must be free of affected variables or a Typeerror is raised.
            val (nonstateApl, _) = calls.splitParameters(c)

            val freenonestateVars = nonstateApl.allparamsAsExprs flatMap (_ free) distinct
            val affectedParams = freenonestateVars intersect affectedState
            if(affectedParams.nonEmpty) throw Typeerror(xformat("Invalid Call ~A in getAffectedStatements: parameters are affected by variables ~A.", prog, affectedParams))

            (mkAffectedStmt(optLabel, precondition, prefixProgs), None)
          } else {
            // Calls to subspec procedures are handled through their declarations in subspecdecls.
            subspecdecls.get(c.proc) match {
              // A single-step procedure is kept whole as the last step of the atom.
              case Some(decl) if Utils.isSinglestep(decl.prog) =>
                (mkAffectedStmt(optLabel, precondition, prefixProgs :+ c), None)
              // Inlining requires every argument to be a variable, because formal parameters are
              // replaced by the actual ones in the body.
              case Some(decl) if apl.allparams.forall(_.xovp) =>
                // Close the current atom and continue with the inlined body
                val sameStepAs = mkAffectedStmt(optLabel, precondition, prefixProgs)

                // The body replaces the call, and its atoms and final label become those of the
                // call.
                val body = decl.prog.repl(decl.fpl.allparams, c.apl.allparams.map(_.asInstanceOf[Xov]), true)
                val (bodyAs, bodyFinLbl) = rec(None, Nil, body, GlobalSig.true_op)

                (detunion(sameStepAs, bodyAs), bodyFinLbl)
              // Expressions as arguments cannot be substituted, so they raise a Usererror naming
              // them.
              case Some(decl) =>
                val nonvars = apl.allparams.filterNot(_.xovp)
                throw Usererror(xformat("Invalid Call ~A in getAffectedStatements: Apl contains non-variables ~A.", c, nonvars))
              // A call outside the machine without a declaration cannot be inlined and is
              // rejected.
              case None =>
                throw Usererror(xformat("Invalid Call ~A in getAffectedStatements: can not call procedure ~A without a declaration.", c, c.proc))
            }
          }
        }
        // A while loop closes the current atom; each test of the condition and the body form
        // separate atoms.
        case While(bxp, body) => {
          val sameStepAs = mkAffectedStmt(optLabel, precondition, prefixProgs)

          if (!bxp.exprp) throw Typeerror(xformat("Invalid While in getAffectedStatements: bxp ~A is no Expr.", bxp))
          val simpleBxp = bxp.toExpr
          // If the condition reads affected state, an unlabeled atom evaluates it into a fresh
          // boolean with precondition true.
          val whileBxpAs =
            if(disjoint_eq(simpleBxp.free, affectedState))
              Nil
            else {
              val bv0 = freshBv(Nil)
              val asg = Asg(bv0, simpleBxp)
              mkAffectedStmt(None, GlobalSig.true_op, List(Parasg1(List(asg))))
            }

          val (bodyAs, bodyFinLbl) = rec(None, Nil, body, GlobalSig.true_op)
          (detunion(sameStepAs, detunion(whileBxpAs, bodyAs)), None)
        }
        // Interleaved loops close the atom before the loop; the body atoms start with a guard that
        // the condition holds.
        case Itlwhile(bxp, body) =>
          val sameStepAs = mkAffectedStmt(optLabel, precondition, prefixProgs)

          if (!bxp.exprp) throw Typeerror(xformat("Invalid Itlwhile in getAffectedStatements: bxp ~A is no Expr.", bxp))
          val simpleBxp = bxp.toExpr
          val conditionProg = mkConditionPrefixProg(simpleBxp)
          val (bodyAs, bodyFinLbl) = rec(None, List(conditionProg), body, GlobalSig.true_op)
          (detunion(sameStepAs, bodyAs), None)
        // An atomic block touching no affected state is dropped; otherwise it becomes the last
        // step of the atom.
        case atomic@Atomic(_, bxp, prg) =>
          if (disjoint_eq(bxp.free ++ prg.vars, affectedState))
            (mkAffectedStmt(optLabel, precondition, prefixProgs), None)
          else {
            // Assertions at the leading statement of the block add to the precondition when the
            // prefix leaves their variables unchanged.
            val atomicPreconds = getAtomicPrecondition(prg, annotations, dataasmspecname, proc)
            val validAtomicPreconds = filterValidPreconds(atomicPreconds, prefixProgs)
            val newprecond = mk_simp_t_f_con(precondition :: validAtomicPreconds)
            (mkAffectedStmt(optLabel, newprecond, prefixProgs :+ atomic), None)
          }
        // Compositions are flattened so leading annotations, labels, loops and atomic blocks can
        // be handled with the statements after them.
        case Comp(_, _) =>
          prog.flatten_comp match {
            // A leading annotation merges into the current atom and the rest continues in it under
            // the strengthened precondition.
            case Annotated(optlbl, _, assertionlist, optProg) :: rest =>
              val assertionPreconds = for {
                a <- assertionlist
                if (a.establishassertp || a.assumeassertp)
              } yield a.cutfma
              val validAssertionPreconds = filterValidPreconds(assertionPreconds, prefixProgs)
              val newprecond = mk_simp_t_f_con(precondition :: validAssertionPreconds)

              val newLbl: Option[String] = if (optLabel.isDefined) optLabel else optlbl
              rec(newLbl, prefixProgs, mk_comp(optProg.toList ::: rest), newprecond)
            case Labeled3(label, proc, _, _, optProg) :: rest =>
              val assertionPreconds = for {
                a <- getMatchingAssertions(label, proc)
                if (a.establishassertp || a.assumeassertp)
              } yield a.cutfma
              val validAssertionPreconds = filterValidPreconds(assertionPreconds, prefixProgs)
              val newprecond = mk_simp_t_f_con(precondition :: validAssertionPreconds)

              val newLbl: Option[String] = if (optLabel.isDefined) optLabel else Some(label)
              rec(newLbl, prefixProgs, mk_comp(optProg.toList ::: rest), newprecond)
            // After an interleaved loop the rest starts a new atom, guarded by the negated loop
            // condition, with the assertions of the loop's final label as precondition.
            case (itlwhile@Itlwhile(bxp, _)) :: rest =>
              val (itlwhileAs, itlwhileFinLbl) = rec(optLabel, prefixProgs, itlwhile, precondition)

              if (!bxp.exprp) throw Typeerror(xformat("Invalid Itlwhile in getAffectedStatements: bxp ~A is no Expr.", bxp))
              val simpleBxp = bxp.toExpr
              val conditionProg = mkConditionPrefixProg(simpleBxp.negate)
              val finalRassertions = if(itlwhileFinLbl.isEmpty) Nil
              else for {
                a <- getMatchingAssertions(itlwhileFinLbl.get, proc)
                if (a.establishassertp || a.assumeassertp)
              } yield a.cutfma
              val restPrecondition = mk_simp_t_f_con(finalRassertions)
              val (restAs, restFinLbl) = rec(itlwhileFinLbl, List(conditionProg), mk_comp(rest), restPrecondition)
              (detunion(itlwhileAs, restAs), restFinLbl)
            // A right-moving atomic block in extended mode joins the current atom, and the rest of
            // the composition continues in it.
            case (atomic@Atomic(moverType, _, prg)) :: rest if extendedAtoms && moverType.movesRight =>
              val atomicPreconds = getAtomicPrecondition(prg, annotations, dataasmspecname, proc)
              val validAtomicPreconds = filterValidPreconds(atomicPreconds, prefixProgs)
              val newprecond = mk_simp_t_f_con(precondition :: validAtomicPreconds)
              rec(optLabel, prefixProgs :+ atomic, mk_comp(rest), newprecond)
            // Any other first statement is processed on its own; the rest starts a new atom named
            // by that statement's final label.
            case prg :: rest =>
              val (prgAs, prgFinLbl) = rec(optLabel, prefixProgs, prg, precondition)
              val (restAs, restFinLbl) = rec(prgFinLbl, Nil, mk_comp(rest), GlobalSig.true_op)
              (detunion(prgAs, restAs), restFinLbl)
            // flatten_comp of a Comp is expected to be nonempty; an empty result is reported as a
            // type error.
            case Nil => throw Typeerror(xformat("Illegal empty Compound in getAffectedStatements."))
          }
        // Expression programs, blocking, exception, loop and parallel constructs are not supported
        // and raise a Usererror.
        case _: Exprprog | _: When | _: Forall | Pblocked | _: Bcall | _: Precall |
             _: ReturnProg | _: Throw0 | _: TryCatch | _: Loop | _: Pstar | _: Rpar
             | _: Apar | _: Spar | _: Await | _: IntPar =>
          throw Usererror(List(xformat("Invalid program ~A in getAffectedStatements.", prog)))
      }
    }

    // The inference starts from the mover patterns of the data ASM and the thread id, with
    // ownership derived from the declaration and the full state.
    val initialAtomicityInference = new AtomicityInference(moverPatterns, threadid, Nil)
      .withLocalVariableOwnership(decl, fullstate)
    // The final label of the whole body is discarded.
    val (stmts, _) = affectedStmtsProg(None, Nil, prog, precondition, initialAtomicityInference)
    stmts
  }

  private val dataasmspecname = dataasm.specname
  private val calls = Calls(dataasm)

  private lazy val moverPatterns = AtomicityInference.ownershipMoverPattern(dataasm)
  /**
   * Fresh names avoid these variables: the global state and all variables of every declared
   * procedure program.
   */
  private val forbVars : List[Xov] = detunion_eq(dataasm.globalFullStateWithoutTid, dataasm.decllist.flatMap(_.declprocdecl.prog.allvars))

  /**
   * Candidate fresh boolean, created once and reused wherever it is not already used in the
   * prefix.
   */
  private lazy val bv : Xov = new_xov_list(List(GlobalSig.flexbool_var),Nil,forbVars,true).head

  /**
   * Returns bv unless a prefix program already uses it, in which case a new variable avoiding both
   * forbVars and those prefix variables is made.
   */
  private def freshBv(prefixProgs: List[Prog]) : Xov = {
    val additionalForbs = detunionmap_eq((p: Prog) => p.vars, prefixProgs)

    if (additionalForbs contains bv)
      new_xov_list(List(bv), List(bv), detunion_eq(forbVars, additionalForbs), true).head
    else
      bv
  }

  /**
   * Checks whether the variables in vl move to the right.
   */
  private def movesRight(vl : List[Vdecl], atomicityInference: AtomicityInference) : Boolean = {
    // The declaration moves right only if the greatest lower bound of the variables' mover types
    // does.
    AtomicMoverType.greatest_lower_bound(vl map atomicityInference.moverType).get.movesRight
  }

  /**
   * Checks whether the expression bxp moves to the right.
   */
  private def movesRight(bxp : Expr, atomicityInference: AtomicityInference) : Boolean = {
    atomicityInference.exprMoverType(bxp, false).movesRight
  }

  /**
   * Create synthetic prog "if(!conditional) abort fi" (without any optional label).
   * @param conditional The condition of the resulting synthetic program
   * @return The synthetic program
   */
  private def mkConditionPrefixProg(conditional : Expr) : Prog = {
    // Executing the result means conditional held, since otherwise it aborts; used to specialise a
    // prefix to one branch.
    mkif(conditional.negate, Abort, None)
  }

  /**
   * Collects the assertions of every matching annotation, not only the first.
   */
  private def getMatchingAssertions(label : String, proc : Proc) : List[Assertion] = {
    for {
      la <- annotations
      if la.specname == dataasmspecname && la.label == label && la.proc == proc
      a <- la.assertions
    } yield a
  }

  /**
   * Keeps only formulas whose free variables no prefix step assigns, so they still hold at the
   * start of the atom.
   */
  private def filterValidPreconds(preconds : List[Expr], prefixProgs : List[Prog]) : List[Expr] = {
    val asgVars = detunionmap_eq((p: Prog) => p.asgvars, prefixProgs)
    preconds.filter(fma => disjoint_eq(fma.free, asgVars))
  }

  /**
   * Returns the precondition formulas that result from annotations for
   * the given program.
   */
  private def getAtomicPrecondition(aprog : PExpr,
                                    annotations : List[LabelAssertions2],
                                    dataasmspecname : String,
                                    proc : Proc) : List[Expr] = {
    // Uses find, so only the first annotation matching the label, spec and procedure contributes.
    def findMatchingAssertFmas(label : String) : List[Expr] = {
      val optAsserts = annotations.find(an =>
        an.label == label && an.specname == dataasmspecname && an.proc == proc)
      if(optAsserts.isEmpty)
        List()
      else
        optAsserts.get.assertions.
          filter(a => a.assumeassertp || a.establishassertp).
          map(_.cutfma)
    }

    // Expressions and applications have no leading statement and contribute nothing.
    aprog match {
      case e : Expr => List()
      case pap : PAp => List()
      case prog : Prog =>
        // Only an annotation or label at the very start of the program, alone or heading a
        // composition, yields formulas.
        prog.split_leadingstm match {
          case Annotated(_, _, assertions, _) =>
            for {
              a <- assertions
              if(a.assumeassertp || a.establishassertp)
            } yield a.cutfma
          case Labeled3(label, _, _, _, _) =>
            findMatchingAssertFmas(label)
          case Comp(Annotated(_, _, assertions, _), _) =>
            for {
              a <- assertions
              if(a.assumeassertp || a.establishassertp)
            } yield a.cutfma
          case Comp(Labeled3(label, _, _, _, _), _) =>
            findMatchingAssertFmas(label)
          case _ => List()
        }
    }
  }

  /**
   * Conjunction of the conjuncts of both formulas, combined with detunion.
   */
  private def mk_simp_t_f_con(fma1 : Expr, fma2 : Expr) : Expr = {
     FormulaFct.mk_t_f_conjunction(detunion(fma1.split_conjunction, fma2.split_conjunction))
  }

  /**
   * Splits every formula into conjuncts and removes duplicates before rebuilding; for example a ∧
   * b and b ∧ c give a ∧ b ∧ c.
   */
  private def mk_simp_t_f_con(fmas : List[Expr]) : Expr = {
     val conjs=for(x<-fmas;y<-x.split_conjunction) yield y
     FormulaFct.mk_t_f_conjunction(conjs.distinct)
  }

}
