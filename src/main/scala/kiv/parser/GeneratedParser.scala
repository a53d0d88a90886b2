package kiv.parser

import beaver.{Parser, Symbol}
import kiv.expr.Type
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
      val (errors, _) = p.install_presigdefs(entries.collect { case t: PreSigTyCo => t }, entries.collect { case o: PreSigOp => o },
        Nil, entries.collect { case x: PreSigVar => x })
      if (errors.nonEmpty) throw Parsererror(errors, keyword.loc)
      keywords = keywords :+ keyword
      entries
    }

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
                 comment: StringAndLocation, end: StringAndLocation): PreSpec =
      PreGenDataspec(comment, specs._1, specs._2, sorts, vars, Nil, Nil, keywords :+ end)

    /** An enriched specification (a basic one if it uses none) from its parts. */
    def enrichedspec(v: Vals, end: Int): PreSpec = {
      val entries = v[List[PreSigEntry]](2)
      val tycos = entries.collect { case t: PreSigTyCo => t }
      val presig = PreSignature(tycos, tycos.map(t => (p.mkparsedtyco(t.symloc.sym, t.arity, t.symloc.loc), t.comment.str)),
        entries.collect { case o: PreSigOp => o }, Nil, entries.collect { case x: PreSigVar => x }, Nil, keywords)
      PreEnrichedSpec(v[List[SpecAndLocation]](1), v.sl(end - 1), presig, Nil,
        v[List[PreTheorem]](3).map(_.asInstanceOf[PreSeqTheorem]), v[List[PreTheorem]](4), Nil, Nil, keywords :+ v.sl(end))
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
    // [14] goal_exprlist = exprs
    act(v => p.tinfertoplist(v[List[PreExpr]](1))),
    // [15] goal_patprog = T_PATTERN T_DOPPELPUNKT prog
    act(v => p.tinfer_patprog(v[PreProg](3))),
    // [16] goal_exception_specification = excspecs
    act(v => v[List[PreExceptionSpecification]](1)),
    // [17] goal_sequents_file = T_LEMMAS theorems
    act(v => PreTheoremList(v.sl(1), v[List[PreTheorem]](2))),
    // [18] goal_sequents_file = T_LEMMAS
    act(v => PreTheoremList(v.sl(1), Nil)),
    // [19] goal_prepatterns_file = T_PATTERNS
    act(v => p_.unsupported("pattern files", v.loc(1))),
    // [20] goal_specification_file = spechead sigsecs axiomsec theoremsec optcomment T_END_ENRICH
    act(v => p_.enrichedspec(v, 6)),
    // [21] goal_specification_file = spechead sigsecs axiomsec theoremsec optcomment T_END_SPECIFICATION
    act(v => p_.enrichedspec(v, 6)),
    // [22] goal_specification_file = datahead datasortdefs datavars optcomment T_END_DATA_SPECIFICATION
    act(v => p_.dataspec(v[(Option[SpecAndLocation], List[SpecAndLocation])](1), v[List[PreDatasortdef]](2), v[List[PreSigVar]](3), v.sl(4), v.sl(5))),
    // [23] datahead = T_DATA_SPECIFICATION
    act(v => p_.dataspecs(None, Nil, v.sl(1))),
    // [24] datahead = T_DATA_SPECIFICATION T_USING specnames
    act(v => p_.dataspecs(None, v[List[SpecAndLocation]](3), v.sl(1))),
    // [25] datahead = T_DATA_SPECIFICATION T_PARAMETER name
    act(v => p_.dataspecs(Some(p_.spec(v.sl(3))), Nil, v.sl(1))),
    // [26] datahead = T_DATA_SPECIFICATION T_PARAMETER name T_USING specnames
    act(v => p_.dataspecs(Some(p_.spec(v.sl(3))), v[List[SpecAndLocation]](5), v.sl(1))),
    // [27] datasortdefs = datasortdef
    act(v => List(v[PreDatasortdef](1))),
    // [28] datasortdefs = datasortdefs datasortdef
    act(v => v[List[PreDatasortdef]](1) :+ v[PreDatasortdef](2)),
    // [29] datasortdef = datasorthead constructordefs T_STRICHPUNKT
    act(v => p_.datasortdef(v[PreDatasortdef](1), v[List[PreConstructorDef]](2), None)),
    // [30] datasortdef = datasorthead constructordefs T_STRICHPUNKT T_COMMENT
    act(v => p_.datasortdef(v[PreDatasortdef](1), v[List[PreConstructorDef]](2), Some(v.sl(4)))),
    // [31] datasorthead = name T_GLEICH
    act(v => p_.datasorthead(v.sl(1))),
    // [32] constructordefs = constructordef
    act(v => List(v[PreConstructorDef](1))),
    // [33] constructordefs = constructordefs T_STRICH constructordef
    act(v => v[List[PreConstructorDef]](1) :+ v[PreConstructorDef](3)),
    // [34] constructordef = constructor optprio
    act(v => PreConstructorDef(v[AnySymAndLocation](1), Nil, v[Int](2), StringAndLocation("", ZeroLocation), None)),
    // [35] constructordef = constructor optprio T_KLAMMER_AUF selectors T_KLAMMER_ZU
    act(v => PreConstructorDef(v[AnySymAndLocation](1), v[List[PreSelector]](4), v[Int](2), StringAndLocation("", ZeroLocation), None)),
    // [36] constructordef = constructor optprio T_WITH name optprio
    act(v => PreConstructorDef(v[AnySymAndLocation](1), Nil, v[Int](2), StringAndLocation("", ZeroLocation), Some((p.symloc(v.sl(4)), v[Int](5), StringAndLocation("", ZeroLocation))))),
    // [37] constructordef = constructor optprio T_KLAMMER_AUF selectors T_KLAMMER_ZU T_WITH name optprio
    act(v => PreConstructorDef(v[AnySymAndLocation](1), v[List[PreSelector]](4), v[Int](2), StringAndLocation("", ZeroLocation), Some((p.symloc(v.sl(7)), v[Int](8), StringAndLocation("", ZeroLocation))))),
    // [38] constructor = name
    act(v => p.symloc(v.sl(1))),
    // [39] constructor = T_NUMNAT
    act(v => IntAndLocation(BigInt(v.sl(1).str), v.loc(1))),
    // [40] constructor = T_NUMSTRING
    act(v => v.sl(1)),
    // [41] selectors = selector
    act(v => List(v[PreSelector](1))),
    // [42] selectors = selectors T_STRICHPUNKT selector
    act(v => v[List[PreSelector]](1) :+ v[PreSelector](3)),
    // [43] selector = name T_DOPPELPUNKT type optprio
    act(v => PreSelector(p.symloc(v.sl(1)), v[PreType](3), v[Int](4), StringAndLocation("", ZeroLocation))),
    // [44] datavars = 
    act(v => List[PreSigVar]()),
    // [45] datavars = T_VARIABLES sigitems
    act(v => p_.vardefs(v[List[Sigitem]](2))),
    // [46] spechead = T_ENRICH specnames T_WITH
    act(v => p_.usespecs(v[List[SpecAndLocation]](2), List(v.sl(1), v.sl(3)))),
    // [47] spechead = T_SPECIFICATION
    act(v => p_.usespecs(Nil, List(v.sl(1)))),
    // [48] specnames = name
    act(v => List(SpecAndLocation(p.string_to_spec(v.sl(1)), v.sl(1)))),
    // [49] specnames = specnames T_KOMMA name
    act(v => v[List[SpecAndLocation]](1) :+ SpecAndLocation(p.string_to_spec(v.sl(3)), v.sl(3))),
    // [50] sigsecs = 
    act(v => List[PreSigEntry]()),
    // [51] sigsecs = sigsecs sigsec
    act(v => v[List[PreSigEntry]](1) ::: v[List[PreSigEntry]](2)),
    // [52] sigsec = T_SORTS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [53] sigsec = T_CONSTANTS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [54] sigsec = T_FUNCTIONS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [55] sigsec = T_PREDICATES sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [56] sigsec = T_VARIABLES sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [57] sigitems = sigitem
    act(v => List(v[Sigitem](1))),
    // [58] sigitems = sigitems sigitem
    act(v => v[List[Sigitem]](1) :+ v[Sigitem](2)),
    // [59] sigitem = sigdecl T_STRICHPUNKT
    act(v => p_.sigitem(v[Sigdecl](1), None)),
    // [60] sigitem = sigdecl T_COMMENT
    act(v => p_.sigitem(v[Sigdecl](1), Some(v.sl(2)))),
    // [61] sigitem = sigdecl T_STRICHPUNKT T_COMMENT
    act(v => p_.sigitem(v[Sigdecl](1), Some(v.sl(3)))),
    // [62] sigdecl = names
    act(v => (v[List[StringAndLocation]](1), None, 0)),
    // [63] sigdecl = names T_DOPPELPUNKT prodtype optprio
    act(v => (v[List[StringAndLocation]](1), Some((v[List[PreType]](3), null)), v[Int](4))),
    // [64] sigdecl = names T_DOPPELPUNKT prodtype T_IMPL type optprio
    act(v => (v[List[StringAndLocation]](1), Some((v[List[PreType]](3), v[PreType](5))), v[Int](6))),
    // [65] optprio = 
    act(v => 0),
    // [66] optprio = T_PRIO_0
    act(v => 0),
    // [67] optprio = T_PRIO_N_RIGHT
    act(v => v[IntAndLocation](1).smallint),
    // [68] optprio = T_PRIO_N_LEFT
    act(v => - v[IntAndLocation](1).smallint),
    // [69] names = name
    act(v => List(v.sl(1))),
    // [70] names = names T_KOMMA name
    act(v => v[List[StringAndLocation]](1) :+ v.sl(3)),
    // [71] axiomsec = 
    act(v => List[PreTheorem]()),
    // [72] axiomsec = T_AXIOMS theorems
    act(v => v[List[PreTheorem]](2)),
    // [73] theoremsec = 
    act(v => List[PreTheorem]()),
    // [74] theoremsec = T_THEOREMS theorems
    act(v => v[List[PreTheorem]](2)),
    // [75] optcomment = 
    act(v => StringAndLocation("", ZeroLocation)),
    // [76] optcomment = T_COMMENT
    beaver.RETURN,
    // [77] sequent = T_SEQUENT
    act(v => (Nil, Nil)),
    // [78] sequent = seqitems T_SEQUENT
    act(v => (v[List[AnyRef]](1), Nil)),
    // [79] sequent = T_SEQUENT seqitems
    act(v => (Nil, v[List[AnyRef]](2))),
    // [80] sequent = seqitems T_SEQUENT seqitems
    act(v => (v[List[AnyRef]](1), v[List[AnyRef]](3))),
    // [81] seqitems = seqitem
    act(v => List(v[AnyRef](1))),
    // [82] seqitems = seqitems T_KOMMA seqitem
    act(v => v[List[AnyRef]](1) :+ v[AnyRef](3)),
    // [83] seqitem = expr
    beaver.RETURN,
    // [84] seqitem = T_FLMV
    act(v => PreFlmv(p.mkflmv(p.sym(v.sl(1))), v.loc(1))),
    // [85] theorems = theorem
    act(v => List(v[PreTheorem](1))),
    // [86] theorems = theorems theorem
    act(v => v[List[PreTheorem]](1) :+ v[PreTheorem](2)),
    // [87] theorem = name T_DOPPELPUNKT sequent T_STRICHPUNKT
    act(v => p_.theorem(v.sl(1), v[Sides](3), Nil, None)),
    // [88] theorem = name T_DOPPELPUNKT sequent T_STRICHPUNKT T_COMMENT
    act(v => p_.theorem(v.sl(1), v[Sides](3), Nil, Some(v.sl(5)))),
    // [89] theorem = name T_DOPPELPUNKT expr T_STRICHPUNKT
    act(v => p_.theorem(v.sl(1), (Nil, List(v[PreExpr](3))), Nil, None)),
    // [90] theorem = name T_DOPPELPUNKT expr T_STRICHPUNKT T_COMMENT
    act(v => p_.theorem(v.sl(1), (Nil, List(v[PreExpr](3))), Nil, Some(v.sl(5)))),
    // [91] name = T_XOV
    beaver.RETURN,
    // [92] name = T_SORT_XOV
    beaver.RETURN,
    // [93] name = T_XOV_POSTFIXFCT
    beaver.RETURN,
    // [94] name = T_XOV_METHODFCT
    beaver.RETURN,
    // [95] name = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [96] name = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [97] name = T_FCT
    beaver.RETURN,
    // [98] name = T_FCT_POSTFIXFCT
    beaver.RETURN,
    // [99] name = T_FCT_METHODFCT
    beaver.RETURN,
    // [100] name = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [101] name = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [102] name = T_POSTFIXFCT
    beaver.RETURN,
    // [103] name = T_SORT_POSTFIXFCT
    beaver.RETURN,
    // [104] name = T_METHODFCT
    beaver.RETURN,
    // [105] name = T_SORT_METHODFCT
    beaver.RETURN,
    // [106] name = T_SORT
    beaver.RETURN,
    // [107] name = T_XOV_SYM
    beaver.RETURN,
    // [108] name = T_NON_XOV_SYM
    beaver.RETURN,
    // [109] name = T_PRAEFIXFCT
    beaver.RETURN,
    // [110] name = T_PRAEFIXPRD
    beaver.RETURN,
    // [111] name = T_PROC
    beaver.RETURN,
    // [112] name = T_INFIXFCTL1
    beaver.RETURN,
    // [113] name = T_INFIXFCTR1
    beaver.RETURN,
    // [114] name = T_INFIXFCTL2
    beaver.RETURN,
    // [115] name = T_INFIXFCTR2
    beaver.RETURN,
    // [116] name = T_INFIXFCTL3
    beaver.RETURN,
    // [117] name = T_INFIXFCTR3
    beaver.RETURN,
    // [118] name = T_INFIXFCTL4
    beaver.RETURN,
    // [119] name = T_INFIXFCTR4
    beaver.RETURN,
    // [120] name = T_INFIXFCTL5
    beaver.RETURN,
    // [121] name = T_INFIXFCTR5
    beaver.RETURN,
    // [122] name = T_INFIXFCTL6
    beaver.RETURN,
    // [123] name = T_INFIXFCTR6
    beaver.RETURN,
    // [124] name = T_INFIXFCTL7
    beaver.RETURN,
    // [125] name = T_INFIXFCTR7
    beaver.RETURN,
    // [126] name = T_INFIXFCTL8
    beaver.RETURN,
    // [127] name = T_INFIXFCTR8
    beaver.RETURN,
    // [128] name = T_INFIXFCTL9
    beaver.RETURN,
    // [129] name = T_INFIXFCTR9
    beaver.RETURN,
    // [130] name = T_INFIXFCTL10
    beaver.RETURN,
    // [131] name = T_INFIXFCTR10
    beaver.RETURN,
    // [132] name = T_INFIXFCTL11
    beaver.RETURN,
    // [133] name = T_INFIXFCTR11
    beaver.RETURN,
    // [134] name = T_INFIXFCTL12
    beaver.RETURN,
    // [135] name = T_INFIXFCTR12
    beaver.RETURN,
    // [136] name = T_INFIXFCTL13
    beaver.RETURN,
    // [137] name = T_INFIXFCTR13
    beaver.RETURN,
    // [138] name = T_INFIXFCTL14
    beaver.RETURN,
    // [139] name = T_INFIXFCTR14
    beaver.RETURN,
    // [140] name = T_INFIXFCTL15
    beaver.RETURN,
    // [141] name = T_INFIXFCTR15
    beaver.RETURN,
    // [142] excspecs = excspec
    act(v => List(v[PreExceptionSpecification](1))),
    // [143] excspecs = excspecs T_KOMMA excspec
    act(v => v[List[PreExceptionSpecification]](1) :+ v[PreExceptionSpecification](3)),
    // [144] excspec = fcttok T_DOPPELPUNKT expr
    act(v => PreOpExceptionSpecification(p.mk_op(v.sl(1)), v[PreExpr](3))),
    // [145] excspec = T_DEFAULT T_DOPPELPUNKT expr
    act(v => PreDefaultExceptionSpecification(v[PreExpr](3))),
    // [146] excspec = T_OPMV T_DOPPELPUNKT expr
    act(v => PreOpExceptionSpecification(p.mk_opmv(v.sl(1)), v[PreExpr](3))),
    // [147] exprs = expr
    act(v => List(v[PreExpr](1))),
    // [148] exprs = exprs T_KOMMA expr
    act(v => v[List[PreExpr]](1) :+ v[PreExpr](3)),
    // [149] expr = T_ALL vl T_PUNKT expr
    act(v => PreAll(v.loc(1), v[PreVl](2), v[PreExpr](4))),
    // [150] expr = T_EX vl T_PUNKT expr
    act(v => PreEx(v.loc(1), v[PreVl](2), v[PreExpr](4))),
    // [151] expr = T_LAMBDA vl T_PUNKT expr
    act(v => PreLambda(v[PreVl](2), v[PreExpr](4))(v.loc(1))),
    // [152] expr = T_PRAEFIXPRD expr
    act(v => p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2)))),
    // [153] expr = T_PRAEFIXFCT expr
    act(v => p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2)))),
    // [154] expr = infixtok expr
    act(v => p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2)))),
    // [155] expr = T_ALWAYS expr
    act(v => PreAlw(v.loc(1), v[PreExpr](2))),
    // [156] expr = T_EVENTUALLY expr
    act(v => PreEv(v.loc(1), v[PreExpr](2))),
    // [157] expr = T_SNX expr
    act(v => PreSnx(v.loc(1), v[PreExpr](2))),
    // [158] expr = T_WNX expr
    act(v => PreWnx(v.loc(1), v[PreExpr](2))),
    // [159] expr = T_PALL expr
    act(v => PrePall(v.loc(1), v[PreExpr](2))),
    // [160] expr = T_PEX expr
    act(v => PrePex(v.loc(1), v[PreExpr](2))),
    // [161] expr = expr T_UNTIL expr
    act(v => PreUntil(v[PreExpr](1), v[PreExpr](3))),
    // [162] expr = expr T_UNLESS expr
    act(v => PreUnless(v[PreExpr](1), v[PreExpr](3))),
    // [163] expr = expr T_SUSTAINS expr
    act(v => PreSustains(v[PreExpr](1), v[PreExpr](3))),
    // [164] expr = expr T_GLEICH expr
    act(v => p.mk_infixap(v[PreExpr](1), p.mk_op(v.sl(2)), v[PreExpr](3))),
    // [165] expr = expr T_IMPL expr
    act(v => p.mk_infixap(v[PreExpr](1), p_.op(StringAndLocation("->", v.loc(2)), 2), v[PreExpr](3))),
    // [166] expr = expr T_INFIXFCTL1 expr
    act(v => p_.infix(v, -1)),
    // [167] expr = expr T_INFIXFCTR1 expr
    act(v => p_.infix(v, 1)),
    // [168] expr = expr T_INFIXFCTL2 expr
    act(v => p_.infix(v, -2)),
    // [169] expr = expr T_INFIXFCTR2 expr
    act(v => p_.infix(v, 2)),
    // [170] expr = expr T_INFIXFCTL3 expr
    act(v => p_.infix(v, -3)),
    // [171] expr = expr T_INFIXFCTR3 expr
    act(v => p_.infix(v, 3)),
    // [172] expr = expr T_INFIXFCTL4 expr
    act(v => p_.infix(v, -4)),
    // [173] expr = expr T_INFIXFCTR4 expr
    act(v => p_.infix(v, 4)),
    // [174] expr = expr T_INFIXFCTL5 expr
    act(v => p_.infix(v, -5)),
    // [175] expr = expr T_INFIXFCTR5 expr
    act(v => p_.infix(v, 5)),
    // [176] expr = expr T_INFIXFCTL6 expr
    act(v => p_.infix(v, -6)),
    // [177] expr = expr T_INFIXFCTR6 expr
    act(v => p_.infix(v, 6)),
    // [178] expr = expr T_INFIXFCTL7 expr
    act(v => p_.infix(v, -7)),
    // [179] expr = expr T_INFIXFCTR7 expr
    act(v => p_.infix(v, 7)),
    // [180] expr = expr T_INFIXFCTL8 expr
    act(v => p_.infix(v, -8)),
    // [181] expr = expr T_INFIXFCTR8 expr
    act(v => p_.infix(v, 8)),
    // [182] expr = expr T_INFIXFCTL9 expr
    act(v => p_.infix(v, -9)),
    // [183] expr = expr T_INFIXFCTR9 expr
    act(v => p_.infix(v, 9)),
    // [184] expr = expr T_INFIXFCTL10 expr
    act(v => p_.infix(v, -10)),
    // [185] expr = expr T_INFIXFCTR10 expr
    act(v => p_.infix(v, 10)),
    // [186] expr = expr T_INFIXFCTL11 expr
    act(v => p_.infix(v, -11)),
    // [187] expr = expr T_INFIXFCTR11 expr
    act(v => p_.infix(v, 11)),
    // [188] expr = expr T_INFIXFCTL12 expr
    act(v => p_.infix(v, -12)),
    // [189] expr = expr T_INFIXFCTR12 expr
    act(v => p_.infix(v, 12)),
    // [190] expr = expr T_INFIXFCTL13 expr
    act(v => p_.infix(v, -13)),
    // [191] expr = expr T_INFIXFCTR13 expr
    act(v => p_.infix(v, 13)),
    // [192] expr = expr T_INFIXFCTL14 expr
    act(v => p_.infix(v, -14)),
    // [193] expr = expr T_INFIXFCTR14 expr
    act(v => p_.infix(v, 14)),
    // [194] expr = expr T_INFIXFCTL15 expr
    act(v => p_.infix(v, -15)),
    // [195] expr = expr T_INFIXFCTR15 expr
    act(v => p_.infix(v, 15)),
    // [196] expr = expr postfixtok
    act(v => p.make_patap(p_.op(v.sl(2), 1), List(v[PreExpr](1)))),
    // [197] expr = expr T_PUNKT methodtok
    act(v => p.make_patap(p_.op(v.sl(3), 16), List(v[PreExpr](1)))),
    // [198] expr = expr T_PUNKT methodtok T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.make_patap(p_.op(v.sl(3), 16), v[PreExpr](1) :: v[List[PreExpr]](5))),
    // [199] expr = atom
    beaver.RETURN,
    // [200] atom = xovtok
    act(v => p.mkparsedprexov(v.sl(1), None)),
    // [201] atom = T_PRIMEDXOV
    act(v => p.mk_primedxov(v.sl(1))),
    // [202] atom = T_PRIMED_XOV_SYM
    act(v => p.mk_primedpolyxov(v.sl(1))),
    // [203] atom = fcttok
    act(v => p_.op(v.sl(1), 0)),
    // [204] atom = atom T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.make_patap(v[PreExpr](1), v[List[PreExpr]](3))),
    // [205] atom = T_NUMNAT
    act(v => p.mk_numnat(BigInt(v.sl(1).str), None, v.loc(1))),
    // [206] atom = T_NUMSTRING
    act(v => p.mk_numstring(v.sl(1))),
    // [207] atom = T_LASTSTEP
    act(v => PreLaststep(v.loc(1))),
    // [208] atom = T_LASTEXC T_KLAMMER_AUF T_KLAMMER_ZU
    act(v => PreLastExc(v.loc(1), None)),
    // [209] atom = T_LASTEXC T_KLAMMER_AUF fcttok T_KLAMMER_ZU
    act(v => PreLastExc(v.loc(1), Some(p.mk_op(v.sl(3))))),
    // [210] atom = T_LASTEXC T_KLAMMER_AUF T_OPMV T_KLAMMER_ZU
    act(v => PreLastExc(v.loc(1), Some(p.mk_opmv(v.sl(3))))),
    // [211] atom = T_EXPRMV
    act(v => p.mk_exprmv(v.sl(1))),
    // [212] atom = T_TERMMV
    act(v => p.mk_termmv(v.sl(1))),
    // [213] atom = T_XMV
    act(v => p.mk_xmv(v.sl(1))),
    // [214] atom = T_TERMMV_SYM
    act(v => p.newprepolytermmv(v.sl(1), None)),
    // [215] atom = T_BLOCKED
    act(v => PreBlocked(v.loc(1))),
    // [216] atom = T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.mkpretup(v[List[PreExpr]](2))),
    // [217] atom = T_KLAMMER_AUF expr T_ITE expr T_STRICHPUNKT expr T_KLAMMER_ZU
    act(v => p.mk_ite(v[PreExpr](2), v[PreExpr](4), v[PreExpr](6))),
    // [218] atom = T_ECKIG_AUF prog T_ECKIG_ZU modfma
    act(v => PreBox(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [219] atom = T_DIA_AUF prog T_DIA_ZU modfma
    act(v => PreDia(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [220] atom = T_SDIA_AUF prog T_SDIA_ZU modfma
    act(v => PreSdia(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [221] atom = T_ECKIG_AUF T_DOPPELPUNKT optvl T_STRICH prog T_ECKIG_ZU
    act(v => PreVarprogexpr(v.loc(1), v[PreVl](3), v[PreProg](5), v.loc(6))),
    // [222] atom = T_ECKIG_AUF T_DOPPELPUNKT optvl T_STRICH expr T_KOMMA expr T_KOMMA expr T_KOMMA prog T_ECKIG_ZU modfma
    act(v => PreRgbox(v.loc(1), v[PreVl](3), v[PreExpr](5), v[PreExpr](7), v[PreExpr](9), v[PreProg](11), v[(PreExpr, PreEsl)](13)._1, v[(PreExpr, PreEsl)](13)._2, v.loc(12))),
    // [223] atom = T_DIA_AUF T_DOPPELPUNKT optvl T_STRICH expr T_KOMMA expr T_KOMMA expr T_KOMMA expr T_KOMMA prog T_DIA_ZU modfma
    act(v => PreRgdia(v.loc(1), v[PreVl](3), v[PreExpr](5), v[PreExpr](7), v[PreExpr](9), v[PreExpr](11), v[PreProg](13), v[(PreExpr, PreEsl)](15)._1, v[(PreExpr, PreEsl)](15)._2, v.loc(14))),
    // [224] optvl = 
    act(v => PreVl1(Nil)),
    // [225] optvl = vl
    beaver.RETURN,
    // [226] modfma = atom
    act(v => (v[PreExpr](1), PreEsl1(Nil))),
    // [227] modfma = T_PRAEFIXPRD atom
    act(v => (p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2))), PreEsl1(Nil))),
    // [228] modfma = T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU
    act(v => (v[PreExpr](2), PreEsl1(v[List[PreExceptionSpecification]](4)))),
    // [229] modfma = T_KLAMMER_AUF expr T_STRICHPUNKT T_ESLMV T_KLAMMER_ZU
    act(v => (v[PreExpr](2), PreEslmv(p.mkeslmv(p.sym(v.sl(4))), v.loc(4)))),
    // [230] progc = progi T_STRICHPUNKT prog
    act(v => PreComp(v[PreProg](1), v[PreProg](3))),
    // [231] progc = progi
    beaver.RETURN,
    // [232] prog = progi
    beaver.RETURN,
    // [233] prog = progi T_STRICHPUNKT prog
    act(v => PreComp(v[PreProg](1), v[PreProg](3))),
    // [234] progi = prog1
    beaver.RETURN,
    // [235] progi = lprog ipar lprog
    act(v => p_.intpar(v[(PreExpr, PreProg)](1), v[(Boolean, kiv.prog.IntParPrecedence)](2), v[(PreExpr, PreProg)](3))),
    // [236] progi = prog1 T_INFIXFCTR3 prog1
    act(v => PrePor(v[PreProg](1), p_.sign(v.sl(2), "or"), v[PreProg](3))),
    // [237] progi = prog1 T_ITLOR prog1
    act(v => PreItlpor(v[PreProg](1), v.sl(2), v[PreProg](3))),
    // [238] progi = prog1 T_SPAR prog1
    act(v => PreSpar(v[PreProg](1), v[PreProg](3))),
    // [239] progi = prog1 T_RPAR prog1
    act(v => PreRpar(v[PreProg](1), v[PreProg](3))),
    // [240] progi = prog1 T_APAR prog1
    act(v => PreApar(v[PreProg](1), v[PreProg](3))),
    // [241] lprog = prog1
    act(v => (PreOp.true_preop, v[PreProg](1))),
    // [242] lprog = expr T_PARLABEL prog1
    act(v => (v[PreExpr](1), v[PreProg](3))),
    // [243] ipar = T_DSTRICH
    act(v => (true, kiv.prog.PrecSame)),
    // [244] ipar = T_NFIPAR
    act(v => (false, kiv.prog.PrecSame)),
    // [245] ipar = T_IPARL
    act(v => (true, kiv.prog.PrecLeft)),
    // [246] ipar = T_NFIPARL
    act(v => (false, kiv.prog.PrecLeft)),
    // [247] ipar = T_IPARR
    act(v => (true, kiv.prog.PrecRight)),
    // [248] ipar = T_NFIPARR
    act(v => (false, kiv.prog.PrecRight)),
    // [249] ipar = T_IPARLB
    act(v => (true, kiv.prog.PrecLeftBlocked)),
    // [250] ipar = T_NFIPARLB
    act(v => (false, kiv.prog.PrecLeftBlocked)),
    // [251] ipar = T_IPARRB
    act(v => (true, kiv.prog.PrecRightBlocked)),
    // [252] ipar = T_NFIPARRB
    act(v => (false, kiv.prog.PrecRightBlocked)),
    // [253] prog1 = T_SKIP
    act(v => PreSkip(v.sl(1))),
    // [254] prog1 = T_ABORT
    act(v => PreAbort(v.sl(1))),
    // [255] prog1 = T_PBLOCKED
    act(v => PrePblocked(v.sl(1))),
    // [256] prog1 = T_ITLIF expr T_THEN prog1
    act(v => PreItlIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), None, None)),
    // [257] prog1 = T_ITLIF expr T_THEN prog1 T_ELSE prog1
    act(v => PreItlIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), Some(v.sl(5)), Some(v[PreProg](6)))),
    // [258] prog1 = T_ITLWHILE expr T_DO prog1
    act(v => PreItlWhile(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4))),
    // [259] prog1 = T_ITLLET vdecls T_IN prog1
    act(v => PreItllet(v.sl(1), p_.vdl(v[List[AnyRef]](2)), v.sl(3), v[PreProg](4))),
    // [260] prog1 = T_ITLCHOOSE vl T_WITH expr T_IN prog1
    act(v => PreItlchoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), None, None)),
    // [261] prog1 = T_ITLCHOOSE vl T_WITH expr T_IN prog1 T_IFNONE prog1
    act(v => PreItlchoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(v.sl(7)), Some(v[PreProg](8)))),
    // [262] prog1 = T_PROGMV
    act(v => PreProgmv(p.mkprogmv(p.sym(v.sl(1))), v.loc(1))),
    // [263] prog1 = T_PARASGMV
    act(v => PreParasgmv(p.mkparasgmv(p.sym(v.sl(1))), v.loc(1))),
    // [264] prog1 = T_PL_AUF expr T_ECKIG_ZU
    act(v => PreExprprog(v.loc(1), v[PreExpr](2), v.loc(3))),
    // [265] prog1 = T_AWAIT expr
    act(v => PreAwait(v.sl(1), v[PreExpr](2))),
    // [266] prog1 = T_THROW fcttok
    act(v => PreThrow(p.mk_op(v.sl(2)), v.sl(1))),
    // [267] prog1 = T_THROW T_OPMV
    act(v => PreThrow(p.mk_opmv(v.sl(2)), v.sl(1))),
    // [268] prog1 = T_TRY T_LGESCHW prog T_RGESCHW T_CATCH T_LGESCHW handlers T_RGESCHW
    act(v => PreTryCatch(v[PreProg](3), PreEhl1(v[List[PreExceptionHandler]](7)), v.sl(1), v.sl(5))),
    // [269] prog1 = T_TRY T_LGESCHW prog T_RGESCHW T_CATCH T_LGESCHW T_EHLMV T_RGESCHW
    act(v => PreTryCatch(v[PreProg](3), PreEhlmv(p.mkehlmv(p.sym(v.sl(7))), v.loc(7)), v.sl(1), v.sl(5))),
    // [270] prog1 = asgs
    act(v => PreParasg1(v[List[PreAssign]](1))),
    // [271] prog1 = T_LGESCHW prog T_RGESCHW
    act(v => v[PreProg](2)),
    // [272] prog1 = T_IF expr T_THEN prog1
    act(v => PreIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), None, None)),
    // [273] prog1 = T_IF expr T_THEN prog1 T_ELSE prog1
    act(v => PreIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), Some(v.sl(5)), Some(v[PreProg](6)))),
    // [274] prog1 = T_WHILE expr T_DO prog1
    act(v => PreWhile(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4))),
    // [275] prog1 = T_LOOP prog1 T_TIMES expr
    act(v => PreLoop(v.sl(1), v[PreProg](2), v.sl(3), v[PreExpr](4))),
    // [276] prog1 = T_LET vdecls T_IN prog1
    act(v => PreLet(v.sl(1), p_.vdl(v[List[AnyRef]](2)), v.sl(3), v[PreProg](4))),
    // [277] prog1 = T_CHOOSE vl T_WITH expr T_IN prog1
    act(v => PreChoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), None, None)),
    // [278] prog1 = T_CHOOSE vl T_WITH expr T_IN prog1 T_IFNONE prog1
    act(v => PreChoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(v.sl(7)), Some(v[PreProg](8)))),
    // [279] prog1 = T_PROC T_KLAMMER_AUF apl T_KLAMMER_ZU
    act(v => p.mk_call_or_precall(p.mkparsedpreproc(p.symloc(v.sl(1))), v[PreApl](3))),
    // [280] prog1 = T_LGESCHW prog T_RGESCHW startok
    act(v => PrePstar(v[PreProg](2), p_.sign(v.sl(4), "*"))),
    // [281] prog1 = T_FORALL vl T_WITH expr T_DO prog1
    act(v => PreForall(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), None)),
    // [282] prog1 = T_FORALL_PAR vl T_WITH expr T_DO prog1
    act(v => PreForall(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(true))),
    // [283] prog1 = T_FORALL_PAR_NF vl T_WITH expr T_DO prog1
    act(v => PreForall(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(false))),
    // [284] prog1 = T_ATOMIC mover expr T_LGESCHW prog T_RGESCHW
    act(v => PreAtomic(v.sl(1), v[kiv.prog.AtomicMoverType](2), v[PreExpr](3), v[PreProg](5))),
    // [285] prog1 = T_RETURN
    act(v => PreReturnProg(v.sl(1), None, None, Nil)),
    // [286] prog1 = T_RETURN expr
    act(v => PreReturnProg(v.sl(1), None, Some(v[PreExpr](2)), Nil)),
    // [287] prog1 = T_WHEN prog1
    act(v => PreWhen(v.sl(1), v[PreProg](2))),
    // [288] prog1 = T_MATCH xovtok T_LGESCHW matchcases T_RGESCHW
    act(v => PreMatchProg(p.mkparsedprexov(v.sl(2), None), v[List[PreMatchCase]](4), v.sl(1))),
    // [289] prog1 = T_BEGIN_ANNOTATION annotation T_END_ANNOTATION
    act(v => p_.annotated(v.sl(1), v[Annot](2), v.sl(3), None)),
    // [290] prog1 = T_BEGIN_ANNOTATION annotation T_END_ANNOTATION prog1
    act(v => p_.annotated(v.sl(1), v[Annot](2), v.sl(3), Some(v[PreProg](4)))),
    // [291] startok = T_STERN
    beaver.RETURN,
    // [292] startok = T_INFIXFCTL10
    beaver.RETURN,
    // [293] startok = T_INFIXFCTR10
    beaver.RETURN,
    // [294] mover =
    act(v => kiv.prog.NoMover),
    // [295] mover = T_LEFT_MOVER
    act(v => kiv.prog.LeftMover),
    // [296] mover = T_RIGHT_MOVER
    act(v => kiv.prog.RightMover),
    // [297] mover = T_BOTH_MOVER
    act(v => kiv.prog.BothMover),
    // [298] matchcases = matchcase
    act(v => List(v[PreMatchCase](1))),
    // [299] matchcases = matchcases T_STRICHPUNKT matchcase
    act(v => v[List[PreMatchCase]](1) :+ v[PreMatchCase](3)),
    // [300] matchcase = T_CASE expr T_NON_XOV_SYM prog1
    act(v => PreMatchCase(v[PreExpr](2), v[PreProg](4), { p_.sign(v.sl(3), "=>"); v.sl(1) })),
    // [301] annotation = annlabel
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), None, Nil)),
    // [302] annotation = annlabel expr
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), Some(v[PreExpr](2)), Nil)),
    // [303] annotation = annlabel assertions
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), None, v[List[PreAssertion]](2))),
    // [304] annotation = annlabel expr assertions
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), Some(v[PreExpr](2)), v[List[PreAssertion]](3))),
    // [305] annlabel =
    act(v => None),
    // [306] annlabel = T_XOV_SYM T_DOPPELPUNKT
    act(v => Some((v.sl(1), v.sl(2)))),
    // [307] assertions = assertion
    act(v => List(v[PreAssertion](1))),
    // [308] assertions = assertions T_STRICHPUNKT assertion
    act(v => v[List[PreAssertion]](1) :+ v[PreAssertion](3)),
    // [309] assertion = T_ASSERT ascope T_XOV_SYM
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), None, Nil, None)),
    // [310] assertion = T_ASSERT ascope T_SKIP T_XOV_SYM
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), None, Nil, None)),
    // [311] assertion = T_ASSERT ascope T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](4)), Nil, None)),
    // [312] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](5)), Nil, None)),
    // [313] assertion = T_ASSERT ascope T_XOV_SYM expr T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](4)), Nil, Some((v.sl(5), v[PreExpr](6))))),
    // [314] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM expr T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](5)), Nil, Some((v.sl(6), v[PreExpr](7))))),
    // [315] assertion = T_ASSERT ascope T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](5)), v[List[PreExceptionSpecification]](7), None)),
    // [316] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](6)), v[List[PreExceptionSpecification]](8), None)),
    // [317] assertion = T_ASSERT ascope T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](5)), v[List[PreExceptionSpecification]](7), Some((v.sl(9), v[PreExpr](10))))),
    // [318] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](6)), v[List[PreExceptionSpecification]](8), Some((v.sl(10), v[PreExpr](11))))),
    // [319] ascope =
    act(v => PreUniversalScope(Nil)),
    // [320] ascope = T_IN T_XOV_SYM names
    act(v => p_.scope(v.sl(1), v.sl(2), v[List[StringAndLocation]](3))),
    // [321] handlers = handler
    act(v => List(v[PreExceptionHandler](1))),
    // [322] handlers = handlers T_STRICHPUNKT handler
    act(v => v[List[PreExceptionHandler]](1) :+ v[PreExceptionHandler](3)),
    // [323] handler = fcttok T_DOPPELPUNKT prog1
    act(v => PreOpHandler(p.mk_op(v.sl(1)), v[PreProg](3), v.sl(1))),
    // [324] handler = T_OPMV T_DOPPELPUNKT prog1
    act(v => PreOpHandler(p.mk_opmv(v.sl(1)), v[PreProg](3), v.sl(1))),
    // [325] handler = T_DEFAULT T_DOPPELPUNKT prog1
    act(v => PreDefaultHandler(v[PreProg](3), v.sl(1))),
    // [326] apl = 
    act(v => PreApl(Nil, Nil, Nil)),
    // [327] apl = exprs
    act(v => PreApl(v[List[PreExpr]](1), Nil, Nil)),
    // [328] apl = optexprs T_STRICHPUNKT optexprs
    act(v => PreApl(v[List[PreExpr]](1), v[List[PreExpr]](3), Nil)),
    // [329] apl = optexprs T_STRICHPUNKT optexprs T_STRICHPUNKT optexprs
    act(v => PreApl(v[List[PreExpr]](1), v[List[PreExpr]](3), v[List[PreExpr]](5))),
    // [330] optexprs = 
    act(v => Nil),
    // [331] optexprs = exprs
    beaver.RETURN,
    // [332] asgs = asg
    act(v => List(v[PreAssign](1))),
    // [333] asgs = asgs T_KOMMA asg
    act(v => v[List[PreAssign]](1) :+ v[PreAssign](3)),
    // [334] asg = expr T_ASSIGN expr
    act(v => PreAsg(v[PreExpr](1), v[PreExpr](3))),
    // [335] asg = expr T_ASSIGN_RANDOM
    act(v => PreRasg(v[PreExpr](1), v.loc(2))),
    // [336] asg = expr T_CHOOSE_ASSIGN expr
    act(v => PreCasg(v[PreExpr](1), v[PreExpr](3))),
    // [337] vdecls = vdecl
    act(v => List(v[AnyRef](1))),
    // [338] vdecls = vdecls T_KOMMA vdecl
    act(v => v[List[AnyRef]](1) :+ v[AnyRef](3)),
    // [339] vdecl = vlelem T_GLEICH expr
    act(v => PreVardecl(v[PreExpr](1), v[PreExpr](3))),
    // [340] vdecl = vlelem T_GLEICH_RANDOM
    act(v => PreRvardecl(v[PreExpr](1))),
    // [341] vdecl = T_VDLMV
    act(v => PreVdlmv(p.mkvdlmv(p.sym(v.sl(1))), v.loc(1))),
    // [342] vl = vlitems
    act(v => p_.vl(v[List[AnyRef]](1))),
    // [343] vlitems = vlitem
    act(v => List(v[AnyRef](1))),
    // [344] vlitems = vlitems T_KOMMA vlitem
    act(v => v[List[AnyRef]](1) :+ v[AnyRef](3)),
    // [345] vlitem = vlelem
    beaver.RETURN,
    // [346] vlitem = T_VLMV
    act(v => PreVlmv(p.mkvlmv(p.sym(v.sl(1))), v.loc(1))),
    // [347] vlelem = xovtok
    act(v => p.mkparsedprexov(v.sl(1), None)),
    // [348] vlelem = xovtok T_DOPPELPUNKT type
    act(v => p.mkparsedprexov(v.sl(1), Some(v[PreType](3)))),
    // [349] vlelem = T_XOV_SYM T_DOPPELPUNKT type
    act(v => p.newprexov(v.sl(1), Some(v[PreType](3)))),
    // [350] vlelem = T_XMV
    act(v => p.mk_xmv(v.sl(1))),
    // [351] infixtok = T_INFIXFCTL1
    beaver.RETURN,
    // [352] infixtok = T_INFIXFCTR1
    beaver.RETURN,
    // [353] infixtok = T_INFIXFCTL2
    beaver.RETURN,
    // [354] infixtok = T_INFIXFCTR2
    beaver.RETURN,
    // [355] infixtok = T_INFIXFCTL3
    beaver.RETURN,
    // [356] infixtok = T_INFIXFCTR3
    beaver.RETURN,
    // [357] infixtok = T_INFIXFCTL4
    beaver.RETURN,
    // [358] infixtok = T_INFIXFCTR4
    beaver.RETURN,
    // [359] infixtok = T_INFIXFCTL5
    beaver.RETURN,
    // [360] infixtok = T_INFIXFCTR5
    beaver.RETURN,
    // [361] infixtok = T_INFIXFCTL6
    beaver.RETURN,
    // [362] infixtok = T_INFIXFCTR6
    beaver.RETURN,
    // [363] infixtok = T_INFIXFCTL7
    beaver.RETURN,
    // [364] infixtok = T_INFIXFCTR7
    beaver.RETURN,
    // [365] infixtok = T_INFIXFCTL8
    beaver.RETURN,
    // [366] infixtok = T_INFIXFCTR8
    beaver.RETURN,
    // [367] infixtok = T_INFIXFCTL9
    beaver.RETURN,
    // [368] infixtok = T_INFIXFCTR9
    beaver.RETURN,
    // [369] infixtok = T_INFIXFCTL10
    beaver.RETURN,
    // [370] infixtok = T_INFIXFCTR10
    beaver.RETURN,
    // [371] infixtok = T_INFIXFCTL11
    beaver.RETURN,
    // [372] infixtok = T_INFIXFCTR11
    beaver.RETURN,
    // [373] infixtok = T_INFIXFCTL12
    beaver.RETURN,
    // [374] infixtok = T_INFIXFCTR12
    beaver.RETURN,
    // [375] infixtok = T_INFIXFCTL13
    beaver.RETURN,
    // [376] infixtok = T_INFIXFCTR13
    beaver.RETURN,
    // [377] infixtok = T_INFIXFCTL14
    beaver.RETURN,
    // [378] infixtok = T_INFIXFCTR14
    beaver.RETURN,
    // [379] infixtok = T_INFIXFCTL15
    beaver.RETURN,
    // [380] infixtok = T_INFIXFCTR15
    beaver.RETURN,
    // [381] xovtok = T_XOV
    beaver.RETURN,
    // [382] xovtok = T_SORT_XOV
    beaver.RETURN,
    // [383] xovtok = T_XOV_POSTFIXFCT
    beaver.RETURN,
    // [384] xovtok = T_XOV_METHODFCT
    beaver.RETURN,
    // [385] xovtok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [386] xovtok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [387] fcttok = T_FCT
    beaver.RETURN,
    // [388] fcttok = T_FCT_POSTFIXFCT
    beaver.RETURN,
    // [389] fcttok = T_FCT_METHODFCT
    beaver.RETURN,
    // [390] fcttok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [391] fcttok = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [392] postfixtok = T_POSTFIXFCT
    beaver.RETURN,
    // [393] postfixtok = T_SORT_POSTFIXFCT
    beaver.RETURN,
    // [394] postfixtok = T_XOV_POSTFIXFCT
    beaver.RETURN,
    // [395] postfixtok = T_FCT_POSTFIXFCT
    beaver.RETURN,
    // [396] postfixtok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [397] postfixtok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [398] methodtok = T_METHODFCT
    beaver.RETURN,
    // [399] methodtok = T_SORT_METHODFCT
    beaver.RETURN,
    // [400] methodtok = T_XOV_METHODFCT
    beaver.RETURN,
    // [401] methodtok = T_FCT_METHODFCT
    beaver.RETURN,
    // [402] methodtok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [403] methodtok = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [404] type = prodtype
    act(v => p_.tupletype(v[List[PreType]](1))),
    // [405] type = prodtype T_IMPL type
    act(v => PreFuntype(v[List[PreType]](1), v[PreType](3))),
    // [406] prodtype = atype
    act(v => List(v[PreType](1))),
    // [407] prodtype = prodtype T_KREUZ atype
    act(v => v[List[PreType]](1) :+ v[PreType](3)),
    // [408] atype = sorttok
    act(v => PreSort(p.sortloc(v.sl(1)))),
    // [409] atype = sorttok T_KLAMMER_AUF types T_KLAMMER_ZU
    act(v => PreTyAp(PreTyCo(p.sortloc(v.sl(1)), v[List[PreType]](3).length), v[List[PreType]](3))),
    // [410] atype = T_KLAMMER_AUF type T_KLAMMER_ZU
    act(v => v[PreType](2)),
    // [411] types = type
    act(v => List(v[PreType](1))),
    // [412] types = types T_KOMMA type
    act(v => v[List[PreType]](1) :+ v[PreType](3)),
    // [413] sorttok = T_SORT
    beaver.RETURN,
    // [414] sorttok = T_SORT_XOV
    beaver.RETURN,
    // [415] sorttok = T_SORT_POSTFIXFCT
    beaver.RETURN,
    // [416] sorttok = T_SORT_METHODFCT
    beaver.RETURN,
    // [417] sorttok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [418] sorttok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [419] sorttok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [420] sorttok = T_SORT_FCT_METHODFCT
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
