package kiv.dataasm.reductions

import kiv.expr.{PExpr, Xov}
import kiv.prog._
import kiv.signature.DefNewSig
import kiv.spec.{LabelRangedAssertions0, LabelRange}
import kiv.util.Primitive

import scala.collection.mutable
import kiv.util.Typeerror
import kiv.printer.Prettyprint

// Labels are of the form lbl <n>, where lbl is the label begin and <n> a sequence of '*'.
/**
 * Inline all calls of the given procedure declarations.
 *
 * @param decls All procedure declarations so far (also uninlined ones)
 * @param labassertions All label ranged assertions
 * @param inlinedecls The declarations to be inlined
 * @param threadId The thread id variable, which is not replaced
 */
class Inlining(
  val decls: List[Opdeclaration0],
  val labassertions: List[LabelRangedAssertions0],
  val inlinedecls: List[Procdecl],
  val threadId: Xov) {
  private lazy val procLabelPrefixes: Map[Proc, String] = getUsedLabelPrefixes
  /**
   * This is seeded with the prefixes of all declarations, so new prefixes never reuse an existing
   * one.
   */
  private lazy val usedLabelPrefixes: mutable.ListBuffer[String] = mutable.ListBuffer() ++ procLabelPrefixes.values

  private val inlinedLabassertions: mutable.ListBuffer[LabelRangedAssertions0] = mutable.ListBuffer()

  def getInlinedLabassertions: List[LabelRangedAssertions0] = inlinedLabassertions.toList

  def inlineCalls(): List[Opdeclaration0] = {
    // This reserves prefixes and appends inlined label assertions as side effects. Calling it
    // again adds more of both.
    decls map (decl => {
      val p = decl.declprocdecl.prog
      val inlined = inlineCalls(p, p.vars)
      val newProcDecl = decl.declprocdecl.copy(prog = inlined)
      decl.copy(declprocdecl = newProcDecl)
    })
  }

  private def inlineCalls(pe: PExpr, progVars: List[Xov]): PExpr = pe match {
    case alpha: Prog => inlineCallsProg(alpha, progVars)
    case expr: kiv.expr.Expr =>
      throw Typeerror(Prettyprint.xformat("Error while inlining Calls: PExpr ~A is an Expr.", expr))
    case pap: kiv.expr.PAp =>
      throw Typeerror(Prettyprint.xformat("Error while inlining Calls: PExpr ~A is an PAp.", pap))
  }

  private def inlineCallsProg(alpha: Prog, progVars: List[Xov]): Prog = alpha match {
    case Skip | Abort | _: Parasg1 => alpha
    case Comp(prog2, prog2args) => Comp(inlineCalls(prog2, progVars), inlineCalls(prog2args, progVars))
    case If0(bxp, prog1, optprog2) =>
      If0(bxp, inlineCalls(prog1, progVars), optprog2 map (inlineCalls(_, progVars)) )
    case Itlif0(bxp, prog1, optprog2) =>
      Itlif0(bxp, inlineCalls(prog1, progVars), optprog2 map (inlineCalls(_, progVars)) )
    case MatchProg(matchVar, matchCases) => MatchProg(matchVar,
      matchCases map (matchCase => MatchCase(matchCase.matchPat, inlineCalls(matchCase.prog, progVars) )))
    case While(bxp, prog) => While(bxp, inlineCalls(prog, progVars))
    case Itlwhile(bxp, prog) => Itlwhile(bxp, inlineCalls(prog, progVars))

    case Let(vdl, prog) => Let(vdl, inlineCalls(prog, progVars))
    case Itllet(vdl, prog) => Itllet(vdl, inlineCalls(prog, progVars))

    case Choose(vl, guard, prog1, prog2) =>
      Choose(vl, guard, inlineCalls(prog1, progVars), inlineCalls(prog2, progVars))
    case Itlchoose(vl, guard, prog1, prog2) =>
      Itlchoose(vl, guard, inlineCalls(prog1, progVars), inlineCalls(prog2, progVars))
    case Por(left, right) => Por(inlineCalls(left, progVars), inlineCalls(right, progVars))
    case Itlpor(left, right) => Itlpor(inlineCalls(left, progVars), inlineCalls(right, progVars))
    case Atomic(movertype, simplebxp, prog) => Atomic(movertype, simplebxp, inlineCalls(prog, progVars))

    // Only calls of procedures in inlinedecls are expanded. The inserted body is not scanned
    // again, so calls inside an inlined body stay as calls.
    case call: Call => inlinedecls.find(_.proc == call.proc) match {
      case Some(decl) => inlineCall(call, decl, progVars, threadId)
      case None => alpha
    }

    case up: UnaryProg => up.UnaryProg_noeqcheck(inlineCalls(up.prog, progVars))
    case Loop(prog, cxp) => Loop(inlineCalls(prog, progVars), cxp)
    case Annotated(lbl, act, assertionlist, optProg) =>
      optProg match {
        case Some(p) => Annotated(lbl, act, assertionlist, Some(inlineCalls(p, progVars)))
        case None => alpha
      }
    case Labeled3(lbl, proc2, act, sl, optProg) =>
      optProg match {
        case Some(p) => Labeled3(lbl, proc2, act, sl, Some(inlineCalls(p, progVars)))
        case None => alpha
      }

    case _: TryCatch | _ : Throw0 | _: ReturnProg | Pblocked | _: Precall | _: ReturnAsg =>
      throw Typeerror(List("Illegal program in inlineCalls"))
    case _ : IntPar => throw Typeerror(List("Illegal program in inlineCalls"))

    //non-simple programs should have been removed already
    case _: Forall | _: AnyPar | _: Bcall | _: Exprprog | _: Await | _: ReturnProg | _: ReturnAsg =>
      throw Typeerror(List("Illegal " + alpha.simpleClassName + " in inlineCalls"))
  }

  /* Relies on disjointness of progVars, valueXovs, varXovs and outXovs.
   */
  private def inlineCall(call: Call, decl: Procdecl, progVars: List[Xov], threadId: Xov): Prog = {
    val Call(proc, apl) = call
    assert(proc == decl.proc)

    // Only variables are allowed as call parameters.
    val nonXovParams = apl.allparams.filterNot(_.xovp)
    // Non-variable actuals are rejected, since out copy-back and renaming need variables.
    if (!nonXovParams.isEmpty) {
      throw Typeerror(Prettyprint.xformat("Trying to inline calls of procedure ~A but procedure is called with " +
        "non-xov parameters ~A.", proc, nonXovParams))
    }

    // The thread id must not be replaced.
    val valXovs = apl.avaluexovs.diff(List(threadId))
    val varXovs = apl.avarxovs
    val outXovs = apl.aoutxovs

    // Fresh variables for the value and out parameters.
    val letValXovs = DefNewSig.new_xov_list(valXovs, valXovs, progVars, false)
    // Fresh out variables must avoid both the program variables and the fresh value variables just
    // made, or the two let groups could share a name.
    val letOutXovs = DefNewSig.new_xov_list(outXovs, outXovs, Primitive.detunion_eq(progVars, letValXovs), false)

    val replFplXovs =
      decl.fpl.fvalueparams.diff(List(threadId)) ::: decl.fpl.fvarparams ::: decl.fpl.foutparams

    // Initial replacement in the new body
    val body = decl.prog.replace_prog(replFplXovs, letValXovs ::: varXovs ::: letOutXovs, true)

    // Make sure to use the proc label prefix only once.
    val (lblCorrBody, lblPrefixes) = replaceLabels(proc, body)

    // Adjust label assertions after the label replacement.
    lblPrefixes.foreach { case (oldPrefix, newPrefix) =>
      adjustLabassertions(oldPrefix, newPrefix,
        decl.fpl.fvalueparams.diff(List(threadId)) ::: decl.fpl.foutparams, letValXovs ::: letOutXovs)
    }

    // The fresh out variables are copied back to the caller's out arguments only after the whole
    // body has run.
    val outAsgs =
      if (outXovs.isEmpty) Skip
      else {
        ProgConstrs.mkparasg1(Primitive.Map2((x: Xov, e: PExpr) => Asg(x, e), outXovs, letOutXovs))
      }
    // The let is needed only when fresh variables exist; otherwise the body and the copy-back are
    // used as they are.
    if (!letValXovs.isEmpty || !letOutXovs.isEmpty)
      ProgConstrs.mkitllet(letValXovs, valXovs, letOutXovs, ProgConstrs.mkcomp(lblCorrBody, outAsgs))
    else ProgConstrs.mkcomp(lblCorrBody, outAsgs)
  }

  private def replaceLabels(proc: Proc, body: PExpr): (PExpr, Option[(String, String)]) = {
    procLabelPrefixes.get(proc) match {
      case None =>
        // A procedure without a unique label prefix loses its labels and assertions when inlined,
        // since they could not be renamed apart.
        if (!ProgLabelling.progLabels(body).isEmpty) (body.removeLabelsAndAssertions(proc), None)
        else (body, None)
      case Some(oldPrefix) =>
        val newPrefix = getNewLabelPrefix(oldPrefix)
        val replacedBody = ProgLabelling.replaceLabelPrefixes(body, newPrefix)
        (replacedBody, Some(oldPrefix, newPrefix))
    }
  }

  private def adjustLabassertions(oldPrefix: String, newPrefix: String, oldVars: List[Xov], newVars: List[Xov]) = {
    // for every assertion affecting the procedure and there every range,
    // create a label assertion specific for the new inlined procedure.
    labassertions.foreach(labassert => {
      // Only ranges under the old prefix are copied, moved to the new prefix. In the assertions,
      // the procedure's formal value and out parameters are renamed to the fresh let variables.
      if (labassert.matchesPrefix(oldPrefix)) {
        val adjustedAssertions = labassert.assertions.map(_.repl(oldVars, newVars, true))
        val relevantRanges: List[LabelRange] = labassert.labelrangelist.filter(_.matchesPrefix(oldPrefix))
        val adjustedRanges = relevantRanges.map(range => range.replPrefix(newPrefix))
        val newLabassert = labassert.copy(labelrangelist = adjustedRanges, assertions = adjustedAssertions)
        inlinedLabassertions += newLabassert
      }
    })
  }

  private def getUsedLabelPrefixes: Map[Proc, String] = {
    // If the procedure is inlined several times, new names for labels are needed
    // each time. Otherwise label names might clash.

    decls.flatMap(d =>
      ProgLabelling.findUniqueLabelPrefix(d.declprocdecl.prog) match {
        case None => None
        case Some(prefix) => Some(d.declproc -> prefix)
      }).toMap
  }

  /**
   * For prefix "p" this tries "p*", "p**", and so on, takes the first unused one and reserves it.
   * Each inlined call therefore gets its own prefix.
   */
  private def getNewLabelPrefix(oldPrefix: String): String = {
    var i = 1
    var pfx = oldPrefix + Inlining.LABEL_APPEND_STRING * i
    while (usedLabelPrefixes.contains(pfx)) {
      i += 1
      pfx = oldPrefix + Inlining.LABEL_APPEND_STRING * i
    }
    // mark this one as reserved
    usedLabelPrefixes += pfx
    pfx
  }
}

object Inlining {
  val LABEL_APPEND_STRING = "*"
}
