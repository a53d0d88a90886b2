/*
 * Turns parsed pre-forms, once type inference has solved their types, into final typed
 * expressions, assertions, programs and patterns. Each public make* entry point takes the head of
 * the typing list through chosenTyping and hands it to an mk* function, which recurses over the
 * pre-form tree with that one typing, using maketype to close each inferred pretype and mkop to
 * pick the matching signature operation. The expression and program builders write their results
 * back into the pre-form (resexpr, respexpr, resprog), and polymorphic variables and term
 * metavariables are created once and cached in their pre-form. The pattern builders mirror the
 * expression and program builders but accept metavariables where those reject them, and fall back
 * to mkexpr for leaves.
 */
package kiv.parser

import kiv.expr._
import kiv.mvmatch._
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.signature.GlobalSig
import kiv.util.{Parsererror, Primitive, Typeerror}

import ApplySubstitution.applySubstRecursive

/**
 * The second step of the parser: after inference (InferPreExpr) has collected the typings that
 * fit, builds the expressions, patterns and programs of the pre-forms with the types of one
 * typing. Every operation gets the candidate of the signature whose type fits its inferred type,
 * every new variable the type inferred for it. The result is also kept in the pre-form (resexpr,
 * respexpr, resprog).
 */
trait MakeExpr {
  // The self-type requires this trait to be mixed into Parse, so the helpers called here without a
  // qualifier can come from Parse as well as from the imports.
  this: Parse =>

  /**
   * One solution of inference: each system type variable bound to the pretype it stands for.
   */
  type Typing = Map[PreSysTyOv, PreType]

  /** The typing the forms are built with: inference leaves the alternatives in order, the first fits. */
  def chosenTyping(substList: List[Typing]): Typing =
    // An empty list means inference found no solution; without this check head would fail on Nil.
    // Every later alternative is ignored.
    if (substList.isEmpty) throw Typeerror(List("No type for the expression could be inferred"))
    else substList.head

  /** The type an inferred pretype stands for in typing subst. */
  def maketype(prety: PreType, subst: Typing): Type = {
    // Any type variable the typing leaves unbound survives the substitution, and systyovs then
    // reports it. For example, a variable in prety that has no entry in subst ends in a Typeerror
    // instead of an open type.
    val ty = applySubstRecursive(prety, subst)
    if (ty.systyovs.nonEmpty)
      throw Typeerror(List("The type " + ty.pp_pretype + " could not be determined"))
    // Reached only with a pretype free of type variables.
    pretypetotype(ty)
  }

  // ====================================
  // expressions
  // ====================================

  def makeExprs(env: Map[Symbol, PreType], substList: List[Typing], preexprs: List[PreExpr]): List[Expr] =
    // Every expression gets its own makeExpr call, but all of them use the same head typing from
    // substList.
    preexprs map (makeExpr(env, substList, _))

  def makeExpr(env: Map[Symbol, PreType], substList: List[Typing], preexpr: PreExpr): Expr =
    mkexpr(env, chosenTyping(substList), preexpr)

  /**
   * For grammar positions that need a variable, such as binder lists and assignment targets. The
   * pre-form is still built, and its resexpr recorded, before a non-variable result raises
   * Parsererror at its location.
   */
  private def mkxov(env: Map[Symbol, PreType], subst: Typing, pe: PreExpr): Xov = mkexpr(env, subst, pe) match {
    case x: Xov => x
    case _ => throw Parsererror("expected variable", pe.location)
  }

  /**
   * The kind of a modality, as the defaults of ExceptionSpecification count it: 0 ⟨⟩, 1 ⦉⦊, 2 [].
   * A modality written without exceptions gets the default of its kind.
   */
  private def modality_flag(wp: PreWPFma): Int = wp match {
    // The three numbers are the argument to ExceptionSpecification.default and
    // PatExceptionSpecification.default.
    case _: PreDia => 0
    case _: PreSdia => 1
    case _: PreBox => 2
  }

  private def mkexceptions(env: Map[Symbol, PreType], subst: Typing, esl: PreEsl): List[ExceptionSpecification] =
    esl match {
      // Only an explicit list is buildable here; list metavariables are accepted only by mkpatesl.
      case PreEsl1(excspecs) => mkexceptionspecs(env, subst, excspecs)
      case mv: PreEslmv => throw Parsererror("exception list metavariable " + mv.eslmv.entrysym.name + " outside a pattern", mv.location)
    }

  def mkexpr(env: Map[Symbol, PreType], subst: Typing, preexpr: PreExpr): Expr = {
    // Cases are tried top to bottom, so a pre-form class that also extends a later trait is
    // handled by the earlier case.
    val res: Expr = preexpr match {
      // A variable fixed during parsing is returned unchanged.
      case PreXov(xov, _, _) => xov
      case p: PrePolyXov =>
        // The type of a polymorphic variable is known only after inference, so it is created on
        // first build and cached in p.xov; later builds of the same pre-form return the cached
        // variable whatever typing they get. env(sym) throws if sym has no entry.
        if (p.xov == null) {
          val sym = p.polyxovsym
          p.xov = OpXovConstrs.mkcachedxov(sym, maketype(env(sym), subst), sym.name.charAt(0).isUpper)
        }
        p.xov
      case op: PreOp => mkop(subst, op)
      case sel: PreTupSel =>
        // n is the number of type arguments of the first type in ty.typelist; when that type has
        // three arguments, mktupsel(argno, 3) is built. The operation is also stored in sel.op.
        val ty = maketype(sel.stv, subst)
        val n = ty.typelist.head.typeargs.length
        sel.op = GlobalSig.mktupsel(sel.argno, n)
        new InstOp(sel.op, ty)
      case upd: PreTupUpd =>
        val ty = maketype(upd.stv, subst)
        // The symbol is built from the component number, so argno 2 gives "._2:=", typed with the
        // whole inferred update type.
        upd.op = OpXovConstrs.mkcachedop(Symbol("._" + upd.argno + ":="), ty, -12, None)
        new InstOp(upd.op, ty)
      case num: PreNumint =>
        // An integer literal takes its type from inference, and the built number is kept in
        // num.num.
        num.num = ExprConstrs.mknumint(num.numint, maketype(num.stv, subst)).asInstanceOf[Numint]
        num.num.toInstOp
      case str: PreNumstring =>
        // A string literal keeps the type it got at parse time; the typing is not used.
        str.num = ExprConstrs.mknumstring(str.numstring, str.typ).asInstanceOf[Numstring]
        str.num.toInstOp
      // Function and arguments are built on their own and then combined by mkap.
      case PreAp(fct, args) => ExprConstrs.mkap(mkexpr(env, subst, fct), args map (mkexpr(env, subst, _)))
      case b: PreBinder =>
        // Every bound name must build to a variable, or mkxov raises Parsererror.
        b.expr_constr(xovlistOfVl(b.vl) map (mkxov(env, subst, _)), mkexpr(env, subst, b.fma))
      case u: UnaryPreExpr => u.expr_constr(mkexpr(env, subst, u.fma))
      case n: NullaryPreExpr => n.expr_constr
      case p: PrimedXov => p.expr_constr(mkxov(env, subst, p.fma))
      case b: BinaryPreExpr => b.expr_constr(mkexpr(env, subst, b.fma1), mkexpr(env, subst, b.fma2))
      case wp: PreWPFma =>
        // An empty exception list is replaced by the default of the modality kind: a box written
        // without exceptions gets ExceptionSpecification.default(2).
        val exceptions = mkexceptions(env, subst, wp.exceptions)
        wp.expr_constr(mkpexpr(env, subst, wp.prog), mkexpr(env, subst, wp.fma),
          if (exceptions.isEmpty) ExceptionSpecification.default(modality_flag(wp)) else exceptions)
      case rg: PreRgbox =>
        // Unlike the wp case, the rely-guarantee forms pass their exception list as built, with no
        // default filled in.
        rg.expr_constr(xovlistOfVl(rg.vl) map (mkxov(env, subst, _)), mkexpr(env, subst, rg.rely), mkexpr(env, subst, rg.guar),
          mkexpr(env, subst, rg.inv), mkpexpr(env, subst, rg.prog), mkexpr(env, subst, rg.fma), mkexceptions(env, subst, rg.exceptions))
      case rg: PreRgdia =>
        rg.expr_constr(xovlistOfVl(rg.vl) map (mkxov(env, subst, _)), mkexpr(env, subst, rg.rely), mkexpr(env, subst, rg.guar),
          mkexpr(env, subst, rg.inv), mkexpr(env, subst, rg.run), mkpexpr(env, subst, rg.prog), mkexpr(env, subst, rg.fma),
          mkexceptions(env, subst, rg.exceptions))
      case v: PreVarprogexpr =>
        ExprConstrs.mkvarprogexpr(xovlistOfVl(v.vl) map (mkxov(env, subst, _)), mkpexpr(env, subst, v.prog))
      // The wrapper is dropped; only the inner number is built.
      case PreNumexpr(num) => mkexpr(env, subst, num)
      // The optional exception must resolve to a plain operation through excop; a metavariable in
      // its place is an error outside patterns.
      case PreLastExc(_, optop) => LastExc(optop map {
        case preop: PreOp => excop(subst, preop)
        case mv: PreOpmv => throw Parsererror("metavariable " + mv.nameloc.str + " outside a pattern", mv.location)
      })
      // Metavariables are only legal inside patterns, which mkpatexpr handles.
      case mv: PreMetaVariable =>
        throw Parsererror("metavariable " + mv.nameloc.str + " outside a pattern", preexpr.location)
      case _ =>
        throw Parsererror("Expression " + Prettyprint.pp(make_printable(preexpr)) + " is no expression here", preexpr.location)
    }
    // Recorded only when building succeeded, since every failing case throws before this point.
    preexpr.resexpr = res
    res
  }

  /**
   * The operation of the signature that preop stands for with its inferred type: a defined
   * operation at exactly that type, else an operation whose type the inferred one instantiates,
   * else an abbreviation of that type.
   */
  def mkop(subst: Typing, preop: PreOp): Expr = {
    // Three tiers in order: an operation whose type equals ty exactly, then one whose type unifies
    // with ty (wrapped in an InstOp carrying ty), then an abbreviation whose type unifies. If all
    // three are missing, a Typeerror names the operation and type.
    val ty = maketype(preop.stv, subst)
    val prety = ty.typetopretype
    val defop = preop.defoplist.find(_.typ == ty)
    def fits(opty: Type): Boolean =
      // Unification signals failure by throwing, so any Throwable counts as no fit, and success
      // discards the resulting substitution.
      try { Unification.unify(Map(), PreSysTyOv.instance(opty), prety); true }
      catch { case _: Throwable => false }
    val res: Expr = defop match {
      case Some(op) => op
      case None =>
        preop.suboplist.find(op => fits(op.typ)) match {
          case Some(op) => new InstOp(op, ty)
          case None =>
            preop.abbrevs.find(e => fits(e.typ)).getOrElse(
              throw Typeerror(List("No operation " + preop.opsym.name + " of type " + ty.pp_type)))
        }
    }
    // Only numeric operations are written back into preop.op; other results leave that field
    // unchanged.
    res match {
      case op: NumOp => preop.op = op
      case _ =>
    }
    res
  }

  /** The operation of an exception. */
  private def excop(subst: Typing, preop: PreOp): Op = mkop(subst, preop) match {
    // Unwraps an instantiated operation to its Op; an abbreviation or any other expression is
    // rejected with a Typeerror.
    case InstOp(op: Op, _) => op
    case op: Op => op
    case _ => throw Typeerror(List("Exception " + preop.opsym.name + " is no operation"))
  }

  def makeExceptionSpecification(env: Map[Symbol, PreType], substList: List[Typing],
                                 exceptions: List[PreExceptionSpecification]): List[ExceptionSpecification] =
    // Entry point for standalone exception lists, built under the head typing.
    mkexceptionspecs(env, chosenTyping(substList), exceptions)

  private def mkexceptionspecs(env: Map[Symbol, PreType], subst: Typing,
                               exceptions: List[PreExceptionSpecification]): List[ExceptionSpecification] =
    exceptions map {
      case spec: PreOpExceptionSpecification =>
        // The formula is built before the operation is resolved, so its resexpr is recorded even
        // when the operation is rejected.
        val fma = mkexpr(env, subst, spec._expr)
        spec.oporopmv match {
          case preop: PreOp => mkop(subst, preop) match {
            case InstOp(op: Op, _) => OpExceptionSpecification(op, fma)
            case op: Op => OpExceptionSpecification(op, fma)
            case e => throw Typeerror(List("Exception " + preop.opsym.name + " is no operation"))
          }
          case mv: PreOpmv => throw Parsererror("metavariable " + mv.nameloc.str + " outside a pattern", mv.location)
        }
      // A default specification has only its formula, with no operation to resolve.
      case spec: PreDefaultExceptionSpecification => DefaultExceptionSpecification(mkexpr(env, subst, spec._expr))
    }

  // ====================================
  // assertions
  // ====================================

  def makeAssertion(env: Map[Symbol, PreType], substList: List[Typing], preassertion: PreAssertion): Assertion =
    mkassertion(env, chosenTyping(substList), preassertion)

  private def mkassertion(env: Map[Symbol, PreType], subst: Typing, preassertion: PreAssertion): Assertion = {
    def e(pe: PreExpr) = mkexpr(env, subst, pe)
    // The scope is converted once and shared by whichever assertion kind is built.
    val scope = preassertion.scope.toAssertionScope
    preassertion match {
      case _: PreCallassert => CallAssertion(scope)
      case _: PreSkipCallassert => SkipCallAssertion(scope)
      case a: PreApplyContractassert =>
        // Variables and terms of the substitution are paired by zip, so if one list is longer its
        // extra entries are dropped; the second map of the Instlist stays empty. A follow-up
        // assertion is built recursively with the same typing.
        val inst = kiv.instantiation.Instlist((a.subst.vars map (mkxov(env, subst, _))).zip(a.subst.terms map e).toMap, Map())
        ContractAssertion(scope, a.specnameLoc.map(_.str), a.instnameLoc.map(_.str), a.lemmanameLoc.str, inst,
          a.followupAssert.map(mkassertion(env, subst, _)))
      case a: PreWfassert => WfAssertion(scope, e(a.wfbound))
      case a: PreStructassert => StructAssertion(scope, e(a.structbound))
      case a: PreInvassert =>
        // Exception specifications are built as listed, with no default added, and the
        // well-founded bound is optional.
        InvariantAssertion(scope, e(a.invariant), mkexceptionspecs(env, subst, a.exceptions), a.wfbound.map(e))
      case a: PreAssumeInvassert =>
        AssumeInvariantAssertion(scope, e(a.invariant), mkexceptionspecs(env, subst, a.exceptions), a.wfbound.map(e))
      case a: PreCutassert => CutAssertion(scope, e(a.cutfma))
      case a: PreGenCutassert => GenCutAssertion(scope, e(a.cutfma))
      case a: PreEstablishassert => EstablishAssertion(scope, e(a.cutfma))
      case a: PreAssumeassert => AssumeAssertion(scope, e(a.cutfma))
      case a: PreWeakAssumeassert => WeakAssumeAssertion(scope, e(a.cutfma))
    }
  }

  // ====================================
  // programs
  // ====================================

  def makePExpr(env: Map[Symbol, PreType], substList: List[Typing], prepexpr: PrePExpr): PExpr =
    mkpexpr(env, chosenTyping(substList), prepexpr)

  def makeProg(env: Map[Symbol, PreType], substList: List[Typing], preprog: PreProg): Prog =
    mkprog(env, chosenTyping(substList), preprog)

  /**
   * Expressions and programs are delegated, and each records its own result as well; respexpr is
   * then set here for all three cases.
   */
  def mkpexpr(env: Map[Symbol, PreType], subst: Typing, prepexpr: PrePExpr): PExpr = {
    val res: PExpr = prepexpr match {
      case e: PreExpr => mkexpr(env, subst, e)
      case p: PreProg => mkprog(env, subst, p)
      case PrePAp(fct, args) => ExprConstrs.mkpap(mkpexpr(env, subst, fct), args map (mkpexpr(env, subst, _)))
    }
    prepexpr.respexpr = res
    res
  }

  private def mkassign(env: Map[Symbol, PreType], subst: Typing, asg: PreAssign): Assign = asg match {
    case PreAsg(patvar, patterm) =>
      // Variable and term are built first and then passed through xshift_var_term as a pair before
      // mkasg.
      val (x, t) = xshift_var_term(mkexpr(env, subst, patvar), mkpexpr(env, subst, patterm))
      ProgConstrs.mkasg(x, t)
    // The second field of a random assignment is ignored; only the variable is built.
    case PreRasg(patvar, _) => Rasg(mkxov(env, subst, patvar))
    case PreCasg(patvar, term) => Casg(mkxov(env, subst, patvar), mkexpr(env, subst, term))
  }

  private def mkvdecl(env: Map[Symbol, PreType], subst: Typing, vdecl: PreVdecl): Vdecl = vdecl match {
    case PreVardecl(patvar, patterm) => Vardecl(mkxov(env, subst, patvar), mkpexpr(env, subst, patterm))
    case PreRvardecl(patvar) => Rvardecl(mkxov(env, subst, patvar))
  }

  /**
   * As in mkexpr, the first matching case wins, so the generic nullary, unary, binary, if and
   * while shapes are tried before the specific constructs.
   */
  def mkprog(env: Map[Symbol, PreType], subst: Typing, preprog: PreProg): Prog = {
    def p(pe: PrePExpr) = mkpexpr(env, subst, pe)
    val res: Prog = preprog match {
      case n: NullaryPreProg => n.prog_constr
      case u: UnaryPreProg => u.prog_constr(p(u.prog))
      case b: BinaryPreProg => b.prog_constr(p(b.prog1), p(b.prog2))
      // The else branch is optional and built only when present.
      case i: PreAnyIf => i.prog_constr(p(i.bxp), p(i.prog1), i.prog2 map p)
      case w: PreAnyWhile => w.prog_constr(p(w.bxp), p(w.prog))
      case PreParasg1(asgs) => ProgConstrs.mkparasg1(asgs map (mkassign(env, subst, _)))
      case i: Interleaving => i.prog_constr(mkexpr(env, subst, i.label1), p(i.prog1), mkexpr(env, subst, i.label2), p(i.prog2))
      case PreLoop(_, prog, _, cxp) => ProgConstrs.mkloop(p(prog), mkexpr(env, subst, cxp))
      case l: PreLet => Let(vdecllistOfVdl(l.patvdl) map (mkvdecl(env, subst, _)), p(l.prog))
      case l: PreItllet => Itllet(vdecllistOfVdl(l.patvdl) map (mkvdecl(env, subst, _)), p(l.prog))
      case c: PreItlchoose =>
        Itlchoose(xovlistOfVl(c.patchoosevl) map (mkxov(env, subst, _)), mkexpr(env, subst, c.bxp),
          p(c.prog), c.prog2.map(p).getOrElse(Abort))
      case c: PreChoose =>
        ProgConstrs.mkchoose(xovlistOfVl(c.patchoosevl) map (mkxov(env, subst, _)), mkexpr(env, subst, c.bxp),
          p(c.prog), c.prog2.map(p).getOrElse(Abort))
      case PreExprprog(_, fma, _) => ProgConstrs.mkexprprog(mkexpr(env, subst, fma))
      case PreAwait(_, bxp) => Await(mkexpr(env, subst, bxp))
      case t: PreThrow => t.op match {
        case preop: PreOp => mkop(subst, preop) match {
          // The thrown exception must be a plain operation; the thrown type comes from t.systyov
          // under the same typing.
          case InstOp(op: Op, _) => Throw0(op, maketype(t.systyov, subst))
          case op: Op => Throw0(op, maketype(t.systyov, subst))
          case _ => throw Typeerror(List("Exception " + preop.opsym.name + " is no operation"))
        }
        case mv: PreOpmv => throw Parsererror("metavariable " + mv.nameloc.str + " outside a pattern", mv.location)
      }
      // Only an explicit handler list is matched; a handler-list metavariable falls through to the
      // unsupported-construct error below.
      case PreTryCatch(prog, PreEhl1(handlers), _, _) =>
        TryCatch(p(prog), handlers map {
          case PreOpHandler(preop: PreOp, hprog, _) => mkop(subst, preop) match {
            case InstOp(op: Op, _) => OpHandler(op, p(hprog))
            case op: Op => OpHandler(op, p(hprog))
            case _ => throw Typeerror(List("Exception " + preop.opsym.name + " is no operation"))
          }
          case PreDefaultHandler(hprog, _) => DefaultHandler(p(hprog))
          case h => throw Parsererror("metavariable outside a pattern", h.location)
        })
      case PreCall(preproc, apl) =>
        // The procedure is used as already resolved in preproc; only the parameters are built,
        // value parameters as program expressions and var and out parameters as expressions.
        ProgConstrs.mkcall(preproc.proc, mkparsedapl(apl.avalueparams map p, apl.avarparams map (mkexpr(env, subst, _)),
          apl.aoutparams map (mkexpr(env, subst, _))))
      case PrePrecall(procsym, apl) =>
        // Only the symbol is used; no procedure is looked up here.
        Precall(procsym.sym, mkparsedapl(apl.avalueparams map p, apl.avarparams map (mkexpr(env, subst, _)),
          apl.aoutparams map (mkexpr(env, subst, _))))
      case PreForall(_, vl, _, bxp, _, prog, optrgfair) =>
        ProgConstrs.mkforall(xovlistOfVl(vl) map (mkxov(env, subst, _)), mkexpr(env, subst, bxp), p(prog), optrgfair)
      case PreAtomic(_, movertype, bxp, prog) => Atomic(movertype, mkexpr(env, subst, bxp), p(prog))
      case PreReturnProg(_, optlabel, optexpr, _) => ReturnProg(optlabel map (_.str), optexpr map p)
      case PreReturnAsg(optXov, body) => ProgConstrs.mkreturnasg(optXov map (mkxov(env, subst, _)), p(body))
      case PreMatchProg(matchvar, cases, _) =>
        MatchProg(mkxov(env, subst, matchvar), cases map (c => MatchCase(mkexpr(env, subst, c.matchPat), p(c.prog))))
      case a: PreAnnotated =>
        // Label, action and program are each optional; every assertion is built with the same
        // typing.
        Annotated(a.optlabel map (_.str), a.optaction map (mkexpr(env, subst, _)),
          a.assertions.assertionlist map (mkassertion(env, subst, _)), a.optProg map p)
      case _ =>
        throw Parsererror("Program construct " + preprog.simpleClassName + " is not supported here", preprog.location)
    }
    // Stored as both program and program-expression result, so a caller holding either view finds
    // it.
    preprog.resprog = res
    preprog.respexpr = res
    res
  }

  // ====================================
  // patterns
  // ====================================

  def makePatExpr(env: Map[Symbol, PreType], substList: List[Typing], preexpr: PreExpr): PatExpr =
    mkpatexpr(env, chosenTyping(substList), preexpr)

  def makePatProg(env: Map[Symbol, PreType], substList: List[Typing], preprog: PreProg): PatProg =
    mkpatprog(env, chosenTyping(substList), preprog)

  /**
   * PreVl3 is a variable list with a list metavariable between two explicit parts; PreVlmv is a
   * whole list given by one metavariable.
   */
  private def mkpatvl(env: Map[Symbol, PreType], subst: Typing, vl: PreVl): PatVl = vl match {
    case PreVl1(l) => PatConstrs.mkpatvl1(l map (mkpatexpr(env, subst, _)))
    case PreVl3(l1, mv, l2) => PatConstrs.mkpatvl3(l1 map (mkpatexpr(env, subst, _)), mv.vlmv, l2 map (mkpatexpr(env, subst, _)))
    case mv: PreVlmv => mv.vlmv
  }

  private def mkpatesl(env: Map[Symbol, PreType], subst: Typing, esl: PreEsl): PatEsl = esl match {
    // Same as mkexceptionspecs, except that an operation metavariable is kept as a pattern
    // operation instead of being rejected.
    case PreEsl1(specs) => new PatEsl1(specs map {
      case spec: PreOpExceptionSpecification =>
        val fma = mkpatexpr(env, subst, spec._expr)
        spec.oporopmv match {
          case preop: PreOp => mkop(subst, preop) match {
            case InstOp(op: Op, _) => new PatOpExceptionSpecification(new PatOp1(op), fma)
            case op: Op => new PatOpExceptionSpecification(new PatOp1(op), fma)
            case _ => throw Typeerror(List("Exception " + preop.opsym.name + " is no operation"))
          }
          case mv: PreOpmv => new PatOpExceptionSpecification(mv.opmv, fma)
        }
      case spec: PreDefaultExceptionSpecification => new PatDefaultExceptionSpecification(mkpatexpr(env, subst, spec._expr))
    })
    // A whole exception list given by a metavariable passes through unchanged.
    case mv: PreEslmv => mv.eslmv
  }

  /**
   * Unlike mkexpr, metavariables here build pattern metavariables. Leaves fall to the last case,
   * which builds them with mkexpr and casts, so that case requires every such expression to also
   * be a PatExpr.
   */
  def mkpatexpr(env: Map[Symbol, PreType], subst: Typing, preexpr: PreExpr): PatExpr = {
    def pe(e: PreExpr) = mkpatexpr(env, subst, e)
    val res: PatExpr = preexpr match {
      case mv: PreExprMetaVariable => mv.patexpr_constr
      case p: PrePolyTermmv =>
        // Cached in the pre-form like a polymorphic variable in mkexpr, so later builds return the
        // same term metavariable.
        if (p.termmv == null) {
          val sym = p.polytermmvsym
          p.termmv = new Termmv(sym, maketype(env(sym), subst), sym.name.charAt(0).isUpper, false)
        }
        p.termmv
      case PreAp(fct, args) => new PatAp(pe(fct), args map pe)
      case b: PreBinder => b.patexpr_constr(mkpatvl(env, subst, b.vl), pe(b.fma))
      case u: UnaryPreExpr => u.patexpr_constr(pe(u.fma))
      case n: NullaryPreExpr => n.patexpr_constr
      case p: PrimedXov => p.patexpr_constr(pe(p.fma))
      case b: BinaryPreExpr => b.patexpr_constr(pe(b.fma1), pe(b.fma2))
      // Only a written empty list PreEsl1(Nil) gets the default of its kind; a list metavariable
      // is not equal to it and is kept by mkpatesl, so a pattern box with a list metavariable
      // matches any exceptions.
      case wp: PreWPFma => wp.patexpr_constr(mkpatpexpr(env, subst, wp.prog), pe(wp.fma),
        if (wp.exceptions == PreEsl1(Nil)) PatEsl1(PatExceptionSpecification.default(modality_flag(wp)))
        else mkpatesl(env, subst, wp.exceptions))
      case PreNumexpr(num) => new PatNumexpr(pe(num))
      // The cast requires the pre-form's program to be a PreProg; any other pre-form there fails
      // the cast.
      case v: PreVarprogexpr => new PatVarprogexpr(mkpatvl(env, subst, v.vl), mkpatprog(env, subst, v.prog.asInstanceOf[PreProg]))
      case PreLastExc(_, optop) => PatLastExc(optop map (mkpatexcop(subst, _)))
      case rg: PreRgbox =>
        rg.patexpr_constr(mkpatvl(env, subst, rg.vl), pe(rg.rely), pe(rg.guar), pe(rg.inv), mkpatpexpr(env, subst, rg.prog),
          pe(rg.fma), mkpatesl(env, subst, rg.exceptions))
      case rg: PreRgdia =>
        rg.patexpr_constr(mkpatvl(env, subst, rg.vl), pe(rg.rely), pe(rg.guar), pe(rg.inv), pe(rg.run),
          mkpatpexpr(env, subst, rg.prog), pe(rg.fma), mkpatesl(env, subst, rg.exceptions))
      // variables, operations and numbers are patterns as they are
      case _ => mkexpr(env, subst, preexpr).asInstanceOf[PatExpr]
    }
    preexpr.resexpr = res
    res
  }

  /**
   * Pattern assignments go through xshift_patvar_pexpr, the pattern counterpart of the
   * xshift_var_term step in mkassign.
   */
  private def mkpatassign(env: Map[Symbol, PreType], subst: Typing, asg: PreAssign): PatAssign = asg match {
    case PreAsg(patvar, patterm) =>
      val (x, t) = xshift_patvar_pexpr(mkpatexpr(env, subst, patvar), mkpatpexpr(env, subst, patterm))
      PatAsg(x, t)
    case PreRasg(patvar, _) => PatRasg(mkpatexpr(env, subst, patvar))
    // Choose-assignments have no pattern form, so they are rejected at their location.
    case PreCasg(_, _) => throw Parsererror("choose-assignments are not supported in patterns", asg.location)
  }

  private def mkpatvdl(env: Map[Symbol, PreType], subst: Typing, vdl: PreVdl): PatVdl = {
    def decl(d: PreVdecl): PatVdecl = d match {
      case PreVardecl(patvar, patterm) => PatVardecl(mkpatexpr(env, subst, patvar), mkpatpexpr(env, subst, patterm))
      case PreRvardecl(patvar) => PatRvardecl(mkpatexpr(env, subst, patvar))
    }
    vdl match {
      case PreVdl1(l) => PatVdl1(l map decl)
      // A declaration list may be split around a metavariable or be one metavariable as a whole,
      // as with variable lists.
      case PreVdl3(l1, mv, l2) => PatVdl3(l1 map decl, mv.vdlmv, l2 map decl)
      case mv: PreVdlmv => mv.vdlmv
    }
  }

  /** The exception of a pattern: an operation or an operation meta variable. */
  private def mkpatexcop(subst: Typing, op: PreOpOrOpmv): PatOp = op match {
    // A concrete exception goes through excop, so abbreviations are rejected as in expressions.
    case preop: PreOp => PatOp1(excop(subst, preop))
    case mv: PreOpmv => mv.opmv
  }

  /**
   * Unlike mkpexpr, no respexpr is recorded; the delegated builders still record their own
   * results.
   */
  def mkpatpexpr(env: Map[Symbol, PreType], subst: Typing, prepexpr: PrePExpr): PatPExpr = prepexpr match {
    case e: PreExpr => mkpatexpr(env, subst, e)
    case p: PreProg => mkpatprog(env, subst, p)
    case PrePAp(fct, args) => PatConstrs.mkpatpap(mkpatpexpr(env, subst, fct), args map (mkpatpexpr(env, subst, _)))
  }

  /**
   * Unlike mkprog, no resprog or respexpr is written for patterns.
   */
  def mkpatprog(env: Map[Symbol, PreType], subst: Typing, preprog: PreProg): PatProg = {
    def p(pe: PrePExpr) = mkpatpexpr(env, subst, pe)
    preprog match {
      case n: NullaryPreProg => n.patprog_constr
      case u: UnaryPreProg => u.patprog_constr(p(u.prog))
      case b: BinaryPreProg => b.patprog_constr(p(b.prog1), p(b.prog2))
      case i: PreAnyIf => i.patprog_constr(p(i.bxp), p(i.prog1), i.prog2 map p)
      case w: PreAnyWhile => w.patprog_constr(p(w.bxp), p(w.prog))
      // Program metavariables are checked after the generic shapes, so a metavariable class that
      // also had one of those shapes would be built by that shape's case.
      case mv: PreProgMetaVariable => mv.patprog_constr
      case PreExprprog(_, fma, _) => PatExprprog(mkpatexpr(env, subst, fma))
      case PreParasg1(asgs) => PatParasg1(asgs map (mkpatassign(env, subst, _)))
      // A parallel assignment with an assignment metavariable between two explicit parts.
      case PreParasg3(asgs1, mv, asgs2) =>
        PatParasg3(asgs1 map (mkpatassign(env, subst, _)), mv.parasgmv, asgs2 map (mkpatassign(env, subst, _)))
      case i: Interleaving =>
        i.patprog_constr(mkpatexpr(env, subst, i.label1), p(i.prog1), mkpatexpr(env, subst, i.label2), p(i.prog2))
      case l: PreLet => PatLet(mkpatvdl(env, subst, l.patvdl), p(l.prog))
      case l: PreItllet => PatItllet(mkpatvdl(env, subst, l.patvdl), p(l.prog))
      case c: PreChoose =>
        PatChoose(mkpatvl(env, subst, c.patchoosevl), mkpatexpr(env, subst, c.bxp), p(c.prog), c.prog2.map(p).getOrElse(Abort))
      case c: PreItlchoose =>
        PatItlchoose(mkpatvl(env, subst, c.patchoosevl), mkpatexpr(env, subst, c.bxp), p(c.prog), c.prog2.map(p).getOrElse(Abort))
      case PreCall(preproc, apl) =>
        PatCall(preproc.proc, mkparsedpatapl(apl.avalueparams map p, apl.avarparams map (mkpatexpr(env, subst, _)),
          apl.aoutparams map (mkpatexpr(env, subst, _))))
      case PreForall(_, vl, _, bxp, _, prog, optrgfair) =>
        PatForall(mkpatvl(env, subst, vl), mkpatexpr(env, subst, bxp), p(prog), optrgfair)
      case PreAtomic(_, movertype, bxp, prog) => PatAtomic(movertype, mkpatexpr(env, subst, bxp), p(prog))
      case PreReturnProg(_, optlabel, optexpr, _) => PatReturnProg(optlabel map (_.str), optexpr map p)
      case PreReturnAsg(optXov, body) => PatReturnAsg(optXov map p, p(body))
      case PreMatchProg(matchvar, cases, _) =>
        PatMatchProg(mkpatexpr(env, subst, matchvar), cases map (c => PatMatchCase(mkpatexpr(env, subst, c.matchPat), p(c.prog))))
      case PreAwait(_, bxp) => PatAwait(mkpatexpr(env, subst, bxp))
      // The exception may be a concrete operation or an operation metavariable; the type is closed
      // with maketype as in programs.
      case t: PreThrow => PatThrow0(mkpatexcop(subst, t.op), maketype(t.systyov, subst))
      // Here a handler list may also be a metavariable, which passes through unchanged.
      case PreTryCatch(prog, ehl, _, _) => PatTryCatch(p(prog), ehl match {
        case PreEhl1(handlers) => PatEhl1(handlers map {
          case PreOpHandler(op, hprog, _) => PatOpHandler(mkpatexcop(subst, op), p(hprog))
          case PreDefaultHandler(hprog, _) => PatDefaultHandler(p(hprog))
        })
        case mv: PreEhlmv => mv.ehlmv
      })
      // Constructs with no pattern form, such as Precall, Loop and Annotated, end here with a
      // Parsererror.
      case _ =>
        throw Parsererror("Program construct " + preprog.simpleClassName + " is not supported in patterns", preprog.location)
    }
  }
}
