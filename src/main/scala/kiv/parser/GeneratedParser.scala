package kiv.parser

import beaver.{Parser, Symbol}
import kiv.expr.{Expr, Type}
import kiv.module.{Isexpr, Isproc}
import kiv.spec.{Partialcontract, Partialrgicontract, Property, Tlproperty, Totalcontract, Totalrgicontract, Totalstructcontract,
  Totalwfcontract}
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

  /** A declaration of a signature section: the names, their argument and result types (or a clause), the priority. */
  private type Sigdecl = (List[StringAndLocation], Any, Int)
  /** A declaration with its comment. */
  private type Sigitem = (Sigdecl, StringAndLocation)
  /** The sides of a sequent: formulas (PreExpr) and, in patterns, formula list metavariables (PreFlmv). */
  private type Sides = (List[AnyRef], List[AnyRef])

  /** The inside of an annotation: its label (with its colon), its action, its assertions. */
  private type Annot = (Option[(StringAndLocation, StringAndLocation)], Option[PreExpr], List[PreAssertion])

  /** A property as read: its leading words, its first formula, its further parts by their keywords. */
  private type PropParts = (List[StringAndLocation], PreExpr, List[(StringAndLocation, PreExpr)])

  /** The head of a declaration of an automaton: its label, kind and action. */
  private type AutDeclHead = (Option[StringAndLocation], PreAutomatonOperationType, Option[PreExpr])

  /** A declaration awaiting its comment and the properties that follow it. */
  private type Decl = (StringAndLocation, List[Property]) => PreAnydeclaration

  /** What the actions do beyond a single call of ParserActions. */
  private object p_ {
    private val nocomment = StringAndLocation("", ZeroLocation)

    def sigitem(decl: Sigdecl, comment: Option[StringAndLocation]): Sigitem = (decl, comment.getOrElse(nocomment))

    def parasgmv(mv: StringAndLocation): PreParasgmv = PreParasgmv(p.mkparasgmv(p.sym(mv)), mv.loc)

    /** A type variable: a quote and a name ('a); another sign is no type. */
    def tyov(tok: StringAndLocation): PreType =
      if (tok.str.length > 1 && tok.str.charAt(0) == '\'' && tok.str.drop(1).forall(c => c.isLetterOrDigit || c == '_'))
        PreTyOv(StringFct.mksym(tok.str.substring(1)))
      else throw Parsererror(List("Syntax error: unexpected \"" + tok.str + "\""), tok.loc)

    /**
     * The entries of a signature section (by its keyword), installed in the parser signature at
     * once, so that the names are known in the rest of the text.
     */
    def install(keyword: StringAndLocation, items: List[Sigitem]): List[PreSigEntry] = {
      val entries: List[PreSigEntry] = items.flatMap { case ((names, typing, prio), comment) =>
        val symlocs = names map p.symloc
        (keyword.str, typing) match {
          case ("sorts", None) => symlocs map (p.mktycodef(_, Nil, comment))
          case ("constants", Some((List(ty: PreType), null))) => symlocs map (p.mk_constdef(_, ty, comment))
          case ("functions", Some((args: List[PreType] @unchecked, res: PreType))) if res != null => symlocs map (s => p.mk_fctdef((s, args), res, prio, comment))
          case ("predicates", Some((args: List[PreType] @unchecked, null))) => symlocs map (s => p.mk_prddef((s, args), prio, comment))
          case ("variables", Some((tys: List[PreType] @unchecked, res))) =>
            val ty = if (res == null) tupletype(tys) else PreFuntype(tys, res.asInstanceOf[PreType])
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
      dataparams = param.toList
      (param, used)
    }

    /** The parameters of a data specification as they are named. */
    private var dataparams: List[SpecAndLocation] = Nil

    /** The head of a data specification with several parameters: their union (with an empty name) is its parameter. */
    def unionspecs(params: List[SpecAndLocation], used: List[SpecAndLocation], keyword: StringAndLocation): (Option[SpecAndLocation], List[SpecAndLocation]) = {
      val union = p.setcomplexspecsig(params, used.map(u => (u.spec, Option(u), Option.empty[PreSpec])))._1
      keywords = List(keyword)
      dataparams = params
      (Some(SpecAndLocation(union, params.head.strloc)), used)
    }

    /** A data sort is known from its head on, so that its constructors can name it. */
    def datasorthead(name: StringAndLocation, params: List[PreType] = Nil): PreDatasortdef = {
      val tyovs = params.collect { case tv: PreTyOv => tv }
      if (tyovs.length != params.length) throw Parsererror(List("The parameters of a data sort must be type variables"), name.loc)
      val presort = PreDatasortdef(PreTyCo(p.symloc(name), tyovs.length), tyovs, Nil, nocomment, false)
      p.install_datasortdefs(List(presort))
      presort
    }

    def datasortdef(head: PreDatasortdef, constructors: List[PreConstructorDef], comment: Option[StringAndLocation]): PreDatasortdef =
      head.copy(preconstructordeflist = constructors, datatycocomment = comment.getOrElse(nocomment))

    /** The variables of a data specification (installed with its operations when it is built). */
    def vardefs(items: List[Sigitem]): List[PreSigVar] = items.flatMap {
      case ((names, Some((tys: List[PreType] @unchecked, res)), _), comment) =>
        val ty = if (res == null) tupletype(tys) else PreFuntype(tys, res.asInstanceOf[PreType])
        names.map(p.symloc).flatMap(s => p.mkvardefmulti(List(s), ty, s.sym.name.charAt(0).isUpper, comment))
      case ((names, None, _), _) => throw Parsererror(List("Variables " + names.map(_.str).mkString(", ") + " without a type"), names.head.loc)
      case ((names, _, _), _) => throw Parsererror(List("Unexpected declaration of " + names.map(_.str).mkString(", ") +
        " among the variables"), names.head.loc)
    }

    def dataspec(specs: (Option[SpecAndLocation], List[SpecAndLocation]), sorts: List[PreDatasortdef], vars: List[PreSigVar],
                 sizes: List[PreSigOp], orders: List[PreSigOp], comment: StringAndLocation, end: StringAndLocation): PreSpec =
      PreGenDataspec(comment, specs._1, specs._2, sorts, vars, sizes, orders, keywords :+ end)

    /**
     * The data of a complex specification: its generic data specification (with an empty name), its
     * constructors, selectors and variables installed in the parser signature, with the named specifications.
     */
    def complexdata(specs: (Option[SpecAndLocation], List[SpecAndLocation]), sorts: List[PreDatasortdef],
                    vars: List[PreSigVar]): (kiv.spec.Spec, List[SpecAndLocation]) =
      (p.pregendataspec2gendataspec("", PreGenDataspec(nocomment, specs._1, specs._2, sorts, vars, Nil, Nil, keywords)),
        dataparams ::: specs._2)

    /** The sections of a complex specification: signature, axioms, declarations, assertions, theorems. */
    type Cxbody = (List[PreSigEntry], List[PreTheorem], List[PreAnydeclaration], List[PreLabAssertion], List[PreTheorem])

    /** A complex specification: an enrichment of its data; each used specification is named (external). */
    def complexspec(data: (kiv.spec.Spec, List[SpecAndLocation]), body: Cxbody, comment: StringAndLocation,
                    end: StringAndLocation): PreSpec = data._1 match {
      case gd: kiv.spec.GendataSpec5 =>
        val (sigentries, axioms, decls, asserts, theorems) = body
        PreComplexSpec(comment, gd.usedspeclist.map(_ => true), gd, data._2, Nil, presignature(sigentries), cgens,
          axioms.map(_.asInstanceOf[PreSeqTheorem]), theorems, decls, asserts, keywords :+ end)
      case _ => throw Parsererror(List("A data specification with signature sections, axioms or theorems needs a parameter"), end.loc)
    }

    /** The size functions (a function to nat) or the order predicates of a data specification. */
    def opdefs(items: List[Sigitem], predicates: Boolean): List[PreSigOp] = items.flatMap {
      case ((names, Some((args: List[PreType] @unchecked, null)), prio), comment) if predicates => names.map(s => p.mk_prddef((p.symloc(s), args), prio, comment))
      case ((names, Some((args: List[PreType] @unchecked, res: PreType)), prio), comment) if !predicates && res != null => names.map(s => p.mk_fctdef((p.symloc(s), args), res, prio, comment))
      case ((names, _, _), _) => throw Parsererror(List("Unexpected declaration of " + names.map(_.str).mkString(", ") +
        (if (predicates) " among the order predicates" else " among the size functions")), names.head.loc)
    }

    /** The signature of the entries of the signature sections. */
    def presignature(entries: List[PreSigEntry]): PreSignature = {
      val tycos = entries.collect { case t: PreSigTyCo => t }
      val presig = PreSignature(tycos, tycos.map(t => (p.mkparsedtyco(t.symloc.sym, t.arity, t.symloc.loc), t.comment.str)),
        entries.collect { case o: PreSigOp if o.optdomain.isEmpty => o }, Nil, entries.collect { case x: PreSigVar => x },
        entries.collect { case o: PreSigOp if o.optdomain.nonEmpty => o }, keywords)
      presig.csignature = installed
      presig
    }

    /** An enriched specification (a basic one if it uses none) from its parts. */
    def enrichedspec(v: Vals, end: Int): PreSpec =
      PreEnrichedSpec(v[List[SpecAndLocation]](1), v.sl(end - 1), presignature(v[List[PreSigEntry]](2)), cgens,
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
    def declaration(proc: StringAndLocation, params: List[List[PreExpr]], body: PreProg): Decl = {
      def xovs(l: List[PreExpr]): List[PreXov] = l map {
        case x: PreXov => x
        case e => throw Parsererror(List("A parameter must be a variable of the signature"), e.location.getOrElse(proc.loc))
      }
      val decl = PreProcdecl(p.mkparsedpreproc(p.symloc(proc)), p.mkprefpl(xovs(params(0)), xovs(params(1)), xovs(params(2))), body)
      (comment: StringAndLocation, properties: List[Property]) =>
        if (properties.isEmpty) PreRegularDeclaration(proc, decl, comment) else PreExtDeclaration(proc, decl, properties, comment)
    }

    /**
     * A property of a declared procedure: partial contract, total contract (with a bound wf or
     * struct), partial rgi contract or total rgi contract with its name, then its parts (pre, rely,
     * guarantee, invariant, post), or property with its name and formula.
     */
    def property(words: List[StringAndLocation], first: PreExpr, more: List[(StringAndLocation, PreExpr)]): Property = {
      def wrong(sl: StringAndLocation): Nothing = throw Parsererror(List("Syntax error: unexpected \"" + sl.str + "\""), sl.loc)
      if (words.length == 2 && words.head.str == "property") {
        if (more.nonEmpty) wrong(more.head._1)
        Tlproperty(words(1).str, p.tinferbool(first))
      } else {
        if (words.length < 4) wrong(words.last)
        val kind = words.dropRight(2).map(_.str).mkString(" ")
        val name = words(words.length - 2).str
        val parts = (words.last, first) :: more
        def part(key: String): Option[Expr] = parts.find(_._1.str == key).map(pe =>
          if (key == "wf" || key == "struct") p.tinfer_expr(pe._2) else p.tinferbool(pe._2))
        def need(key: String): Expr = part(key).getOrElse(throw Parsererror(List("The " + kind + " " + name + " needs " + key), words.head.loc))
        val keys = kind match {
          case "partial contract" => List("pre", "post")
          case "total contract" => List("pre", "post", "wf", "struct")
          case "partial rgi contract" | "total rgi contract" => List("pre", "rely", "guarantee", "invariant", "post")
          case _ => wrong(words.head)
        }
        parts.find(pe => !keys.contains(pe._1.str)).foreach(pe => wrong(pe._1))
        (kind, part("wf"), part("struct")) match {
          case ("partial contract", _, _) => Partialcontract(name, need("pre"), need("post"))
          case ("total contract", Some(wf), None) => Totalwfcontract(name, need("pre"), need("post"), wf)
          case ("total contract", None, Some(st)) => Totalstructcontract(name, need("pre"), need("post"), st)
          case ("total contract", None, None) => Totalcontract(name, need("pre"), need("post"))
          case ("partial rgi contract", _, _) => Partialrgicontract(name, need("pre"), need("rely"), need("guarantee"), need("invariant"), need("post"))
          case ("total rgi contract", _, _) => Totalrgicontract(name, need("pre"), need("rely"), need("guarantee"), need("invariant"), need("post"))
          case _ => wrong(words.head)
        }
      }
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
      PreGenericSpec(v.sl(5), specs.head, specs.tail, presignature(v[List[PreSigEntry]](2)), cgens,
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

    /** The label of a return: @label. */
    def returnlabel(sl: StringAndLocation): StringAndLocation =
      if (sl.str.length > 1 && sl.str.head == '@') StringAndLocation(sl.str.tail, sl.loc)
      else throw Parsererror(List("Syntax error: unexpected \"" + sl.str + "\""), sl.loc)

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
     * An automaton specification: its name and used specifications (the head), signature, options,
     * state (with the thread id), external labels, initial state, declarations with their label
     * invariants, rely condition, axioms and theorems.
     */
    def automatonspec(v: Vals): PreSpec = {
      val (name, specs) = v[(StringAndLocation, List[SpecAndLocation])](1)
      val (state, localstate, ghoststate, threadid) = v[(List[PreXov], List[PreXov], List[PreXov], Option[PreXov])](3)
      val tid = threadid.getOrElse(throw Parsererror(List("An automaton specification needs a thread id"), v.loc(6)))
      val decls = PreAutomatonDeclsWithAssertions(List(v.sl(9)), v[List[PreAutomatonDeclaration]](10), v[List[PreLabExpr]](11))
      PreAutomatonSpec(p.sym(name), specs, v.sl(15), presignature(v[List[PreSigEntry]](2)), cgens,
        v[List[PreTheorem]](13).map(_.asInstanceOf[PreSeqTheorem]), v[List[PreTheorem]](14), Nil,
        state, localstate, ghoststate, tid, (v[List[StringAndLocation]](4), nodata), v[(PreGenDataspec, Csignature)](5),
        p.tinferbool(v[PreExpr](7)), List(decls), v[Option[PreExpr]](12), keywords ::: List(v.sl(6), v.sl(9), v.sl(16)))
    }

    /**
     * An automaton refinement: the export (abstract) and import (concrete) automaton and the
     * used specifications (the head), its signature, abstraction relation, local abstraction
     * relations, action mapping, axioms and theorems.
     */
    def automatonrefinement(v: Vals): PreSpec = {
      val specs = v[List[SpecAndLocation]](1)
      PreAutomatonRefinement(specs(0), specs(1), specs.drop(2), v.sl(9), presignature(v[List[PreSigEntry]](2)), cgens,
        v[List[PreTheorem]](7).map(_.asInstanceOf[PreSeqTheorem]), v[List[PreTheorem]](8), v[Option[PreExpr]](3),
        v[List[PreLabExpr]](4), v[List[(PreExpr, List[PreExpr])]](6), keywords ::: List(v.sl(5), v.sl(10)))
    }

    /** The name of the automaton whose specification is read. */
    var automaton: String = ""

    /** No special actions (nor data of external labels). */
    val nodata: (PreGenDataspec, Csignature) =
      (PreGenDataspec(nocomment, None, Nil, Nil, Nil, Nil, Nil, Nil), Csignature(Nil, Nil, Nil, Nil, Nil))

    /**
     * The special actions of an automaton: constructors of its sort of actions (the automaton's
     * name with Action), known from here on, so that the annotations of its declarations name them.
     */
    def specialactions(keyword: StringAndLocation, constructors: List[PreConstructorDef]): (PreGenDataspec, Csignature) = {
      keywords = keywords :+ keyword
      val sortname = StringAndLocation(automaton + kiv.automaton.AutomatonSpecUtils.actionSortString, keyword.loc)
      val pd = datasortdef(datasorthead(sortname), constructors, None)
      // the variable a of the actions and a variable a_i of the type of each selector (the domains of
      // partial selectors are built with them)
      val avarname = kiv.automaton.AutomatonSpecUtils.actionVarSym.name
      val seltypes = constructors.flatMap(_.preselectorlist).map(sel => p.pretypetotype(sel.pretype)).distinct
      val vars = (PreTyAp(pd.datatyco, Nil), avarname) :: seltypes.zipWithIndex.map({ case (ty, i) => (ty.typetopretype, avarname + "_" + i) })
      val vardefs = vars.flatMap({ case (ty, name) => p.mkvardefmulti(List(p.symloc(StringAndLocation(name, keyword.loc))), ty, false, nocomment) })
      val data = PreGenDataspec(nocomment, None, Nil, List(pd), vardefs, Nil, Nil, Nil)
      val errors = p.install_pregendataspec(data)
      if (errors.nonEmpty) throw Parsererror(errors, keyword.loc)
      (data, Csignature(Nil, Nil, Nil, Nil, Nil))
    }

    /**
     * A module: its export and import specification (the head), the signature of its
     * implementation (procedures and variables), the mapping of the export specification to the
     * implementation and the declarations of the procedures. The implementation enriches the
     * import specification; the module specification is the instantiation of the export
     * specification (its own parameter) by the implementation with the mapping, with its proof obligations.
     */
    def module(v: Vals): PreModule = {
      val (exportspec, importspec) = v[(SpecAndLocation, SpecAndLocation)](1)
      val presig = presignature(v[List[PreSigEntry]](2))
      val decls = v[List[PreAnydeclaration]](5).map(p.preAnydeclarationToAnydeclaration)
      val implem = kiv.spec.EnrGenspecConstrs.mkenrichedspec("", List(importspec.spec), presig.csignature, Nil, Nil, Nil, decls,
                                                             v.sl(6).str, Nil, Some(presig))
      val preinst = PreInstantiatedSpec(List(exportspec), exportspec, List(SpecAndLocation(implem, importspec.strloc)), v.sl(6),
                                        PreMapping(v[List[AnyRef]](4).map {
                                          case (s: StringAndLocation, _, _) => throw Parsererror(List("Symbol " + s.str + " is no operation"), s.loc)
                                          case m => m.asInstanceOf[PreSymmap] }, Nil), keywords ::: List(v.sl(3), v.sl(7)))
      val modulespec = p.makeinstantiatedspec("", exportspec.spec, List(exportspec.spec), List(implem), preinst.premapping, v.sl(6).str)
      PreModule(kiv.module.Module(exportspec.spec, importspec.spec, implem, modulespec), preinst, v.sl(7))
    }

    /**
     * A data ASM specification: its machine (named in the head) with its used specifications and
     * submachines, signature, options, state, data ASM type, crash specification (from its items),
     * declarations with their assertions, axioms and theorems.
     */
    def dataasmspec(v: Vals): PreSpec = {
      val (name, specs, submachines) = v[(StringAndLocation, List[SpecAndLocation], List[StringAndLocation])](1)
      val (state, localstate, ghoststate, threadid) = v[(List[PreXov], List[PreXov], List[PreXov], Option[PreXov])](4)
      val declsWA = PreASMDeclsWithAssertions(v[List[PreASMDeclaration]](8), v[List[PreLabAssertion]](9), List(v.sl(7)))
      PreDataASMSpec(p.symloc(name), specs, v.sl(12), presignature(v[List[PreSigEntry]](2)),
        v[List[PreTheorem]](10).map(_.asInstanceOf[PreSeqTheorem]), submachines.map(p.symloc), v[List[PreTheorem]](11),
        v[List[PreDataASMOption]](3), state, localstate, ghoststate, threadid, v[PreDataASMType](5),
        p.mk_precrashspec(v[List[(StringAndLocation, AnyRef)]](6)), List(declsWA), keywords :+ v.sl(13))
    }

    /** A data ASM reduction: the data ASM (its used specification), signature, inlined calls, reductions, options and assertions. */
    def reductionspec(v: Vals): PreSpec =
      PreDataASMReductionSpec(v[List[SpecAndLocation]](1), presignature(v[List[PreSigEntry]](2)), v[List[PreProc]](3),
        v[List[kiv.dataasm.Reduction]](4), v[List[PreDataASMAtomsOption]](5), v[List[PreLabAssertion]](6), keywords :+ v.sl(8))

    /** A reduced data ASM: its machine and reduction, signature, data ASM type, options, contract restatements and assertions. */
    def reduceddataasmspec(v: Vals): PreSpec = {
      val (name, specs) = v[(StringAndLocation, List[SpecAndLocation])](1)
      PreReducedDataASMSpec(p.symloc(name), specs, presignature(v[List[PreSigEntry]](2)), v[PreDataASMType](3),
        v[List[PreDataASMReductionOption]](4), v[List[PreContractRestatement]](5), v[List[PreLabAssertion]](6), keywords :+ v.sl(8))
    }

    /** The head of a data ASM refinement: the signatures of the refined (export) and refining (import) data ASMs and the used specifications. */
    def refinementhead(exp: StringAndLocation, imp: StringAndLocation, used: List[SpecAndLocation],
                       kws: List[StringAndLocation]): (SpecAndLocation, SpecAndLocation, List[SpecAndLocation]) = {
      val (expspec, impspec) = (spec(exp), spec(imp))
      usespecs(expspec :: impspec :: used, kws)
      (expspec, impspec, impspec :: expspec :: used)
    }

    /** A data ASM refinement: its data ASMs, signature, procedure mappings, abstraction relation, internal equivalence, crash restriction, assertions and theorems. */
    def refinementspec(v: Vals): PreSpec = {
      val (exp, imp, used) = v[(SpecAndLocation, SpecAndLocation, List[SpecAndLocation])](1)
      val abs = v[PreExpr](6)
      PreDataASMRefinementSpec(exp, imp, used, v.sl(12), presignature(v[List[PreSigEntry]](2)), v[List[kiv.spec.ProcOrProgMapping]](4),
        (p.tinfer_expr(abs), abs), v[Option[(Expr, PreExpr)]](8), v[Option[(Expr, PreExpr)]](9), v[List[PreTheorem]](11),
        v[List[PreLabAssertion]](10), keywords ::: List(v.sl(3), v.sl(5), v.sl(13)))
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

    /** The maps of the mapping's parameter symbols, then its renamings of the generic specification's own symbols, resolved in its signature. */
    def instantiatedspec(specs: (List[SpecAndLocation], SpecAndLocation, List[SpecAndLocation]), items: List[AnyRef],
                         comment: StringAndLocation, end: StringAndLocation): PreSpec = {
      val (maps, rens) = items.partition(_.isInstanceOf[PreSymmap])
      val pre = p.mk_preinstantiatedspec(specs._1, specs._2, specs._3, comment, PreMapping(maps.map(_.asInstanceOf[PreSymmap]), Nil),
                                         keywords :+ end).asInstanceOf[PreInstantiatedSpec]
      p.setparserspecsig(specs._2.spec, false, true)
      pre.copy(premapping = pre.premapping.copy(presymrenlist = rens.map {
        case (s: StringAndLocation, t: StringAndLocation, c: StringAndLocation) =>
          val entries = p.parser_sig_entries(StringFct.mksym(s.str))
          if (entries.exists(_.isInstanceOf[kiv.expr.TyCo])) p.mk_presortren(p.sortloc(s), Nil, PreSort(p.sortloc(t)), c)
          else if (entries.exists(_.isInstanceOf[kiv.expr.Xov])) Prevarren(p.mkparsedprexov(s, None), p.newprexov(t, None), c)
          else opren(s, p.symloc(t), None)(c) }))
    }

    /** The renaming of a symbol the mapping's signature doesn't know, awaiting its comment: sorted out by instantiatedspec. */
    def genren(source: StringAndLocation, target: StringAndLocation): StringAndLocation => AnyRef =
      (comment: StringAndLocation) => (source, target, comment)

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

    /** A sequent read (a theorem): its inference starts the numbering of type variables anew, those drawn
     *  before it are kept apart, as the sections read before it may be inferred after it. */
    def topsequent(seq: Sides): PreSeq = {
      val count = PreSysTyOv.getCount
      val preseq = p.tinfersequent(formulas(seq._1), formulas(seq._2))
      PreSysTyOv.setCount(count)
      preseq
    }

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

    /**
     * The generation clauses of the section induction: the sorts (of the signature) generated by
     * the operations, each typed to build one of the sorts. They add no entries to the signature.
     */
    def gens(keyword: StringAndLocation, items: List[((List[StringAndLocation], Any, Int), StringAndLocation)]): List[PreSigEntry] = {
      keywords = keywords :+ keyword
      cgens = cgens ::: items.map {
        case ((sorts, (gen: StringAndLocation, ops: List[_], freep: Boolean), _), comment) =>
          val types = sorts.map(s => p.pretypetotype(PreSort(p.sortloc(s))))
          val preops = ops.map(o => p.mk_op(o.asInstanceOf[StringAndLocation]))
          PreCgen(gen, nocomment, PreGen(types, p.tinfer_genfcts(preops, types), freep).pregentogen, types, preops, comment)
        case ((names, _, _), _) =>
          throw Parsererror(List("Unexpected declaration of " + names.map(_.str).mkString(", ") + " among the induction"), names.head.loc)
      }
      Nil
    }

    /** The generation clauses read so far. */
    var cgens: List[PreCgen] = Nil

    /**
     * The partial functions (with a result type) and predicates of a section, each with its domain
     * (a predicate on its arguments), installed at once.
     */
    def partialops(keyword: StringAndLocation, items: List[((List[StringAndLocation], Any, Int), StringAndLocation)]): List[PreSigEntry] = {
      val entries = items.flatMap {
        case ((names, ((args: List[PreType] @unchecked, res: PreType), dom: PreExpr), prio), comment) =>
          val domain = p.tinfer_expr_argtypes(dom, args)
          names.map(s => p.mk_pfctdef((p.symloc(s), args), res, prio, domain, comment))
        case ((names, ((args: List[PreType] @unchecked, null), dom: PreExpr), prio), comment) =>
          val domain = p.tinfer_expr_argtypes(dom, args)
          names.map(s => p.mk_pprddef((p.symloc(s), args), prio, domain, comment))
        case ((names, _, _), _) =>
          throw Parsererror(List("Unexpected declaration of " + names.map(_.str).mkString(", ") + " without a domain"), names.head.loc)
      }
      val (errors, csig) = p.installPOpDefs(entries)
      if (errors.nonEmpty) throw Parsererror(errors, keyword.loc)
      keywords = keywords :+ keyword
      installed = installed.copy(popcommentlist = installed.popcommentlist ::: csig.popcommentlist)
      entries
    }

    /**
     * The operations of a rule specification, installed at once: c : t a constant, p : t1 × t2 a
     * predicate, f : ts → t a function.
     */
    def ruleops(keyword: StringAndLocation, items: List[Sigitem]): List[PreSigEntry] = {
      val before = keywords
      val entries = items.flatMap { case item@((_, typing, _), _) =>
        val kind = typing match {
          case Some((List(_), null)) => "constants"
          case Some((_, null)) => "predicates"
          case _ => "functions"
        }
        install(StringAndLocation(kind, keyword.loc), List(item))
      }
      keywords = before :+ keyword
      entries
    }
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
    act(v => PrePatternList(v.sl(1), Nil)),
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
    act(v => kiv.rule.Emptyarg),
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
    // [50] acthead = actspecs T_BY_MORPHISM
    act(v => { p_.keyword(v.sl(2)); v[(SpecAndLocation, List[SpecAndLocation])](1) }),
    // [51] renhead = renspec T_BY_MORPHISM
    act(v => { p_.keyword(v.sl(2)); v[SpecAndLocation](1) }),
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
    act(v => { val (so, ty) = (p.sortloc(v.sl(1)), v[PreType](3)); (c: StringAndLocation) => p.mk_presortren(so, Nil, ty, c) }),
    // [59] ren = opsrc T_IMPL rentarget
    act(v => p_.opren(v.sl(1), v[AnySymAndLocation](3), None)),
    // [60] ren = opsrc T_IMPL rentarget prio
    act(v => p_.opren(v.sl(1), v[AnySymAndLocation](3), Some(v[Int](4)))),
    // [61] ren = T_XOV T_IMPL name
    act(v => { val (x, y) = (p.mkparsedprexov(v.sl(1), None), p.newprexov(v.sl(3), None)); (c: StringAndLocation) => Prevarren(x, y, c) }),
    // [62] ren = opsrc T_IMPL rentarget T_KOMMA rentargets
    act(v => { val (op, ts) = (p.mk_op(v.sl(1)), (v[AnySymAndLocation](3) :: v[List[AnySymAndLocation]](5)).map(t => (t, None)))
               (c: StringAndLocation) => p.mk_preextopren(op, ts, c) }),
    // [63] ren = T_XOV T_IMPL name T_KOMMA names
    act(v => { val (x, ys) = (p.mkparsedprexov(v.sl(1), None), (v.sl(3) :: v[List[StringAndLocation]](5)).map(p.newprexov(_, None)))
               (c: StringAndLocation) => Preextvarren(x, ys, c) }),
    // [64] rentargets = rentarget
    act(v => List(v[AnySymAndLocation](1))),
    // [65] rentargets = rentargets T_KOMMA rentarget
    act(v => v[List[AnySymAndLocation]](1) :+ v[AnySymAndLocation](3)),
    // [66] opsrc = T_FCT
    beaver.RETURN,
    // [67] opsrc = T_PRAEFIXFCT
    beaver.RETURN,
    // [68] opsrc = T_PRAEFIXPRD
    beaver.RETURN,
    // [69] opsrc = T_POSTFIXFCT
    beaver.RETURN,
    // [70] opsrc = T_METHODFCT
    beaver.RETURN,
    // [71] opsrc = infixtok
    beaver.RETURN,
    // [72] rentarget = name
    act(v => p.symloc(v.sl(1))),
    // [73] rentarget = T_NUMNAT
    act(v => IntAndLocation(BigInt(v.sl(1).str), v.loc(1))),
    // [74] rentarget = T_NUMSTRING
    beaver.RETURN,
    // [75] prio = T_PRIO_0
    act(v => 0),
    // [76] prio = T_PRIO_N_RIGHT
    act(v => v[IntAndLocation](1).smallint),
    // [77] prio = T_PRIO_N_LEFT
    act(v => - v[IntAndLocation](1).smallint),
    // [78] renty = name
    act(v => PreSort(p.sortloc(v.sl(1)))),
    // [79] renty = name T_KLAMMER_AUF rentys T_KLAMMER_ZU
    act(v => PreTyAp(PreTyCo(p.sortloc(v.sl(1)), v[List[PreType]](3).length), v[List[PreType]](3))),
    // [80] rentys = renty
    act(v => List(v[PreType](1))),
    // [81] rentys = rentys T_KOMMA renty
    act(v => v[List[PreType]](1) :+ v[PreType](3)),
    // [82] insthead = instspecs T_BY_MAPPING
    act(v => { p_.keyword(v.sl(2)); v[(List[SpecAndLocation], SpecAndLocation, List[SpecAndLocation])](1) }),
    // [83] mapitems =
    act(v => List[PreSymmap]()),
    // [84] mapitems = mapterms
    beaver.RETURN,
    // [85] mapitems = map
    act(v => List(v[StringAndLocation => AnyRef](1)(StringAndLocation("", ZeroLocation)))),
    // [86] mapitems = mapterms map
    act(v => v[List[AnyRef]](1) :+ v[StringAndLocation => AnyRef](2)(StringAndLocation("", ZeroLocation))),
    // [87] mapterms = mapterm
    act(v => List(v[AnyRef](1))),
    // [88] mapterms = mapterms mapterm
    act(v => v[List[AnyRef]](1) :+ v[AnyRef](2)),
    // [89] mapterm = map T_STRICHPUNKT
    act(v => v[StringAndLocation => AnyRef](1)(StringAndLocation("", ZeroLocation))),
    // [90] mapterm = map T_COMMENT
    act(v => v[StringAndLocation => AnyRef](1)(v.sl(2))),
    // [91] mapterm = map T_STRICHPUNKT T_COMMENT
    act(v => v[StringAndLocation => AnyRef](1)(v.sl(3))),
    // [92] map = T_SORT T_IMPL prodtype restriction identification
    act(v => { val (so, tys, res, eq) = (p.sortloc(v.sl(1)), v[List[PreType]](3), v[Expr](4), v[Expr](5))
               (c: StringAndLocation) => p.mk_presortmap(so, Nil, tys, res, eq, c) }),
    // [93] map = opsrc T_IMPL exprs
    act(v => p_.symmap(v.sl(1), v[List[PreExpr]](3))),
    // [94] map = T_XOV T_IMPL exprs
    act(v => p_.symmap(v.sl(1), v[List[PreExpr]](3))),
    // [95] map = T_PROC T_IMPL T_PROC
    act(v => p_.procmap(v.sl(1), v.sl(3))),
    // [96] restriction =
    act(v => kiv.signature.GlobalSig.true_op),
    // [97] restriction = T_RESTRICTION expr
    act(v => p_.topexpr(v[PreExpr](2)).resexpr.asInstanceOf[Expr]),
    // [98] identification =
    act(v => kiv.signature.GlobalSig.true_op),
    // [99] identification = T_EQUALITY expr
    act(v => p_.topexpr(v[PreExpr](2)).resexpr.asInstanceOf[Expr]),
    // [100] datahead = T_DATA_SPECIFICATION
    act(v => p_.dataspecs(None, Nil, v.sl(1))),
    // [101] datahead = T_DATA_SPECIFICATION T_USING specnames
    act(v => p_.dataspecs(None, v[List[SpecAndLocation]](3), v.sl(1))),
    // [102] datahead = T_DATA_SPECIFICATION T_PARAMETER name
    act(v => p_.dataspecs(Some(p_.spec(v.sl(3))), Nil, v.sl(1))),
    // [103] datahead = T_DATA_SPECIFICATION T_PARAMETER name T_USING specnames
    act(v => p_.dataspecs(Some(p_.spec(v.sl(3))), v[List[SpecAndLocation]](5), v.sl(1))),
    // [104] datasortdefs = datasortdef
    act(v => List(v[PreDatasortdef](1))),
    // [105] datasortdefs = datasortdefs datasortdef
    act(v => v[List[PreDatasortdef]](1) :+ v[PreDatasortdef](2)),
    // [106] datasortdef = datasorthead constructordefs T_STRICHPUNKT
    act(v => p_.datasortdef(v[PreDatasortdef](1), v[List[PreConstructorDef]](2), None)),
    // [107] datasortdef = datasorthead constructordefs T_STRICHPUNKT T_COMMENT
    act(v => p_.datasortdef(v[PreDatasortdef](1), v[List[PreConstructorDef]](2), Some(v.sl(4)))),
    // [108] datasorthead = name T_GLEICH
    act(v => p_.datasorthead(v.sl(1))),
    // [109] constructordefs = constructordef
    act(v => List(v[PreConstructorDef](1))),
    // [110] constructordefs = constructordefs T_STRICH constructordef
    act(v => v[List[PreConstructorDef]](1) :+ v[PreConstructorDef](3)),
    // [111] constructordef = constructor optprio
    act(v => PreConstructorDef(v[AnySymAndLocation](1), Nil, v[Int](2), StringAndLocation("", ZeroLocation), None)),
    // [112] constructordef = constructor optprio T_KLAMMER_AUF selectors T_KLAMMER_ZU
    act(v => PreConstructorDef(v[AnySymAndLocation](1), v[List[PreSelector]](4), v[Int](2), StringAndLocation("", ZeroLocation), None)),
    // [113] constructordef = constructor optprio T_WITH name optprio
    act(v => PreConstructorDef(v[AnySymAndLocation](1), Nil, v[Int](2), StringAndLocation("", ZeroLocation), Some((p.symloc(v.sl(4)), v[Int](5), StringAndLocation("", ZeroLocation))))),
    // [114] constructordef = constructor optprio T_KLAMMER_AUF selectors T_KLAMMER_ZU T_WITH name optprio
    act(v => PreConstructorDef(v[AnySymAndLocation](1), v[List[PreSelector]](4), v[Int](2), StringAndLocation("", ZeroLocation), Some((p.symloc(v.sl(7)), v[Int](8), StringAndLocation("", ZeroLocation))))),
    // [115] constructor = name
    act(v => p.symloc(v.sl(1))),
    // [116] constructor = T_NUMNAT
    act(v => IntAndLocation(BigInt(v.sl(1).str), v.loc(1))),
    // [117] constructor = T_NUMSTRING
    act(v => v.sl(1)),
    // [118] selectors = selector
    act(v => List(v[PreSelector](1))),
    // [119] selectors = selectors T_STRICHPUNKT selector
    act(v => v[List[PreSelector]](1) :+ v[PreSelector](3)),
    // [120] selector = name T_DOPPELPUNKT type optprio
    act(v => PreSelector(p.symloc(v.sl(1)), v[PreType](3), v[Int](4), StringAndLocation("", ZeroLocation))),
    // [121] datavars = 
    act(v => List[PreSigVar]()),
    // [122] datavars = T_VARIABLES sigitems
    act(v => p_.vardefs(v[List[Sigitem]](2))),
    // [123] datasizes =
    act(v => List[PreSigOp]()),
    // [124] datasizes = T_SIZE_FUNCTIONS sigitems
    act(v => p_.opdefs(v[List[Sigitem]](2), false)),
    // [125] dataorders =
    act(v => List[PreSigOp]()),
    // [126] dataorders = T_ORDER_PREDICATES sigitems
    act(v => p_.opdefs(v[List[Sigitem]](2), true)),
    // [127] spechead = T_ENRICH specnames T_WITH
    act(v => p_.usespecs(v[List[SpecAndLocation]](2), List(v.sl(1), v.sl(3)))),
    // [128] spechead = T_SPECIFICATION
    act(v => p_.usespecs(Nil, List(v.sl(1)))),
    // [129] specnames = name
    act(v => List(SpecAndLocation(p.string_to_spec(v.sl(1)), v.sl(1)))),
    // [130] specnames = specnames T_KOMMA name
    act(v => v[List[SpecAndLocation]](1) :+ SpecAndLocation(p.string_to_spec(v.sl(3)), v.sl(3))),
    // [131] sigsecs = 
    act(v => List[PreSigEntry]()),
    // [132] sigsecs = sigsecs sigsec
    act(v => v[List[PreSigEntry]](1) ::: v[List[PreSigEntry]](2)),
    // [133] sigsec = T_SORTS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [134] sigsec = T_CONSTANTS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [135] sigsec = T_FUNCTIONS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [136] sigsec = T_PREDICATES sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [137] sigsec = T_VARIABLES sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [138] sigsec = T_PROCEDURES procitems
    act(v => p_.installprocs(v.sl(1), v[List[PreSigProc]](2))),
    // [139] procitems = procitem
    act(v => List(v[PreSigProc](1))),
    // [140] procitems = procitems procitem
    act(v => v[List[PreSigProc]](1) :+ v[PreSigProc](2)),
    // [141] procitem = procdef T_STRICHPUNKT
    act(v => v[StringAndLocation => PreSigProc](1)(StringAndLocation("", ZeroLocation))),
    // [142] procitem = procdef T_COMMENT
    act(v => v[StringAndLocation => PreSigProc](1)(v.sl(2))),
    // [143] procitem = procdef T_STRICHPUNKT T_COMMENT
    act(v => v[StringAndLocation => PreSigProc](1)(v.sl(3))),
    // [144] procdef = name T_KLAMMER_AUF ptypes T_KLAMMER_ZU
    act(v => p_.procdef(v.sl(1), v[List[List[PreType]]](3), None, true)),
    // [145] procdef = name T_KLAMMER_AUF ptypes T_KLAMMER_ZU T_DOPPELPUNKT type
    act(v => p_.procdef(v.sl(1), v[List[List[PreType]]](3), Some(v[PreType](6)), true)),
    // [146] procdef = name T_KLAMMER_AUF ptypes T_KLAMMER_ZU T_NONDETERMINISTIC
    act(v => p_.procdef(v.sl(1), v[List[List[PreType]]](3), None, false)),
    // [147] procdef = name T_KLAMMER_AUF ptypes T_KLAMMER_ZU T_DOPPELPUNKT type T_NONDETERMINISTIC
    act(v => p_.procdef(v.sl(1), v[List[List[PreType]]](3), Some(v[PreType](6)), false)),
    // [148] ptypes = opttypes
    act(v => p_.groups(List(v[List[PreType]](1)))),
    // [149] ptypes = opttypes T_STRICHPUNKT opttypes
    act(v => p_.groups(List(v[List[PreType]](1), v[List[PreType]](3)))),
    // [150] ptypes = opttypes T_STRICHPUNKT opttypes T_STRICHPUNKT opttypes
    act(v => p_.groups(List(v[List[PreType]](1), v[List[PreType]](3), v[List[PreType]](5)))),
    // [151] opttypes =
    act(v => List[PreType]()),
    // [152] opttypes = types
    beaver.RETURN,
    // [153] assertsec =
    act(v => List[PreLabAssertion]()),
    // [154] assertsec = T_ASSERTIONS labassertions
    act(v => { p_.keyword(v.sl(1)); v[List[PreLabAssertion]](2) }),
    // [155] labassertions = labassertion
    act(v => List(v[PreLabAssertion](1))),
    // [156] labassertions = labassertions labassertion
    act(v => v[List[PreLabAssertion]](1) :+ v[PreLabAssertion](2)),
    // [157] labassertion = labranges T_DOPPELPUNKT assertions T_STRICHPUNKT
    act(v => p_.labassertion(v[List[PreLabelRange]](1), v.sl(2), v[List[PreAssertion]](3))),
    // [158] labranges = labrange
    act(v => List(v[PreLabelRange](1))),
    // [159] labranges = labranges T_KOMMA labrange
    act(v => v[List[PreLabelRange]](1) :+ v[PreLabelRange](3)),
    // [160] labrange = name
    act(v => PreLabel(v.sl(1))),
    // [161] labrange = name T_PUNKT T_PUNKT name
    act(v => PreRangeLabel(v.sl(1), v.sl(4), StringAndLocation("..", v.loc(2)))),
    // [162] declsec =
    act(v => List[PreAnydeclaration]()),
    // [163] declsec = T_DECLARATIONS declitems
    act(v => { p_.keyword(v.sl(1)); v[List[PreAnydeclaration]](2) }),
    // [164] declitems = declitem
    act(v => List(v[PreAnydeclaration](1))),
    // [165] declitems = declitems declitem
    act(v => v[List[PreAnydeclaration]](1) :+ v[PreAnydeclaration](2)),
    // [166] declitem = decl T_STRICHPUNKT
    act(v => v[Decl](1)(StringAndLocation("", ZeroLocation), Nil)),
    // [167] declitem = decl T_COMMENT
    act(v => v[Decl](1)(v.sl(2), Nil)),
    // [168] declitem = decl T_STRICHPUNKT T_COMMENT
    act(v => v[Decl](1)(v.sl(3), Nil)),
    // [169] declitem = decl proptail
    act(v => v[Decl](1)(v[(List[Property], StringAndLocation)](2)._2, v[(List[Property], StringAndLocation)](2)._1)),
    // [170] decl = T_PROC T_KLAMMER_AUF fpl T_KLAMMER_ZU T_LGESCHW prog T_RGESCHW
    act(v => p_.declaration(v.sl(1), v[List[List[PreExpr]]](3), v[PreProg](6))),
    // [171] proptail = property T_STRICHPUNKT
    act(v => (List(p_.property(v[PropParts](1)._1, v[PropParts](1)._2, v[PropParts](1)._3)), StringAndLocation("", ZeroLocation))),
    // [172] proptail = property T_COMMENT
    act(v => (List(p_.property(v[PropParts](1)._1, v[PropParts](1)._2, v[PropParts](1)._3)), v.sl(2))),
    // [173] proptail = property T_STRICHPUNKT T_COMMENT
    act(v => (List(p_.property(v[PropParts](1)._1, v[PropParts](1)._2, v[PropParts](1)._3)), v.sl(3))),
    // [174] proptail = property T_STRICHPUNKT proptail
    act(v => (p_.property(v[PropParts](1)._1, v[PropParts](1)._2, v[PropParts](1)._3) :: v[(List[Property], StringAndLocation)](3)._1, v[(List[Property], StringAndLocation)](3)._2)),
    // [175] property = propwords expr
    act(v => (v[List[StringAndLocation]](1), v[PreExpr](2), List[(StringAndLocation, PreExpr)]())),
    // [176] property = property T_XOV_SYM expr
    act(v => { val (w, e, m) = v[PropParts](1); (w, e, m :+ ((v.sl(2), v[PreExpr](3)))) }),
    // [177] propwords = T_XOV_SYM
    act(v => List(v.sl(1))),
    // [178] propwords = propwords T_XOV_SYM
    act(v => v[List[StringAndLocation]](1) :+ v.sl(2)),
    // [179] fpl = optvlelems
    act(v => p_.groups(List(v[List[PreExpr]](1)))),
    // [180] fpl = optvlelems T_STRICHPUNKT optvlelems
    act(v => p_.groups(List(v[List[PreExpr]](1), v[List[PreExpr]](3)))),
    // [181] fpl = optvlelems T_STRICHPUNKT optvlelems T_STRICHPUNKT optvlelems
    act(v => p_.groups(List(v[List[PreExpr]](1), v[List[PreExpr]](3), v[List[PreExpr]](5)))),
    // [182] optvlelems =
    act(v => List[PreExpr]()),
    // [183] optvlelems = vlelems
    beaver.RETURN,
    // [184] vlelems = vlelem
    act(v => List(v[PreExpr](1))),
    // [185] vlelems = vlelems T_KOMMA vlelem
    act(v => v[List[PreExpr]](1) :+ v[PreExpr](3)),
    // [186] sigitems = sigitem
    act(v => List(v[Sigitem](1))),
    // [187] sigitems = sigitems sigitem
    act(v => v[List[Sigitem]](1) :+ v[Sigitem](2)),
    // [188] sigitem = sigdecl T_STRICHPUNKT
    act(v => p_.sigitem(v[Sigdecl](1), None)),
    // [189] sigitem = sigdecl T_COMMENT
    act(v => p_.sigitem(v[Sigdecl](1), Some(v.sl(2)))),
    // [190] sigitem = sigdecl T_STRICHPUNKT T_COMMENT
    act(v => p_.sigitem(v[Sigdecl](1), Some(v.sl(3)))),
    // [191] sigdecl = names
    act(v => (v[List[StringAndLocation]](1), None, 0)),
    // [192] sigdecl = names T_DOPPELPUNKT prodtype optprio
    act(v => (v[List[StringAndLocation]](1), Some((v[List[PreType]](3), null)), v[Int](4))),
    // [193] sigdecl = names T_DOPPELPUNKT prodtype T_IMPL type optprio
    act(v => (v[List[StringAndLocation]](1), Some((v[List[PreType]](3), v[PreType](5))), v[Int](6))),
    // [194] optprio = 
    act(v => 0),
    // [195] optprio = T_PRIO_0
    act(v => 0),
    // [196] optprio = T_PRIO_N_RIGHT
    act(v => v[IntAndLocation](1).smallint),
    // [197] optprio = T_PRIO_N_LEFT
    act(v => - v[IntAndLocation](1).smallint),
    // [198] names = name
    act(v => List(v.sl(1))),
    // [199] names = names T_KOMMA name
    act(v => v[List[StringAndLocation]](1) :+ v.sl(3)),
    // [200] axiomsec = 
    act(v => List[PreTheorem]()),
    // [201] axiomsec = T_AXIOMS theorems
    act(v => v[List[PreTheorem]](2)),
    // [202] theoremsec = 
    act(v => List[PreTheorem]()),
    // [203] theoremsec = T_THEOREMS theorems
    act(v => v[List[PreTheorem]](2)),
    // [204] optcomment = 
    act(v => StringAndLocation("", ZeroLocation)),
    // [205] optcomment = T_COMMENT
    beaver.RETURN,
    // [206] sequent = T_SEQUENT
    act(v => (Nil, Nil)),
    // [207] sequent = seqitems T_SEQUENT
    act(v => (v[List[AnyRef]](1), Nil)),
    // [208] sequent = T_SEQUENT seqitems
    act(v => (Nil, v[List[AnyRef]](2))),
    // [209] sequent = seqitems T_SEQUENT seqitems
    act(v => (v[List[AnyRef]](1), v[List[AnyRef]](3))),
    // [210] seqitems = seqitem
    act(v => List(v[AnyRef](1))),
    // [211] seqitems = seqitems T_KOMMA seqitem
    act(v => v[List[AnyRef]](1) :+ v[AnyRef](3)),
    // [212] seqitem = expr
    beaver.RETURN,
    // [213] seqitem = T_FLMV
    act(v => PreFlmv(p.mkflmv(p.sym(v.sl(1))), v.loc(1))),
    // [214] theorems = theorem
    act(v => List(v[PreTheorem](1))),
    // [215] theorems = theorems theorem
    act(v => v[List[PreTheorem]](1) :+ v[PreTheorem](2)),
    // [216] theorem = name T_DOPPELPUNKT sequent thmend
    act(v => p_.theorem(v.sl(1), v[Sides](3), v[List[StringAndLocation]](4), None)),
    // [217] theorem = name T_DOPPELPUNKT sequent thmend T_COMMENT
    act(v => p_.theorem(v.sl(1), v[Sides](3), v[List[StringAndLocation]](4), Some(v.sl(5)))),
    // [218] theorem = name T_DOPPELPUNKT expr thmend
    act(v => p_.theorem(v.sl(1), (Nil, List(v[PreExpr](3))), v[List[StringAndLocation]](4), None)),
    // [219] theorem = name T_DOPPELPUNKT expr thmend T_COMMENT
    act(v => p_.theorem(v.sl(1), (Nil, List(v[PreExpr](3))), v[List[StringAndLocation]](4), Some(v.sl(5)))),
    // [220] name = T_XOV
    beaver.RETURN,
    // [221] name = T_SORT_XOV
    beaver.RETURN,
    // [222] name = T_XOV_POSTFIXFCT
    beaver.RETURN,
    // [223] name = T_XOV_METHODFCT
    beaver.RETURN,
    // [224] name = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [225] name = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [226] name = T_FCT
    beaver.RETURN,
    // [227] name = T_FCT_POSTFIXFCT
    beaver.RETURN,
    // [228] name = T_FCT_METHODFCT
    beaver.RETURN,
    // [229] name = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [230] name = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [231] name = T_POSTFIXFCT
    beaver.RETURN,
    // [232] name = T_SORT_POSTFIXFCT
    beaver.RETURN,
    // [233] name = T_METHODFCT
    beaver.RETURN,
    // [234] name = T_SORT_METHODFCT
    beaver.RETURN,
    // [235] name = T_SORT
    beaver.RETURN,
    // [236] name = T_XOV_SYM
    beaver.RETURN,
    // [237] name = T_NON_XOV_SYM
    beaver.RETURN,
    // [238] name = T_PRAEFIXFCT
    beaver.RETURN,
    // [239] name = T_PRAEFIXPRD
    beaver.RETURN,
    // [240] name = T_PROC
    beaver.RETURN,
    // [241] name = T_INFIXFCTL1
    beaver.RETURN,
    // [242] name = T_INFIXFCTR1
    beaver.RETURN,
    // [243] name = T_INFIXFCTL2
    beaver.RETURN,
    // [244] name = T_INFIXFCTR2
    beaver.RETURN,
    // [245] name = T_INFIXFCTL3
    beaver.RETURN,
    // [246] name = T_INFIXFCTR3
    beaver.RETURN,
    // [247] name = T_INFIXFCTL4
    beaver.RETURN,
    // [248] name = T_INFIXFCTR4
    beaver.RETURN,
    // [249] name = T_INFIXFCTL5
    beaver.RETURN,
    // [250] name = T_INFIXFCTR5
    beaver.RETURN,
    // [251] name = T_INFIXFCTL6
    beaver.RETURN,
    // [252] name = T_INFIXFCTR6
    beaver.RETURN,
    // [253] name = T_INFIXFCTL7
    beaver.RETURN,
    // [254] name = T_INFIXFCTR7
    beaver.RETURN,
    // [255] name = T_INFIXFCTL8
    beaver.RETURN,
    // [256] name = T_INFIXFCTR8
    beaver.RETURN,
    // [257] name = T_INFIXFCTL9
    beaver.RETURN,
    // [258] name = T_INFIXFCTR9
    beaver.RETURN,
    // [259] name = T_INFIXFCTL10
    beaver.RETURN,
    // [260] name = T_INFIXFCTR10
    beaver.RETURN,
    // [261] name = T_INFIXFCTL11
    beaver.RETURN,
    // [262] name = T_INFIXFCTR11
    beaver.RETURN,
    // [263] name = T_INFIXFCTL12
    beaver.RETURN,
    // [264] name = T_INFIXFCTR12
    beaver.RETURN,
    // [265] name = T_INFIXFCTL13
    beaver.RETURN,
    // [266] name = T_INFIXFCTR13
    beaver.RETURN,
    // [267] name = T_INFIXFCTL14
    beaver.RETURN,
    // [268] name = T_INFIXFCTR14
    beaver.RETURN,
    // [269] name = T_INFIXFCTL15
    beaver.RETURN,
    // [270] name = T_INFIXFCTR15
    beaver.RETURN,
    // [271] excspecs = excspec
    act(v => List(v[PreExceptionSpecification](1))),
    // [272] excspecs = excspecs T_KOMMA excspec
    act(v => v[List[PreExceptionSpecification]](1) :+ v[PreExceptionSpecification](3)),
    // [273] excspec = fcttok T_DOPPELPUNKT expr
    act(v => PreOpExceptionSpecification(p.mk_op(v.sl(1)), v[PreExpr](3))),
    // [274] excspec = T_DEFAULT T_DOPPELPUNKT expr
    act(v => PreDefaultExceptionSpecification(v[PreExpr](3))),
    // [275] excspec = T_OPMV T_DOPPELPUNKT expr
    act(v => PreOpExceptionSpecification(p.mk_opmv(v.sl(1)), v[PreExpr](3))),
    // [276] exprs = expr
    act(v => List(v[PreExpr](1))),
    // [277] exprs = exprs T_KOMMA expr
    act(v => v[List[PreExpr]](1) :+ v[PreExpr](3)),
    // [278] expr = T_ALL vl T_PUNKT expr
    act(v => PreAll(v.loc(1), v[PreVl](2), v[PreExpr](4))),
    // [279] expr = T_EX vl T_PUNKT expr
    act(v => PreEx(v.loc(1), v[PreVl](2), v[PreExpr](4))),
    // [280] expr = T_LAMBDA vl T_PUNKT expr
    act(v => PreLambda(v[PreVl](2), v[PreExpr](4))(v.loc(1))),
    // [281] expr = T_PRAEFIXPRD expr
    act(v => p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2)))),
    // [282] expr = T_PRAEFIXFCT expr
    act(v => p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2)))),
    // [283] expr = infixtok expr
    act(v => p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2)))),
    // [284] expr = T_ALWAYS expr
    act(v => PreAlw(v.loc(1), v[PreExpr](2))),
    // [285] expr = T_EVENTUALLY expr
    act(v => PreEv(v.loc(1), v[PreExpr](2))),
    // [286] expr = T_SNX expr
    act(v => PreSnx(v.loc(1), v[PreExpr](2))),
    // [287] expr = T_WNX expr
    act(v => PreWnx(v.loc(1), v[PreExpr](2))),
    // [288] expr = T_PALL expr
    act(v => PrePall(v.loc(1), v[PreExpr](2))),
    // [289] expr = T_PEX expr
    act(v => PrePex(v.loc(1), v[PreExpr](2))),
    // [290] expr = expr T_UNTIL expr
    act(v => PreUntil(v[PreExpr](1), v[PreExpr](3))),
    // [291] expr = expr T_UNLESS expr
    act(v => PreUnless(v[PreExpr](1), v[PreExpr](3))),
    // [292] expr = expr T_SUSTAINS expr
    act(v => PreSustains(v[PreExpr](1), v[PreExpr](3))),
    // [293] expr = expr T_GLEICH expr
    act(v => p.mk_infixap(v[PreExpr](1), p.mk_op(v.sl(2)), v[PreExpr](3))),
    // [294] expr = expr T_IMPL expr
    act(v => p.mk_infixap(v[PreExpr](1), p_.op(StringAndLocation("->", v.loc(2)), 2), v[PreExpr](3))),
    // [295] expr = expr T_INFIXFCTL1 expr
    act(v => p_.infix(v, -1)),
    // [296] expr = expr T_INFIXFCTR1 expr
    act(v => p_.infix(v, 1)),
    // [297] expr = expr T_INFIXFCTL2 expr
    act(v => p_.infix(v, -2)),
    // [298] expr = expr T_INFIXFCTR2 expr
    act(v => p_.infix(v, 2)),
    // [299] expr = expr T_INFIXFCTL3 expr
    act(v => p_.infix(v, -3)),
    // [300] expr = expr T_INFIXFCTR3 expr
    act(v => p_.infix(v, 3)),
    // [301] expr = expr T_INFIXFCTL4 expr
    act(v => p_.infix(v, -4)),
    // [302] expr = expr T_INFIXFCTR4 expr
    act(v => p_.infix(v, 4)),
    // [303] expr = expr T_INFIXFCTL5 expr
    act(v => p_.infix(v, -5)),
    // [304] expr = expr T_INFIXFCTR5 expr
    act(v => p_.infix(v, 5)),
    // [305] expr = expr T_INFIXFCTL6 expr
    act(v => p_.infix(v, -6)),
    // [306] expr = expr T_INFIXFCTR6 expr
    act(v => p_.infix(v, 6)),
    // [307] expr = expr T_INFIXFCTL7 expr
    act(v => p_.infix(v, -7)),
    // [308] expr = expr T_INFIXFCTR7 expr
    act(v => p_.infix(v, 7)),
    // [309] expr = expr T_INFIXFCTL8 expr
    act(v => p_.infix(v, -8)),
    // [310] expr = expr T_INFIXFCTR8 expr
    act(v => p_.infix(v, 8)),
    // [311] expr = expr T_INFIXFCTL9 expr
    act(v => p_.infix(v, -9)),
    // [312] expr = expr T_INFIXFCTR9 expr
    act(v => p_.infix(v, 9)),
    // [313] expr = expr T_INFIXFCTL10 expr
    act(v => p_.infix(v, -10)),
    // [314] expr = expr T_INFIXFCTR10 expr
    act(v => p_.infix(v, 10)),
    // [315] expr = expr T_INFIXFCTL11 expr
    act(v => p_.infix(v, -11)),
    // [316] expr = expr T_INFIXFCTR11 expr
    act(v => p_.infix(v, 11)),
    // [317] expr = expr T_INFIXFCTL12 expr
    act(v => p_.infix(v, -12)),
    // [318] expr = expr T_INFIXFCTR12 expr
    act(v => p_.infix(v, 12)),
    // [319] expr = expr T_INFIXFCTL13 expr
    act(v => p_.infix(v, -13)),
    // [320] expr = expr T_INFIXFCTR13 expr
    act(v => p_.infix(v, 13)),
    // [321] expr = expr T_INFIXFCTL14 expr
    act(v => p_.infix(v, -14)),
    // [322] expr = expr T_INFIXFCTR14 expr
    act(v => p_.infix(v, 14)),
    // [323] expr = expr T_INFIXFCTL15 expr
    act(v => p_.infix(v, -15)),
    // [324] expr = expr T_INFIXFCTR15 expr
    act(v => p_.infix(v, 15)),
    // [325] expr = expr postfixtok
    act(v => p.make_patap(p_.op(v.sl(2), 1), List(v[PreExpr](1)))),
    // [326] expr = expr T_PUNKT methodtok
    act(v => p.make_patap(p_.op(v.sl(3), 16), List(v[PreExpr](1)))),
    // [327] expr = expr T_PUNKT methodtok T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.make_patap(p_.op(v.sl(3), 16), v[PreExpr](1) :: v[List[PreExpr]](5))),
    // [328] expr = atom
    beaver.RETURN,
    // [329] atom = xovtok
    act(v => p.mkparsedprexov(v.sl(1), None)),
    // [330] atom = T_PRIMEDXOV
    act(v => p.mk_primedxov(v.sl(1))),
    // [331] atom = T_PRIMED_XOV_SYM
    act(v => p.mk_primedpolyxov(v.sl(1))),
    // [332] atom = fcttok
    act(v => p_.op(v.sl(1), 0)),
    // [333] atom = atom T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.make_patap(v[PreExpr](1), v[List[PreExpr]](3))),
    // [334] atom = T_NUMNAT
    act(v => p.mk_numnat(BigInt(v.sl(1).str), None, v.loc(1))),
    // [335] atom = T_NUMSTRING
    act(v => p.mk_numstring(v.sl(1))),
    // [336] atom = T_LASTSTEP
    act(v => PreLaststep(v.loc(1))),
    // [337] atom = T_LASTEXC T_KLAMMER_AUF T_KLAMMER_ZU
    act(v => PreLastExc(v.loc(1), None)),
    // [338] atom = T_LASTEXC T_KLAMMER_AUF fcttok T_KLAMMER_ZU
    act(v => PreLastExc(v.loc(1), Some(p.mk_op(v.sl(3))))),
    // [339] atom = T_LASTEXC T_KLAMMER_AUF T_OPMV T_KLAMMER_ZU
    act(v => PreLastExc(v.loc(1), Some(p.mk_opmv(v.sl(3))))),
    // [340] atom = T_EXPRMV
    act(v => p.mk_exprmv(v.sl(1))),
    // [341] atom = T_TERMMV
    act(v => p.mk_termmv(v.sl(1))),
    // [342] atom = T_XMV
    act(v => p.mk_xmv(v.sl(1))),
    // [343] atom = T_TERMMV_SYM
    act(v => p.newprepolytermmv(v.sl(1), None)),
    // [344] atom = T_BLOCKED
    act(v => PreBlocked(v.loc(1))),
    // [345] atom = T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => p.mkpretup(v[List[PreExpr]](2))),
    // [346] atom = T_KLAMMER_AUF expr T_ITE expr T_STRICHPUNKT expr T_KLAMMER_ZU
    act(v => p.mk_ite(v[PreExpr](2), v[PreExpr](4), v[PreExpr](6))),
    // [347] atom = T_ECKIG_AUF prog T_ECKIG_ZU modfma
    act(v => PreBox(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [348] atom = T_DIA_AUF prog T_DIA_ZU modfma
    act(v => PreDia(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [349] atom = T_SDIA_AUF prog T_SDIA_ZU modfma
    act(v => PreSdia(v.loc(1), v[PreProg](2), v[(PreExpr, PreEsl)](4)._1, v[(PreExpr, PreEsl)](4)._2)),
    // [350] atom = T_ECKIG_AUF T_DOPPELPUNKT optvl T_STRICH prog T_ECKIG_ZU
    act(v => PreVarprogexpr(v.loc(1), v[PreVl](3), v[PreProg](5), v.loc(6))),
    // [351] atom = T_ECKIG_AUF T_DOPPELPUNKT optvl T_STRICH expr T_KOMMA expr T_KOMMA expr T_KOMMA prog T_ECKIG_ZU modfma
    act(v => PreRgbox(v.loc(1), v[PreVl](3), v[PreExpr](5), v[PreExpr](7), v[PreExpr](9), v[PreProg](11), v[(PreExpr, PreEsl)](13)._1, v[(PreExpr, PreEsl)](13)._2, v.loc(12))),
    // [352] atom = T_DIA_AUF T_DOPPELPUNKT optvl T_STRICH expr T_KOMMA expr T_KOMMA expr T_KOMMA expr T_KOMMA prog T_DIA_ZU modfma
    act(v => PreRgdia(v.loc(1), v[PreVl](3), v[PreExpr](5), v[PreExpr](7), v[PreExpr](9), v[PreExpr](11), v[PreProg](13), v[(PreExpr, PreEsl)](15)._1, v[(PreExpr, PreEsl)](15)._2, v.loc(14))),
    // [353] atom = atom T_ECKIG_AUF exprs T_ASSIGN expr T_ECKIG_ZU
    // (the update of an outpostfix ] is the ] of priority -2 where the signature has one)
    act(v => if (p.parser_sig_entries(StringFct.mksym("]")).exists { case op: kiv.expr.Op => op.prioint == -2; case _ => false })
               p.make_patap(p_.op(v.sl(6), -2), v[PreExpr](1) :: (v[List[PreExpr]](3) :+ v[PreExpr](5)))
             else p.mk_modfun(v[PreExpr](1), v[List[PreExpr]](3), v[PreExpr](5), v.loc(2))),
    // [354] atom = xovtok T_OLDXOV
    act(v => PreOldXov(p.mkparsedprexov(v.sl(1), None))),
    // [355] optvl = 
    act(v => PreVl1(Nil)),
    // [356] optvl = vl
    beaver.RETURN,
    // [357] modfma = atom
    act(v => (v[PreExpr](1), PreEsl1(Nil))),
    // [358] modfma = T_PRAEFIXPRD atom
    act(v => (p.make_patap(p_.op(v.sl(1), -1), List(v[PreExpr](2))), PreEsl1(Nil))),
    // [359] modfma = T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU
    act(v => (v[PreExpr](2), PreEsl1(v[List[PreExceptionSpecification]](4)))),
    // [360] modfma = T_KLAMMER_AUF expr T_STRICHPUNKT T_ESLMV T_KLAMMER_ZU
    act(v => (v[PreExpr](2), PreEslmv(p.mkeslmv(p.sym(v.sl(4))), v.loc(4)))),
    // [361] progc = progi T_STRICHPUNKT prog
    act(v => PreComp(v[PreProg](1), v[PreProg](3))),
    // [362] progc = progi
    beaver.RETURN,
    // [363] prog = progi
    beaver.RETURN,
    // [364] prog = progi T_STRICHPUNKT prog
    act(v => PreComp(v[PreProg](1), v[PreProg](3))),
    // [365] progi = prog1
    beaver.RETURN,
    // [366] progi = lprog ipar lprog
    act(v => p_.intpar(v[(PreExpr, PreProg)](1), v[(Boolean, kiv.prog.IntParPrecedence)](2), v[(PreExpr, PreProg)](3))),
    // [367] progi = prog1 T_INFIXFCTR3 prog1
    act(v => PrePor(v[PreProg](1), p_.sign(v.sl(2), "or"), v[PreProg](3))),
    // [368] progi = prog1 T_ITLOR prog1
    act(v => PreItlpor(v[PreProg](1), v.sl(2), v[PreProg](3))),
    // [369] progi = prog1 T_SPAR prog1
    act(v => PreSpar(v[PreProg](1), v[PreProg](3))),
    // [370] progi = prog1 T_RPAR prog1
    act(v => PreRpar(v[PreProg](1), v[PreProg](3))),
    // [371] progi = prog1 T_APAR prog1
    act(v => PreApar(v[PreProg](1), v[PreProg](3))),
    // [372] lprog = prog1
    act(v => (PreOp.true_preop, v[PreProg](1))),
    // [373] lprog = expr T_PARLABEL prog1
    act(v => (v[PreExpr](1), v[PreProg](3))),
    // [374] ipar = T_DSTRICH
    act(v => (true, kiv.prog.PrecSame)),
    // [375] ipar = T_NFIPAR
    act(v => (false, kiv.prog.PrecSame)),
    // [376] ipar = T_IPARL
    act(v => (true, kiv.prog.PrecLeft)),
    // [377] ipar = T_NFIPARL
    act(v => (false, kiv.prog.PrecLeft)),
    // [378] ipar = T_IPARR
    act(v => (true, kiv.prog.PrecRight)),
    // [379] ipar = T_NFIPARR
    act(v => (false, kiv.prog.PrecRight)),
    // [380] ipar = T_IPARLB
    act(v => (true, kiv.prog.PrecLeftBlocked)),
    // [381] ipar = T_NFIPARLB
    act(v => (false, kiv.prog.PrecLeftBlocked)),
    // [382] ipar = T_IPARRB
    act(v => (true, kiv.prog.PrecRightBlocked)),
    // [383] ipar = T_NFIPARRB
    act(v => (false, kiv.prog.PrecRightBlocked)),
    // [384] prog1 = T_SKIP
    act(v => PreSkip(v.sl(1))),
    // [385] prog1 = T_ABORT
    act(v => PreAbort(v.sl(1))),
    // [386] prog1 = T_PBLOCKED
    act(v => PrePblocked(v.sl(1))),
    // [387] prog1 = T_ITLIF expr T_THEN prog1
    act(v => PreItlIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), None, None)),
    // [388] prog1 = T_ITLIF expr T_THEN prog1 T_ELSE prog1
    act(v => PreItlIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), Some(v.sl(5)), Some(v[PreProg](6)))),
    // [389] prog1 = T_ITLWHILE expr T_DO prog1
    act(v => PreItlWhile(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4))),
    // [390] prog1 = T_ITLLET vdecls T_IN prog1
    act(v => PreItllet(v.sl(1), p_.vdl(v[List[AnyRef]](2)), v.sl(3), v[PreProg](4))),
    // [391] prog1 = T_ITLCHOOSE vl T_WITH expr T_IN prog1
    act(v => PreItlchoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), None, None)),
    // [392] prog1 = T_ITLCHOOSE vl T_WITH expr T_IN prog1 T_IFNONE prog1
    act(v => PreItlchoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(v.sl(7)), Some(v[PreProg](8)))),
    // [393] prog1 = T_PROGMV
    act(v => PreProgmv(p.mkprogmv(p.sym(v.sl(1))), v.loc(1))),
    // [394] prog1 = T_PARASGMV
    act(v => PreParasgmv(p.mkparasgmv(p.sym(v.sl(1))), v.loc(1))),
    // [395] prog1 = T_PL_AUF expr T_ECKIG_ZU
    act(v => PreExprprog(v.loc(1), v[PreExpr](2), v.loc(3))),
    // [396] prog1 = T_AWAIT expr
    act(v => PreAwait(v.sl(1), v[PreExpr](2))),
    // [397] prog1 = T_THROW fcttok
    act(v => PreThrow(p.mk_op(v.sl(2)), v.sl(1))),
    // [398] prog1 = T_THROW T_OPMV
    act(v => PreThrow(p.mk_opmv(v.sl(2)), v.sl(1))),
    // [399] prog1 = T_TRY T_LGESCHW prog T_RGESCHW T_CATCH T_LGESCHW handlers T_RGESCHW
    act(v => PreTryCatch(v[PreProg](3), PreEhl1(v[List[PreExceptionHandler]](7)), v.sl(1), v.sl(5))),
    // [400] prog1 = T_TRY T_LGESCHW prog T_RGESCHW T_CATCH T_LGESCHW T_EHLMV T_RGESCHW
    act(v => PreTryCatch(v[PreProg](3), PreEhlmv(p.mkehlmv(p.sym(v.sl(7))), v.loc(7)), v.sl(1), v.sl(5))),
    // [401] prog1 = asgs
    act(v => PreParasg1(v[List[PreAssign]](1))),
    // [402] prog1 = T_LGESCHW prog T_RGESCHW
    act(v => v[PreProg](2)),
    // [403] prog1 = T_IF expr T_THEN prog1
    act(v => PreIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), None, None)),
    // [404] prog1 = T_IF expr T_THEN prog1 T_ELSE prog1
    act(v => PreIf(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4), Some(v.sl(5)), Some(v[PreProg](6)))),
    // [405] prog1 = T_WHILE expr T_DO prog1
    act(v => PreWhile(v.sl(1), v[PreExpr](2), v.sl(3), v[PreProg](4))),
    // [406] prog1 = T_LOOP prog1 T_TIMES expr
    act(v => PreLoop(v.sl(1), v[PreProg](2), v.sl(3), v[PreExpr](4))),
    // [407] prog1 = T_LET vdecls T_IN prog1
    act(v => PreLet(v.sl(1), p_.vdl(v[List[AnyRef]](2)), v.sl(3), v[PreProg](4))),
    // [408] prog1 = T_CHOOSE vl T_WITH expr T_IN prog1
    act(v => PreChoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), None, None)),
    // [409] prog1 = T_CHOOSE vl T_WITH expr T_IN prog1 T_IFNONE prog1
    act(v => PreChoose(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(v.sl(7)), Some(v[PreProg](8)))),
    // [410] prog1 = T_PROC T_KLAMMER_AUF apl T_KLAMMER_ZU
    act(v => p.mk_call_or_precall(p.mkparsedpreproc(p.symloc(v.sl(1))), v[PreApl](3))),
    // [411] prog1 = T_LGESCHW prog T_RGESCHW startok
    act(v => PrePstar(v[PreProg](2), v.sl(4))),
    // [412] prog1 = T_FORALL vl T_WITH expr T_DO prog1
    act(v => PreForall(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), None)),
    // [413] prog1 = T_FORALL_PAR vl T_WITH expr T_DO prog1
    act(v => PreForall(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(true))),
    // [414] prog1 = T_FORALL_PAR_NF vl T_WITH expr T_DO prog1
    act(v => PreForall(v.sl(1), v[PreVl](2), Some(v.sl(3)), v[PreExpr](4), v.sl(5), v[PreProg](6), Some(false))),
    // [415] prog1 = T_ATOMIC mover expr T_LGESCHW prog T_RGESCHW
    act(v => PreAtomic(v.sl(1), v[kiv.prog.AtomicMoverType](2), v[PreExpr](3), v[PreProg](5))),
    // [416] prog1 = T_RETURN
    act(v => PreReturnProg(v.sl(1), None, None, Nil)),
    // [417] prog1 = T_RETURN expr
    act(v => PreReturnProg(v.sl(1), None, Some(v[PreExpr](2)), Nil)),
    // [418] prog1 = T_RETURN T_NON_XOV_SYM
    act(v => PreReturnProg(v.sl(1), Some(p_.returnlabel(v.sl(2))), None, Nil)),
    // [419] prog1 = T_RETURN T_NON_XOV_SYM expr
    act(v => PreReturnProg(v.sl(1), Some(p_.returnlabel(v.sl(2))), Some(v[PreExpr](3)), Nil)),
    // [420] prog1 = T_WHEN prog1
    act(v => PreWhen(v.sl(1), v[PreProg](2))),
    // [421] prog1 = T_MATCH xovtok T_LGESCHW matchcases T_RGESCHW
    act(v => PreMatchProg(p.mkparsedprexov(v.sl(2), None), v[List[PreMatchCase]](4), v.sl(1))),
    // [422] prog1 = T_BEGIN_ANNOTATION annotation T_END_ANNOTATION
    act(v => p_.annotated(v.sl(1), v[Annot](2), v.sl(3), None)),
    // [423] prog1 = T_BEGIN_ANNOTATION annotation T_END_ANNOTATION prog1
    act(v => p_.annotated(v.sl(1), v[Annot](2), v.sl(3), Some(v[PreProg](4)))),
    // [424] prog1 = expr T_ASSIGN T_PROC T_KLAMMER_AUF apl T_KLAMMER_ZU
    act(v => PreReturnAsg(Some(v[PreExpr](1)), p.mk_call_or_precall(p.mkparsedpreproc(p.symloc(v.sl(3))), v[PreApl](5)))),
    // [425] prog1 = expr T_ASSIGN T_LGESCHW prog T_RGESCHW
    act(v => PreReturnAsg(Some(v[PreExpr](1)), v[PreProg](4))),
    // [426] startok = T_STERN
    beaver.RETURN,
    // [427] startok = T_INFIXFCTL10
    act(v => p_.sign(v.sl(1), "*")),
    // [428] startok = T_INFIXFCTR10
    act(v => p_.sign(v.sl(1), "*")),
    // [429] mover =
    act(v => kiv.prog.NoMover),
    // [430] mover = T_LEFT_MOVER
    act(v => kiv.prog.LeftMover),
    // [431] mover = T_RIGHT_MOVER
    act(v => kiv.prog.RightMover),
    // [432] mover = T_BOTH_MOVER
    act(v => kiv.prog.BothMover),
    // [433] matchcases = matchcase
    act(v => List(v[PreMatchCase](1))),
    // [434] matchcases = matchcases T_STRICHPUNKT matchcase
    act(v => v[List[PreMatchCase]](1) :+ v[PreMatchCase](3)),
    // [435] matchcase = T_CASE expr T_NON_XOV_SYM prog1
    act(v => PreMatchCase(v[PreExpr](2), v[PreProg](4), { p_.sign(v.sl(3), "=>"); v.sl(1) })),
    // [436] annotation = annlabel
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), None, Nil)),
    // [437] annotation = annlabel expr
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), Some(v[PreExpr](2)), Nil)),
    // [438] annotation = annlabel assertions
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), None, v[List[PreAssertion]](2))),
    // [439] annotation = annlabel expr assertions
    act(v => (v[Option[(StringAndLocation, StringAndLocation)]](1), Some(v[PreExpr](2)), v[List[PreAssertion]](3))),
    // [440] annlabel =
    act(v => None),
    // [441] annlabel = T_XOV_SYM T_DOPPELPUNKT
    act(v => Some((v.sl(1), v.sl(2)))),
    // [442] assertions = assertion
    act(v => List(v[PreAssertion](1))),
    // [443] assertions = assertions T_STRICHPUNKT assertion
    act(v => v[List[PreAssertion]](1) :+ v[PreAssertion](3)),
    // [444] assertion = T_ASSERT ascope T_XOV_SYM
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), None, Nil, None)),
    // [445] assertion = T_ASSERT ascope T_SKIP T_XOV_SYM
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), None, Nil, None)),
    // [446] assertion = T_ASSERT ascope T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](4)), Nil, None)),
    // [447] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](5)), Nil, None)),
    // [448] assertion = T_ASSERT ascope T_XOV_SYM expr T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](4)), Nil, Some((v.sl(5), v[PreExpr](6))))),
    // [449] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM expr T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](5)), Nil, Some((v.sl(6), v[PreExpr](7))))),
    // [450] assertion = T_ASSERT ascope T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](5)), v[List[PreExceptionSpecification]](7), None)),
    // [451] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](6)), v[List[PreExceptionSpecification]](8), None)),
    // [452] assertion = T_ASSERT ascope T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3)), Some(v[PreExpr](5)), v[List[PreExceptionSpecification]](7), Some((v.sl(9), v[PreExpr](10))))),
    // [453] assertion = T_ASSERT ascope T_XOV_SYM T_XOV_SYM T_KLAMMER_AUF expr T_STRICHPUNKT excspecs T_KLAMMER_ZU T_XOV_SYM expr
    act(v => p_.assertion(v.sl(1), v[PreAssertionScope](2), List(v.sl(3), v.sl(4)), Some(v[PreExpr](6)), v[List[PreExceptionSpecification]](8), Some((v.sl(10), v[PreExpr](11))))),
    // [454] assertion = T_ASSERT ascope T_USE_CONTRACT name
    act(v => PreApplyContractassert(v[PreAssertionScope](2), None, None, v.sl(4), PreSubstlist(Nil, Nil), None, List(v.loc(1), v.loc(3)))),
    // [455] assertion = T_ASSERT ascope T_USE_CONTRACT name T_FROM_SPECIFICATION name
    act(v => PreApplyContractassert(v[PreAssertionScope](2), Some(v.sl(6)), None, v.sl(4), PreSubstlist(Nil, Nil), None, List(v.loc(1), v.loc(3), v.loc(5)))),
    // [456] ascope =
    act(v => PreUniversalScope(Nil)),
    // [457] ascope = T_IN T_XOV_SYM names
    act(v => p_.scope(v.sl(1), v.sl(2), v[List[StringAndLocation]](3))),
    // [458] handlers = handler
    act(v => List(v[PreExceptionHandler](1))),
    // [459] handlers = handlers T_STRICHPUNKT handler
    act(v => v[List[PreExceptionHandler]](1) :+ v[PreExceptionHandler](3)),
    // [460] handler = fcttok T_DOPPELPUNKT prog1
    act(v => PreOpHandler(p.mk_op(v.sl(1)), v[PreProg](3), v.sl(1))),
    // [461] handler = T_OPMV T_DOPPELPUNKT prog1
    act(v => PreOpHandler(p.mk_opmv(v.sl(1)), v[PreProg](3), v.sl(1))),
    // [462] handler = T_DEFAULT T_DOPPELPUNKT prog1
    act(v => PreDefaultHandler(v[PreProg](3), v.sl(1))),
    // [463] apl = 
    act(v => PreApl(Nil, Nil, Nil)),
    // [464] apl = exprs
    act(v => PreApl(v[List[PreExpr]](1), Nil, Nil)),
    // [465] apl = optexprs T_STRICHPUNKT optexprs
    act(v => PreApl(v[List[PreExpr]](1), v[List[PreExpr]](3), Nil)),
    // [466] apl = optexprs T_STRICHPUNKT optexprs T_STRICHPUNKT optexprs
    act(v => PreApl(v[List[PreExpr]](1), v[List[PreExpr]](3), v[List[PreExpr]](5))),
    // [467] optexprs = 
    act(v => Nil),
    // [468] optexprs = exprs
    beaver.RETURN,
    // [469] asgs = asg
    act(v => List(v[PreAssign](1))),
    // [470] asgs = asgs T_KOMMA asg
    act(v => v[List[PreAssign]](1) :+ v[PreAssign](3)),
    // [471] asg = expr T_ASSIGN expr
    act(v => PreAsg(v[PreExpr](1), v[PreExpr](3))),
    // [472] asg = expr T_ASSIGN_RANDOM
    act(v => PreRasg(v[PreExpr](1), v.loc(2))),
    // [473] asg = expr T_CHOOSE_ASSIGN expr
    act(v => PreCasg(v[PreExpr](1), v[PreExpr](3))),
    // [474] vdecls = vdecl
    act(v => List(v[AnyRef](1))),
    // [475] vdecls = vdecls T_KOMMA vdecl
    act(v => v[List[AnyRef]](1) :+ v[AnyRef](3)),
    // [476] vdecl = vlelem T_GLEICH expr
    act(v => PreVardecl(v[PreExpr](1), v[PreExpr](3))),
    // [477] vdecl = vlelem T_GLEICH_RANDOM
    act(v => PreRvardecl(v[PreExpr](1))),
    // [478] vdecl = T_VDLMV
    act(v => PreVdlmv(p.mkvdlmv(p.sym(v.sl(1))), v.loc(1))),
    // [479] vl = vlitems
    act(v => p_.vl(v[List[AnyRef]](1))),
    // [480] vlitems = vlitem
    act(v => List(v[AnyRef](1))),
    // [481] vlitems = vlitems T_KOMMA vlitem
    act(v => v[List[AnyRef]](1) :+ v[AnyRef](3)),
    // [482] vlitem = vlelem
    beaver.RETURN,
    // [483] vlitem = T_VLMV
    act(v => PreVlmv(p.mkvlmv(p.sym(v.sl(1))), v.loc(1))),
    // [484] vlelem = xovtok
    act(v => p.mkparsedprexov(v.sl(1), None)),
    // [485] vlelem = xovtok T_DOPPELPUNKT type
    act(v => p.mkparsedprexov(v.sl(1), Some(v[PreType](3)))),
    // [486] vlelem = T_XOV_SYM T_DOPPELPUNKT type
    act(v => p.newprexov(v.sl(1), Some(v[PreType](3)))),
    // [487] vlelem = T_XMV
    act(v => p.mk_xmv(v.sl(1))),
    // [488] infixtok = T_INFIXFCTL1
    beaver.RETURN,
    // [489] infixtok = T_INFIXFCTR1
    beaver.RETURN,
    // [490] infixtok = T_INFIXFCTL2
    beaver.RETURN,
    // [491] infixtok = T_INFIXFCTR2
    beaver.RETURN,
    // [492] infixtok = T_INFIXFCTL3
    beaver.RETURN,
    // [493] infixtok = T_INFIXFCTR3
    beaver.RETURN,
    // [494] infixtok = T_INFIXFCTL4
    beaver.RETURN,
    // [495] infixtok = T_INFIXFCTR4
    beaver.RETURN,
    // [496] infixtok = T_INFIXFCTL5
    beaver.RETURN,
    // [497] infixtok = T_INFIXFCTR5
    beaver.RETURN,
    // [498] infixtok = T_INFIXFCTL6
    beaver.RETURN,
    // [499] infixtok = T_INFIXFCTR6
    beaver.RETURN,
    // [500] infixtok = T_INFIXFCTL7
    beaver.RETURN,
    // [501] infixtok = T_INFIXFCTR7
    beaver.RETURN,
    // [502] infixtok = T_INFIXFCTL8
    beaver.RETURN,
    // [503] infixtok = T_INFIXFCTR8
    beaver.RETURN,
    // [504] infixtok = T_INFIXFCTL9
    beaver.RETURN,
    // [505] infixtok = T_INFIXFCTR9
    beaver.RETURN,
    // [506] infixtok = T_INFIXFCTL10
    beaver.RETURN,
    // [507] infixtok = T_INFIXFCTR10
    beaver.RETURN,
    // [508] infixtok = T_INFIXFCTL11
    beaver.RETURN,
    // [509] infixtok = T_INFIXFCTR11
    beaver.RETURN,
    // [510] infixtok = T_INFIXFCTL12
    beaver.RETURN,
    // [511] infixtok = T_INFIXFCTR12
    beaver.RETURN,
    // [512] infixtok = T_INFIXFCTL13
    beaver.RETURN,
    // [513] infixtok = T_INFIXFCTR13
    beaver.RETURN,
    // [514] infixtok = T_INFIXFCTL14
    beaver.RETURN,
    // [515] infixtok = T_INFIXFCTR14
    beaver.RETURN,
    // [516] infixtok = T_INFIXFCTL15
    beaver.RETURN,
    // [517] infixtok = T_INFIXFCTR15
    beaver.RETURN,
    // [518] xovtok = T_XOV
    beaver.RETURN,
    // [519] xovtok = T_SORT_XOV
    beaver.RETURN,
    // [520] xovtok = T_XOV_POSTFIXFCT
    beaver.RETURN,
    // [521] xovtok = T_XOV_METHODFCT
    beaver.RETURN,
    // [522] xovtok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [523] xovtok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [524] fcttok = T_FCT
    beaver.RETURN,
    // [525] fcttok = T_FCT_POSTFIXFCT
    beaver.RETURN,
    // [526] fcttok = T_FCT_METHODFCT
    beaver.RETURN,
    // [527] fcttok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [528] fcttok = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [529] postfixtok = T_POSTFIXFCT
    beaver.RETURN,
    // [530] postfixtok = T_SORT_POSTFIXFCT
    beaver.RETURN,
    // [531] postfixtok = T_XOV_POSTFIXFCT
    beaver.RETURN,
    // [532] postfixtok = T_FCT_POSTFIXFCT
    beaver.RETURN,
    // [533] postfixtok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [534] postfixtok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [535] methodtok = T_METHODFCT
    beaver.RETURN,
    // [536] methodtok = T_SORT_METHODFCT
    beaver.RETURN,
    // [537] methodtok = T_XOV_METHODFCT
    beaver.RETURN,
    // [538] methodtok = T_FCT_METHODFCT
    beaver.RETURN,
    // [539] methodtok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [540] methodtok = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [541] type = prodtype
    act(v => p_.tupletype(v[List[PreType]](1))),
    // [542] type = prodtype T_IMPL type
    act(v => PreFuntype(v[List[PreType]](1), v[PreType](3))),
    // [543] prodtype = atype
    act(v => List(v[PreType](1))),
    // [544] prodtype = prodtype T_KREUZ atype
    act(v => v[List[PreType]](1) :+ v[PreType](3)),
    // [545] atype = sorttok
    act(v => PreSort(p.sortloc(v.sl(1)))),
    // [546] atype = sorttok T_KLAMMER_AUF types T_KLAMMER_ZU
    act(v => PreTyAp(PreTyCo(p.sortloc(v.sl(1)), v[List[PreType]](3).length), v[List[PreType]](3))),
    // [547] atype = T_KLAMMER_AUF type T_KLAMMER_ZU
    act(v => v[PreType](2)),
    // [548] types = type
    act(v => List(v[PreType](1))),
    // [549] types = types T_KOMMA type
    act(v => v[List[PreType]](1) :+ v[PreType](3)),
    // [550] sorttok = T_SORT
    beaver.RETURN,
    // [551] sorttok = T_SORT_XOV
    beaver.RETURN,
    // [552] sorttok = T_SORT_POSTFIXFCT
    beaver.RETURN,
    // [553] sorttok = T_SORT_METHODFCT
    beaver.RETURN,
    // [554] sorttok = T_SORT_XOV_POSTFIXFCT
    beaver.RETURN,
    // [555] sorttok = T_SORT_XOV_METHODFCT
    beaver.RETURN,
    // [556] sorttok = T_SORT_FCT_POSTFIXFCT
    beaver.RETURN,
    // [557] sorttok = T_SORT_FCT_METHODFCT
    beaver.RETURN,
    // [558] expr = expr T_STERN
    act(v => PreStar(v[PreExpr](1))),
    // [559] expr = expr T_TLPREFIX expr
    act(v => PreTlprefix(v.loc(2), v[PreExpr](1), v[PreExpr](3))),
    // ---- data ASM specifications (the data ASM section of the grammar)
    // [560] goal_specification_file = dataasmhead sigsecs dataasmopts dataasmstate dataasmtype crashitems T_DECLARATIONS asmdecls assertsec axiomsec theoremsec optcomment T_END_DATA_ASM_SPECIFICATION
    act(v => p_.dataasmspec(v)),
    // [561] dataasmhead = T_DATA_ASM_SPECIFICATION name T_USING specnames
    act(v => (v.sl(2), p_.usespecs(v[List[SpecAndLocation]](4), List(v.sl(1), v.sl(3))), List[StringAndLocation]())),
    // [562] dataasmhead = T_DATA_ASM_SPECIFICATION name T_USING specnames T_SUBMACHINE names T_STRICHPUNKT
    act(v => { val specs = p_.usespecs(v[List[SpecAndLocation]](4), List(v.sl(1), v.sl(3))); p_.keyword(v.sl(5)); (v.sl(2), specs, v[List[StringAndLocation]](6)) }),
    // [563] dataasmopts = 
    act(v => List[PreDataASMOption]()),
    // [564] dataasmopts = T_DATAASM_OPTIONS dataasmoptlist T_STRICHPUNKT
    act(v => { p_.keyword(v.sl(1)); v[List[PreDataASMOption]](2) }),
    // [565] dataasmoptlist = dataasmopt
    act(v => List(v[PreDataASMOption](1))),
    // [566] dataasmoptlist = dataasmoptlist T_KOMMA dataasmopt
    act(v => v[List[PreDataASMOption]](1) :+ v[PreDataASMOption](3)),
    // [567] dataasmopt = T_DATAASM_OPTION_COMPLETE_STATE
    act(v => PreCompleteState(v.sl(1))),
    // [568] dataasmopt = T_DATAASM_OPTION_GUARANTEED_TERMINATION
    act(v => PreGuaranteedTermination(v.sl(1))),
    // [569] dataasmopt = T_DATAASM_OPTION_GHOST_FREE_DECLS
    act(v => PreGhostFreeDecls(v.sl(1))),
    // [570] dataasmopt = T_DATAASM_OPTION_STRONG_INVARIANTS
    act(v => PreStrongInvTheorems(v.sl(1))),
    // [571] dataasmopt = T_DATAASM_OPTION_RELYGUARINV
    act(v => PreRelyGuarInv(v.sl(1))),
    // [572] dataasmopt = T_DATAASM_OPTION_SIMPLEGUARANTEE
    act(v => PreSimpleGuarantee(v.sl(1))),
    // [573] dataasmopt = T_DATAASM_OPTION_ATOMIC_DECLS
    act(v => PreAtomicDeclarations(v.sl(1))),
    // [574] dataasmopt = T_DATAASM_OPTION_GHOST_STATE_MOVERS T_KLAMMER_AUF names T_KLAMMER_ZU
    act(v => PreGhoststateMovers(v.sl(1), v[List[StringAndLocation]](3).map(p.mkparsedprexov(_, None)))),
    // [575] dataasmstate = statesec localstatesec ghoststatesec threadidsec
    act(v => (v[List[PreXov]](1), v[List[PreXov]](2), v[List[PreXov]](3), v[Option[PreXov]](4))),
    // [576] statesec = 
    act(v => List[PreXov]()),
    // [577] statesec = T_STATE_VARIABLES xovitems
    act(v => { p_.keyword(v.sl(1)); v[List[PreXov]](2) }),
    // [578] localstatesec = 
    act(v => List[PreXov]()),
    // [579] localstatesec = T_LOCAL_STATE_VARIABLES xovitems
    act(v => { p_.keyword(v.sl(1)); v[List[PreXov]](2) }),
    // [580] ghoststatesec = 
    act(v => List[PreXov]()),
    // [581] ghoststatesec = T_GHOST_STATE_VARIABLES xovitems
    act(v => { p_.keyword(v.sl(1)); v[List[PreXov]](2) }),
    // [582] threadidsec = 
    act(v => Option.empty[PreXov]),
    // [583] threadidsec = T_THREAD_ID xovtok T_STRICHPUNKT
    act(v => { p_.keyword(v.sl(1)); Some(p.mkparsedprexov(v.sl(2), None)) }),
    // [584] dataasmtype = asmkind asmtypeitems
    act(v => p.mk_predataasmtype(v[Option[StringAndLocation]](1), v[List[(StringAndLocation, AnyRef)]](2))),
    // [585] asmkind = 
    act(v => Option.empty[StringAndLocation]),
    // [586] asmkind = T_SEQUENTIAL
    act(v => Some(v.sl(1))),
    // [587] asmkind = T_CONCURRENT
    act(v => Some(v.sl(1))),
    // [588] asmkind = T_FINAL_CONCURRENT
    act(v => Some(v.sl(1))),
    // [589] asmtypeitems = 
    act(v => List[(StringAndLocation, AnyRef)]()),
    // [590] asmtypeitems = asmtypeitems asmtypeitem
    act(v => v[List[(StringAndLocation, AnyRef)]](1) :+ v[(StringAndLocation, AnyRef)](2)),
    // [591] asmtypeitem = T_INVARIANTS namedfmas
    act(v => (v.sl(1), v[List[NamedPreExpr]](2))),
    // [592] asmtypeitem = T_RELY_CONDITION expr T_STRICHPUNKT
    act(v => (v.sl(1), v[PreExpr](2))),
    // [593] asmtypeitem = T_IDLE_PREDICATE expr T_STRICHPUNKT
    act(v => (v.sl(1), v[PreExpr](2))),
    // [594] asmtypeitem = T_DEADLOCK_FREEDOM expr T_STRICHPUNKT
    act(v => (v.sl(1), v[PreExpr](2))),
    // [595] asmtypeitem = T_LOCK_FREEDOM expr T_STRICHPUNKT
    act(v => (v.sl(1), v[PreExpr](2))),
    // [596] asmtypeitem = T_ATOMIC_GUARDS exprs T_STRICHPUNKT
    act(v => (v.sl(1), v[List[PreExpr]](2))),
    // [597] namedfmas = namedfma
    act(v => List(v[NamedPreExpr](1))),
    // [598] namedfmas = namedfmas namedfma
    act(v => v[List[NamedPreExpr]](1) :+ v[NamedPreExpr](2)),
    // [599] namedfma = name T_DOPPELPUNKT expr T_STRICHPUNKT
    act(v => NamedPreExpr(v.sl(1), v[PreExpr](3))),
    // [600] crashitems = 
    act(v => List[(StringAndLocation, AnyRef)]()),
    // [601] crashitems = crashitems crashitem
    act(v => v[List[(StringAndLocation, AnyRef)]](1) :+ v[(StringAndLocation, AnyRef)](2)),
    // [602] crashitem = T_CRASH_PREDICATE expr T_STRICHPUNKT
    act(v => (v.sl(1), (v[PreExpr](2), None))),
    // [603] crashitem = T_CRASH_PREDICATE expr T_RESTRICTION expr T_STRICHPUNKT
    act(v => (v.sl(1), (v[PreExpr](2), Some(v[PreExpr](4))))),
    // [604] crashitem = T_WITH_CRASH_NEUTRALITY T_STRICHPUNKT
    act(v => (v.sl(1), None)),
    // [605] crashitem = T_SYNC_PREDICATE expr T_STRICHPUNKT
    act(v => (v.sl(1), v[PreExpr](2))),
    // [606] crashitem = T_INTRODUCING_SYNC_PREDICATE expr T_STRICHPUNKT
    act(v => (v.sl(1), v[PreExpr](2))),
    // [607] crashitem = T_CRASH_RESTRICTION expr T_STRICHPUNKT
    act(v => (v.sl(1), v[PreExpr](2))),
    // [608] asmdecls = asmdecl
    act(v => List(v[PreASMDeclaration](1))),
    // [609] asmdecls = asmdecls asmdecl
    act(v => v[List[PreASMDeclaration]](1) :+ v[PreASMDeclaration](2)),
    // [610] asmdecl = asmoptype T_PROC T_KLAMMER_AUF fpl T_KLAMMER_ZU T_LGESCHW prog T_RGESCHW T_STRICHPUNKT
    act(v => p.mk_preasmdecl(v[PreASMOperationType](1), v.sl(2), v[List[List[PreExpr]]](4), v[PreProg](7), None, v.sl(9))),
    // [611] asmdecl = asmoptype T_PROC T_KLAMMER_AUF fpl T_KLAMMER_ZU T_LGESCHW prog T_RGESCHW property T_STRICHPUNKT
    act(v => p.mk_preasmdecl(v[PreASMOperationType](1), v.sl(2), v[List[List[PreExpr]]](4), v[PreProg](7), Some(v[PropParts](9)), v.sl(10))),
    // [612] asmoptype = 
    act(v => PreInterfaceOperation(Nil)),
    // [613] asmoptype = T_INITIALIZATION expr
    act(v => PreInitializationOperation(v[PreExpr](2), List(v.sl(1)))),
    // [614] asmoptype = T_RECOVERY expr
    act(v => PreRecoveryOperation(v[PreExpr](2), List(v.sl(1)))),
    // [615] asmoptype = T_INTERNAL T_RUNS_WHEN expr
    act(v => PreInternalOperation(v[PreExpr](3), None, List(v.sl(1), v.sl(2)))),
    // [616] asmoptype = T_AUXILIARY
    act(v => PreAuxiliaryOperation(true, Nil, None, List(v.sl(1)))),
    // [617] asmoptype = T_AUXILIARY T_WITH_INVARIANTS names
    act(v => PreAuxiliaryOperation(true, v[List[StringAndLocation]](3), None, List(v.sl(1), v.sl(2)))),
    // [618] asmoptype = T_AUXILIARY T_WITHOUT_INVARIANTS
    act(v => PreAuxiliaryOperation(false, Nil, None, List(v.sl(1), v.sl(2)))),
    // ---- data ASM reductions (the data ASM reduction section of the grammar)
    // [619] goal_specification_file = asmredhead sigsecs inlinecalls reductionitems atomsopts assertsec optcomment T_END_ASM_REDUCTION
    act(v => p_.reductionspec(v)),
    // [620] goal_specification_file = reducedhead sigsecs dataasmtype reductionopts restatements assertsec optcomment T_END_REDUCED_DATA_ASM
    act(v => p_.reduceddataasmspec(v)),
    // [621] asmredhead = T_ASM_REDUCTION T_USING specnames
    act(v => p_.usespecs(v[List[SpecAndLocation]](3), List(v.sl(1), v.sl(2)))),
    // [622] inlinecalls = 
    act(v => List[PreProc]()),
    // [623] inlinecalls = T_INLINE_CALLS names T_STRICHPUNKT
    act(v => { p_.keyword(v.sl(1)); v[List[StringAndLocation]](2).map(n => p.mkparsedpreproc(p.symloc(n))) }),
    // [624] reductionitems = 
    act(v => List[kiv.dataasm.Reduction]()),
    // [625] reductionitems = reductionitems reductionitem
    act(v => v[List[kiv.dataasm.Reduction]](1) :+ v[kiv.dataasm.Reduction](2)),
    // [626] reductionitem = redmover T_PROC T_STRICHPUNKT
    act(v => kiv.dataasm.ProcedureReduction(v[kiv.prog.AtomicMoverType](1), p.mkparsedpreproc(p.symloc(v.sl(2))).proc)),
    // [627] reductionitem = redmover expr T_STRICHPUNKT
    act(v => kiv.dataasm.ReadReduction(v[kiv.prog.AtomicMoverType](1), p.tinfer_expr(v[PreExpr](2)))),
    // [628] reductionitem = redmover T_ATOMIC mover expr T_LGESCHW prog T_RGESCHW T_STRICHPUNKT
    act(v => kiv.dataasm.AtomicReduction(v[kiv.prog.AtomicMoverType](1), p.tinfer_prog(PreAtomic(v.sl(2), v[kiv.prog.AtomicMoverType](3), v[PreExpr](4), v[PreProg](6))).asInstanceOf[kiv.prog.Atomic])),
    // [629] redmover = T_LEFT_MOVER
    act(v => kiv.prog.LeftMover),
    // [630] redmover = T_RIGHT_MOVER
    act(v => kiv.prog.RightMover),
    // [631] redmover = T_BOTH_MOVER
    act(v => kiv.prog.BothMover),
    // [632] atomsopts = 
    act(v => List[PreDataASMAtomsOption]()),
    // [633] atomsopts = T_DATAASM_ATOMS_OPTION_BUILD_EXTENDED_ATOMS T_STRICHPUNKT
    act(v => List(PreBuildExtendedAtoms(List(v.sl(1))))),
    // [634] reducedhead = T_REDUCED_DATA_ASM name T_USING specnames
    act(v => (v.sl(2), p_.usespecs(v[List[SpecAndLocation]](4), List(v.sl(1), v.sl(3))))),
    // [635] reductionopts = 
    act(v => List[PreDataASMReductionOption]()),
    // [636] reductionopts = reductionopts reductionopt
    act(v => v[List[PreDataASMReductionOption]](1) :+ v[PreDataASMReductionOption](2)),
    // [637] reductionopt = T_DATAASM_REDUCTION_OPTION_KEEP_LABELS T_STRICHPUNKT
    act(v => PreKeepLabels(Nil, List(v.sl(1)))),
    // [638] reductionopt = T_DATAASM_REDUCTION_OPTION_KEEP_LABELS annotationtypes T_STRICHPUNKT
    act(v => PreKeepLabels(v[List[PreAnnotationType]](2), List(v.sl(1)))),
    // [639] reductionopt = T_DATAASM_REDUCTION_OPTION_SOPHISTICATED_REDUCTIONS T_STRICHPUNKT
    act(v => PreSophisticatedReductions(List(v.sl(1)))),
    // [640] annotationtypes = annotationtype
    act(v => List(v[PreAnnotationType](1))),
    // [641] annotationtypes = annotationtypes T_KOMMA annotationtype
    act(v => v[List[PreAnnotationType]](1) :+ v[PreAnnotationType](3)),
    // [642] annotationtype = T_INVARIANTS
    act(v => PreInvariants(v.sl(1))),
    // [643] annotationtype = T_CONTRACTS
    act(v => PreContracts(v.sl(1))),
    // [644] annotationtype = T_XOV_SYM
    act(v => PreCuts(p_.sign(v.sl(1), "cuts"))),
    // [645] restatements = 
    act(v => List[PreContractRestatement]()),
    // [646] restatements = T_CONTRACTS restatementitems
    act(v => { p_.keyword(v.sl(1)); v[List[PreContractRestatement]](2) }),
    // [647] restatementitems = restatement
    act(v => List(v[PreContractRestatement](1))),
    // [648] restatementitems = restatementitems restatement
    act(v => v[List[PreContractRestatement]](1) :+ v[PreContractRestatement](2)),
    // [649] restatement = asmoptype T_PROC T_STRICHPUNKT
    act(v => p.mk_prerestatement(v[PreASMOperationType](1), v.sl(2), None)),
    // [650] restatement = asmoptype T_PROC property T_STRICHPUNKT
    act(v => p.mk_prerestatement(v[PreASMOperationType](1), v.sl(2), Some(v[PropParts](3)))),
    // ---- data ASM refinements (the data ASM refinement section of the grammar)
    // [651] goal_specification_file = asmrefhead sigsecs T_ACTION_MAPPING procmappings T_ABSTRACTION_RELATION expr T_STRICHPUNKT internaleq refcrashrestr assertsec theoremsec optcomment T_END_ASM_REFINEMENT
    act(v => p_.refinementspec(v)),
    // [652] asmrefhead = T_ASM_REFINEMENT name T_BY_MAPPING name
    act(v => p_.refinementhead(v.sl(2), v.sl(4), Nil, List(v.sl(1), v.sl(3)))),
    // [653] asmrefhead = T_ASM_REFINEMENT name T_BY_MAPPING name T_USING specnames
    act(v => p_.refinementhead(v.sl(2), v.sl(4), v[List[SpecAndLocation]](6), List(v.sl(1), v.sl(3), v.sl(5)))),
    // [654] procmappings = procmapping
    act(v => List(v[kiv.spec.ProcOrProgMapping](1))),
    // [655] procmappings = procmappings procmapping
    act(v => v[List[kiv.spec.ProcOrProgMapping]](1) :+ v[kiv.spec.ProcOrProgMapping](2)),
    // [656] procmapping = T_PROC T_XOV_SYM T_PROC T_STRICHPUNKT
    act(v => { p_.sign(v.sl(2), "implements"); kiv.spec.ProcMapping(p.mkparsedpreproc(p.symloc(v.sl(1))).proc, p.mkparsedpreproc(p.symloc(v.sl(3))).proc) }),
    // [657] procmapping = T_PROC T_XOV_SYM T_PROC T_XOV_SYM T_XOV_SYM linpoints T_STRICHPUNKT
    act(v => { p_.sign(v.sl(2), "implements"); p_.sign(v.sl(4), "linearization"); p_.sign(v.sl(5), "points"); kiv.spec.ProcMappingWithLPs(p.mkparsedpreproc(p.symloc(v.sl(1))).proc, p.mkparsedpreproc(p.symloc(v.sl(3))).proc, v[List[kiv.spec.LinPoint]](6)) }),
    // [658] procmapping = T_PROC T_XOV_SYM T_LGESCHW prog T_RGESCHW T_STRICHPUNKT
    act(v => { p_.sign(v.sl(2), "implements"); kiv.spec.ProgMapping(p.mkparsedpreproc(p.symloc(v.sl(1))).proc, p.tinfer_prog(v[PreProg](4))) }),
    // [659] linpoints = linpoint
    act(v => List(v[kiv.spec.LinPoint](1))),
    // [660] linpoints = linpoints T_KOMMA linpoint
    act(v => v[List[kiv.spec.LinPoint]](1) :+ v[kiv.spec.LinPoint](3)),
    // [661] linpoint = T_XOV_SYM T_DOPPELPUNKT expr
    act(v => kiv.spec.LinPoint(v.sl(1).str, p.tinferbool(v[PreExpr](3)), Nil, false)),
    // [662] linpoint = T_XOV_SYM T_DOPPELPUNKT expr T_XOV_SYM
    act(v => kiv.spec.LinPoint(v.sl(1).str, p.tinferbool(v[PreExpr](3)), Nil, { p_.sign(v.sl(4), "readonly"); true })),
    // [663] linpoint = T_XOV_SYM T_DOPPELPUNKT expr T_WITH T_KLAMMER_AUF exprs T_KLAMMER_ZU
    act(v => kiv.spec.LinPoint(v.sl(1).str, p.tinferbool(v[PreExpr](3)), v[List[PreExpr]](6).map(p.tinfer_expr), false)),
    // [664] linpoint = T_XOV_SYM T_DOPPELPUNKT expr T_WITH T_KLAMMER_AUF exprs T_KLAMMER_ZU T_XOV_SYM
    act(v => kiv.spec.LinPoint(v.sl(1).str, p.tinferbool(v[PreExpr](3)), v[List[PreExpr]](6).map(p.tinfer_expr), { p_.sign(v.sl(8), "readonly"); true })),
    // [665] internaleq = 
    act(v => Option.empty[(Expr, PreExpr)]),
    // [666] internaleq = T_INTERNAL_EQUIVALENCE expr T_STRICHPUNKT
    act(v => { p_.keyword(v.sl(1)); Some((p.tinfer_expr(v[PreExpr](2)), v[PreExpr](2))) }),
    // [667] refcrashrestr = 
    act(v => Option.empty[(Expr, PreExpr)]),
    // [668] refcrashrestr = T_CRASH_RESTRICTION expr T_STRICHPUNKT
    act(v => { p_.keyword(v.sl(1)); Some((p.tinfer_expr(v[PreExpr](2)), v[PreExpr](2))) }),
    // ---- data ASM renamings (the data ASM renaming section of the grammar)
    // [669] goal_specification_file = asmrenhead asmrenamings optcomment T_END_RENAME
    act(v => PreDataASMRenamingSpec(v[SpecAndLocation](1), v[List[SpecAndLocation => PreDataASMRenaming]](2).map(_(v[SpecAndLocation](1))), p_.endkeyword(v.sl(4)))),
    // [670] asmrenhead = T_RENAME name T_BY_MAPPING
    act(v => p_.basespec(p_.spec(v.sl(2)), List(v.sl(1), v.sl(3)))),
    // [671] asmrenamings = asmrenaming
    act(v => List(v[SpecAndLocation => PreDataASMRenaming](1))),
    // [672] asmrenamings = asmrenamings asmrenaming
    act(v => v[List[SpecAndLocation => PreDataASMRenaming]](1) :+ v[SpecAndLocation => PreDataASMRenaming](2)),
    // [673] asmrenaming = name T_IMPL name T_STRICHPUNKT
    act(v => { val (oldname, newname) = (v.sl(1), v.sl(3)); (s: SpecAndLocation) => p.mk_predataasmrenaming(s.spec, oldname, Nil, newname, Nil) }),
    // [674] asmrenaming = name T_KLAMMER_AUF names T_KLAMMER_ZU T_IMPL name T_KLAMMER_AUF names T_KLAMMER_ZU T_STRICHPUNKT
    act(v => { val (oldname, oldstate, newname, newstate) = (v.sl(1), v[List[StringAndLocation]](3), v.sl(6), v[List[StringAndLocation]](8))
               (s: SpecAndLocation) => p.mk_predataasmrenaming(s.spec, oldname, oldstate, newname, newstate) }),
    // ---- data ASM ownership (the ownership section of the grammar)
    // [675] asmtypeitem = T_OWNERSHIP_FIELDS ownfields T_STRICHPUNKT
    act(v => (v.sl(1), v[List[PreOwnershipField]](2))),
    // [676] asmtypeitem = T_OWNERSHIP_HIERARCHY ownexprs T_STRICHPUNKT
    act(v => (v.sl(1), v[List[PreExprOwnedBy]](2))),
    // [677] asmtypeitem = T_ASM_OWNERSHIP_HIERARCHY ownasms T_STRICHPUNKT
    act(v => (v.sl(1), v[List[PreASMOwnedBy]](2))),
    // [678] asmtypeitem = T_INVARIANT_EXPRESSIONS exprs T_STRICHPUNKT
    act(v => (v.sl(1), v[List[PreExpr]](2))),
    // [679] ownfields = ownfield
    act(v => List(v[PreOwnershipField](1))),
    // [680] ownfields = ownfields T_KOMMA ownfield
    act(v => v[List[PreOwnershipField]](1) :+ v[PreOwnershipField](3)),
    // [681] ownfield = expr ownpred
    act(v => PreOwnershipField(v[PreExpr](1), v[OwnershipPredicate](2), Nil)),
    // [682] ownexprs = ownexpr
    act(v => List(v[PreExprOwnedBy](1))),
    // [683] ownexprs = ownexprs T_KOMMA ownexpr
    act(v => v[List[PreExprOwnedBy]](1) :+ v[PreExprOwnedBy](3)),
    // [684] ownexpr = expr T_OWNED_BY expr ownpred
    act(v => PreExprOwnedBy(v[PreExpr](1), v[PreExpr](3), v[OwnershipPredicate](4), List(v.sl(2)))),
    // [685] ownasms = ownasm
    act(v => List(v[PreASMOwnedBy](1))),
    // [686] ownasms = ownasms T_KOMMA ownasm
    act(v => v[List[PreASMOwnedBy]](1) :+ v[PreASMOwnedBy](3)),
    // [687] ownasm = name T_OWNED_BY expr ownpred
    act(v => PreASMOwnedBy(p.symloc(v.sl(1)), v[PreExpr](3), v[OwnershipPredicate](4), List(v.sl(2)))),
    // [688] ownpred = 
    act(v => NoOwnershipPredicate),
    // [689] ownpred = T_WITH fcttok
    act(v => GivenOwnershipPredicate(p.mk_op(v.sl(2)))),
    // ---- automaton specifications (the automaton section of the grammar)
    // [690] goal_specification_file = autspechead sigsecs dataasmstate autlabels autactions T_INITIAL_STATE expr T_STRICHPUNKT T_DECLARATIONS autdecls autinvariants autrely axiomsec theoremsec optcomment T_END_AUTOMATON_SPECIFICATION
    act(v => p_.automatonspec(v)),
    // [691] autspechead = T_AUTOMATON_SPECIFICATION name T_USING specnames
    act(v => { p_.automaton = v.sl(2).str; (v.sl(2), p_.usespecs(v[List[SpecAndLocation]](4), List(v.sl(1), v.sl(3)))) }),
    // [692] autlabels = 
    act(v => List[StringAndLocation]()),
    // [693] autlabels = T_EXTERNAL_LABELS names T_STRICHPUNKT
    act(v => { p_.keyword(v.sl(1)); v[List[StringAndLocation]](2) }),
    // [694] autactions = 
    act(v => p_.nodata),
    // [695] autactions = T_SPECIAL_ACTIONS constructordefs T_STRICHPUNKT
    act(v => p_.specialactions(v.sl(1), v[List[PreConstructorDef]](2))),
    // [696] autdecls = autdecl
    act(v => List(v[PreAutomatonDeclaration](1))),
    // [697] autdecls = autdecls autdecl
    act(v => v[List[PreAutomatonDeclaration]](1) :+ v[PreAutomatonDeclaration](2)),
    // [698] autdecl = autdeclhead T_PROC T_KLAMMER_AUF fpl T_KLAMMER_ZU T_LGESCHW prog T_RGESCHW T_STRICHPUNKT
    act(v => p.mk_preautomatondecl(v[AutDeclHead](1), v.sl(2), v[List[List[PreExpr]]](4), v[PreProg](7), None)),
    // [699] autdecl = autdeclhead T_PROC T_KLAMMER_AUF fpl T_KLAMMER_ZU T_LGESCHW prog T_RGESCHW property T_STRICHPUNKT
    act(v => p.mk_preautomatondecl(v[AutDeclHead](1), v.sl(2), v[List[List[PreExpr]]](4), v[PreProg](7), Some(v[PropParts](9)))),
    // [700] autdeclhead = autlabel autkind
    act(v => (v[Option[StringAndLocation]](1), v[PreAutomatonOperationType](2), Option.empty[PreExpr])),
    // [701] autlabel = 
    act(v => Option.empty[StringAndLocation]),
    // [702] autlabel = T_XOV_SYM T_DOPPELPUNKT
    act(v => Some(v.sl(1))),
    // [703] autkind = 
    act(v => PreNormalAutomatonOperation(Nil)),
    // [704] autkind = T_AUXILIARY
    act(v => PreAuxiliaryAutomatonOperation(List(v.sl(1)))),
    // [705] autkind = T_ATOMIC
    act(v => PreAtomicAutomatonOperation(List(v.sl(1)))),
    // [706] autkind = T_GLOBAL
    act(v => PreGlobalAutomatonOperation(List(v.sl(1)))),
    // [707] autinvariants = 
    act(v => List[PreLabExpr]()),
    // [708] autinvariants = T_INVARIANTS autinvs
    act(v => { p_.keyword(v.sl(1)); v[List[PreLabExpr]](2) }),
    // [709] autinvs = autinv
    act(v => List(v[PreLabExpr](1))),
    // [710] autinvs = autinvs autinv
    act(v => v[List[PreLabExpr]](1) :+ v[PreLabExpr](2)),
    // [711] autinv = labranges T_DOPPELPUNKT expr T_STRICHPUNKT
    act(v => PreLabExpr(v[List[PreLabelRange]](1), v[PreExpr](3))),
    // [712] autrely = 
    act(v => Option.empty[PreExpr]),
    // [713] autrely = T_RELY_CONDITION expr T_STRICHPUNKT
    act(v => { p_.keyword(v.sl(1)); Some(v[PreExpr](2)) }),
    // [714] goal_specification_file = autrefhead sigsecs autabs autlocalabs T_ACTION_MAPPING actmaps axiomsec theoremsec optcomment T_END_AUTOMATON_REFINEMENT
    act(v => p_.automatonrefinement(v)),
    // [715] autrefhead = T_AUTOMATON_REFINEMENT T_EXPORT name T_IMPORT name
    act(v => p_.usespecs(List(p_.spec(v.sl(3)), p_.spec(v.sl(5))), List(v.sl(1), v.sl(2), v.sl(4)))),
    // [716] autrefhead = T_AUTOMATON_REFINEMENT T_EXPORT name T_IMPORT name T_USING specnames
    act(v => p_.usespecs(p_.spec(v.sl(3)) :: p_.spec(v.sl(5)) :: v[List[SpecAndLocation]](7), List(v.sl(1), v.sl(2), v.sl(4), v.sl(6)))),
    // [717] autabs = 
    act(v => Option.empty[PreExpr]),
    // [718] autabs = T_ABSTRACTION_RELATION expr T_STRICHPUNKT
    act(v => { p_.keyword(v.sl(1)); Some(v[PreExpr](2)) }),
    // [719] autlocalabs = 
    act(v => List[PreLabExpr]()),
    // [720] autlocalabs = T_LOCAL_ABSTRACTION_RELATION autinvs
    act(v => { p_.keyword(v.sl(1)); v[List[PreLabExpr]](2) }),
    // [721] actmaps = actmap
    act(v => List(v[(PreExpr, List[PreExpr])](1))),
    // [722] actmaps = actmaps actmap
    act(v => v[List[(PreExpr, List[PreExpr])]](1) :+ v[(PreExpr, List[PreExpr])](2)),
    // [723] actmap = expr T_DOPPELPUNKT exprs T_STRICHPUNKT
    act(v => (v[PreExpr](1), v[List[PreExpr]](3))),
    // ---- end of the automaton specifications
    // ---- modules (the module section of the grammar)
    // [724] goal_other = modhead sigsecs T_BY_MAPPING mapitems declsec optcomment T_END_MODULE
    act(v => p_.module(v)),
    // [725] modhead = T_MODULE T_EXPORT name T_IMPORT name
    act(v => { val specs = p_.usespecs(List(p_.spec(v.sl(3)), p_.spec(v.sl(5))), List(v.sl(1), v.sl(2), v.sl(4))); (specs(0), specs(1)) }),
    // [726] map = opsrc T_IMPL T_PROC
    act(v => p_.procmap(v.sl(1), v.sl(3)))
    // ---- end of the modules
    // ---- assignments with a meta variable (the section of the grammar after the modules)
    // [727] prog1 = asgs T_KOMMA T_PARASGMV
    , act(v => PreParasg3(v[List[PreAssign]](1), p_.parasgmv(v.sl(3)), Nil)),
    // [728] prog1 = asgs T_KOMMA T_PARASGMV T_KOMMA asgs
    act(v => PreParasg3(v[List[PreAssign]](1), p_.parasgmv(v.sl(3)), v[List[PreAssign]](5))),
    // [729] prog1 = T_PARASGMV T_KOMMA asgs
    act(v => PreParasg3(Nil, p_.parasgmv(v.sl(1)), v[List[PreAssign]](3))),
    // [730] atype = T_NON_XOV_SYM
    act(v => p_.tyov(v.sl(1))),
    // [731] thmend = T_STRICHPUNKT
    act(v => List[StringAndLocation]()),
    // [732] thmend = T_STRICHPUNKT T_USEDFOR T_DOPPELPUNKT names T_STRICHPUNKT
    act(v => v[List[StringAndLocation]](4)),
    // [733] actspecs = T_ACTUALIZE name T_WITH specnames
    act(v => p_.actspecs(p_.spec(v.sl(2)), v[List[SpecAndLocation]](4), List(v.sl(1), v.sl(3)))),
    // [734] renspec = T_RENAME name
    act(v => p_.basespec(p_.spec(v.sl(2)), List(v.sl(1)))),
    // [735] instspecs = T_INSTANTIATE specnames T_LESS name T_WITH specnames
    act(v => p_.instspecs(v[List[SpecAndLocation]](2), p_.spec(v.sl(4)), v[List[SpecAndLocation]](6), List(v.sl(1), v.sl(3), v.sl(5))))
    // ---- end of the assignments with a meta variable
    // ---- lemma patterns (the section of the grammar after the assignments with a meta variable)
    // [736] atom = atom T_KLAMMER_AUF expr T_ITE expr T_STRICHPUNKT expr T_KLAMMER_ZU
    , act(v => p.make_patap(v[PreExpr](1), List(p.mk_ite(v[PreExpr](3), v[PreExpr](5), v[PreExpr](7))))),
    // [737] atom = T_DIA_AUF T_DOPPELPUNKT optvl T_STRICH expr T_KOMMA expr T_KOMMA expr T_KOMMA prog T_DIA_ZU modfma
    act(v => PreRgdia(v.loc(1), v[PreVl](3), v[PreExpr](5), v[PreExpr](7), v[PreExpr](9),
      p.mk_exprmv(StringAndLocation("$Run", v.loc(10))), v[PreProg](11), v[(PreExpr, PreEsl)](13)._1,
      v[(PreExpr, PreEsl)](13)._2, v.loc(12))),
    // [738] progi = lprog ipar expr T_PARLABEL ilv
    act(v => p_.intpar(v[(PreExpr, PreProg)](1), v[(Boolean, kiv.prog.IntParPrecedence)](2), (v[PreExpr](3), v[PreProg](5)))),
    // [739] ilv = lprog ipar lprog
    act(v => p_.intpar(v[(PreExpr, PreProg)](1), v[(Boolean, kiv.prog.IntParPrecedence)](2), v[(PreExpr, PreProg)](3))),
    // [740] ilv = lprog ipar expr T_PARLABEL ilv
    act(v => p_.intpar(v[(PreExpr, PreProg)](1), v[(Boolean, kiv.prog.IntParPrecedence)](2), (v[PreExpr](3), v[PreProg](5))))
    // ---- end of the lemma patterns
    // ---- specification syntax (the section of the grammar after the lemma patterns)
    // [741] sigsec = T_INDUCTION sigitems
    , act(v => p_.gens(v.sl(1), v[List[((List[StringAndLocation], Any, Int), StringAndLocation)]](2))),
    // [742] sigdecl = names T_GENERATED_BY names
    act(v => (v[List[StringAndLocation]](1), (v.sl(2), v[List[StringAndLocation]](3), false), 0)),
    // [743] sigdecl = names T_FREELY_GENERATED_BY names
    act(v => (v[List[StringAndLocation]](1), (v.sl(2), v[List[StringAndLocation]](3), true), 0)),
    // [744] goal_specification_file = rulehead ruleops sigsecs rulesec optcomment T_END_RULE_SPEC
    act(v => PreRuleSpec(v.sl(5), v[List[SpecAndLocation]](1), p_.presignature(v[List[PreSigEntry]](2) ::: v[List[PreSigEntry]](3)),
      v[List[PreTheorem]](4).map(_.asInstanceOf[PreSeqTheorem]))),
    // [745] rulehead = T_RULE_SPECIFICATION T_USING specnames
    act(v => p_.usespecs(v[List[SpecAndLocation]](3), List(v.sl(1), v.sl(2)))),
    // [746] ruleops = 
    act(v => List[PreSigEntry]()),
    // [747] ruleops = T_RULE_OPS sigitems
    act(v => p_.ruleops(v.sl(1), v[List[Sigitem]](2))),
    // [748] rulesec = 
    act(v => List[PreTheorem]()),
    // [749] rulesec = T_RULES theorems
    act(v => { p_.keyword(v.sl(1)); v[List[PreTheorem]](2) }),
    // [750] goal_other = T_VARIABLES sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2)).collect { case x: PreSigVar => x.toPreXov.xov }),
    // [751] expr = expr T_TUPLESEL
    act(v => p.make_patap(p.mk_tuplesel(p.symloc(v.sl(2)), None), List(v[PreExpr](1)))),
    // [752] expr = expr T_TUPLEUPD expr
    act(v => p.mk_infixap(v[PreExpr](1), p.mk_tupleupd(p.symloc(v.sl(2)), None), v[PreExpr](3))),
    // [753] sigsec = T_PARTIAL_FUNCTIONS sigitems
    act(v => p_.partialops(v.sl(1), v[List[((List[StringAndLocation], Any, Int), StringAndLocation)]](2))),
    // [754] sigsec = T_PARTIAL_PREDICATES sigitems
    act(v => p_.partialops(v.sl(1), v[List[((List[StringAndLocation], Any, Int), StringAndLocation)]](2))),
    // [755] sigdecl = names T_DOPPELPUNKT prodtype T_IMPL type optprio T_WITH expr
    act(v => (v[List[StringAndLocation]](1), ((v[List[PreType]](3), v[PreType](5)), v[PreExpr](8)), v[Int](6))),
    // [756] sigdecl = names T_DOPPELPUNKT prodtype optprio T_WITH expr
    act(v => (v[List[StringAndLocation]](1), ((v[List[PreType]](3), null), v[PreExpr](6)), v[Int](4))),
    // [757] goal_other = T_PARSER_ABBREVIATIONS abbrevs
    act(v => v[List[(Symbol, Expr)]](2)),
    // [758] abbrevs = abbrev
    act(v => List(v[(Symbol, Expr)](1))),
    // [759] abbrevs = abbrevs abbrev
    act(v => v[List[(Symbol, Expr)]](1) :+ v[(Symbol, Expr)](2)),
    // [760] abbrev = name T_DOPPELPUNKT expr T_STRICHPUNKT
    act(v => (p.sym(v.sl(1)), p_.topexpr(v[PreExpr](3)).resexpr.asInstanceOf[Expr])),
    // [761] goal_specification_file = gendatahead datasortdefs datavars datasizes dataorders optcomment T_END_GENERIC_DATA_SPECIFICATION
    act(v => p_.dataspec(v[(Option[SpecAndLocation], List[SpecAndLocation])](1), v[List[PreDatasortdef]](2), v[List[PreSigVar]](3),
      v[List[PreSigOp]](4), v[List[PreSigOp]](5), v.sl(6), v.sl(7))),
    // [762] gendatahead = T_GENERIC_DATA_SPECIFICATION T_PARAMETER name
    act(v => p_.dataspecs(Some(p_.spec(v.sl(3))), Nil, v.sl(1))),
    // [763] gendatahead = T_GENERIC_DATA_SPECIFICATION T_PARAMETER name T_USING specnames
    act(v => p_.dataspecs(Some(p_.spec(v.sl(3))), v[List[SpecAndLocation]](5), v.sl(1))),
    // [764] atom = T_NUMCHAR
    act(v => p.mk_numchar(v.sl(1))),
    // [765] atom = T_NUMINT
    act(v => p.mk_numint(BigInt(v.sl(1).str), v.loc(1))),
    // [766] atom = atom T_ECKIG_AUF exprs T_ECKIG_ZU
    act(v => p.make_patap(p_.op(v.sl(4), 2), v[PreExpr](1) :: v[List[PreExpr]](3))),
    // [767] sigdecl = T_ECKIG_ZU T_DOPPELPUNKT prodtype T_IMPL type optprio
    act(v => (List(v.sl(1)), Some((v[List[PreType]](3), v[PreType](5))), v[Int](6))),
    // [768] goal_specification_file = cxdata cxbody optcomment T_END_DATA_SPECIFICATION
    act(v => p_.complexspec(v[(kiv.spec.Spec, List[SpecAndLocation])](1), v[p_.Cxbody](2), v.sl(3), v.sl(4))),
    // [769] cxdata = datahead datasortdefs datavars
    act(v => p_.complexdata(v[(Option[SpecAndLocation], List[SpecAndLocation])](1), v[List[PreDatasortdef]](2), v[List[PreSigVar]](3))),
    // [770] cxbody = cxsigsec sigsecs axiomsec declsec assertsec theoremsec
    act(v => (v[List[PreSigEntry]](1) ::: v[List[PreSigEntry]](2), v[List[PreTheorem]](3), v[List[PreAnydeclaration]](4),
      v[List[PreLabAssertion]](5), v[List[PreTheorem]](6))),
    // [771] cxbody = T_AXIOMS theorems declsec assertsec theoremsec
    act(v => (List[PreSigEntry](), v[List[PreTheorem]](2), v[List[PreAnydeclaration]](3), v[List[PreLabAssertion]](4), v[List[PreTheorem]](5))),
    // [772] cxbody = T_DECLARATIONS declitems assertsec theoremsec
    act(v => { p_.keyword(v.sl(1))
               (List[PreSigEntry](), List[PreTheorem](), v[List[PreAnydeclaration]](2), v[List[PreLabAssertion]](3), v[List[PreTheorem]](4)) }),
    // [773] cxbody = T_THEOREMS theorems
    act(v => (List[PreSigEntry](), List[PreTheorem](), List[PreAnydeclaration](), List[PreLabAssertion](), v[List[PreTheorem]](2))),
    // [774] cxsigsec = T_SORTS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [775] cxsigsec = T_CONSTANTS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [776] cxsigsec = T_FUNCTIONS sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [777] cxsigsec = T_PREDICATES sigitems
    act(v => p_.install(v.sl(1), v[List[Sigitem]](2))),
    // [778] cxsigsec = T_PROCEDURES procitems
    act(v => p_.installprocs(v.sl(1), v[List[PreSigProc]](2))),
    // [779] cxsigsec = T_INDUCTION sigitems
    act(v => p_.gens(v.sl(1), v[List[((List[StringAndLocation], Any, Int), StringAndLocation)]](2))),
    // [780] cxsigsec = T_PARTIAL_FUNCTIONS sigitems
    act(v => p_.partialops(v.sl(1), v[List[((List[StringAndLocation], Any, Int), StringAndLocation)]](2))),
    // [781] cxsigsec = T_PARTIAL_PREDICATES sigitems
    act(v => p_.partialops(v.sl(1), v[List[((List[StringAndLocation], Any, Int), StringAndLocation)]](2))),
    // [782] datahead = T_DATA_SPECIFICATION T_PARAMETER name T_KOMMA specnames
    act(v => p_.unionspecs(p_.spec(v.sl(3)) :: v[List[SpecAndLocation]](5), Nil, v.sl(1))),
    // [783] datahead = T_DATA_SPECIFICATION T_PARAMETER name T_KOMMA specnames T_USING specnames
    act(v => p_.unionspecs(p_.spec(v.sl(3)) :: v[List[SpecAndLocation]](5), v[List[SpecAndLocation]](7), v.sl(1))),
    // [784] map = T_XOV_SYM T_IMPL name
    act(v => p_.genren(v.sl(1), v.sl(3))),
    // [785] map = T_NON_XOV_SYM T_IMPL name
    act(v => p_.genren(v.sl(1), v.sl(3))),
    // [786] atom = T_LCEIL exprs T_RCEILOUTFCT
    act(v => p.make_patap(p_.op(v.sl(3), 0), v[List[PreExpr]](2))),
    // [787] atom = T_LFLOOR exprs T_RFLOOROUTFCT
    act(v => p.make_patap(p_.op(v.sl(3), 0), v[List[PreExpr]](2))),
    // [788] atom = T_LSEM exprs T_RSEMOUTFCT
    act(v => p.make_patap(p_.op(v.sl(3), 0), v[List[PreExpr]](2))),
    // [789] atom = T_LQUINE exprs T_RQUINEOUTFCT
    act(v => p.make_patap(p_.op(v.sl(3), 0), v[List[PreExpr]](2))),
    // [790] expr = T_LCEIL exprs T_RCEILOUTPREFCT expr @P_PREFIX
    act(v => p.make_patap(p_.op(v.sl(3), -1), v[List[PreExpr]](2) :+ v[PreExpr](4))),
    // [791] expr = T_LFLOOR exprs T_RFLOOROUTPREFCT expr @P_PREFIX
    act(v => p.make_patap(p_.op(v.sl(3), -1), v[List[PreExpr]](2) :+ v[PreExpr](4))),
    // [792] expr = T_LSEM exprs T_RSEMOUTPREFCT expr @P_PREFIX
    act(v => p.make_patap(p_.op(v.sl(3), -1), v[List[PreExpr]](2) :+ v[PreExpr](4))),
    // [793] expr = T_LQUINE exprs T_RQUINEOUTPREFCT expr @P_PREFIX
    act(v => p.make_patap(p_.op(v.sl(3), -1), v[List[PreExpr]](2) :+ v[PreExpr](4))),
    // [794] expr = expr T_LCEIL exprs T_RCEILOUTINFCT expr @P_PREFIX
    act(v => p.make_patap(p_.op(v.sl(4), 1), v[PreExpr](1) :: (v[List[PreExpr]](3) :+ v[PreExpr](5)))),
    // [795] expr = expr T_LFLOOR exprs T_RFLOOROUTINFCT expr @P_PREFIX
    act(v => p.make_patap(p_.op(v.sl(4), 1), v[PreExpr](1) :: (v[List[PreExpr]](3) :+ v[PreExpr](5)))),
    // [796] expr = expr T_LSEM exprs T_RSEMOUTINFCT expr @P_PREFIX
    act(v => p.make_patap(p_.op(v.sl(4), 1), v[PreExpr](1) :: (v[List[PreExpr]](3) :+ v[PreExpr](5)))),
    // [797] expr = expr T_LQUINE exprs T_RQUINEOUTINFCT expr @P_PREFIX
    act(v => p.make_patap(p_.op(v.sl(4), 1), v[PreExpr](1) :: (v[List[PreExpr]](3) :+ v[PreExpr](5)))),
    // [798] expr = expr T_LCEIL exprs T_RCEILOUTPOSTFCT
    act(v => p.make_patap(p_.op(v.sl(4), 2), v[PreExpr](1) :: v[List[PreExpr]](3))),
    // [799] expr = expr T_LFLOOR exprs T_RFLOOROUTPOSTFCT
    act(v => p.make_patap(p_.op(v.sl(4), 2), v[PreExpr](1) :: v[List[PreExpr]](3))),
    // [800] expr = expr T_LSEM exprs T_RSEMOUTPOSTFCT
    act(v => p.make_patap(p_.op(v.sl(4), 2), v[PreExpr](1) :: v[List[PreExpr]](3))),
    // [801] expr = expr T_LQUINE exprs T_RQUINEOUTPOSTFCT
    act(v => p.make_patap(p_.op(v.sl(4), 2), v[PreExpr](1) :: v[List[PreExpr]](3))),
    // [802] sigdecl = outclose T_DOPPELPUNKT prodtype T_IMPL type optprio
    act(v => (List(v.sl(1)), Some((v[List[PreType]](3), v[PreType](5))), v[Int](6))),
    // [803] outclose = T_RCEILSYM
    act(v => v.sl(1)),
    // [804] outclose = T_RCEILOUTFCT
    act(v => v.sl(1)),
    // [805] outclose = T_RCEILOUTPREFCT
    act(v => v.sl(1)),
    // [806] outclose = T_RCEILOUTINFCT
    act(v => v.sl(1)),
    // [807] outclose = T_RCEILOUTPOSTFCT
    act(v => v.sl(1)),
    // [808] outclose = T_RFLOORSYM
    act(v => v.sl(1)),
    // [809] outclose = T_RFLOOROUTFCT
    act(v => v.sl(1)),
    // [810] outclose = T_RFLOOROUTPREFCT
    act(v => v.sl(1)),
    // [811] outclose = T_RFLOOROUTINFCT
    act(v => v.sl(1)),
    // [812] outclose = T_RFLOOROUTPOSTFCT
    act(v => v.sl(1)),
    // [813] outclose = T_RSEMSYM
    act(v => v.sl(1)),
    // [814] outclose = T_RSEMOUTFCT
    act(v => v.sl(1)),
    // [815] outclose = T_RSEMOUTPREFCT
    act(v => v.sl(1)),
    // [816] outclose = T_RSEMOUTINFCT
    act(v => v.sl(1)),
    // [817] outclose = T_RSEMOUTPOSTFCT
    act(v => v.sl(1)),
    // [818] outclose = T_RQUINESYM
    act(v => v.sl(1)),
    // [819] outclose = T_RQUINEOUTFCT
    act(v => v.sl(1)),
    // [820] outclose = T_RQUINEOUTPREFCT
    act(v => v.sl(1)),
    // [821] outclose = T_RQUINEOUTINFCT
    act(v => v.sl(1)),
    // [822] outclose = T_RQUINEOUTPOSTFCT
    act(v => v.sl(1)),
    // ---- end of the specification syntax
    // ---- names the tools write
    // [823] name = T_PRIMEDXOV
    act(v => v.sl(1)),
    // [824] name = T_PRIMED_XOV_SYM
    act(v => v.sl(1)),
    // [825] datasorthead = name T_KLAMMER_AUF types T_KLAMMER_ZU T_GLEICH
    act(v => p_.datasorthead(v.sl(1), v[List[PreType]](3))),
    // [826] goal_exprlist = T_ECKIG_AUF exprs T_ECKIG_ZU
    act(v => p.tinfertoplist(v[List[PreExpr]](2))),
    // [827] goal_exprlist = T_ECKIG_AUF prog T_ECKIG_ZU
    act(v => p.tinfertoplist(v[PreProg](2) match {
      case PreParasg1(asgs) if asgs.forall { case PreAsg(_, _: PreExpr) => true; case _ => false } =>
        val named = asgs.map { case PreAsg(x, t) => (x, t.asInstanceOf[PreExpr]) }
        // with the variables known, each name must be one of them and the terms follow their order
        def varof(x: PreExpr): Option[kiv.expr.Xov] =
          x match { case y: PreAnyXov => p.expr_vars.find(_.xovsym == y.xovsym) case _ => None }
        for ((x, _) <- named if p.expr_vars.nonEmpty && varof(x).isEmpty)
          throw Parsererror(kiv.printer.Prettyprint.lformat("Expected one of the variables ~{~A~^, ~} before :=",
                                                          p.expr_vars), x.location)
        if (p.expr_vars.isEmpty) named.map(_._2)
        else p.expr_vars.flatMap(y => named.find(xt => varof(xt._1).contains(y)).map(_._2))
      case _ => throw Parsererror(List("Syntax error: expected terms or assignments x := t"), v.loc(1))
    })),
    // [828] expr = expr T_NOTGLEICH expr
    act(v => p.make_patap(p_.op(StringAndLocation("not", v.loc(2)), -1),
      List(p.mk_infixap(v[PreExpr](1), p.mk_op(StringAndLocation("=", v.loc(2))), v[PreExpr](3)))))
    // ---- end of the names the tools write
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
        case _: IntAndLocation => "\"" + lexer.yytext() + "\""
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
