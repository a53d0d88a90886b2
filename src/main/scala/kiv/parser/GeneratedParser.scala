package kiv.parser

import beaver.{Parser, Symbol}
import kiv.expr.{Expr, Type}
import kiv.module.{Isexpr, Isproc}
import kiv.signature.Csignature
import kiv.util.{Parsererror, StringFct}

/**
 * The LALR parser of the grammar src/main/beaver/Kiv.grammar. Beaver's generator makes its tables
 * at build time (the resources GeneratedParser.spec and GeneratedParser.terminals, the codes the
 * tables give to the terminals and goals); the reduce action of each production is the action of
 * the same number below, building the pre-forms through the ParserActions of p.
 */
class GeneratedParser(lexer: Lexer, p: Parse) extends Parser(GeneratedParser.PARSING_TABLES) {

  /** The values of the right-hand side of a production, counted from 1. */
  private final class Vals(args: Array[Symbol], offset: Int) {
    def apply[T](i: Int): T = args(offset + i).value.asInstanceOf[T]
    def sl(i: Int): StringAndLocation = apply[StringAndLocation](i)
    def loc(i: Int): Location = sl(i).loc
  }

  private def act(f: Vals => Any): beaver.Action = new beaver.Action {
    def reduce(args: Array[Symbol], offset: Int): Symbol = new Symbol(f(new Vals(args, offset)).asInstanceOf[AnyRef])
  }

  /** The action of an alternative goal: its value follows the goal's marker. */
  private val RETURN2: beaver.Action = new beaver.Action {
    def reduce(args: Array[Symbol], offset: Int): Symbol = args(offset + 2)
  }

  /** A declaration of a signature section: the names, their argument and result types, the priority. */
  private type Sigdecl = (List[StringAndLocation], Option[(List[PreType], PreType)], Int)
  /** A declaration with its comment. */
  private type Sigitem = (Sigdecl, StringAndLocation)
  /** The sides of a sequent: formulas (PreExpr) and, in patterns, formula list metavariables (PreFlmv). */
  private type Sides = (List[AnyRef], List[AnyRef])

  /** The inside of an annotation: its label (with its colon), its action, its assertions. */
  private type Annot = (Option[(StringAndLocation, StringAndLocation)], Option[PreExpr], List[PreAssertion])

  /** What the actions do beyond a single call of ParserActions. */
  private object p_ {
    private val nocomment = StringAndLocation("", ZeroLocation)

    def sigitem(decl: Sigdecl, comment: Option[StringAndLocation]): Sigitem = (decl, comment.getOrElse(nocomment))

    /**
     * The entries of a signature section (by its keyword), installed in the parser signature at
     * once, so that the names are known in the rest of the text.
     */
    def install(keyword: StringAndLocation, items: List[Sigitem]): List[PreSigEntry] = {
      val entries: List[PreSigEntry] = items.flatMap { case ((names, typing, prio), comment) =>
        val symlocs = names map p.symloc
        (keyword.str, typing) match {
          case ("sorts", None) => symlocs map (p.mktycodef(_, Nil, comment))
          case ("constants", Some((List(ty), null))) => symlocs map (p.mk_constdef(_, ty, comment))
          case ("functions", Some((args, res))) if res != null => symlocs map (s => p.mk_fctdef((s, args), res, prio, comment))
          case ("predicates", Some((args, null))) => symlocs map (s => p.mk_prddef((s, args), prio, comment))
          case ("variables", Some((tys, res))) =>
            val ty = if (res == null) tupletype(tys) else PreFuntype(tys, res)
            symlocs flatMap (s => p.mkvardefmulti(List(s), ty, s.sym.name.charAt(0).isUpper, comment))
          case _ => throw Parsererror(List("Unexpected declaration of " + names.map(_.str).mkString(", ") +
            " among the " + keyword.str), names.head.loc)
        }
      }
      val (errors, csig) = p.install_presigdefs(entries.collect { case t: PreSigTyCo => t }, entries.collect { case o: PreSigOp => o },
        Nil, entries.collect { case x: PreSigVar => x })
      if (errors.nonEmpty) throw Parsererror(errors, keyword.loc)
      keywords = keywords :+ keyword
      installed = Csignature(installed.sortcommentlist ::: csig.sortcommentlist, installed.opcommentlist ::: csig.opcommentlist,
        installed.proccommentlist ::: csig.proccommentlist, installed.varcommentlist ::: csig.varcommentlist,
        installed.popcommentlist ::: csig.popcommentlist)
      entries
    }

    /** The signature installed by the signature sections read so far. */
    private var installed: Csignature = Csignature(Nil, Nil, Nil, Nil, Nil)

    /** A signature on its own: the one its sections installed. */
    def signature: Csignature = installed

    /** The keywords of the specification read so far. */
    private var keywords: List[StringAndLocation] = Nil

    /** The signature of the specification: the used specifications' (without their variables) and its own. */
    def usespecs(specs: List[SpecAndLocation], kws: List[StringAndLocation]): List[SpecAndLocation] = {
      p.setparserspeclistsig(specs.map(_.spec), false, true)
      keywords = kws
      specs
    }

    def spec(name: StringAndLocation): SpecAndLocation = SpecAndLocation(p.string_to_spec(name), name)

    /** The head of a data specification: the signatures of its parameter and used specifications. */
    def dataspecs(param: Option[SpecAndLocation], used: List[SpecAndLocation], keyword: StringAndLocation): (Option[SpecAndLocation], List[SpecAndLocation]) = {
      usespecs(param.toList ::: used, List(keyword))
      (param, used)
    }

    /** A data sort is known from its head on, so that its constructors can name it. */
    def datasorthead(name: StringAndLocation): PreDatasortdef = {
      val presort = PreDatasortdef(PreTyCo(p.symloc(name), 0), Nil, Nil, nocomment, false)
      p.install_datasortdefs(List(presort))
      presort
    }

    def datasortdef(head: PreDatasortdef, constructors: List[PreConstructorDef], comment: Option[StringAndLocation]): PreDatasortdef =
      head.copy(preconstructordeflist = constructors, datatycocomment = comment.getOrElse(nocomment))

    /** The variables of a data specification (installed with its operations when it is built). */
    def vardefs(items: List[Sigitem]): List[PreSigVar] = items.flatMap {
      case ((names, Some((tys, res)), _), comment) =>
        val ty = if (res == null) tupletype(tys) else PreFuntype(tys, res)
        names.map(p.symloc).flatMap(s => p.mkvardefmulti(List(s), ty, s.sym.name.charAt(0).isUpper, comment))
      case ((names, None, _), _) => throw Parsererror(List("Variables " + names.map(_.str).mkString(", ") + " without a type"), names.head.loc)
    }

    def dataspec(specs: (Option[SpecAndLocation], List[SpecAndLocation]), sorts: List[PreDatasortdef], vars: List[PreSigVar],
                 sizes: List[PreSigOp], orders: List[PreSigOp], comment: StringAndLocation, end: StringAndLocation): PreSpec =
      PreGenDataspec(comment, specs._1, specs._2, sorts, vars, sizes, orders, keywords :+ end)

    /** The size functions (a function to nat) or the order predicates of a data specification. */
    def opdefs(items: List[Sigitem], predicates: Boolean): List[PreSigOp] = items.flatMap {
      case ((names, Some((args, null)), prio), comment) if predicates => names.map(s => p.mk_prddef((p.symloc(s), args), prio, comment))
      case ((names, Some((args, res)), prio), comment) if !predicates && res != null => names.map(s => p.mk_fctdef((p.symloc(s), args), res, prio, comment))
      case ((names, _, _), _) => throw Parsererror(List("Unexpected declaration of " + names.map(_.str).mkString(", ") +
        (if (predicates) " among the order predicates" else " among the size functions")), names.head.loc)
    }

    /** The signature of the entries of the signature sections. */
    private def presignature(entries: List[PreSigEntry]): PreSignature = {
      val tycos = entries.collect { case t: PreSigTyCo => t }
      val presig = PreSignature(tycos, tycos.map(t => (p.mkparsedtyco(t.symloc.sym, t.arity, t.symloc.loc), t.comment.str)),
        entries.collect { case o: PreSigOp => o }, Nil, entries.collect { case x: PreSigVar => x }, Nil, keywords)
      presig.csignature = installed
      presig
    }

    /** An enriched specification (a basic one if it uses none) from its parts. */
    def enrichedspec(v: Vals, end: Int): PreSpec =
      PreEnrichedSpec(v[List[SpecAndLocation]](1), v.sl(end - 1), presignature(v[List[PreSigEntry]](2)), Nil,
        v[List[PreTheorem]](3).map(_.asInstanceOf[PreSeqTheorem]), v[List[PreTheorem]](6), v[List[PreAnydeclaration]](4),
        v[List[PreLabAssertion]](5), keywords :+ v.sl(end))

    /** Assertions at the labels of the declarations, typed at once. */
    def labassertion(ranges: List[PreLabelRange], colon: StringAndLocation, assertions: List[PreAssertion]): PreLabAssertion =
      PreLabAssertion(None, ranges, assertions.map(p.tinferAssertion), List(colon))

    /** The procedures of a signature section, installed at once. */
    def installprocs(keyword: StringAndLocation, procs: List[PreSigProc]): List[PreSigEntry] = {
      val (errors, csig) = p.install_presigdefs(Nil, Nil, procs, Nil)
      if (errors.nonEmpty) throw Parsererror(errors, keyword.loc)
      keywords = keywords :+ keyword
      installed = installed.copy(proccommentlist = installed.proccommentlist ::: csig.proccommentlist)
      procs
    }

    /** A procedure of the signature: its parameter types (value; reference; output), its result type. */
    def procdef(name: StringAndLocation, params: List[List[PreType]], result: Option[PreType], determ: Boolean): StringAndLocation => PreSigProc = {
      val pt = p.mkPreProcType(params(0), params(1), params(2), result.getOrElse(kiv.signature.GlobalSig.unit_type.typetopretype))
      (comment: StringAndLocation) => PreSigProc(p.symloc(name), pt, determ, comment)
    }

    /** A declaration of a procedure: its formal parameters (value; reference; output) and its body. */
    def declaration(proc: StringAndLocation, params: List[List[PreExpr]], body: PreProg): StringAndLocation => PreAnydeclaration = {
      def xovs(l: List[PreExpr]): List[PreAnyXov] = l map {
        case x: PreAnyXov => x
        case e => throw Parsererror(List("A parameter must be a variable"), e.location.getOrElse(proc.loc))
      }
      val decl = PreProcdecl(p.mkparsedpreproc(p.symloc(proc)), PreFpl(xovs(params(0)), xovs(params(1)), xovs(params(2))), body)
      (comment: StringAndLocation) => PreRegularDeclaration(proc, decl, comment)
    }

    /** Up to three parameter groups, the missing ones empty. */
    def groups[T](gs: List[List[T]]): List[List[T]] = gs ::: List.fill(3 - gs.length)(Nil)

    /** The head of a generic specification: the signature of its parameter (without variables) and used specifications. */
    def genspecs(param: SpecAndLocation, used: List[SpecAndLocation], kws: List[StringAndLocation]): List[SpecAndLocation] = {
      keywords = kws
      p.setgenspecsig(param, used)
    }

    /** A generic specification: parameter, used specifications, target signature, axioms and theorems. */
    def genericspec(v: Vals): PreSpec = {
      val specs = v[List[SpecAndLocation]](1)
      PreGenericSpec(v.sl(5), specs.head, specs.tail, presignature(v[List[PreSigEntry]](2)), Nil,
        v[List[PreTheorem]](3).map(_.asInstanceOf[PreSeqTheorem]), v[List[PreTheorem]](4), Nil, Nil, keywords :+ v.sl(6))
    }

    /** The head of an actualization: the renamed symbols are those of the generic specification. */
    def actspecs(spec: SpecAndLocation, actuals: List[SpecAndLocation], kws: List[StringAndLocation]): (SpecAndLocation, List[SpecAndLocation]) = {
      keywords = kws
      p.setactualizedspecsig(spec.spec)
      (spec, actuals)
    }

    /** The specification whose symbols are renamed or whose proofs follow: its signature with its variables. */
    def basespec(spec: SpecAndLocation, kws: List[StringAndLocation]): SpecAndLocation = {
      keywords = kws
      p.setparserspecsig(spec.spec, false, true)
      spec
    }

    def endkeyword(end: StringAndLocation): List[StringAndLocation] = keywords :+ end

    def keyword(kw: StringAndLocation): Unit = keywords = keywords :+ kw

    /**
     * An ASM specification: its procedure (named in the head), signature, input and state
     * variables, initial and final state, the procedure of one step and the declarations.
     */
    def asmspec(v: Vals): PreSpec = {
      val (asmproc, specs) = v[(StringAndLocation, List[SpecAndLocation])](1)
      val (inputvars, statevars) = v[(List[PreXov], List[PreXov])](3)
      PreASMspec(p.sym(asmproc), specs, presignature(v[List[PreSigEntry]](2)), inputvars.map(_.xov), statevars.map(_.xov),
        p.tinferbool(v[PreExpr](5)), p.tinferbool(v[PreExpr](8)), p.sym(v.sl(11)),
        v[List[PreAnydeclaration]](13).map(p.preAnydeclarationToAnydeclaration), v.sl(14), Nil)
    }

    /**
     * The head of an instantiation: the mapped symbols are those of the parameter specifications,
     * the expressions they are mapped to are read in the signature of the actual ones.
     */
    def instspecs(params: List[SpecAndLocation], spec: SpecAndLocation, actuals: List[SpecAndLocation],
                  kws: List[StringAndLocation]): (List[SpecAndLocation], SpecAndLocation, List[SpecAndLocation]) = {
      keywords = kws
      p.setparserspeclistsig((params ::: actuals).map(_.spec), false, true)
      (params, spec, actuals)
    }

    def instantiatedspec(specs: (List[SpecAndLocation], SpecAndLocation, List[SpecAndLocation]), maps: List[PreSymmap],
                         comment: StringAndLocation, end: StringAndLocation): PreSpec =
      p.mk_preinstantiatedspec(specs._1, specs._2, specs._3, comment, PreMapping(maps, Nil), keywords :+ end)

    /** The mapping of an operation or variable to expressions, awaiting its comment. */
    def symmap(source: StringAndLocation, targets: List[PreExpr]): StringAndLocation => PreSymmap = {
      val exprs = targets.map(e => (Isexpr(topexpr(e).resexpr.asInstanceOf[Expr]), e.location.getOrElse(ZeroLocation)))
      (comment: StringAndLocation) => Preopvarprocmap(p.symloc(source), None, exprs, comment)
    }

    /** The mapping of a procedure to a procedure, awaiting its comment. */
    def procmap(source: StringAndLocation, target: StringAndLocation): StringAndLocation => PreSymmap = {
      val proc = p.mkparsedpreproc(p.symloc(target)).proc
      (comment: StringAndLocation) => Preopvarprocmap(p.symloc(source), None, List((Isproc(proc), target.loc)), comment)
    }

    /** The renaming of an operation to a name (with a priority) or a number or string, awaiting its comment. */
    def opren(source: StringAndLocation, target: AnySymAndLocation, prio: Option[Int]): StringAndLocation => PreSymren =
      (comment: StringAndLocation) => (target, prio) match {
        case (s: SymbolAndLocation, Some(n)) => p.mk_preopren(p.mk_op(source), s, n, comment)
        case (s: SymbolAndLocation, None) => p.mk_preopren(p.mk_op(source), s, comment)
        case (i: IntAndLocation, None) => p.mk_preopren(p.mk_op(source), i, comment)
        case (s: StringAndLocation, None) => p.mk_preopren(p.mk_op(source), s, comment)
        case _ => throw Parsererror(List("A number or string gets no priority"), source.loc)
      }

    def op(sl: StringAndLocation, prio: Int): PreOp = p.mk_op(StringFct.mksym(sl.str), Some(sl.loc), Some(prio))

    def infix(v: Vals, prio: Int): PreExpr = p.mk_infixap(v[PreExpr](1), op(v.sl(2), prio), v[PreExpr](3))

    def tupletype(types: List[PreType]): PreType = PreType.mkpretupty(types)

    /** An expression on its own: typed (with the type asked for, if any), its expression in resexpr. */
    def topexpr(pe: PreExpr): PreExpr = {
      p.inferPoly match {
        case Some(ty) => p.tinfer_giventype(pe, ty)
        case None => p.tinfer_expr(pe)
      }
      pe
    }

    def toppatexpr(pe: PreExpr): PreExpr = {
      p.inferPoly match {
        case Some(ty) =>
          val (env, substList) = p.inferExprOfType(pe, ty)
          p.makePatExpr(env, substList, pe)
        case None => p.tinfer_patexpr(pe)
      }
      pe
    }

    /** The formulas of a side of a sequent that is no pattern. */
    private def formulas(items: List[AnyRef]): List[PreExpr] = items map {
      case e: PreExpr => e
      case mv: PreFlmv => throw Parsererror(List("metavariable " + mv.nameloc.str + " outside a pattern"), mv.loc)
    }

    /** A side of a pattern sequent: at most one formula list metavariable between the formulas. */
    private def fl(items: List[AnyRef]): PreFl = {
      val (before, rest) = items.span(_.isInstanceOf[PreExpr])
      rest match {
        case Nil => new PreFl1(formulas(before))
        case (mv: PreFlmv) :: after if before.isEmpty && after.isEmpty => mv
        case (mv: PreFlmv) :: after => new PreFl3(formulas(before), mv, formulas(after))
      }
    }

    /** A variable list: at most one variable list metavariable between the variables. */
    def vl(items: List[AnyRef]): PreVl = {
      val (before, rest) = items.span(_.isInstanceOf[PreExpr])
      def vars(l: List[AnyRef]) = l map {
        case e: PreExpr => e
        case mv: PreVlmv => throw Parsererror(List("two variable list metavariables in one list"), mv.loc)
      }
      rest match {
        case Nil => PreVl1(vars(before))
        case (mv: PreVlmv) :: after if before.isEmpty && after.isEmpty => mv
        case (mv: PreVlmv) :: after => PreVl3(vars(before), mv, vars(after))
      }
    }

    /** A declaration list: at most one declaration list metavariable between the declarations. */
    def vdl(items: List[AnyRef]): PreVdl = {
      val (before, rest) = items.span(_.isInstanceOf[PreVdecl])
      def decls(l: List[AnyRef]) = l map {
        case d: PreVdecl => d
        case mv: PreVdlmv => throw Parsererror(List("two declaration list metavariables in one list"), mv.loc)
      }
      rest match {
        case Nil => PreVdl1(decls(before))
        case (mv: PreVdlmv) :: after if before.isEmpty && after.isEmpty => mv
        case (mv: PreVdlmv) :: after => PreVdl3(decls(before), mv, decls(after))
      }
    }

    def intpar(left: (PreExpr, PreProg), op: (Boolean, kiv.prog.IntParPrecedence), right: (PreExpr, PreProg)): PreProg =
      PreIntPar(left._1, left._2, right._1, right._2, op._1, op._2)

    def topsequent(seq: Sides): PreSeq = p.tinfersequent(formulas(seq._1), formulas(seq._2))

    def toppatsequent(seq: Sides): kiv.mvmatch.PatSeq = p.tinferpatsequent(fl(seq._1), fl(seq._2))

    def theorem(name: StringAndLocation, seq: Sides, usedfors: List[StringAndLocation],
                comment: Option[StringAndLocation]): PreTheorem =
      p.mk_preseqtheorem(name, topsequent(seq), usedfors, Nil,
        comment.getOrElse(StringAndLocation("", ZeroLocation)), Nil, Nil)

    /** A token that the grammar takes by its kind (an operation or a new symbol) must be the sign text here. */
    def sign(sl: StringAndLocation, text: String): StringAndLocation =
      if (sl.str == text) sl else throw Parsererror(List("Syntax error: unexpected \"" + sl.str + "\", expected \"" + text + "\""), sl.loc)

    /** An annotation /*@ label: action assertions @*/, of the program that follows it if any. */
    def annotated(begin: StringAndLocation, annot: Annot, end: StringAndLocation, prog: Option[PreProg]): PreProg = {
      val (label, action, assertions) = annot
      PreAnnotated(label.map(_._1), action, PreAssertions(assertions, List(begin.loc, end.loc)), prog, label.map(_._2).toList)
    }

    /** The scope of an assertion: in proofs names, in specs names. */
    def scope(in: StringAndLocation, kind: StringAndLocation, names: List[StringAndLocation]): PreAssertionScope = kind.str match {
      case "proofs" => PreProofScope(List(in, kind), names)
      case "specs" => PreSpecScope(List(in, kind), names)
      case _ => throw Parsererror(List("Syntax error: unexpected \"" + kind.str + "\", expected \"proofs\" or \"specs\""), kind.loc)
    }

    /**
     * An assertion by its keywords: call, skip call, wf t, struct t, cut φ, established cut φ,
     * establish φ, assume φ, weak assume φ, invariant φ and assume invariant φ (these two also with
     * exceptions (φ; e: ψ) and a bound wf t).
     */
    def assertion(assert: StringAndLocation, scope: PreAssertionScope, words: List[StringAndLocation], fma: Option[PreExpr],
                  exceptions: List[PreExceptionSpecification], wf: Option[(StringAndLocation, PreExpr)]): PreAssertion = {
      val keyword = words.map(_.str).mkString(" ")
      val locs = assert.loc :: words.map(_.loc) ::: wf.map(_._1.loc).toList
      def wrong: Nothing = throw Parsererror(List("Syntax error: no assertion \"" + keyword + "\""), words.head.loc)
      wf.foreach { case (w, _) => if (w.str != "wf") throw Parsererror(List("Syntax error: unexpected \"" + w.str + "\", expected \"wf\""), w.loc) }
      val inv = keyword == "invariant" || keyword == "assume invariant"
      if (!inv && (exceptions.nonEmpty || wf.isDefined)) wrong
      (keyword, fma) match {
        case ("call", None) => PreCallassert(scope, locs)
        case ("skip call", None) => PreSkipCallassert(scope, locs)
        case ("wf", Some(e)) => PreWfassert(scope, e, locs)
        case ("struct", Some(e)) => PreStructassert(scope, e, locs)
        case ("cut", Some(e)) => PreCutassert(scope, e, locs)
        case ("established cut", Some(e)) => PreGenCutassert(scope, e, locs)
        case ("establish", Some(e)) => PreEstablishassert(scope, e, locs)
        case ("assume", Some(e)) => PreAssumeassert(scope, e, locs)
        case ("weak assume", Some(e)) => PreWeakAssumeassert(scope, e, locs)
        case ("invariant", Some(e)) => PreInvassert(scope, e, exceptions, wf.map(_._2), locs)
        case ("assume invariant", Some(e)) => PreAssumeInvassert(scope, e, exceptions, wf.map(_._2), locs)
        case _ => wrong
      }
    }

    /**
     * An entry of a patterns file: the needed formulas (a sequent), the forbidden ones, the rule
     * (by its name) and its argument; the formulas are typed together as patterns.
     */
    def pattern(needed: Sides, forbidden: Option[(StringAndLocation, Sides)], apply: (Boolean, Boolean, StringAndLocation),
                rulename: StringAndLocation, arg: PrePatRulearg): PrePattern = {
      val (unique, once, keyword) = apply
      val (forbant, forbsuc) = forbidden.map(f => (formulas(f._2._1), formulas(f._2._2))).getOrElse((Nil, Nil))
      val prepattern = PrePattern(formulas(needed._1), formulas(needed._2), forbant, forbsuc, rulename, arg, unique, once,
        forbidden.map(_._1).toList :+ keyword)
      val (ant, suc, fant, fsuc) = p.tinferpolypattern(prepattern.neededAntPatPreFmas, prepattern.neededSucPatPreFmas, forbant, forbsuc)
      prepattern.neededAntPatFmas = ant
      prepattern.neededSucPatFmas = suc
      prepattern.forbiddenAntPatFmas = fant
      prepattern.forbiddenSucPatFmas = fsuc
      prepattern
    }

    def unsupported(what: String, loc: Location): Nothing =
      throw Parsererror(List("The parser does not read " + what + " yet"), loc)
  }

  private val actions: Array[beaver.Action] = Array(
    // [0] $goal = start
    beaver.RETURN,
    // [1] $goal = $goal_other goal_other
    RETURN2,
    // [2] $goal = $goal_exprlist goal_exprlist
    RETURN2,
    // [3] $goal = $goal_patprog goal_patprog
    RETURN2,
    // [4] $goal = $goal_exception_specification goal_exception_specification
    RETURN2,
    // [5] $goal = $goal_sequents_file goal_sequents_file
    RETURN2,
    // [6] $goal = $goal_prepatterns_file goal_prepatterns_file
    RETURN2,
    // [7] $goal = $goal_specification_file goal_specification_file
    RETURN2,
    // [8] start = goal_other
    beaver.RETURN,
    // [9] goal_other = expr
    act(v => p_.topexpr(v[PreExpr](1))),
    // [10] goal_other = sequent
    act(v => p_.topsequent(v[Sides](1))),
    // [11] goal_other = T_PATTERN T_DOPPELPUNKT expr
    act(v => p_.toppatexpr(v[PreExpr](3))),
    // [12] goal_other = T_PATTERN T_DOPPELPUNKT sequent
    act(v => p_.toppatsequent(v[Sides](3))),
    // [13] goal_other = progc
    act(v => p.tinfer_prog(v[PreProg](1))),
    // [14] goal_other = T_SIGNATURE sigsecs T_END_SIGNATURE
    act(v => p_.signature),
    // [15] goal_exprlist = exprs
    act(v => p.tinfertoplist(v[List[PreExpr]](1))),
    // [16] goal_patprog = T_PATTERN T_DOPPELPUNKT prog
    act(v => p.tinfer_patprog(v[PreProg](3))),
    // [17] goal_exception_specification = excspecs
    act(v => v[List[PreExceptionSpecification]](1)),
    // [18] goal_sequents_file = T_LEMMAS theorems
    act(v => PreTheoremList(v.sl(1), v[List[PreTheorem]](2))),
    // [19] goal_sequents_file = T_LEMMAS
    act(v => PreTheoremList(v.sl(1), Nil)),
    // [20] goal_prepatterns_file = T_PATTERNS
    act(v => p_.unsupported("pattern files", v.loc(1))),
    // [21] goal_prepatterns_file = T_PATTERNS patterns
    act(v => PrePatternList(v.sl(1), v[List[PrePattern]](2))),
    // [22] patterns = pattern
    act(v => List(v[PrePattern](1))),
    // [23] patterns = patterns pattern
    act(v => v[List[PrePattern]](1) :+ v[PrePattern](2)),
    // [24] pattern = sequent applyrule T_NUMSTRING patarg T_STRICHPUNKT
    act(v => p_.pattern(v[Sides](1), None, v[(Boolean, Boolean, StringAndLocation)](2), v.sl(3), v[PrePatRulearg](4))),
    // [25] pattern = sequent T_FORBIDDEN sequent applyrule T_NUMSTRING patarg T_STRICHPUNKT
    act(v => p_.pattern(v[Sides](1), Some((v.sl(2), v[Sides](3))), v[(Boolean, Boolean, StringAndLocation)](4), v.sl(5), v[PrePatRulearg](6))),
    // [26] applyrule = T_APPLYRULE_ALWAYS
    act(v => (false, false, v.sl(1))),
    // [27] applyrule = T_APPLYRULE_ONCE
    act(v => (false, true, v.sl(1))),
    // [28] applyrule = T_APPLYRULE_UNIQUE
    act(v => (true, false, v.sl(1))),
    // [29] patarg =
    act(v => PrePatRulearglist(Nil)),
    // [30] patarg = T_WITH expr
    act(v => { p.tinfer_patexpr(v[PreExpr](2)); PrePatFmaarg(v[PreExpr](2)) }),
    // [31] goal_specification_file = spechead sigsecs axiomsec declsec assertsec theoremsec optcomment T_END_ENRICH
    act(v => p_.enrichedspec(v, 8)),
    // [32] goal_specification_file = spechead sigsecs axiomsec declsec assertsec theoremsec optcomment T_END_SPECIFICATION
    act(v => p_.enrichedspec(v, 8)),
    // [33] goal_specification_file = datahead datasortdefs datavars datasizes dataorders optcomment T_END_DATA_SPECIFICATION
    act(v => p_.dataspec(v[(Option[SpecAndLocation], List[SpecAndLocation])](1), v[List[PreDatasortdef]](2), v[List[PreSigVar]](3),
      v[List[PreSigOp]](4), v[List[PreSigOp]](5), v.sl(6), v.sl(7))),
    // [34] goal_specification_file = genhead sigsecs axiomsec theoremsec optcomment T_END_GENERIC
    act(v => p_.genericspec(v)),
    // [35] goal_specification_file = acthead renitems optcomment T_END_ACTUALIZE
    act(v => PreActualizedSpec(v[(SpecAndLocation, List[SpecAndLocation])](1)._1, v[(SpecAndLocation, List[SpecAndLocation])](1)._2, v[List[PreSymren]](2), v.sl(3), p_.endkeyword(v.sl(4)))),
    // [36] goal_specification_file = renhead renitems optcomment T_END_RENAME
    act(v => PreRenamedSpec(v[SpecAndLocation](1).spec, v.sl(3), v[List[PreSymren]](2))),
    // [37] goal_specification_file = insthead mapitems optcomment T_END_INSTANTIATE
    act(v => p_.instantiatedspec(v[(List[SpecAndLocation], SpecAndLocation, List[SpecAndLocation])](1), v[List[PreSymmap]](2), v.sl(3), v.sl(4))),
    // [38] goal_specification_file = autproofshead theoremsec optcomment T_END_AUTOMATON_PROOFS
    act(v => PreAutomatonProofs(v[SpecAndLocation](1), v[List[PreTheorem]](2))),
    // [39] goal_specification_file = asmhead sigsecs asmvars T_INITIAL_STATE expr T_STRICHPUNKT T_FINAL_STATE expr T_STRICHPUNKT T_ASM_RULE T_PROC T_STRICHPUNKT declsec optcomment T_END_ASM_SPECIFICATION
    act(v => p_.asmspec(v)),
    // [40] autproofshead = T_AUTOMATON_PROOFS name
    act(v => p_.basespec(p_.spec(v.sl(2)), List(v.sl(1)))),
    // [41] asmhead = T_ASM_SPECIFICATION name T_USING specnames
    act(v => (v.sl(2), p_.usespecs(v[List[SpecAndLocation]](4), List(v.sl(1), v.sl(3))))),
    // [42] asmvars =
    act(v => (List[PreXov](), List[PreXov]())),
    // [43] asmvars = T_INPUT_VARIABLES xovitems
    act(v => { p_.keyword(v.sl(1)); (v[List[PreXov]](2), List[PreXov]()) }),
    // [44] asmvars = T_STATE_VARIABLES xovitems
    act(v => { p_.keyword(v.sl(1)); (List[PreXov](), v[List[PreXov]](2)) }),
    // [45] asmvars = T_INPUT_VARIABLES xovitems T_STATE_VARIABLES xovitems
    act(v => { p_.keyword(v.sl(1)); p_.keyword(v.sl(3)); (v[List[PreXov]](2), v[List[PreXov]](4)) }),
    // [46] xovitems = xovtok T_STRICHPUNKT
    act(v => List(p.mkparsedprexov(v.sl(1), None))),
    // [47] xovitems = xovitems xovtok T_STRICHPUNKT
    act(v => v[List[PreXov]](1) :+ p.mkparsedprexov(v.sl(2), None)),
    // [48] genhead = T_GENERIC_SPECIFICATION T_PARAMETER name T_TARGET
    act(v => p_.genspecs(p_.spec(v.sl(3)), Nil, List(v.sl(1), v.sl(2), v.sl(4)))),
    // [49] genhead = T_GENERIC_SPECIFICATION T_PARAMETER name T_USING specnames T_TARGET
    act(v => p_.genspecs(p_.spec(v.sl(3)), v[List[SpecAndLocation]](5), List(v.sl(1), v.sl(2), v.sl(4), v.sl(6)))),
    // [50] acthead = T_ACTUALIZE name T_WITH specnames T_BY_MORPHISM
    act(v => p_.actspecs(p_.spec(v.sl(2)), v[List[SpecAndLocation]](4), List(v.sl(1), v.sl(3), v.sl(5)))),
    // [51] renhead = T_RENAME name T_BY_MORPHISM
    act(v => p_.basespec(p_.spec(v.sl(2)), List(v.sl(1), v.sl(3)))),
    // [52] renitems =
    act(v => List[PreSymren]()),
    // [53] renitems = renitems renitem
    act(v => v[List[PreSymren]](1) :+ v[PreSymren](2)),
    // [54] renitem = ren
    act(v => v[StringAndLocation => PreSymren](1)(StringAndLocation("", ZeroLocation))),
    // [55] renitem = ren T_STRICHPUNKT
    act(v => v[StringAndLocation => PreSymren](1)(StringAndLocation("", ZeroLocation))),
    // [56] renitem = ren T_COMMENT
    act(v => v[StringAndLocation => PreSymren](1)(v.sl(2))),
    // [57] renitem = ren T_STRICHPUNKT T_COMMENT
    act(v => v[StringAndLocation => PreSymren](1)(v.sl(3))),
    // [58] ren = T_SORT T_IMPL renty
    act(v => (c: StringAndLocation) => p.mk_presortren(p.sortloc(v.sl(1)), Nil, v[PreType](3), c)),
    // [59] ren = opsrc T_IMPL rentarget
    act(v => p_.opren(v.sl(1), v[AnySymAndLocation](3), None)),
    // [60] ren = opsrc T_IMPL rentarget prio
    act(v => p_.opren(v.sl(1), v[AnySymAndLocation](3), Some(v[Int](4)))),
    // [61] ren = T_XOV T_IMPL name
    act(v => (c: StringAndLocation) => Prevarren(p.mkparsedprexov(v.sl(1), None), p.newprexov(v.sl(3), None), c)),
    // [62] opsrc = T_FCT
    beaver.RETURN,
    // [63] opsrc = T_PRAEFIXFCT
    beaver.RETURN,
    // [64] opsrc = T_PRAEFIXPRD
    beaver.RETURN,
    // [65] opsrc = T_POSTFIXFCT
    beaver.RETURN,
    // [66] opsrc = T_METHODFCT
    beaver.RETURN,
    // [67] opsrc = infixtok
    beaver.RETURN,
    // [68] rentarget = name
    act(v => p.symloc(v.sl(1))),
    // [69] rentarget = T_NUMNAT
    act(v => IntAndLocation(BigInt(v.sl(1).str), v.loc(1))),
    // [70] rentarget = T_NUMSTRING
    beaver.RETURN,
    // [71] prio = T_PRIO_0
    act(v => 0),
    // [72] prio = T_PRIO_N_RIGHT
    act(v => v[IntAndLocation](1).smallint),
    // [73] prio = T_PRIO_N_LEFT
    act(v => - v[IntAndLocation](1).smallint),
    // [74] renty = name
    act(v => PreSort(p.sortloc(v.sl(1)))),
    // [75] renty = name T_KLAMMER_AUF rentys T_KLAMMER_ZU
    act(v => PreTyAp(PreTyCo(p.sortloc(v.sl(1)), v[List[PreType]](3).length), v[List[PreType]](3))),
    // [76] rentys = renty
    act(v => List(v[PreType](1))),
    // [77] rentys = rentys T_KOMMA renty
    act(v => v[List[PreType]](1) :+ v[PreType](3)),
    // [78] insthead = T_INSTANTIATE specnames T_LESS name T_WITH specnames T_BY_MAPPING
    act(v => p_.instspecs(v[List[SpecAndLocation]](2), p_.spec(v.sl(4)), v[List[SpecAndLocation]](6), List(v.sl(1), v.sl(3), v.sl(5), v.sl(7)))),
    // [79] mapitems =
    act(v => List[PreSymmap]()),
    // [80] mapitems = mapterms
    beaver.RETURN,
    // [81] mapitems = map
    act(v => List(v[StringAndLocation => PreSymmap](1)(StringAndLocation("", ZeroLocation)))),
    // [82] mapitems = mapterms map
    act(v => v[List[PreSymmap]](1) :+ v[StringAndLocation => PreSymmap](2)(StringAndLocation("", ZeroLocation))),
    // [83] mapterms = mapterm
    act(v => List(v[PreSymmap](1))),
    // [84] mapterms = mapterms mapterm
    act(v => v[List[PreSymmap]](1) :+ v[PreSymmap](2)),
    // [85] mapterm = map T_STRICHPUNKT
    act(v => v[StringAndLocation => PreSymmap](1)(StringAndLocation("", ZeroLocation))),
    // [86] mapterm = map T_COMMENT
    act(v => v[StringAndLocation => PreSymmap](1)(v.sl(2))),
    // [87] mapterm = map T_STRICHPUNKT T_COMMENT
    act(v => v[StringAndLocation => PreSymmap](1)(v.sl(3))),
    // [88] map = T_SORT T_IMPL prodtype restriction identification
    act(v => (c: StringAndLocation) => p.mk_presortmap(p.sortloc(v.sl(1)), Nil, v[List[PreType]](3), v[Expr](4), v[Expr](5), c)),
    // [89] map = opsrc T_IMPL exprs
    act(v => p_.symmap(v.sl(1), v[List[PreExpr]](3))),
    // [90] map = T_XOV T_IMPL exprs
    act(v => p_.symmap(v.sl(1), v[List[PreExpr]](3))),
    // [91] map = T_PROC T_IMPL T_PROC
    act(v => p_.procmap(v.sl(1), v.sl(3))),
    // [92] restriction =
    act(v => null),
    // [93] restriction = T_RESTRICTION expr
    act(v => p_.topexpr(v[PreExpr](2)).resexpr.asInstanceOf[Expr]),
    // [94] identification =
    act(v => null),
    // [95] identification = T_EQUALITY expr
    act(v => p_.topexpr(v[PreExpr](2)).resexpr.asInstanceOf[Expr]),
    // [96] datahead = T_DATA_SPECIFICATION
    act(v => p_.dataspecs(None, Nil, v.sl(1))),
    // [97] datahead = T_DATA_SPECIFICATION T_USING specnames
    act(v => p_.dataspecs(None, v[List[SpecAndLocation]](3), v.sl(1))),
    // [98] datahead = T_DATA_SPECIFICATION T_PARAMETER name
    act(v => p_.dataspecs(Some(p_.spec(v.sl(3))), Nil, v.sl(1))),
    // [99] datahead = T_DATA_SPECIFICATION T_PARAMETER name T_USING specnames
    act(v => p_.dataspecs(Some(p_.spec(v.sl(3))), v[List[SpecAndLocation]](5), v.sl(1))),
    // [100] datasortdefs = datasortdef
    act(v => List(v[PreDatasortdef](1))),
    // [101] datasortdefs = datasortdefs datasortdef
    act(v => v[List[PreDatasortdef]](1) :+ v[PreDatasortdef](2)),
    // [102] datasortdef = datasorthead constructordefs T_STRICHPUNKT
    act(v => p_.datasortdef(v[PreDatasortdef](1), v[List[PreConstructorDef]](2), None)),
    // [103] datasortdef = datasorthead constructordefs T_STRICHPUNKT T_COMMENT
    act(v => p_.datasortdef(v[PreDatasortdef](1), v[List[PreConstructorDef]](2), Some(v.sl(4)))),
    // [104] datasorthead = name T_GLEICH
    act(v => p_.datasorthead(v.sl(1))),
    // [105] constructordefs = constructordef
    act(v => List(v[PreConstructorDef](1))),
    // [106] constructordefs = constructordefs T_STRICH constructordef
    act(v => v[List[PreConstructorDef]](1) :+ v[PreConstructorDef](3)),
    // [107] constructordef = constructor optprio
    act(v => PreConstructorDef(v[AnySymAndLocation](1), Nil, v[Int](2), StringAndLocation("", ZeroLocation), None)),
    // [108] constructordef = constructor optprio T_KLAMMER_AUF selectors T_KLAMMER_ZU
    act(v => PreConstructorDef(v[AnySymAndLocation](1), v[List[PreSelector]](4), v[Int](2), StringAndLocation("", ZeroLocation), None)),
    // [109] constructordef = constructor optprio T_WITH name optprio
    act(v => PreConstructorDef(v[AnySymAndLocation](1), Nil, v[Int](2), StringAndLocation("", ZeroLocation), Some((p.symloc(v.sl(4)), v[Int](5), StringAndLocation("", ZeroLocation))))),
    // [110] constructordef = constructor optprio T_KLAMMER_AUF selectors T_KLAMMER_ZU T_WITH name optprio
    act(v => PreConstructorDef(v[AnySymAndLocation](1), v[List[PreSelector]](4), v[Int](2), StringAndLocation("", ZeroLocation), Some((p.symloc(v.sl(7)), v[Int](8), StringAndLocation("", ZeroLocation))))),
    // [111] constructor = name
    act(v => p.symloc(v.sl(1))),
    // [112] constructor = T_NUMNAT
    act(v => IntAndLocation(BigInt(v.sl(1).str), v.loc(1))),
    // [113] constructor = T_NUMSTRING
    act(v => v.sl(1)),
    // [114] selectors = selector
    act(v => List(v[PreSelector](1))),
    // [115] selectors = selectors T_STRICHPUNKT selector
    act(v => v[List[PreSelector]](1) :+ v[PreSelector](3)),
    // [116] selector = name T_DOPPELPUNKT type optprio
    act(v => PreSelector(p.symloc(v.sl(1)), v[PreType](3), v[Int](4), StringAndLocation("", ZeroLocation))),
    // [117] datavars = 
    act(v => List[PreSigVar]()),
    // [118] datavars = T_VARIABLES sigitems
    act(v => p_.vardefs(v[List[Sigitem]](2))),
    // [119] datasizes =
    act(v => List[PreSigOp]()),
    // [120] datasizes = T_SIZE_FUNCTIONS sigitems
    act(v => p_.opdefs(v[List[Sigitem]](2), false)),
    // [121] dataorders =
    act(v => List[PreSigOp]()),
    // [122] dataorders = T_ORDER_PREDICATES sigitems
    act(v => p_.opdefs(v[List[Sigitem]](2), true)),
    // [123] spechead = T_ENRICH specnames T_WITH
    act(v => p_.usespecs(v[List[SpecAndLocation]](2), List(v.sl(1), v.sl(3)))),
    // [124] spechead = T_SPECIFICATION
    act(v => p_.usespecs(Nil, List(v.sl(1)))),
    // [125] specnames = name
    act(v => List(SpecAndLocation(p.string_to_spec(v.sl(1)), v.sl(1)))),
    // [126] specnames = specnames T_KOMMA name
    act(v => v[List[SpecAndLocation]](1) :+ SpecAndLocation(p.string_to_spec(v.sl(3)), v.sl(3))),
    // [127] sigsecs = 
    act(v => List[PreSigEntry]()),
    // [128] sigsecs = sigsecs sigsec
    act(v => v[List[PreSigEntry]](1) ::: v[List[PreSigEntry]](2)),
    // [129] sigsec = T_SORTS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [130] sigsec = T_CONSTANTS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [131] sigsec = T_FUNCTIONS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [132] sigsec = T_PREDICATES sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [133] sigsec = T_VARIABLES sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [134] sigsec = T_PROCEDURES procitems
    act(v => p_.installprocs(v.sl(1), v[List[PreSigProc]](2))),
    // [135] procitems = procitem
    act(v => List(v[PreSigProc](1))),
    // [136] procitems = procitems procitem
    act(v => v[List[PreSigProc]](1) :+ v[PreSigProc](2)),
    // [137] procitem = procdef T_STRICHPUNKT
    act(v => v[StringAndLocation => PreSigProc](1)(StringAndLocation("", ZeroLocation))),
    // [138] procitem = procdef T_COMMENT
    act(v => v[StringAndLocation => PreSigProc](1)(v.sl(2))),
    // [139] procitem = procdef T_STRICHPUNKT T_COMMENT
    act(v => v[StringAndLocation => PreSigProc](1)(v.sl(3))),
    // [140] procdef = name T_KLAMMER_AUF ptypes T_KLAMMER_ZU
    act(v => p_.procdef(v.sl(1), v[List[List[PreType]]](3), None, true)),
    // [141] procdef = name T_KLAMMER_AUF ptypes T_KLAMMER_ZU T_DOPPELPUNKT type
    act(v => p_.procdef(v.sl(1), v[List[List[PreType]]](3), Some(v[PreType](6)), true)),
    // [142] procdef = name T_KLAMMER_AUF ptypes T_KLAMMER_ZU T_NONDETERMINISTIC
    act(v => p_.procdef(v.sl(1), v[List[List[PreType]]](3), None, false)),
    // [143] procdef = name T_KLAMMER_AUF ptypes T_KLAMMER_ZU T_DOPPELPUNKT type T_NONDETERMINISTIC
    act(v => p_.procdef(v.sl(1), v[List[List[PreType]]](3), Some(v[PreType](6)), false)),
    // [144] ptypes = opttypes
    act(v => p_.groups(List(v[List[PreType]](1)))),
    // [145] ptypes = opttypes T_STRICHPUNKT opttypes
    act(v => p_.groups(List(v[List[PreType]](1), v[List[PreType]](3)))),
    // [146] ptypes = opttypes T_STRICHPUNKT opttypes T_STRICHPUNKT opttypes
    act(v => p_.groups(List(v[List[PreType]](1), v[List[PreType]](3), v[List[PreType]](5)))),
    // [147] opttypes =
    act(v => List[PreType]()),
    // [148] opttypes = types
    beaver.RETURN,
    // [149] assertsec =
    act(v => List[PreLabAssertion]()),
    // [150] assertsec = T_ASSERTIONS labassertions
    act(v => { p_.keyword(v.sl(1)); v[List[PreLabAssertion]](2) }),
    // [151] labassertions = labassertion
    act(v => List(v[PreLabAssertion](1))),
    // [152] labassertions = labassertions labassertion
    act(v => v[List[PreLabAssertion]](1) :+ v[PreLabAssertion](2)),
    // [153] labassertion = labranges T_DOPPELPUNKT assertions T_STRICHPUNKT
    act(v => p_.labassertion(v[List[PreLabelRange]](1), v.sl(2), v[List[PreAssertion]](3))),
    // [154] labranges = labrange
    act(v => List(v[PreLabelRange](1))),
    // [155] labranges = labranges T_KOMMA labrange
    act(v => v[List[PreLabelRange]](1) :+ v[PreLabelRange](3)),
    // [156] labrange = T_XOV_SYM
    act(v => PreLabel(v.sl(1))),
    // [157] labrange = T_XOV_SYM T_PUNKT T_PUNKT T_XOV_SYM
    act(v => PreRangeLabel(v.sl(1), v.sl(4), StringAndLocation("..", v.loc(2)))),
    // [158] declsec =
    act(v => List[PreAnydeclaration]()),
    // [159] declsec = T_DECLARATIONS declitems
    act(v => { p_.keyword(v.sl(1)); v[List[PreAnydeclaration]](2) }),
    // [160] declitems = declitem
    act(v => List(v[PreAnydeclaration](1))),
    // [161] declitems = declitems declitem
    act(v => v[List[PreAnydeclaration]](1) :+ v[PreAnydeclaration](2)),
    // [162] declitem = decl T_STRICHPUNKT
    act(v => v[StringAndLocation => PreAnydeclaration](1)(StringAndLocation("", ZeroLocation))),
    // [163] declitem = decl T_COMMENT
    act(v => v[StringAndLocation => PreAnydeclaration](1)(v.sl(2))),
    // [164] declitem = decl T_STRICHPUNKT T_COMMENT
    act(v => v[StringAndLocation => PreAnydeclaration](1)(v.sl(3))),
    // [165] decl = T_PROC T_KLAMMER_AUF fpl T_KLAMMER_ZU T_LGESCHW prog T_RGESCHW
    act(v => p_.declaration(v.sl(1), v[List[List[PreExpr]]](3), v[PreProg](6))),
    // [166] fpl = optvlelems
    act(v => p_.groups(List(v[List[PreExpr]](1)))),
    // [167] fpl = optvlelems T_STRICHPUNKT optvlelems
    act(v => p_.groups(List(v[List[PreExpr]](1), v[List[PreExpr]](3)))),
    // [168] fpl = optvlelems T_STRICHPUNKT optvlelems T_STRICHPUNKT optvlelems
    act(v => p_.groups(List(v[List[PreExpr]](1), v[List[PreExpr]](3), v[List[PreExpr]](5)))),
    // [169] optvlelems =
    act(v => List[PreExpr]()),
    // [170] optvlelems = vlelems
    beaver.RETURN,
    // [171] vlelems = vlelem
    act(v => List(v[PreExpr](1))),
    // [172] vlelems = vlelems T_KOMMA vlelem
    act(v => v[List[PreExpr]](1) :+ v[PreExpr](3)),
    // [173] sigitems = sigitem
    act(v => List(v[Sigitem](1))),
    // [174] sigitems = sigitems sigitem
    act(v => v[List[Sigitem]](1) :+ v[Sigitem](2)),
    // [175] sigitem = sigdecl T_STRICHPUNKT
    act(v => p_.sigitem(v[Sigdecl](1), None)),
    // [176] sigitem = sigdecl T_COMMENT
    act(v => p_.sigitem(v[Sigdecl](1), Some(v.sl(2)))),
    // [177] sigitem = sigdecl T_STRICHPUNKT T_COMMENT
    act(v => p_.sigitem(v[Sigdecl](1), Some(v.sl(3)))),
    // [178] sigdecl = names
    act(v => (v[List[StringAndLocation]](1), None, 0)),
    // [179] sigdecl = names T_DOPPELPUNKT prodtype optprio
    act(v => (v[List[StringAndLocation]](1), Some((v[List[PreType]](3), null)), v[Int](4))),
    // [180] sigdecl = names T_DOPPELPUNKT prodtype T_IMPL type optprio
    act(v => (v[List[StringAndLocation]](1), Some((v[List[PreType]](3), v[PreType](5))), v[Int](6))),
    // [181] optprio = 
    act(v => 0),
    // [182] optprio = T_PRIO_0
    act(v => 0),
    // [183] optprio = T_PRIO_N_RIGHT
    act(v => v[IntAndLocation](1).smallint),
    // [184] optprio = T_PRIO_N_LEFT
    act(v => - v[IntAndLocation](1).smallint),
    // [185] names = name
    act(v => List(v.sl(1))),
    // [186] names = names T_KOMMA name
    act(v => v[List[StringAndLocation]](1) :+ v.sl(3)),
    // [187] axiomsec = 
    act(v => List[PreTheorem]()),
    // [188] axiomsec = T_AXIOMS theorems
    act(v => v[List[PreTheorem]](2)),
    // [189] theoremsec = 
    act(v => List[PreTheorem]()),
    // [190] theoremsec = T_THEOREMS theorems
    act(v => v[List[PreTheorem]](2)),
    // [191] optcomment = 
    act(v => StringAndLocation("", ZeroLocation)),
    // [192] optcomment = T_COMMENT
    beaver.RETURN,
    // [193] sequent = T_SEQUENT
    act(v => (Nil, Nil)),
    // [194] sequent = seqitems T_SEQUENT
    act(v => (v[List[AnyRef]](1), Nil)),
    // [195] sequent = T_SEQUENT seqitems
    act(v => (Nil, v[List[AnyRef]](2))),
    // [196] sequent = seqitems T_SEQUENT seqitems
    act(v => (v[List[AnyRef]](1), v[List[AnyRef]](3))),
    // [197] seqitems = seqitem
    act(v => List(v[AnyRef](1))),
    // [198] seqitems = seqitems T_KOMMA seqitem
    act(v => v[List[AnyRef]](1) :+ v[AnyRef](3)),
    // [199] seqitem = expr
    beaver.RETURN,
    // [200] seqitem = T_FLMV
    act(v => PreFlmv(p.mkflmv(p.sym(v.sl(1))), v.loc(1))),
    // [201] theorems = theorem
    act(v => List(v[PreTheorem](1))),
    // [202] theorems = theorems theorem
    act(v => v[List[PreTheorem]](1) :+ v[PreTheorem](2)),
    // [203] theorem = name T_DOPPELPUNKT sequent T_STRICHPUNKT
    act(v => p_.theorem(v.sl(1), v[Sides](3), Nil, None)),
    // [204] theorem = name T_DOPPELPUNKT sequent T_STRICHPUNKT T_COMMENT
    act(v => p_.theorem(v.sl(1), v[Sides](3), Nil, Some(v.sl(5)))),
    // [205] theorem = name T_DOPPELPUNKT expr T_STRICHPUNKT
    act(v => p_.theorem(v.sl(1), (Nil, List(v[PreExpr](3))), Nil, None)),
    // [206] theorem = name T_DOPPELPUNKT expr T_STRICHPUNKT T_COMMENT
    act(v => p_.theorem(v.sl(1), (Nil, List(v[PreExpr](3))), Nil, Some(v.sl(5)))),
    // [207] name = T_XOV
    beaver.RETURN,
    // [208] name = T_SORT_XOV
    beaver.RETURN,
    // [209] name = T_XOV_POSTFIXFCT
    beaver.RETURN,
    // [210] name = T_XOV_METHODFCT
    beaver.RETURN,
    // [211] name = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [212] name = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [213] name = T_FCT
    beaver.RETURN,
    // [214] name = T_FCT_POSTFIXFCT
    beaver.RETURN,
    // [215] name = T_FCT_METHODFCT
    beaver.RETURN,
    // [216] name = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [217] name = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [218] name = T_POSTFIXFCT
    beaver.RETURN,
    // [219] name = T_SORT_POSTFIXFCT
    beaver.RETURN,
    // [220] name = T_METHODFCT
    beaver.RETURN,
    // [221] name = T_SORT_METHODFCT
    beaver.RETURN,
    // [222] name = T_SORT
    beaver.RETURN,
    // [223] name = T_XOV_SYM
    beaver.RETURN,
    // [224] name = T_NON_XOV_SYM
    beaver.RETURN,
    // [225] name = T_PRAEFIXFCT
    beaver.RETURN,
    // [226] name = T_PRAEFIXPRD
    beaver.RETURN,
    // [227] name = T_PROC
    beaver.RETURN,
    // [228] name = T_INFIXFCTL1
    beaver.RETURN,
    // [229] name = T_INFIXFCTR1
    beaver.RETURN,
    // [230] name = T_INFIXFCTL2
    beaver.RETURN,
    // [231] name = T_INFIXFCTR2
    beaver.RETURN,
    // [232] name = T_INFIXFCTL3
    beaver.RETURN,
    // [233] name = T_INFIXFCTR3
    beaver.RETURN,
    // [234] name = T_INFIXFCTL4
    beaver.RETURN,
    // [235] name = T_INFIXFCTR4
    beaver.RETURN,
    // [236] name = T_INFIXFCTL5
    beaver.RETURN,
    // [237] name = T_INFIXFCTR5
    beaver.RETURN,
    // [238] name = T_INFIXFCTL6
    beaver.RETURN,
    // [239] name = T_INFIXFCTR6
    beaver.RETURN,
    // [240] name = T_INFIXFCTL7
    beaver.RETURN,
    // [241] name = T_INFIXFCTR7
    beaver.RETURN,
    // [242] name = T_INFIXFCTL8
    beaver.RETURN,
    // [243] name = T_INFIXFCTR8
    beaver.RETURN,
    // [244] name = T_INFIXFCTL9
    beaver.RETURN,
    // [245] name = T_INFIXFCTR9
    beaver.RETURN,
    // [246] name = T_INFIXFCTL10
    beaver.RETURN,
    // [247] name = T_INFIXFCTR10
    beaver.RETURN,
    // [248] name = T_INFIXFCTL11
    beaver.RETURN,
    // [249] name = T_INFIXFCTR11
    beaver.RETURN,
    // [250] name = T_INFIXFCTL12
    beaver.RETURN,
    // [251] name = T_INFIXFCTR12
    beaver.RETURN,
    // [252] name = T_INFIXFCTL13
    beaver.RETURN,
    // [253] name = T_INFIXFCTR13
    beaver.RETURN,
    // [254] name = T_INFIXFCTL14
    beaver.RETURN,
    // [255] name = T_INFIXFCTR14
    beaver.RETURN,
    // [256] name = T_INFIXFCTL15
    beaver.RETURN,
    // [257] name = T_INFIXFCTR15
    beaver.RETURN,
    // [258] excspecs = excspec
    act(v => List(v[PreExceptionSpecification](1))),
    // [259] excspecs = excspecs T_KOMMA excspec
    act(v => v[List[PreExceptionSpecification]](1) :+ v[PreExceptionSpecification](3)),
    // [260] excspec = fcttok T_DOPPELPUNKT expr
    act(v => PreOpExceptionSpecification(p.mk_op(v.sl(1)), v[PreExpr](3))),
    // [261] excspec = T_DEFAULT T_DOPPELPUNKT expr
    act(v => PreDefaultExceptionSpecification(v[PreExpr](3))),
    // [262] excspec = T_OPMV T_DOPPELPUNKT expr
    act(v => PreOpExceptionSpecification(p.mk_opmv(v.sl(1)), v[PreExpr](3))),
    // [263] exprs = expr
    act(v => List(v[PreExpr](1))),
    // [264] exprs = exprs T_KOMMA expr
    act(v => v[List[PreExpr]](1) :+ v[PreExpr](3)),
    // [265] expr = T_ALL vl T_PUNKT expr
    act(v => PreAll(v.loc(1), v[PreVl](2), v[PreExpr](4))),
    // [266] expr = T_EX vl T_PUNKT expr
    act(v => PreEx(v.loc(1), v[PreVl](2), v[PreExpr](4))),
    // [267] expr = T_LAMBDA vl T_PUNKT expr
    act(v => PreLambda(v[PreVl](2), v[PreExpr](4))(v.loc(1))),
    // [268] expr = T_PRAEFIXPRD expr
    act(v => p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2)))),
    // [269] expr = T_PRAEFIXFCT expr
    act(v => p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2)))),
    // [270] expr = infixtok expr
    act(v => p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2)))),
    // [271] expr = T_ALWAYS expr
    act(v => PreAlw(v.loc(1), v[PreExpr](2))),
    // [272] expr = T_EVENTUALLY expr
    act(v => PreEv(v.loc(1), v[PreExpr](2))),
    // [273] expr = T_SNX expr
    act(v => PreSnx(v.loc(1), v[PreExpr](2))),
    // [274] expr = T_WNX expr
    act(v => PreWnx(v.loc(1), v[PreExpr](2))),
    // [275] expr = T_PALL expr
    act(v => PrePall(v.loc(1), v[PreExpr](2))),
    // [276] expr = T_PEX expr
    act(v => PrePex(v.loc(1), v[PreExpr](2))),
    // [277] expr = expr T_UNTIL expr
    act(v => PreUntil(v[PreExpr](1), v[PreExpr](3))),
    // [278] expr = expr T_UNLESS expr
    act(v => PreUnless(v[PreExpr](1), v[PreExpr](3))),
    // [279] expr = expr T_SUSTAINS expr
    act(v => PreSustains(v[PreExpr](1), v[PreExpr](3))),
    // [280] expr = expr T_GLEICH expr
    act(v => p.mk_infixap(v[PreExpr](1), p.mk_op(v.sl(2)), v[PreExpr](3))),
    // [281] expr = expr T_IMPL expr
    act(v => p.mk_infixap(v[PreExpr](1), p_.op(StringAndLocation("->", v.loc(2)), 2), v[PreExpr](3))),
    // [282] expr = expr T_INFIXFCTL1 expr
    act(v => p_.infix(v, -1)),
    // [283] expr = expr T_INFIXFCTR1 expr
    act(v => p_.infix(v, 1)),
    // [284] expr = expr T_INFIXFCTL2 expr
    act(v => p_.infix(v, -2)),
    // [285] expr = expr T_INFIXFCTR2 expr
    act(v => p_.infix(v, 2)),
    // [286] expr = expr T_INFIXFCTL3 expr
    act(v => p_.infix(v, -3)),
    // [287] expr = expr T_INFIXFCTR3 expr
    act(v => p_.infix(v, 3)),
    // [288] expr = expr T_INFIXFCTL4 expr
    act(v => p_.infix(v, -4)),
    // [289] expr = expr T_INFIXFCTR4 expr
    act(v => p_.infix(v, 4)),
    // [290] expr = expr T_INFIXFCTL5 expr
    act(v => p_.infix(v, -5)),
    // [291] expr = expr T_INFIXFCTR5 expr
    act(v => p_.infix(v, 5)),
    // [292] expr = expr T_INFIXFCTL6 expr
    act(v => p_.infix(v, -6)),
    // [293] expr = expr T_INFIXFCTR6 expr
    act(v => p_.infix(v, 6)),
    // [294] expr = expr T_INFIXFCTL7 expr
    act(v => p_.infix(v, -7)),
    // [295] expr = expr T_INFIXFCTR7 expr
    act(v => p_.infix(v, 7)),
    // [296] expr = expr T_INFIXFCTL8 expr
    act(v => p_.infix(v, -8)),
    // [297] expr = expr T_INFIXFCTR8 expr
    act(v => p_.infix(v, 8)),
    // [298] expr = expr T_INFIXFCTL9 expr
    act(v => p_.infix(v, -9)),
    // [299] expr = expr T_INFIXFCTR9 expr
    act(v => p_.infix(v, 9)),
    // [300] expr = expr T_INFIXFCTL10 expr
    act(v => p_.infix(v, -10)),
    // [301] expr = expr T_INFIXFCTR10 expr
    act(v => p_.infix(v, 10)),
    // [302] expr = expr T_INFIXFCTL11 expr
    act(v => p_.infix(v, -11)),
    // [303] expr = expr T_INFIXFCTR11 expr
    act(v => p_.infix(v, 11)),
    // [304] expr = expr T_INFIXFCTL12 expr
    act(v => p_.infix(v, -12)),
    // [305] expr = expr T_INFIXFCTR12 expr
    act(v => p_.infix(v, 12)),
    // [306] expr = expr T_INFIXFCTL13 expr
    act(v => p_.infix(v, -13)),
    // [307] expr = expr T_INFIXFCTR13 expr
    act(v => p_.infix(v, 13)),
    // [308] expr = expr T_INFIXFCTL14 expr
    act(v => p_.infix(v, -14)),
    // [309] expr = expr T_INFIXFCTR14 expr
    act(v => p_.infix(v, 14)),
    // [310] expr = expr T_INFIXFCTL15 expr
    act(v => p_.infix(v, -15)),
    // [311] expr = expr T_INFIXFCTR15 expr
    act(v => p_.infix(v, 15)),
    // [312] expr = expr postfixtok
    act(v => p.make_patap(p_.op(v.sl(2), 1), List(v[PreExpr](1)))),
    // [313] expr = expr T_PUNKT methodtok
    act(v => p.make_patap(p_.op(v.sl(3), 16), List(v[PreExpr](1)))),
    // [314] expr = expr T_PUNKT methodtok T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.make_patap(p_.op(v.sl(3), 16), v[PreExpr](1) :: v[List[PreExpr]](5))),
    // [315] expr = atom
    beaver.RETURN,
    // [316] atom = xovtok
    act(v => p.mkparsedprexov(v.sl(1), None)),
    // [317] atom = T_PRIMEDXOV
    act(v => p.mk_primedxov(v.sl(1))),
    // [318] atom = T_PRIMED_XOV_SYM
    act(v => p.mk_primedpolyxov(v.sl(1))),
    // [319] atom = fcttok
    act(v => p_.op(v.sl(1), 0)),
    // [320] atom = atom T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.make_patap(v[PreExpr](1), v[List[PreExpr]](3))),
    // [321] atom = T_NUMNAT
    act(v => p.mk_numnat(BigInt(v.sl(1).str), None, v.loc(1))),
    // [322] atom = T_NUMSTRING
    act(v => p.mk_numstring(v.sl(1))),
    // [323] atom = T_LASTSTEP
    act(v => PreLaststep(v.loc(1))),
    // [324] atom = T_LASTEXC T_KLAMMER_AUF T_KLAMMER_ZU
    act(v => PreLastExc(v.loc(1), None)),
    // [325] atom = T_LASTEXC T_KLAMMER_AUF fcttok T_KLAMMER_ZU
    act(v => PreLastExc(v.loc(1), Some(p.mk_op(v.sl(3))))),
    // [326] atom = T_LASTEXC T_KLAMMER_AUF T_OPMV T_KLAMMER_ZU
    act(v => PreLastExc(v.loc(1), Some(p.mk_opmv(v.sl(3))))),
    // [327] atom = T_EXPRMV
    act(v => p.mk_exprmv(v.sl(1))),
    // [328] atom = T_TERMMV
    act(v => p.mk_termmv(v.sl(1))),
    // [329] atom = T_XMV
    act(v => p.mk_xmv(v.sl(1))),
    // [330] atom = T_TERMMV_SYM
    act(v => p.newprepolytermmv(v.sl(1), None)),
    // [331] atom = T_BLOCKED
    act(v => PreBlocked(v.loc(1))),
    // [332] atom = T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.mkpretup(v[List[PreExpr]](2))),
    // [333] atom = T_KLAMMER_AUF expr T_ITE expr T_STRICHPUNKT expr T_KLAMMER_ZU
    act(v => p.mk_ite(v[PreExpr](2), v[PreExpr](4), v[PreExpr](6))),
    // [334] atom = T_ECKIG_AUF prog T_ECKIG_ZU modfma
    act(v => PreBox(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [335] atom = T_DIA_AUF prog T_DIA_ZU modfma
    act(v => PreDia(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [336] atom = T_SDIA_AUF prog T_SDIA_ZU modfma
    act(v => PreSdia(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [337] atom = T_ECKIG_AUF T_DOPPELPUNKT optvl T_STRICH prog T_ECKIG_ZU
    act(v => PreVarprogexpr(v.loc(1), v[PreVl](3), v[PreProg](5), v.loc(6))),
    // [338] atom = T_ECKIG_AUF T_DOPPELPUNKT optvl T_STRICH expr T_KOMMA expr T_KOMMA expr T_KOMMA prog T_ECKIG_ZU modfma
    act(v => PreRgbox(v.loc(1), v[PreVl](3), v[PreExpr](5), v[PreExpr](7), v[PreExpr](9), v[PreProg](11), v[(PreExpr, PreEsl)](13)._1, v[(PreExpr, PreEsl)](13)._2, v.loc(12))),
    // [339] atom = T_DIA_AUF T_DOPPELPUNKT optvl T_STRICH expr T_KOMMA expr T_KOMMA expr T_KOMMA expr T_KOMMA prog T_DIA_ZU modfma
    act(v => PreRgdia(v.loc(1), v[PreVl](3), v[PreExpr](5), v[PreExpr](7), v[PreExpr](9), v[PreExpr](11), v[PreProg](13), v[(PreExpr, PreEsl)](15)._1, v[(PreExpr, PreEsl)](15)._2, v.loc(14))),
    // [340] atom = atom T_ECKIG_AUF exprs T_ASSIGN expr T_ECKIG_ZU
    act(v => p.mk_modfun(v[PreExpr](1), v[List[PreExpr]](3), v[PreExpr](5), v.loc(2))),
    // [341] atom = xovtok T_OLDXOV
    act(v => PreOldXov(p.mkparsedprexov(v.sl(1), None))),
    // [342] optvl = 
    act(v => PreVl1(Nil)),
    // [343] optvl = vl
    beaver.RETURN,
    // [344] modfma = atom
    act(v => (v[PreExpr](1), PreEsl1(Nil))),
    // [345] modfma = T_PRAEFIXPRD atom
    act(v => (p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2))), PreEsl1(Nil))),
    // [346] modfma = T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU
    act(v => (v[PreExpr](2), PreEsl1(v[List[PreExceptionSpecification]](4)))),
    // [347] modfma = T_KLAMMER_AUF expr T_STRICHPUNKT T_ESLMV T_KLAMMER_ZU
    act(v => (v[PreExpr](2), PreEslmv(p.mkeslmv(p.sym(v.sl(4))), v.loc(4)))),
    // [348] progc = progi T_STRICHPUNKT prog
    act(v => PreComp(v[PreProg](1), v[PreProg](3))),
    // [349] progc = progi
    beaver.RETURN,
    // [350] prog = progi
    beaver.RETURN,
    // [351] prog = progi T_STRICHPUNKT prog
    act(v => PreComp(v[PreProg](1), v[PreProg](3))),
    // [352] progi = prog1
    beaver.RETURN,
    // [353] progi = lprog ipar lprog
    act(v => p_.intpar(v[(PreExpr, PreProg)](1), v[(Boolean, kiv.prog.IntParPrecedence)](2), v[(PreExpr, PreProg)](3))),
    // [354] progi = prog1 T_INFIXFCTR3 prog1
    act(v => PrePor(v[PreProg](1), p_.sign(v.sl(2), "or"), v[PreProg](3))),
    // [355] progi = prog1 T_ITLOR prog1
    act(v => PreItlpor(v[PreProg](1), v.sl(2), v[PreProg](3))),
    // [356] progi = prog1 T_SPAR prog1
    act(v => PreSpar(v[PreProg](1), v[PreProg](3))),
    // [357] progi = prog1 T_RPAR prog1
    act(v => PreRpar(v[PreProg](1), v[PreProg](3))),
    // [358] progi = prog1 T_APAR prog1
    act(v => PreApar(v[PreProg](1), v[PreProg](3))),
    // [359] lprog = prog1
    act(v => (PreOp.true_preop, v[PreProg](1))),
    // [360] lprog = expr T_PARLABEL prog1
    act(v => (v[PreExpr](1), v[PreProg](3))),
    // [361] ipar = T_DSTRICH
    act(v => (true, kiv.prog.PrecSame)),
    // [362] ipar = T_NFIPAR
    act(v => (false, kiv.prog.PrecSame)),
    // [363] ipar = T_IPARL
    act(v => (true, kiv.prog.PrecLeft)),
    // [364] ipar = T_NFIPARL
    act(v => (false, kiv.prog.PrecLeft)),
    // [365] ipar = T_IPARR
    act(v => (true, kiv.prog.PrecRight)),
    // [366] ipar = T_NFIPARR
    act(v => (false, kiv.prog.PrecRight)),
    // [367] ipar = T_IPARLB
    act(v => (true, kiv.prog.PrecLeftBlocked)),
    // [368] ipar = T_NFIPARLB
    act(v => (false, kiv.prog.PrecLeftBlocked)),
    // [369] ipar = T_IPARRB
    act(v => (true, kiv.prog.PrecRightBlocked)),
    // [370] ipar = T_NFIPARRB
    act(v => (false, kiv.prog.PrecRightBlocked)),
    // [371] prog1 = T_SKIP
    act(v => PreSkip(v.sl(1))),
    // [372] prog1 = T_ABORT
    act(v => PreAbort(v.sl(1))),
    // [373] prog1 = T_PBLOCKED
    act(v => PrePblocked(v.sl(1))),
    // [374] prog1 = T_ITLIF expr T_THEN prog1
    act(v => PreItlIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), None, None)),
    // [375] prog1 = T_ITLIF expr T_THEN prog1 T_ELSE prog1
    act(v => PreItlIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), Some(v.sl(5)), Some(v[PreProg](6)))),
    // [376] prog1 = T_ITLWHILE expr T_DO prog1
    act(v => PreItlWhile(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4))),
    // [377] prog1 = T_ITLLET vdecls T_IN prog1
    act(v => PreItllet(v.sl(1), p_.vdl(v[List[AnyRef]](2)), v.sl(3), v[PreProg](4))),
    // [378] prog1 = T_ITLCHOOSE vl T_WITH expr T_IN prog1
    act(v => PreItlchoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), None, None)),
    // [379] prog1 = T_ITLCHOOSE vl T_WITH expr T_IN prog1 T_IFNONE prog1
    act(v => PreItlchoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(v.sl(7)), Some(v[PreProg](8)))),
    // [380] prog1 = T_PROGMV
    act(v => PreProgmv(p.mkprogmv(p.sym(v.sl(1))), v.loc(1))),
    // [381] prog1 = T_PARASGMV
    act(v => PreParasgmv(p.mkparasgmv(p.sym(v.sl(1))), v.loc(1))),
    // [382] prog1 = T_PL_AUF expr T_ECKIG_ZU
    act(v => PreExprprog(v.loc(1), v[PreExpr](2), v.loc(3))),
    // [383] prog1 = T_AWAIT expr
    act(v => PreAwait(v.sl(1), v[PreExpr](2))),
    // [384] prog1 = T_THROW fcttok
    act(v => PreThrow(p.mk_op(v.sl(2)), v.sl(1))),
    // [385] prog1 = T_THROW T_OPMV
    act(v => PreThrow(p.mk_opmv(v.sl(2)), v.sl(1))),
    // [386] prog1 = T_TRY T_LGESCHW prog T_RGESCHW T_CATCH T_LGESCHW handlers T_RGESCHW
    act(v => PreTryCatch(v[PreProg](3), PreEhl1(v[List[PreExceptionHandler]](7)), v.sl(1), v.sl(5))),
    // [387] prog1 = T_TRY T_LGESCHW prog T_RGESCHW T_CATCH T_LGESCHW T_EHLMV T_RGESCHW
    act(v => PreTryCatch(v[PreProg](3), PreEhlmv(p.mkehlmv(p.sym(v.sl(7))), v.loc(7)), v.sl(1), v.sl(5))),
    // [388] prog1 = asgs
    act(v => PreParasg1(v[List[PreAssign]](1))),
    // [389] prog1 = T_LGESCHW prog T_RGESCHW
    act(v => v[PreProg](2)),
    // [390] prog1 = T_IF expr T_THEN prog1
    act(v => PreIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), None, None)),
    // [391] prog1 = T_IF expr T_THEN prog1 T_ELSE prog1
    act(v => PreIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), Some(v.sl(5)), Some(v[PreProg](6)))),
    // [392] prog1 = T_WHILE expr T_DO prog1
    act(v => PreWhile(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4))),
    // [393] prog1 = T_LOOP prog1 T_TIMES expr
    act(v => PreLoop(v.sl(1), v[PreProg](2), v.sl(3), v[PreExpr](4))),
    // [394] prog1 = T_LET vdecls T_IN prog1
    act(v => PreLet(v.sl(1), p_.vdl(v[List[AnyRef]](2)), v.sl(3), v[PreProg](4))),
    // [395] prog1 = T_CHOOSE vl T_WITH expr T_IN prog1
    act(v => PreChoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), None, None)),
    // [396] prog1 = T_CHOOSE vl T_WITH expr T_IN prog1 T_IFNONE prog1
    act(v => PreChoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(v.sl(7)), Some(v[PreProg](8)))),
    // [397] prog1 = T_PROC T_KLAMMER_AUF apl T_KLAMMER_ZU
    act(v => p.mk_call_or_precall(p.mkparsedpreproc(p.symloc(v.sl(1))), v[PreApl](3))),
    // [398] prog1 = T_LGESCHW prog T_RGESCHW startok
    act(v => PrePstar(v[PreProg](2), p_.sign(v.sl(4), "*"))),
    // [399] prog1 = T_FORALL vl T_WITH expr T_DO prog1
    act(v => PreForall(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), None)),
    // [400] prog1 = T_FORALL_PAR vl T_WITH expr T_DO prog1
    act(v => PreForall(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(true))),
    // [401] prog1 = T_FORALL_PAR_NF vl T_WITH expr T_DO prog1
    act(v => PreForall(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(false))),
    // [402] prog1 = T_ATOMIC mover expr T_LGESCHW prog T_RGESCHW
    act(v => PreAtomic(v.sl(1), v[kiv.prog.AtomicMoverType](2), v[PreExpr](3), v[PreProg](5))),
    // [403] prog1 = T_RETURN
    act(v => PreReturnProg(v.sl(1), None, None, Nil)),
    // [404] prog1 = T_RETURN expr
    act(v => PreReturnProg(v.sl(1), None, Some(v[PreExpr](2)), Nil)),
    // [405] prog1 = T_WHEN prog1
    act(v => PreWhen(v.sl(1), v[PreProg](2))),
    // [406] prog1 = T_MATCH xovtok T_LGESCHW matchcases T_RGESCHW
    act(v => PreMatchProg(p.mkparsedprexov(v.sl(2), None), v[List[PreMatchCase]](4), v.sl(1))),
    // [407] prog1 = T_BEGIN_ANNOTATION annotation T_END_ANNOTATION
    act(v => p_.annotated(v.sl(1), v[Annot](2), v.sl(3), None)),
    // [408] prog1 = T_BEGIN_ANNOTATION annotation T_END_ANNOTATION prog1
    act(v => p_.annotated(v.sl(1), v[Annot](2), v.sl(3), Some(v[PreProg](4)))),
    // [409] prog1 = expr T_ASSIGN T_PROC T_KLAMMER_AUF apl T_KLAMMER_ZU
    act(v => PreReturnAsg(Some(v[PreExpr](1)), p.mk_call_or_precall(p.mkparsedpreproc(p.symloc(v.sl(3))), v[PreApl](5)))),
    // [410] prog1 = expr T_ASSIGN T_LGESCHW prog T_RGESCHW
    act(v => PreReturnAsg(Some(v[PreExpr](1)), v[PreProg](4))),
    // [411] startok = T_STERN
    beaver.RETURN,
    // [412] startok = T_INFIXFCTL10
    beaver.RETURN,
    // [413] startok = T_INFIXFCTR10
    beaver.RETURN,
    // [414] mover =
    act(v => kiv.prog.NoMover),
    // [415] mover = T_LEFT_MOVER
    act(v => kiv.prog.LeftMover),
    // [416] mover = T_RIGHT_MOVER
    act(v => kiv.prog.RightMover),
    // [417] mover = T_BOTH_MOVER
    act(v => kiv.prog.BothMover),
    // [418] matchcases = matchcase
    act(v => List(v[PreMatchCase](1))),
    // [419] matchcases = matchcases T_STRICHPUNKT matchcase
    act(v => v[List[PreMatchCase]](1) :+ v[PreMatchCase](3)),
    // [420] matchcase = T_CASE expr T_NON_XOV_SYM prog1
    act(v => PreMatchCase(v[PreExpr](2), v[PreProg](4), { p_.sign(v.sl(3), "=>"); v.sl(1) })),
    // [421] annotation = annlabel
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), None, Nil)),
    // [422] annotation = annlabel expr
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), Some(v[PreExpr](2)), Nil)),
    // [423] annotation = annlabel assertions
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), None, v[List[PreAssertion]](2))),
    // [424] annotation = annlabel expr assertions
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), Some(v[PreExpr](2)), v[List[PreAssertion]](3))),
    // [425] annlabel =
    act(v => None),
    // [426] annlabel = T_XOV_SYM T_DOPPELPUNKT
    act(v => Some((v.sl(1), v.sl(2)))),
    // [427] assertions = assertion
    act(v => List(v[PreAssertion](1))),
    // [428] assertions = assertions T_STRICHPUNKT assertion
    act(v => v[List[PreAssertion]](1) :+ v[PreAssertion](3)),
    // [429] assertion = T_ASSERT ascope T_XOV_SYM
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), None, Nil, None)),
    // [430] assertion = T_ASSERT ascope T_SKIP T_XOV_SYM
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), None, Nil, None)),
    // [431] assertion = T_ASSERT ascope T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](4)), Nil, None)),
    // [432] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](5)), Nil, None)),
    // [433] assertion = T_ASSERT ascope T_XOV_SYM expr T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](4)), Nil, Some((v.sl(5), v[PreExpr](6))))),
    // [434] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM expr T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](5)), Nil, Some((v.sl(6), v[PreExpr](7))))),
    // [435] assertion = T_ASSERT ascope T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](5)), v[List[PreExceptionSpecification]](7), None)),
    // [436] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](6)), v[List[PreExceptionSpecification]](8), None)),
    // [437] assertion = T_ASSERT ascope T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](5)), v[List[PreExceptionSpecification]](7), Some((v.sl(9), v[PreExpr](10))))),
    // [438] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](6)), v[List[PreExceptionSpecification]](8), Some((v.sl(10), v[PreExpr](11))))),
    // [439] assertion = T_ASSERT ascope T_USE_CONTRACT name
    act(v => PreApplyContractassert(v[PreAssertionScope](2), None, None, v.sl(4), PreSubstlist(Nil, Nil), None, List(v.loc(1), v.loc(3)))),
    // [440] assertion = T_ASSERT ascope T_USE_CONTRACT name T_FROM_SPECIFICATION name
    act(v => PreApplyContractassert(v[PreAssertionScope](2), Some(v.sl(6)), None, v.sl(4), PreSubstlist(Nil, Nil), None, List(v.loc(1), v.loc(3), v.loc(5)))),
    // [441] ascope =
    act(v => PreUniversalScope(Nil)),
    // [442] ascope = T_IN T_XOV_SYM names
    act(v => p_.scope(v.sl(1), v.sl(2), v[List[StringAndLocation]](3))),
    // [443] handlers = handler
    act(v => List(v[PreExceptionHandler](1))),
    // [444] handlers = handlers T_STRICHPUNKT handler
    act(v => v[List[PreExceptionHandler]](1) :+ v[PreExceptionHandler](3)),
    // [445] handler = fcttok T_DOPPELPUNKT prog1
    act(v => PreOpHandler(p.mk_op(v.sl(1)), v[PreProg](3), v.sl(1))),
    // [446] handler = T_OPMV T_DOPPELPUNKT prog1
    act(v => PreOpHandler(p.mk_opmv(v.sl(1)), v[PreProg](3), v.sl(1))),
    // [447] handler = T_DEFAULT T_DOPPELPUNKT prog1
    act(v => PreDefaultHandler(v[PreProg](3), v.sl(1))),
    // [448] apl = 
    act(v => PreApl(Nil, Nil, Nil)),
    // [449] apl = exprs
    act(v => PreApl(v[List[PreExpr]](1), Nil, Nil)),
    // [450] apl = optexprs T_STRICHPUNKT optexprs
    act(v => PreApl(v[List[PreExpr]](1), v[List[PreExpr]](3), Nil)),
    // [451] apl = optexprs T_STRICHPUNKT optexprs T_STRICHPUNKT optexprs
    act(v => PreApl(v[List[PreExpr]](1), v[List[PreExpr]](3), v[List[PreExpr]](5))),
    // [452] optexprs = 
    act(v => Nil),
    // [453] optexprs = exprs
    beaver.RETURN,
    // [454] asgs = asg
    act(v => List(v[PreAssign](1))),
    // [455] asgs = asgs T_KOMMA asg
    act(v => v[List[PreAssign]](1) :+ v[PreAssign](3)),
    // [456] asg = expr T_ASSIGN expr
    act(v => PreAsg(v[PreExpr](1), v[PreExpr](3))),
    // [457] asg = expr T_ASSIGN_RANDOM
    act(v => PreRasg(v[PreExpr](1), v.loc(2))),
    // [458] asg = expr T_CHOOSE_ASSIGN expr
    act(v => PreCasg(v[PreExpr](1), v[PreExpr](3))),
    // [459] vdecls = vdecl
    act(v => List(v[AnyRef](1))),
    // [460] vdecls = vdecls T_KOMMA vdecl
    act(v => v[List[AnyRef]](1) :+ v[AnyRef](3)),
    // [461] vdecl = vlelem T_GLEICH expr
    act(v => PreVardecl(v[PreExpr](1), v[PreExpr](3))),
    // [462] vdecl = vlelem T_GLEICH_RANDOM
    act(v => PreRvardecl(v[PreExpr](1))),
    // [463] vdecl = T_VDLMV
    act(v => PreVdlmv(p.mkvdlmv(p.sym(v.sl(1))), v.loc(1))),
    // [464] vl = vlitems
    act(v => p_.vl(v[List[AnyRef]](1))),
    // [465] vlitems = vlitem
    act(v => List(v[AnyRef](1))),
    // [466] vlitems = vlitems T_KOMMA vlitem
    act(v => v[List[AnyRef]](1) :+ v[AnyRef](3)),
    // [467] vlitem = vlelem
    beaver.RETURN,
    // [468] vlitem = T_VLMV
    act(v => PreVlmv(p.mkvlmv(p.sym(v.sl(1))), v.loc(1))),
    // [469] vlelem = xovtok
    act(v => p.mkparsedprexov(v.sl(1), None)),
    // [470] vlelem = xovtok T_DOPPELPUNKT type
    act(v => p.mkparsedprexov(v.sl(1), Some(v[PreType](3)))),
    // [471] vlelem = T_XOV_SYM T_DOPPELPUNKT type
    act(v => p.newprexov(v.sl(1), Some(v[PreType](3)))),
    // [472] vlelem = T_XMV
    act(v => p.mk_xmv(v.sl(1))),
    // [473] infixtok = T_INFIXFCTL1
    beaver.RETURN,
    // [474] infixtok = T_INFIXFCTR1
    beaver.RETURN,
    // [475] infixtok = T_INFIXFCTL2
    beaver.RETURN,
    // [476] infixtok = T_INFIXFCTR2
    beaver.RETURN,
    // [477] infixtok = T_INFIXFCTL3
    beaver.RETURN,
    // [478] infixtok = T_INFIXFCTR3
    beaver.RETURN,
    // [479] infixtok = T_INFIXFCTL4
    beaver.RETURN,
    // [480] infixtok = T_INFIXFCTR4
    beaver.RETURN,
    // [481] infixtok = T_INFIXFCTL5
    beaver.RETURN,
    // [482] infixtok = T_INFIXFCTR5
    beaver.RETURN,
    // [483] infixtok = T_INFIXFCTL6
    beaver.RETURN,
    // [484] infixtok = T_INFIXFCTR6
    beaver.RETURN,
    // [485] infixtok = T_INFIXFCTL7
    beaver.RETURN,
    // [486] infixtok = T_INFIXFCTR7
    beaver.RETURN,
    // [487] infixtok = T_INFIXFCTL8
    beaver.RETURN,
    // [488] infixtok = T_INFIXFCTR8
    beaver.RETURN,
    // [489] infixtok = T_INFIXFCTL9
    beaver.RETURN,
    // [490] infixtok = T_INFIXFCTR9
    beaver.RETURN,
    // [491] infixtok = T_INFIXFCTL10
    beaver.RETURN,
    // [492] infixtok = T_INFIXFCTR10
    beaver.RETURN,
    // [493] infixtok = T_INFIXFCTL11
    beaver.RETURN,
    // [494] infixtok = T_INFIXFCTR11
    beaver.RETURN,
    // [495] infixtok = T_INFIXFCTL12
    beaver.RETURN,
    // [496] infixtok = T_INFIXFCTR12
    beaver.RETURN,
    // [497] infixtok = T_INFIXFCTL13
    beaver.RETURN,
    // [498] infixtok = T_INFIXFCTR13
    beaver.RETURN,
    // [499] infixtok = T_INFIXFCTL14
    beaver.RETURN,
    // [500] infixtok = T_INFIXFCTR14
    beaver.RETURN,
    // [501] infixtok = T_INFIXFCTL15
    beaver.RETURN,
    // [502] infixtok = T_INFIXFCTR15
    beaver.RETURN,
    // [503] xovtok = T_XOV
    beaver.RETURN,
    // [504] xovtok = T_SORT_XOV
    beaver.RETURN,
    // [505] xovtok = T_XOV_POSTFIXFCT
    beaver.RETURN,
    // [506] xovtok = T_XOV_METHODFCT
    beaver.RETURN,
    // [507] xovtok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [508] xovtok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [509] fcttok = T_FCT
    beaver.RETURN,
    // [510] fcttok = T_FCT_POSTFIXFCT
    beaver.RETURN,
    // [511] fcttok = T_FCT_METHODFCT
    beaver.RETURN,
    // [512] fcttok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [513] fcttok = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [514] postfixtok = T_POSTFIXFCT
    beaver.RETURN,
    // [515] postfixtok = T_SORT_POSTFIXFCT
    beaver.RETURN,
    // [516] postfixtok = T_XOV_POSTFIXFCT
    beaver.RETURN,
    // [517] postfixtok = T_FCT_POSTFIXFCT
    beaver.RETURN,
    // [518] postfixtok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [519] postfixtok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [520] methodtok = T_METHODFCT
    beaver.RETURN,
    // [521] methodtok = T_SORT_METHODFCT
    beaver.RETURN,
    // [522] methodtok = T_XOV_METHODFCT
    beaver.RETURN,
    // [523] methodtok = T_FCT_METHODFCT
    beaver.RETURN,
    // [524] methodtok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [525] methodtok = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [526] type = prodtype
    act(v => p_.tupletype(v[List[PreType]](1))),
    // [527] type = prodtype T_IMPL type
    act(v => PreFuntype(v[List[PreType]](1), v[PreType](3))),
    // [528] prodtype = atype
    act(v => List(v[PreType](1))),
    // [529] prodtype = prodtype T_KREUZ atype
    act(v => v[List[PreType]](1) :+ v[PreType](3)),
    // [530] atype = sorttok
    act(v => PreSort(p.sortloc(v.sl(1)))),
    // [531] atype = sorttok T_KLAMMER_AUF types T_KLAMMER_ZU
    act(v => PreTyAp(PreTyCo(p.sortloc(v.sl(1)), v[List[PreType]](3).length), v[List[PreType]](3))),
    // [532] atype = T_KLAMMER_AUF type T_KLAMMER_ZU
    act(v => v[PreType](2)),
    // [533] types = type
    act(v => List(v[PreType](1))),
    // [534] types = types T_KOMMA type
    act(v => v[List[PreType]](1) :+ v[PreType](3)),
    // [535] sorttok = T_SORT
    beaver.RETURN,
    // [536] sorttok = T_SORT_XOV
    beaver.RETURN,
    // [537] sorttok = T_SORT_POSTFIXFCT
    beaver.RETURN,
    // [538] sorttok = T_SORT_METHODFCT
    beaver.RETURN,
    // [539] sorttok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [540] sorttok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [541] sorttok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [542] sorttok = T_SORT_FCT_METHODFCT
    beaver.RETURN
  )

  // the actions must be those of the tables' productions, one each
  if (actions.length != ~accept_action_id)
    throw new IllegalStateException("GeneratedParser: " + actions.length + " actions for " + ~accept_action_id + " productions")

  report = new Parser.Events {
    override def syntaxError(token: Symbol): Unit = {
      val loc = token match {
        case t: Terminal => Location(t.getLine, t.getColumn, t.getPosition, t.getLength)
        case _ => lexer.location
      }
      val text = token.value match {
        case StringAndLocation(str, _) if str.nonEmpty => "\"" + str + "\""
        case _ => "end of input"
      }
      throw Parsererror(List("Syntax error: unexpected " + text), loc)
    }
  }

  protected def invokeReduceAction(rule_num: Int, offset: Int): Symbol = actions(rule_num).reduce(_symbols, offset)
}

object GeneratedParser {
  /**
   * Built once on first access of this object and shared thereafter.
   */
  val PARSING_TABLES = new _root_.beaver.ParsingTables(classOf[GeneratedParser])

  /** The codes the tables give to the terminals and goals, by name. */
  private val tablecodes: Map[String, Short] = {
    val props = new java.util.Properties
    val in = classOf[GeneratedParser].getResourceAsStream("GeneratedParser.terminals")
    if (in == null) throw new IllegalStateException("parser terminals not found")
    try props.load(in) finally in.close()
    props.stringPropertyNames.toArray(Array[String]()).map(n => n -> props.getProperty(n).trim.toShort).toMap
  }

  /** For each code of Terminals, the code of the same terminal in the tables (-1 if they have none). */
  private val tableids: Map[Short, Short] =
    Terminals.NAMES.toList.map(name =>
      Terminals.getClass.getMethod(name).invoke(Terminals).asInstanceOf[Short] -> tablecodes.getOrElse(name, (-1).toShort)).toMap

  def tableid(code: Short): Short = tableids.getOrElse(code, (-1).toShort)

  /** The goals to pass to parse, besides the main goal. */
  object AltGoals {
    val goal_other: Short = tablecodes("goal_other")
    val goal_exprlist: Short = tablecodes("goal_exprlist")
    val goal_patprog: Short = tablecodes("goal_patprog")
    val goal_exception_specification: Short = tablecodes("goal_exception_specification")
    val goal_sequents_file: Short = tablecodes("goal_sequents_file")
    val goal_prepatterns_file: Short = tablecodes("goal_prepatterns_file")
    val goal_specification_file: Short = tablecodes("goal_specification_file")
  }
}
