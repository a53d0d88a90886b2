/*
 * Walks sequents, expressions, programs and assertions, replacing occurrences inside a lambda of
 * an operation from progopli by one fresh variable per operation, and then adds equations tying
 * each variable to its operation. The mutable renaming list is the shared state: the remprogops
 * walk fills it, and removeSeq or removeFma read it only after the walk, so the walk must come
 * first. Most cases return the original object when nothing below changed, checked with eq, so
 * untouched parts stay shared. Invariants and cut formulas in assertions are handled by separate
 * instances, so their variables are bound inside those formulas.
 */
package kiv.spec

import kiv.expr._
import kiv.instantiation.{Instlist, Substlist}
import kiv.prog._
import kiv.proof.Seq
import kiv.signature._
import kiv.util._

// Replaces operations implemented by procedures (progopli) inside lambda terms by fresh variables
// and adds the defining equations of these variables.
class RemoveProgopsEnv private (val progopli: List[NumOp], val prefixmap: PrefixMap, val patvars: List[Xov],
                                var renaming: List[(NumOp, Xov)] = Nil) {

  /**
   * pats serves as patvars, which the new argument variables in mkeqap avoid, and together with
   * forbs it seeds the PrefixMap passed to get_var_of_type and new_xov.
   */
  def this(progops: List[NumOp], pats: List[Xov], forbs: List[Xov]) = this(progops, new PrefixMap(pats, forbs), pats)

  // op = opv, for function types quantified over fresh argument variables
  def mkeqap(op: NumOp, opv: Xov) =
    {val iop = new InstOp(op, op.typ)
    if(!op.typ.funtypep) Exprfuns.mkeq(iop, opv)
    else {val argtys = op.typ.typelist
          // One new variable per argument type, kept apart from patvars and from opv so the
          // quantifier cannot capture them; for f : nat × nat → nat the result is ∀ x1, x2. f(x1,
          // x2) = opv(x1, x2).
          val args = Variables.get_new_vars_for_types(argtys, argtys map (x => false), patvars, List(opv), false)
          All(args, Exprfuns.mkeq(ExprConstrs.mkap(iop, args), ExprConstrs.mkap(opv, args)))
         }
    }

    // The sequent is rewritten first because renaming is only filled during that walk; if any
    // operation was replaced, its defining equations are prepended to the antecedent and so become
    // assumptions of the same sequent.
    def removeSeq(seq : Seq) : Seq =
    if(progopli.isEmpty) seq
    else { val newseq = remprogops(seq)
           if(renaming.isEmpty) newseq else
             Seq(renaming.map(x => mkeqap(x._1, x._2)) ::: newseq.ant, newseq.suc)
         }


  /**
   * Formula variant: the fresh variables are universally quantified over an implication whose
   * premise is the conjunction of their equations, e.g. phi with f inside a lambda becomes ∀ v. (f
   * = v) → phi', where phi' has v in place of f.
   */
  def removeFma(phi: Expr) : Expr =
    if(progopli.isEmpty) phi
    else { val newphi = remprogops(phi, false)
           if(renaming.isEmpty) newphi else
             All(renaming.map(_._2), FormulaPattern.Imp(FormulaFct.mkrawconjunction_h(renaming.map(x => mkeqap(x._1, x._2))), newphi))
         }

  /**
   * Antecedent and succedent formulas are walked outside any lambda, so only lambdas within them
   * trigger replacement; the sequent is kept if both lists come back as the same objects.
   */
  def remprogops(seq: Seq) : Seq = {
    val sant = Primitive.smapcar( (x : Expr) => remprogops(x, false), seq.ant)
    val ssuc = Primitive.smapcar( (x : Expr) => remprogops(x, false), seq.suc)
    if((sant eq seq.ant) && (ssuc eq seq.suc)) seq else Seq(sant, ssuc)
  }

  /**
   * Boolean-typed terms drop the lambda flag, so an operation inside a boolean argument of an
   * application is not replaced even under a lambda.
   */
  def remprogops0(e: Expr, inLambda: Boolean) : Expr =
    remprogops(e, inLambda && (e.typ ne GlobalSig.bool_type))

  /**
   * inLambda turns true beneath a lambda binder and is passed down through non-boolean arguments
   * and Numexpr; program, rely-guarantee and temporal formulas restart their parts with false.
   */
  def remprogops(e: Expr, inLambda: Boolean = false) : Expr = e match {
    case InstOp(op, instty) =>
      // Outside a lambda, and for operations not in progopli, the operation stays.
      if(!inLambda || !progopli.contains(op)) e else
      // Only the declared-type instance can be replaced; a polymorphic operation used at another
      // type raises a Typeerror.
      if(instty != op.typ) throw Typeerror("Polymorphic operation " + op.opsym.name + " mapped to procedure") else
      {val optfunvar = renaming.find(_._1 == op).map(_._2)
       optfunvar match{
         case Some(x) => x
         // A new variable borrows the name of a prefixmap variable of the same type if there is
         // one, otherwise the operation name plus "var"; the pair is pushed onto renaming, from
         // which removeSeq and removeFma build the equations.
         case None => prefixmap.get_var_of_type(instty, false) match {
           case Some(x) =>
             val newv = DefNewSig.new_xov(x.xovsym.name, instty, false, prefixmap, false, false)
             renaming = (op, newv)::renaming
             newv
           case None =>
             val newv = DefNewSig.new_xov(op.opsym.name + "var", instty, false, prefixmap, false, false)
             renaming = (op, newv)::renaming
             newv}
       }
    }
    case (_ : Xov) => e
    case Ap(fct, termlist) =>
      // An operation in function position is kept even inside a lambda; only its other occurrences
      // are replaced, e.g. in λ x. g(f, x) with f and g in progopli and f of function type, only f
      // becomes a variable.
      val sfct = if(fct.instopp) fct else remprogops(fct, inLambda)
      val stermlist = Primitive.smapcar( (term : Expr) => remprogops0(term, inLambda), termlist)
      if((fct eq sfct) && (termlist eq stermlist)) e else Ap(sfct, stermlist)
    case b:Binder =>
      // Lambda binders switch the flag on for their body, other binders keep the current flag; the
      // binder is rebuilt even when the body is unchanged.
      b.Binder(b.vl, remprogops(b.body, inLambda || b.lambdap))
    case w:WPFma =>
      val sexceptions = Primitive.smapcar((x: ExceptionSpecification) => remprogops(x), w.exceptions)
      // Inside program formulas the postcondition and exception specifications restart outside a
      // lambda.
      w.WPFma(remprogops_pe(w.prog), remprogops(w.fma), sexceptions)
    case r:RGFma =>
      val srely = remprogops(r.rely)
      val sguar = remprogops(r.guar)
      val sinv = remprogops(r.inv)
      val soptrun = r.optrun.map(remprogops(_))
      val sprog = remprogops_pe(r.prog)
      val sfma = remprogops(r.fma)
      val sexceptions = Primitive.smapcar((x: ExceptionSpecification) => remprogops(x), r.exceptions)
      r.RGFma(r.vl, srely, sguar, sinv, soptrun, sprog, sfma, sexceptions)
    case Laststep => e
    case _:LastExc => e
    case _:Prime => e
    case _:Dprime => e
    case Blocked => e
    case u:UnaryTLFma =>
      u.UnaryTLFma(remprogops(u.fma))
    case b:BinaryTLFma =>
      b.BinaryTLFma(remprogops(b.fma1), remprogops(b.fma2))
    case Numexpr(numexpr) =>
      val snumexpr = remprogops(numexpr, inLambda)
      if(snumexpr eq numexpr) e else Numexpr(snumexpr)
    case Varprogexpr(vl,p) =>
      val sp = remprogops_pe(p)
      if(p eq sp) e else Varprogexpr(vl, sp)
    // Old variables are not expected in this pass and raise a Typeerror.
    case _:OldXov =>
      throw Typeerror(List("remprogops called with unknown expr"))
  }

  /**
   * Plain expressions are walked outside a lambda, programs go to remprogops_prog, and PAp is
   * rebuilt only if its function or an argument changed.
   */
  def remprogops_pe(pe: PExpr) : PExpr = pe match {
    case e:Expr => remprogops(e, false)
    case alpha : Prog => remprogops_prog(alpha)
    case PAp(pfct, ptermlist) =>
      val spfct = remprogops_pe(pfct)
      val sptermlist = Primitive.smapcar( (x : PExpr) => remprogops_pe(x), ptermlist)
      if((spfct eq pfct) && (sptermlist eq ptermlist)) pe else PAp(spfct, sptermlist)
  }

  /**
   * Guards, assignments, call arguments, annotations and match patterns are all walked outside a
   * lambda; procedure names, labels and bound variable lists are left as they are.
   */
  def remprogops_prog(alpha: Prog) : Prog = alpha match {
      case Parasg1(assignlist1) =>
        val rassignlist1 = Primitive.smapcar((x: Assign) => remprogops(x), assignlist1)
        if(rassignlist1 eq assignlist1) alpha else Parasg1(rassignlist1)
      case p:BinaryProg =>
        val sprg1 = remprogops_pe(p.prog1)
        val sprg2 = remprogops_pe(p.prog2)
        // This case and the other generic rebuilders (AnyIf, AnyWhile, UnaryProg, AnyLet,
        // AnyChoose) rebuild without an identity check.
        p.BinaryProg(sprg1, sprg2)
      case ai:AnyIf =>
        val sbxp = remprogops_pe(ai.bxp)
        val sprg1 = remprogops_pe(ai.prog1)
        val soptprg2 = ai.optprog2.map(remprogops_pe)
        ai.AnyIf(sbxp, sprg1, soptprg2)
      case aw:AnyWhile =>
        val sbxp = remprogops_pe(aw.bxp)
        val sprg = remprogops_pe(aw.prog)
        aw.AnyWhile(sbxp,sprg)
      // A throw is returned as is; its parts are not walked.
      case Throw0(_, _) => alpha
      case TryCatch(prog, handlers) => {
        val sprog = remprogops_pe(prog)
        val shandlers = Primitive.smapcar((x: ExceptionHandler) => x match {
          case h: OpHandler =>
            val sprg = remprogops_pe(h.prog)
            if (h.prog eq sprg) x else new OpHandler(h.op, sprg)
          case h: DefaultHandler =>
            val sprg = remprogops_pe(h.prog)
            if (h.prog eq sprg) x else new DefaultHandler(sprg)
        }, handlers)
        if ((shandlers eq handlers) && (sprog eq prog)) alpha else TryCatch(sprog, shandlers)
      }
      case MatchProg(mvar,mcl) =>
        val smcl = Primitive.smapcar((mc:MatchCase) => {
          val spat = remprogops(mc.matchPat, false)
          val sprog = remprogops_pe(mc.prog)
          if((mc.matchPat eq spat) && (mc.prog eq sprog)) mc else MatchCase(spat, sprog)
        }, mcl)
        if(smcl eq mcl) alpha else MatchProg(mvar, smcl)
      case p:UnaryProg =>
        val sprg = remprogops_pe(p.prog)
        p.UnaryProg(sprg)
      case Loop(prog, cxp) =>
        val sprg = remprogops_pe(prog)
        val scxp = remprogops(cxp, false)
        if((prog eq sprg) && (cxp eq scxp)) alpha else Loop(sprg,scxp)
      case Call(proc, apl) =>
        val sapl = remprogops(apl)
        if(apl eq sapl) alpha else Call(proc, sapl)
      case Bcall(proc, apl, cxp) =>
        val sapl = remprogops(apl)
        val scxp = remprogops(cxp, false)
        if((apl eq sapl) && (cxp eq scxp)) alpha else Bcall(proc, sapl, scxp)
      case l:AnyLet =>
        val svdl = Primitive.smapcar((x: Vdecl) => remprogops(x), l.vdl)
        val sprg = remprogops_pe(l.prog)
        l.AnyLet(svdl, sprg)
      case Skip => alpha
      case Abort => alpha
      case Pblocked => alpha
      case IntPar(lbl1, prog1, lbl2, prog2, fair, precedence) =>
        val sprg1 = remprogops_pe(prog1)
        val sprg2 = remprogops_pe(prog2)
        if((prog1 eq sprg1)&&(prog2 eq sprg2)) alpha
        else IntPar(lbl1, sprg1, lbl2, sprg2, fair, precedence)
      case Await(bxp) =>
        val sbxp = remprogops(bxp)
        if(bxp eq sbxp) alpha else Await(sbxp)
      case Atomic(movertype,bxp,prog) =>
        val sbxp = remprogops(bxp)
        val sprg = remprogops_pe(prog)
        if((bxp eq sbxp)&&(prog eq sprg)) alpha else Atomic(movertype,sbxp,sprg)
      case Exprprog(fma) =>
        val rfma = remprogops(fma)
        if(fma eq rfma) alpha else Exprprog(rfma)
      case _:Precall =>
        // Precalls are not expected in this pass and raise a Typeerror.
        throw Typeerror(List("remprogops called with precall"))
      case c:AnyChoose =>
        val sbxp = remprogops(c.simplebxp, false)
        val sprg = remprogops_pe(c.prog)
        val sprg2 = remprogops_pe(c.prog2)
        c.AnyChoose(c.vl, sbxp, sprg, sprg2)
      case Forall(forallvl, bxp, prog, orgf) =>
        val sprg = remprogops_pe(prog)
        val sbxp = remprogops(bxp)
        if((prog eq sprg)&&(bxp eq sbxp)) alpha else Forall(forallvl,sbxp,sprg, orgf)
      case Annotated(label,optaction,al,optprog) =>
        val sal = Primitive.smapcar((x: Assertion) => remprogops(x), al)
        val sact = optaction.map(remprogops(_))
        val soptprog = optprog.map(remprogops_pe)
        // Options are compared through orNull, so two Nones count as unchanged and a Some counts
        // only if its content is the same object.
        if((optprog.orNull eq soptprog.orNull) && (sal eq al) && (sact.orNull eq optaction.orNull)) alpha else Annotated(label,sact,sal,soptprog)
      case Labeled3(label, proc, optaction, substlist, optprog) =>
        // The substitution list is always rebuilt, so the check below compares it with == rather
        // than eq.
        val ssubstlist = Substlist(substlist.suvarlist, substlist.sutermlist.map(t => remprogops(t, false)))
        val sact = optaction.map(remprogops(_))
        val soptprog = optprog.map(remprogops_pe)
        if((optprog.orNull eq soptprog.orNull) && (ssubstlist == substlist) && (sact.orNull eq optaction.orNull)) alpha else Labeled3(label,proc,sact,ssubstlist,soptprog)
      case ReturnProg(retlabel, optretexpr) =>
        val optsexp = optretexpr.map(remprogops_pe)
        if(optretexpr.orNull eq optsexp.orNull) alpha else ReturnProg(retlabel, optsexp)
      case ReturnAsg(optxov, body) =>
        val sbody = remprogops_pe(body)
        if(body eq sbody) alpha else ReturnAsg(optxov, sbody)
  }

  /**
   * Only value parameters are walked; var and out parameters are kept as they are.
   */
  def remprogops(apl: Apl) : Apl = {
    val valp = apl.avalueparams
    val svalp = Primitive.smapcar( (x : PExpr) =>
                                   remprogops_pe(x)
                                 , valp)
    if(apl.avalueparams eq svalp) apl else Apl(svalp, apl.avarparams, apl.aoutparams)
  }

  /**
   * Rasg is kept unchanged; a Casg term is walked as an expression outside a lambda.
   */
  def remprogops(as: Assign) : Assign = as match {
    case Asg(vari, term) => {val sterm = remprogops_pe(term);
                             if(term eq sterm) as else Asg(vari, sterm)}
    case Rasg(_) => as
    case Casg(vari,term) =>
      val sterm = remprogops(term, false)
      if (term eq sterm) as else Casg(vari, sterm)
  }

  def remprogops(vd: Vdecl) : Vdecl = vd match {
    case Vardecl(v,term) => {val sterm = remprogops_pe(term);
                             if(term eq sterm) vd else Vardecl(v, sterm)}
    case Rvardecl(_) => vd
  }

  /**
   * Only the formula of an exception specification can change; the original is returned when the
   * formula comes back as the same object.
   */
  def remprogops(exc: ExceptionSpecification): ExceptionSpecification = {
    val fma = exc.fma
    val sfma = remprogops(fma, false)
    if (fma eq sfma) exc else exc match {
      case DefaultExceptionSpecification(fma) => new DefaultExceptionSpecification(sfma)
      case OpExceptionSpecification(op, fma) => new OpExceptionSpecification(op, sfma)
    }
  }

  def remprogops(assertion: Assertion): Assertion = assertion match {
    case InvariantAssertion(scope, invariant, exceptions, wfbound) => {
      // Invariants go through a separate RemoveProgopsEnv, so their replacement variables and
      // equations are bound inside the invariant itself instead of being added to this instance's
      // renaming; the bound and exceptions use this instance.
      val sinv = RemoveProgops.removeProgopsFma(invariant, patvars, progopli)
      val swfb = wfbound.map(remprogops(_))
      val sexceptions = Primitive.smapcar((x: ExceptionSpecification) => remprogops(x), exceptions)

      if ((invariant eq sinv) && (wfbound.orNull eq swfb.orNull) && (exceptions eq sexceptions)) assertion
      else InvariantAssertion(scope, sinv, sexceptions, swfb)
    }
    case AssumeInvariantAssertion(scope, invariant, exceptions, wfbound) => {
      val sinv = RemoveProgops.removeProgopsFma(invariant, patvars, progopli)
      val swfb = wfbound.map(remprogops(_))
      val sexceptions = exceptions.map(remprogops)

      if ((invariant eq sinv) && (wfbound == swfb) && (exceptions == sexceptions)) assertion
      else AssumeInvariantAssertion(scope, sinv, sexceptions, swfb)
    }
    case a: AnyCutAssertion => {
      val scfm = RemoveProgops.removeProgopsFma(a.cutfma, patvars, progopli)
      // Cut formulas are likewise handled by a separate instance, and the assertion is rebuilt
      // through AnyCutAssertion in every case.
      a.AnyCutAssertion(a.scope, scfm)
    }
    case WfAssertion(scope, wfbound) => {
      val swfb = remprogops(wfbound, false)
      if (wfbound eq swfb) assertion
      else WfAssertion(scope, swfb)
    }
    case StructAssertion(scope, structbound) => {
      val sstb = remprogops(structbound, false)
      if (structbound eq sstb) assertion
      else StructAssertion(scope, sstb)
    }
    case _: CallAssertion => assertion
    case _: SkipCallAssertion => assertion
    case ContractAssertion(scope, specname, instname, lemmaname, inst, followupAssert) => {
      val rfollowupAssert = followupAssert.map(remprogops)
      // Each substituted term of the instantiation is walked outside a lambda; type substitutions
      // are kept.
      val rinst = Instlist(inst.subst.transform((k, v) => remprogops(v, false)), inst.tysubst)
      if ((rfollowupAssert.orNull eq followupAssert.orNull) && (inst == rinst)) assertion
      else ContractAssertion(scope, specname, instname, lemmaname, rinst, rfollowupAssert)
    }
  }

}
