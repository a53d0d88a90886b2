/*
 * Turns specification objects into Prepobj layout trees for the pretty printer. The kinds covered
 * are basic, data, generic, renamed, actualized and instantiated specifications, ASM, data ASM and
 * automaton specifications, and modules. Each prep_ method takes its container and position and
 * passes its layout through prep_specification, which prints only the name when the container is
 * itself a Spec and otherwise the head, the sections, any comment and the end line. Sections are
 * built by section and terminated: each item is ended by a semicolon, and a trailing ";; " comment
 * that commented() attached to an item is moved behind that semicolon. Children are printed
 * through sub and sublist with their part index, or index path, within the object.
 */
package kiv.printer

import kiv.dataasm.{AtomicReduction, ProcedureReduction, ReadReduction, Reduction}
import kiv.dataasm.reductions.BuildExtendedAtoms
import kiv.expr.{Expr, Op, Type, Xov}
import kiv.prog.Proc
import kiv.signature.{Csignature, GlobalSig}
import kiv.spec._
import Prepobj._
import Prepenv._

/**
 * The rules for specifications and their parts. A specification inside another one (a used or
 * parameter specification) prints as its name; at the top it prints with its sections:
 *   keyword used specifications with
 *     sorts ...; constants ...; functions ...; predicates ...; procedures ...; variables ...;
 *     induction ...; axioms name: sequent; ...; declarations ...
 *   end keyword
 */
trait SpecPrepenv {
  // The self type lets this trait be mixed only into a Prepenv, so calls such as apply in
  // prep_procorprogmapping go to that environment.
  this: Prepenv =>

  /** A section: the keyword, then its items (each ended by a semicolon) indented on new lines. */
  def section(keyword: String, items: List[Prepobj]): List[Prepobj] =
    // An empty list yields Nil, so no keyword line is printed at all; for example, a signature
    // without predicates has no "predicates" line.
    if (items.isEmpty) Nil
    else List(newline, cblk(2, Pstring(keyword), newline, terminated(items)))

  /** po without the comment that comment() puts at its end, and that comment. */
  private def splitcomment(po: Prepobj): (Prepobj, List[Prepobj]) = po match {
    // A context around a commented item is looked through: the comment is taken from its body and
    // the context is rebuilt around what remains, so the comment ends up outside the context.
    case Pcontext(path, body) => val (b, c) = splitcomment(body); (Pcontext(path, b), c)
    // An item counts as commented only if it is a block of at least two parts whose last part is a
    // string starting with ";; ". Those last two parts are dropped, and the comment comes back as
    // a single space followed by that string.
    case Pblock(ind, cons, parts) if parts.lengthCompare(2) >= 0 && (parts.last match {
      case Pstring(str) => str.startsWith(";; ")
      case _ => false }) => (Pblock(ind, cons, parts.dropRight(2)), List(Pstring(" "), parts.last))
    // Any other shape, for example an item not built with commented(), has no comment to move.
    case _ => (po, Nil)
  }

  /**
   * The items each ended by a semicolon, before its comment (a comment reaches to the end of its
   * line, so a new line follows it).
   */
  def terminated(items: List[Prepobj]): Prepobj = {
    // Each item becomes a pair: its body without the comment, and the comment parts, which may be
    // Nil.
    val parts = items.map(splitcomment)
    // Items after the first are preceded by a break if the previous item had no comment, and by a
    // forced newline otherwise. For items a, b with ";; x", and c, the result is "a;" break "b; ;;
    // x" newline "c;".
    Pblock(0, true, parts.zipWithIndex.flatMap { case ((body, cmt), i) =>
      (if (i == 0) Nil else List(if (parts(i - 1)._2.isEmpty) brk else newline)) ::: (body :: Pstring(";") :: cmt) })
  }

  /**
   * The comment parts are appended after po in one block. splitcomment later finds them by their
   * ";; " prefix when the item is placed in a section.
   */
  def commented(po: Prepobj, comment0: String): Prepobj = blk(0, (po :: comment(comment0)): _*)

  /** The specifications of specs (part i of obj) by their names. */
  def specnames(obj: Any, i: Int, specs: List[Any]): Prepobj = sublist(obj, i, 0, specs, ",")

  /** A whole specification: head line(s), sections, end line; only the name inside another specification. */
  def prep_specification(container: Any, spec: Spec, head: List[Prepobj], sections: List[Prepobj], endkeyword: String): Prepobj =
    // Inside another specification, as a used or parameter specification, only the name is
    // printed, and the sections are not used.
    if (container.isInstanceOf[Spec]) Pstring(spec.specname)
    else {
      // Any Throwable from reading the comment is treated as an empty comment, so printing goes
      // on.
      val comment0 = try spec.speccomment catch { case _: Throwable => "" }
      // A null or empty comment prints nothing; otherwise ";; comment" appears on its own line
      // just before the end line.
      val commentpo = if (comment0 == null || comment0.isEmpty) Nil else List(newline, Pstring(";; " + comment0))
      // The head parts share one block with indent 2. Each section list already begins with its
      // own newline, so nothing is inserted between the sections.
      Pblock(0, true, blk(2, head: _*) :: sections ::: commentpo ::: List(newline, Pstring("end " + endkeyword)))
    }

  // ------------------------------------------------------------------------------------------
  // signatures, generation clauses, theorems
  // ------------------------------------------------------------------------------------------

  def typed(obj: Any, sym: Any, ty: Type): Prepobj = blk(2, prep(obj, atomprio, sym), Pstring(" :"), brk, prep(obj, 0, ty))

  /**
   * Priority 0 prints nothing and 16 prints " method". For a one-argument function, 1 means
   * postfix and -1 means prefix. Any other positive value means right and any other negative value
   * means left. For example, -9 on a binary function gives " prio 9 left", while 1 on a binary
   * function gives " prio 1 right", because postfix requires exactly one argument type.
   */
  def prioinfo(op: Op): String =
    if (op.prioint == 0) ""
    else if (op.prioint == 16) " method"
    else if (op.typ.funtypep && op.typ.typelist.length == 1 && op.prioint == 1) " postfix"
    else if (op.typ.funtypep && op.typ.typelist.length == 1 && op.prioint == -1) " prefix"
    else if (op.prioint > 0) " prio " + op.prioint + " right"
    else " prio " + (-op.prioint) + " left"

  /** An operation of the signature: name : type with its priority, its domain if it is partial, and its comment. */
  def sigop(obj: Any, op: Op, comment0: String): Prepobj = {
    val ty = op.typ
    val typo =
      // Predicates, meaning function types whose result is bool, print only their argument types,
      // joined by " ×" at priority 1. So p: nat × nat → bool prints as "p : nat × nat". Every
      // other operation prints its whole type at priority 0.
      if (ty.funtypep && ty.typ == GlobalSig.bool_type) sepby(" ×", ty.typelist.map(t => prep(obj, 1, t)))
      else prep(obj, 0, ty)
    // A partial operation's domain follows as " with" domain; without an optdomain the list is
    // empty.
    val domain = op.optdomain.toList.flatMap(d => List(Pstring(" with"), brk, prep(obj, 0, d)))
    commented(blk(2, (Pstring(op.opsym.name) :: Pstring(" :") :: brk :: typo :: Pstring(prioinfo(op)) :: domain): _*), comment0)
  }

  /**
   * A procedure of the signature: name, then its parameter types (value; reference; output
   * parameters, trailing empty groups left out) and its result type unless it is unit.
   */
  def sigproc(obj: Any, p: Proc): Prepobj = {
    val pt = p.proctype
    val groups = List(pt.mvalueparams, pt.mvarparams, pt.moutparams)
    // n is one past the last non-empty parameter group, and at least 1. With only value
    // parameters, n = 1 and one group prints. With only output parameters, n = 3 and the two empty
    // groups before it print as empty slots. With no parameters, n = 1 gives "()".
    val n = math.max(groups.lastIndexWhere(_.nonEmpty) + 1, 1)
    val params = groups.take(n).map(g => sepby(",", g.map(t => prep(obj, 1, t))))
    // A unit result type is left out, and " nondeterministic" is added when the procedure is not
    // marked deterministic.
    val result = (if (pt.resulttype == GlobalSig.unit_type) Nil else List(Pstring(" :"), brk, prep(obj, 0, pt.resulttype))) :::
      (if (p.determp) Nil else List(Pstring(" nondeterministic")))
    // The groups are separated by ";" and a break inside the parentheses, which open a block of
    // indent 1.
    blk(2, (Pstring(p.procsym.name) :: Pstring(" ") :: blk(1, (Pstring("(") :: params.zipWithIndex.flatMap { case (g, i) =>
      if (i > 0) List(Pstring(";"), brk, g) else List(g) } ::: List(Pstring(")"))): _*) :: result): _*)
  }

  def prep_csignature(obj: Any, csig: Csignature): List[Prepobj] = {
    val ops = csig.opcommentlist
    // Operations without a function type are constants. Function operations with a bool result
    // become predicates, and the remaining ones become functions; partial functions come
    // separately from popcommentlist.
    val (consts, fcts) = ops.partition(oc => !oc._1.typ.funtypep)
    val (prds, fcts1) = fcts.partition(oc => oc._1.typ.typ == GlobalSig.bool_type)
    // The section order is fixed: sorts, constants, functions, predicates, partial functions,
    // procedures, variables. Empty kinds print no section.
    section("sorts", csig.sortcommentlist.map { case (so, c) => commented(prep(obj, 0, so), c) }) :::
      section("constants", consts.map { case (op, c) => sigop(obj, op, c) }) :::
      section("functions", fcts1.map { case (op, c) => sigop(obj, op, c) }) :::
      section("predicates", prds.map { case (op, c) => sigop(obj, op, c) }) :::
      section("partial functions", csig.popcommentlist.map { case (op, c) => sigop(obj, op, c) }) :::
      section("procedures", csig.proccommentlist.map { case (p, c) => commented(sigproc(obj, p), c) }) :::
      section("variables", csig.varcommentlist.map { case (x, c) => commented(typed(obj, x, x.typ), c) })
  }

  def prep_variables(obj: Any, vars: List[(Xov, String)]): List[Prepobj] =
    // Each variable is printed as name : type with its comment; used for both data and rule
    // specifications.
    section("variables", vars.map { case (x, c) => commented(typed(obj, x, x.typ), c) })

  def prep_theorem(container: Any, pos: Int, t: Theorem): Prepobj = {
    // Uses are appended after a semicolon and a break as "used for: a, b". With no uses nothing is
    // added.
    val usedfor = if (t.theoremusedfors.isEmpty) Nil else List(Pstring(";"), brk, Pstring("used for: " + t.theoremusedfors.mkString(", ")))
    // The sequent is printed as part 1 of the theorem itself, and the theorem's comment goes
    // behind the semicolon that section adds.
    commented(blk(2, (Pstring(t.theoremname + ":") :: brk :: sub(t, 1, 0, t.theoremseq) :: usedfor): _*), t.theoremcomment)
  }

  /**
   * Each item is printed at priority 0 under the keyword, such as axioms, theorems or rules; an
   * empty list prints no section.
   */
  def theorems(obj: Any, keyword: String, ths: List[Any]): List[Prepobj] = section(keyword, ths.map(th => prep(obj, 0, th)))

  def prep_gen(container: Any, pos: Int, g: Gen): Prepobj =
    // The sorts come from part 0, and "freely generated by" is chosen when freep holds. The
    // constants are listed first, then the functions, all separated by commas.
    blk(2, sublist(g, 0, 0, g.gensortlist, ","), Pstring(if (g.freep) " freely generated by" else " generated by"), brk,
      sepby(",", (g.genconstlist ::: g.genfctlist).map(op => prep(g, 0, op))))

  def prep_selector(container: Any, pos: Int, s: Selector): Prepobj =
    // A selector's result type is printed: the range of a function type, or the type itself when
    // the selector is not a function.
    commented(blk(2, sub(s, 0, atomprio, s.selectorfct), Pstring(" :"), brk,
      prep(s, 0, if (s.selectorfct.typ.funtypep) s.selectorfct.typ.typ else s.selectorfct.typ)), s.selectorcomment)

  def prep_constructordef(container: Any, pos: Int, c: Constructordef): Prepobj = {
    // Parentheses with the selectors, separated by ";", appear only when there are selectors. A
    // constructor predicate, when present, follows as " with op".
    val sels = if (c.selectorlist.isEmpty) Nil else List(Pstring("("), sublist(c, 1, 0, c.selectorlist, ";"), Pstring(")"))
    val prd = c.optconstructorprd.map { case (op, _) => List(Pstring(" with "), prep(c, 0, op)) }.getOrElse(Nil)
    commented(blk(2, (sub(c, 0, atomprio, c.constructorop) :: sels ::: prd): _*), c.constructorcomment)
  }

  def prep_datasortdef(container: Any, pos: Int, d: Datasortdef): Prepobj =
    // The constructors are separated by " |" and printed as part 1 of the definition.
    commented(blk(2, sub(d, 0, 0, d.polysort), Pstring(" ="), brk, sepby(" |", d.constructordeflist.map(c => prep(d, 1, c)))),
      d.datasortcomment)

  def prep_linpoint(container: Any, pos: Int, l: LinPoint): Prepobj = {
    // "with (params)" appears only for non-empty nondeterministic parameters, and "readonly" only
    // when the flag is set.
    val params = if (l.nondetparams.isEmpty) Nil else List(brk, Pstring("with ("), sublist(l, 2, 0, l.nondetparams, ","), Pstring(")"))
    blk(2, (Pstring(l.label + ":") :: brk :: sub(l, 1, 0, l.test) :: params ::: (if (l.readonly) List(brk, Pstring("readonly")) else Nil)): _*)
  }

  /**
   * Three kinds of mapping print "concrete implements abstract". The one with linearization points
   * lists them as part 2, and a program mapping prints its program in braces. Any other kind goes
   * back to apply.
   */
  def prep_procorprogmapping(container: Any, pos: Int, m: ProcOrProgMapping): Prepobj = m match {
    case ProcMapping(c, a) => blk(2, sub(m, 0, 0, c), Pstring(" implements"), brk, sub(m, 1, 0, a))
    case ProcMappingWithLPs(c, a, lps) =>
      blk(2, sub(m, 0, 0, c), Pstring(" implements"), brk, sub(m, 1, 0, a), brk, Pstring("linearization points "), sublist(m, 2, 0, lps, ","))
    case ProgMapping(c, p) => blk(2, sub(m, 0, 0, c), Pstring(" implements"), brk, braces(subprog(m, 1, 0, p)))
    case _ => apply(pos, m)
  }

  // ------------------------------------------------------------------------------------------
  // properties (contracts)
  // ------------------------------------------------------------------------------------------

  def prep_property(obj: Any, kind: String, name: String, parts: List[(String, Int, Any)]): Prepobj =
    // The first line is kind and name; each (keyword, part, expression) triple then starts a new
    // line with its expression as that part of obj. tlproperty passes an empty keyword, so its
    // line begins with the break.
    cblk(2, (Pstring(kind + " " + name) :: parts.flatMap { case (kw, i, e) => List(newline, blk(2, Pstring(kw), brk, sub(obj, i, 0, e))) }): _*)

  def prep_partialcontract(container: Any, pos: Int, p: Partialcontract): Prepobj =
    prep_property(p, "partial contract", p.name, List(("pre", 1, p.precond), ("post", 2, p.postcond)))

  def prep_totalcontract(container: Any, pos: Int, p: Totalcontract): Prepobj =
    prep_property(p, "total contract", p.name, List(("pre", 1, p.precond), ("post", 2, p.postcond)))

  def prep_totalwfcontract(container: Any, pos: Int, p: Totalwfcontract): Prepobj =
    // The well-founded and structural variants share the "total contract" keyword and differ only
    // in their third clause, "wf" or "struct".
    prep_property(p, "total contract", p.name, List(("pre", 1, p.precond), ("post", 2, p.postcond), ("wf", 3, p.wfbound)))

  def prep_totalstructcontract(container: Any, pos: Int, p: Totalstructcontract): Prepobj =
    prep_property(p, "total contract", p.name, List(("pre", 1, p.precond), ("post", 2, p.postcond), ("struct", 3, p.structbound)))

  def prep_partialrgicontract(container: Any, pos: Int, p: Partialrgicontract): Prepobj =
    // The part numbers follow the printed order: pre 1, rely 2, guarantee 3, invariant 4, post 5.
    prep_property(p, "partial rgi contract", p.name,
      List(("pre", 1, p.precond), ("rely", 2, p.rely), ("guarantee", 3, p.guar), ("invariant", 4, p.inv), ("post", 5, p.postcond)))

  def prep_totalrgicontract(container: Any, pos: Int, p: Totalrgicontract): Prepobj =
    prep_property(p, "total rgi contract", p.name,
      List(("pre", 1, p.precond), ("rely", 2, p.rely), ("guarantee", 3, p.guar), ("invariant", 4, p.inv), ("post", 5, p.postcond)))

  def prep_tlproperty(container: Any, pos: Int, p: Tlproperty): Prepobj = prep_property(p, "property", p.name, List(("", 1, p.tlprop)))

  // ------------------------------------------------------------------------------------------
  // mappings and renamings
  // ------------------------------------------------------------------------------------------

  def mapped(obj: Any, from: Prepobj, arrow: String, to: Prepobj, comment0: String): Prepobj =
    // Prints "from arrow", a break, then the target, with the comment appended so that terminated
    // can move it behind the semicolon.
    commented(blk(2, from, Pstring(" " + arrow), brk, to), comment0)

  def prep_sortmap(container: Any, pos: Int, m: Sortmap): Prepobj = {
    // A restriction that is null or the true operation is left out, and so is the identity
    // predicate; otherwise they appear as parts 2 and 3.
    val restr = if (m.restrexpr == null || m.restrexpr == GlobalSig.true_op) Nil else List(brk, Pstring("restricted by "), sub(m, 2, 0, m.restrexpr))
    val eq = if (m.eqexpr == null || m.eqexpr == GlobalSig.true_op) Nil else List(brk, Pstring("identified by "), sub(m, 3, 0, m.eqexpr))
    // The target types are part 1, joined by " ×"; for example, a sort mapped to a pair prints as
    // "s → nat × nat".
    commented(blk(2, (sub(m, 0, 0, m.polysort) :: Pstring(" →") :: brk :: sublist(m, 1, 0, m.maptypelist, " ×") :: restr ::: eq): _*), m.mapcomment)
  }

  /**
   * Each target is an expression or a procedure, depending on isexprp, and all of them are printed
   * as part 1, separated by commas.
   */
  def prep_opmap(container: Any, pos: Int, m: Opmap): Prepobj = mapped(m, sub(m, 0, atomprio, m.op), "→",
    sublist(m, 1, 0, m.mapexprorproclist.map(e => if (e.isexprp) e.expr else e.proc), ","), m.mapcomment)

  def prep_procmap(container: Any, pos: Int, m: Procmap): Prepobj = mapped(m, sub(m, 0, 0, m.proc), "→", sub(m, 1, 0, m.mapproc), m.mapcomment)

  def prep_varmap(container: Any, pos: Int, m: Varmap): Prepobj = mapped(m, sub(m, 0, 0, m.vari), "→", sublist(m, 1, 0, m.mapvarlist, ","), m.mapcomment)

  def prep_sortren(container: Any, pos: Int, r: Sortren): Prepobj = mapped(r, sub(r, 0, 0, r.polysort), "→", sub(r, 1, 0, r.rentype), r.rencomment)

  /** An operation renaming, with the priority of the new operation where it differs. */
  def prep_opren(container: Any, pos: Int, r: Opren): Prepobj = {
    // A priority is printed only when the new symbol is an Op whose priority differs from the old
    // one.
    val prio = r.renop match {
      // The new priority 0 is written out as " prio 0", because prioinfo gives the empty string
      // for 0.
      case op: Op if op.prioint != r.op.prioint => Pstring(if (op.prioint == 0) " prio 0" else prioinfo(op))
      // A new symbol that is not an Op, or one with the same priority, adds nothing.
      case _ => empty
    }
    mapped(r, sub(r, 0, atomprio, r.op), "→", seq(sub(r, 1, atomprio, r.renop), prio), r.rencomment)
  }

  def prep_extopren(container: Any, pos: Int, r: Extopren): Prepobj = mapped(r, sub(r, 0, atomprio, r.op), "→", sublist(r, 1, atomprio, r.renoplist, ","), r.rencomment)

  def prep_procren(container: Any, pos: Int, r: Procren): Prepobj = mapped(r, sub(r, 0, 0, r.proc), "→", sub(r, 1, 0, r.renproc), r.rencomment)

  def prep_varren(container: Any, pos: Int, r: Varren): Prepobj = mapped(r, sub(r, 0, 0, r.vari), "→", sub(r, 1, 0, r.renvar), r.rencomment)

  def prep_extvarren(container: Any, pos: Int, r: Extvarren): Prepobj = mapped(r, sub(r, 0, 0, r.vari), "→", sublist(r, 1, 0, r.renvarlist, ","), r.rencomment)

  /** The maps and the renamings of m; extsymmaplist and the renamings that keep a symbol's name are derived from them. */
  def prep_mapping(container: Any, pos: Int, m: Mapping): Prepobj = {
    // Maps get paths List(0, i) and renamings get List(1, i). Identity renamings are skipped, but
    // the others keep their index in the full list, so the paths still point to the right element.
    val parts = m.symmaplist.zipWithIndex.map { case (x, i) => sub(m, List(0, i), 0, x) } :::
      m.symrenlist.zipWithIndex.filterNot(_._1.isIdren).map { case (x, i) => sub(m, List(1, i), 0, x) }
    sepby(";", parts, true)
  }

  // ------------------------------------------------------------------------------------------
  // the specifications
  // ------------------------------------------------------------------------------------------

  /** The sections of a specification built from a signature, generation clauses, axioms and declarations. */
  def specbody(obj: Any, csig: Csignature, cgens: List[Any], axioms: List[Any], decls: List[Any]): List[Prepobj] =
    // Fixed order: the signature sections, then induction (generation clauses), then axioms, then
    // declarations.
    prep_csignature(obj, csig) ::: section("induction", cgens.map(g => prep(obj, 0, g))) :::
      theorems(obj, "axioms", axioms) ::: section("declarations", decls.map(d => prep(obj, 0, d)))

  /** An enrichment of no specifications is a specification of its own (specification ... end specification). */
  def prep_enrichedspec(container: Any, pos: Int, s: EnrichedSpec4): Prepobj =
    // The head and the end keyword are chosen by the same test, so "specification" always pairs
    // with "end specification" and "enrich" with "end enrich".
    prep_specification(container, s,
      if (s.speclist.isEmpty) List(Pstring("specification")) else List(Pstring("enrich "), specnames(s, 1, s.speclist), Pstring(" with")),
      specbody(s, s.csignature, s.cgenlist, s.axiomlist, s.rawdecllist) ::: theorems(s, "theorems", s.theoremlist),
      if (s.speclist.isEmpty) "specification" else "enrich")

  def prep_complexspec(container: Any, pos: Int, s: ComplexSpec4): Prepobj = {
    // The parameter specifications are part 1. The used specifications, part 3, are the first
    // components of extintusedspeclist.
    val params = if (s.parameterspeclist.isEmpty) Nil else List(Pstring("parameter "), specnames(s, 1, s.parameterspeclist), brk)
    val used = s.extintusedspeclist.map(_._1)
    val usedpo = if (used.isEmpty) Nil else List(Pstring("using "), specnames(s, 3, used), brk)
    // The data sort definitions go in a section with an empty keyword, so they come on indented
    // lines after an empty keyword string.
    prep_specification(container, s, Pstring("data specification") :: brk :: params ::: usedpo,
      section("", s.datasortdeflist.map(d => prep(s, 0, d))) ::: prep_variables(s, s.varcommentlist) :::
        specbody(s, s.csignature, s.cgenlist, s.axiomlist, s.rawdecllist) ::: theorems(s, "theorems", s.theoremlist), "data specification")
  }

  def prep_gendataspec(container: Any, pos: Int, s: GendataSpec5): Prepobj = {
    val usedpo = if (s.usedspeclist.isEmpty) Nil else List(Pstring("using "), specnames(s, 2, s.usedspeclist), brk)
    // The single parameter specification is part 1 and the used specifications are part 2; unlike
    // the other data specifications, no signature or axioms are printed.
    prep_specification(container, s, Pstring("data specification") :: brk :: Pstring("parameter ") :: sub(s, 1, 0, s.parameterspec) :: brk :: usedpo,
      section("", s.datasortdeflist.map(d => prep(s, 0, d))) ::: prep_variables(s, s.varcommentlist), "data specification")
  }

  def prep_basicspec(container: Any, pos: Int, s: BasicSpec3): Prepobj =
    prep_specification(container, s, List(Pstring("specification")),
      specbody(s, s.csignature, s.cgenlist, s.axiomlist, s.rawdecllist) ::: theorems(s, "theorems", s.theoremlist), "specification")

  def prep_basicdataspec(container: Any, pos: Int, s: BasicdataSpec4): Prepobj = {
    val usedpo = if (s.usedspeclist.isEmpty) Nil else List(Pstring("using "), specnames(s, 1, s.usedspeclist), brk)
    // This is the only data specification that also prints size functions and order predicates,
    // each as a signature operation with its comment.
    prep_specification(container, s, Pstring("data specification") :: brk :: usedpo,
      section("", s.datasortdeflist.map(d => prep(s, 0, d))) ::: prep_variables(s, s.varcommentlist) :::
        section("size functions", s.sizefctcommentlist.map { case (op, c) => sigop(s, op, c) }) :::
        section("order predicates", s.lessprdcommentlist.map { case (op, c) => sigop(s, op, c) }), "data specification")
  }

  def prep_genspec(container: Any, pos: Int, s: GenSpec4): Prepobj = {
    val usedpo = if (s.usedspeclist.isEmpty) Nil else List(brk, Pstring("using "), specnames(s, 2, s.usedspeclist))
    // No declarations are passed to specbody here, and the head ends with "target" after the
    // optional used specifications.
    prep_specification(container, s, Pstring("generic specification parameter ") :: sub(s, 1, 0, s.parameterspec) :: usedpo ::: List(brk, Pstring("target")),
      specbody(s, s.csignature, s.cgenlist, s.axiomlist, Nil) ::: theorems(s, "theorems", s.theoremlist), "generic specification")
  }

  /** The renamings of the morphism m (part i of obj), each ended by a semicolon. */
  def renamings(obj: Any, i: Int, m: Morphism): List[Prepobj] =
    // The two-space string indents the first renaming under the forced-break block.
    // Pcontext(List(i)) places the morphism at part i of obj, and each renaming at List(0, j)
    // within it.
    List(newline, Pblock(2, true, List(Pstring("  "),
      Pcontext(List(i), terminated(m.symrenlist.zipWithIndex.map { case (r, j) => sub(m, List(0, j), 0, r) })))))

  def prep_renamedspec(container: Any, pos: Int, s: RenamedSpec5): Prepobj =
    // The renamed specification is part 1 and the morphism is part 3, printed with its renamings
    // as the body.
    prep_specification(container, s, List(Pstring("rename "), sub(s, 1, 0, s.renspec), Pstring(" by morphism")),
      renamings(s, 3, s.morphism), "rename")

  def prep_actualizedspec(container: Any, pos: Int, s: ActualizedSpec5): Prepobj =
    // Only the renamings are printed as the body, with the morphism taken as part 4.
    prep_specification(container, s,
      List(Pstring("actualize "), sub(s, 1, 0, s.parameterizedspec), Pstring(" with "), specnames(s, 2, s.actualspeclist), Pstring(" by morphism")),
      renamings(s, 4, s.morphism), "actualize")

  def prep_instantiatedspec(container: Any, pos: Int, s: InstantiatedSpec5): Prepobj =
    // The parameter specifications, the parameterized one and the actual ones are parts 1, 2 and
    // 3. The mapping, part 5, forms the indented body.
    prep_specification(container, s,
      List(Pstring("instantiate "), specnames(s, 1, s.parameterspeclist), Pstring(" < "), sub(s, 2, 0, s.parameterizedspec),
        Pstring(" with "), specnames(s, 3, s.actualspeclist), Pstring(" by")),
      List(newline, Pblock(2, true, List(Pstring("  "), sub(s, 5, 0, s.mapping)))), "instantiate")

  def prep_rulespec(container: Any, pos: Int, s: RuleSpec5): Prepobj =
    // The rule operations are printed like signature operations, followed by variables and then
    // the rules under the "rules" keyword.
    prep_specification(container, s, List(Pstring("rule specification using "), specnames(s, 1, s.speclist)),
      section("rule operations", s.ruleopcommentlist.map { case (op, c) => sigop(s, op, c) }) ::: prep_variables(s, s.varcommentlist) :::
        theorems(s, "rules", s.rulelist), "rule specification")

  def prep_asmspec(container: Any, pos: Int, s: ASMSpec4): Prepobj =
    // The initial state, final state and ASM rule are each a one-item section. Their sections
    // therefore always appear, unlike the list-based ones, which disappear when empty.
    prep_specification(container, s, List(Pstring("asm specification "), sub(s, 1, 0, s.asmproc), Pstring(" using "), specnames(s, 2, s.speclist)),
      prep_csignature(s, s.csignature) ::: section("input variables", s.inputvarlist.map(x => prep(s, 0, x))) :::
        section("state variables", s.state.map(x => prep(s, 0, x))) :::
        section("initial state", List(prep(s, 0, s.initpred))) ::: section("final state", List(prep(s, 0, s.finalpred))) :::
        section("asm rule", List(prep(s, 0, s.asmruleproc))) ::: section("declarations", s.rawdecllist.map(d => prep(s, 0, d))), "asm specification")

  // ------------------------------------------------------------------------------------------
  // data ASMs and automata
  // ------------------------------------------------------------------------------------------

  /** A section of a single item: keyword item; */
  def clause(keyword: String, po: Prepobj): List[Prepobj] = section(keyword, List(po))

  /**
   * Prints each object at priority 0 as a child of obj, separated by commas.
   */
  def commas(obj: Any, objs: List[Any]): Prepobj = sepby(",", objs.map(o => prep(obj, 0, o)))

  /** The state sections: state variables, local state variables, ghost state variables, thread id. */
  def statesections(obj: Any, state: List[Xov], local: List[Xov], ghost: List[Xov], threadid: Option[Xov]): List[Prepobj] =
    // The thread id section appears only when one is given; the three variable sections are
    // omitted when empty.
    section("state variables", state.map(x => prep(obj, 0, x))) ::: section("local state variables", local.map(x => prep(obj, 0, x))) :::
      section("ghost state variables", ghost.map(x => prep(obj, 0, x))) ::: threadid.toList.flatMap(t => clause("thread id", prep(obj, 0, t)))

  /**
   * Known options map to fixed phrases, and ghost movers list their variables in parentheses; any
   * other option is printed through prep.
   */
  def dataasmoption(obj: Any, o: DataASMOption): Prepobj = o match {
    case DataASMOptions.CompleteState => Pstring("complete state")
    case DataASMOptions.GuaranteedTermination => Pstring("guaranteed termination")
    case DataASMOptions.GhostFreeDecls => Pstring("ghost free declarations")
    case DataASMOptions.StrongInvTheorems => Pstring("strong invariant theorems")
    case DataASMOptions.RelyGuarInv => Pstring("rely guarantee invariant")
    case DataASMOptions.SimpleGuarantee => Pstring("simple guarantee")
    case DataASMOptions.AtomicDeclarations => Pstring("atomic declarations")
    case DataASMOptions.GhostMovers(vars) => blk(2, Pstring("ghost state movers ("), commas(obj, vars), Pstring(")"))
    case _ => prep(obj, 0, o)
  }

  private def withpred(obj: Any, po: Prepobj, pred: Option[Op]): Prepobj =
    // A predicate, when present, is appended as " with p" at atom priority.
    blk(2, (po :: pred.toList.flatMap(p => List(Pstring(" with"), brk, prep(obj, atomprio, p)))): _*)

  private def ownedby(obj: Any, ownee: Prepobj, owner: Expr, pred: Option[Op]): Prepobj =
    // Prints "ownee owned by owner", followed by the optional predicate.
    withpred(obj, blk(2, ownee, Pstring(" owned by"), brk, prep(obj, 0, owner)), pred)

  /** The kind of a data ASM (none for a sequential one) and the items of its type. */
  def dataasmtype(obj: Any, t: DataASMType): List[Prepobj] = {
    // A formula equal to the true operation is omitted, so an absent rely or idle predicate prints
    // nothing.
    def fma(keyword: String, e: Expr) = if (e == GlobalSig.true_op) Nil else clause(keyword, prep(obj, 0, e))
    // An empty list gives no clause; otherwise the items form one clause separated by commas.
    def list(keyword: String, items: List[Prepobj]) = if (items.isEmpty) Nil else clause(keyword, sepby(",", items))
    // Invariants print as "name: expression". The rely condition line is printed from
    // explicitGuarantee.
    val common = section("invariants", t.invariants.map(n => blk(2, Pstring(n.name + ":"), brk, prep(obj, 0, n.expr)))) :::
      fma("rely condition", t.explicitGuarantee)
    t match {
      case c: ConcurrentDataASM =>
        // A concurrent ASM first gets a line "concurrent", or "final concurrent" when isFinal
        // holds. Its other clauses follow the common ones in fixed order; other ASM types get only
        // the common part.
        List(newline, Pstring(if (c.isFinal) "final concurrent" else "concurrent")) ::: common ::: fma("idle predicate", c.idle) :::
          (c.terminationCriterion match {
            case DeadlockFreedom(e) => clause("deadlock freedom", prep(obj, 0, e))
            case LockFreedom(e) => clause("lock freedom", prep(obj, 0, e))
            // A termination criterion other than deadlock or lock freedom adds no clause.
            case _ => Nil }) :::
          list("atomic guards", c.atomicguards.map(e => prep(obj, 0, e))) :::
          list("ownership fields", c.ownershipfields.map(f => withpred(obj, prep(obj, 0, f.field), f.predicate))) :::
          list("ownership hierarchy", c.exprownershiphierarchy.map(o => ownedby(obj, prep(obj, 0, o.ownee), o.owner, o.predicate))) :::
          list("asm ownership hierarchy", c.asmownershiphierarchy.map(o => ownedby(obj, Pstring(o.ownee.name), o.owner, o.predicate))) :::
          list("invariant expressions", c.invariantexpressions.map(i => prep(obj, 0, i.expr)))
      case _ => common
    }
  }

  def crashitems(obj: Any, c: CrashSpecification): List[Prepobj] =
    // The crash predicate clause appears only when a predicate exists; its domain, if any, follows
    // as "restricted by".
    c.crashpred.toList.flatMap(p => clause("crash predicate",
      blk(2, (prep(obj, 0, p) :: c.crashdomain.toList.flatMap(d => List(brk, Pstring("restricted by "), prep(obj, 0, d)))): _*))) :::
      (if (c.withcrashneutrality) List(newline, Pstring("with crash neutrality;")) else Nil) :::
      (if (c.syncedpred == GlobalSig.true_op) Nil
       else clause(if (c.introducingsynced) "introducing sync predicate" else "sync predicate", prep(obj, 0, c.syncedpred))) :::
      (if (c.reexecrestriction == GlobalSig.true_op) Nil else clause("crash restriction", prep(obj, 0, c.reexecrestriction)))

  def assertionsection(obj: Any, as: List[LabelRangedAssertions0]): List[Prepobj] =
    // Each labelled assertion gets the path List(i) for its position in the list.
    section("assertions", as.zipWithIndex.map { case (a, i) => prep_labassertion(obj, List(i), a) })

  def prep_dataasmspec(container: Any, pos: Int, s: DataASMSpec7): Prepobj = {
    // The submachine names are joined into one string that ends with ";" on the head.
    val submachines = if (s.usedsubmachines.isEmpty) Nil else List(brk, Pstring("submachines " + s.usedsubmachines.map(_.name).mkString(", ") + ";"))
    // Section order: signature, options, state, ASM type, crash items, declarations, assertions,
    // axioms, theorems.
    prep_specification(container, s, Pstring("data asm specification " + s.name.name + " using ") :: specnames(s, 2, s.speclist) :: submachines,
      prep_csignature(s, s.csignature) ::: (if (s.options.isEmpty) Nil else clause("data asm options", sepby(",", s.options.map(dataasmoption(s, _))))) :::
        statesections(s, s.state, s.localstate, s.ghoststate, s.threadid) ::: dataasmtype(s, s.dataasmtype) ::: crashitems(s, s.crash) :::
        section("declarations", s.rawdecllist.map(d => prep(s, 0, d))) ::: assertionsection(s, s.labassertions) :::
        theorems(s, "axioms", s.axiomlist) ::: theorems(s, "theorems", s.theoremlist), "data asm specification")
  }

  def prep_dataasmrefinementspec(container: Any, pos: Int, s: DataASMRefinementSpec6): Prepobj = {
    // the refinement's specifications begin with the two machines, which the head names already
    val used = s.speclist.filterNot(sp => (sp eq s.exportspec) || (sp eq s.importspec))
    // The remaining specifications are part 3 and are named after " using " only when some remain.
    val usedpo = if (used.isEmpty) Nil else List(Pstring(" using "), specnames(s, 3, used))
    // The export and import machines are parts 1 and 2; the following clauses are optional except
    // the abstraction relation.
    prep_specification(container, s, Pstring("data asm refinement ") :: sub(s, 1, 0, s.exportspec) :: Pstring(" refined by ") ::
      sub(s, 2, 0, s.importspec) :: usedpo,
      prep_csignature(s, s.csignature) ::: section("procedure mapping", s.procmapping.map(m => prep(s, 0, m))) :::
        clause("abstraction relation", prep(s, 0, s.abstraction)) :::
        s.internalequivalence.toList.flatMap(e => clause("internal equivalence", prep(s, 0, e))) :::
        s.crashrestriction.toList.flatMap(e => clause("crash restriction", prep(s, 0, e))) :::
        assertionsection(s, s.labassertions) ::: theorems(s, "theorems", s.theoremlist), "data asm refinement")
  }

  def reductionitem(obj: Any, r: Reduction): Prepobj = r match {
    // Each reduction prints its mover followed directly by the procedure, expression or atomic
    // part; any other kind goes through prep.
    case ProcedureReduction(mover, proc) => seq(prep(obj, 0, mover), prep(obj, 0, proc))
    case ReadReduction(mover, e) => seq(prep(obj, 0, mover), prep(obj, 0, e))
    case AtomicReduction(mover, atomic) => seq(prep(obj, 0, mover), prep(obj, 0, atomic))
    case _ => prep(obj, 0, r)
  }

  def prep_dataasmreductionspec(container: Any, pos: Int, s: DataASMReductionSpec6): Prepobj =
    // The reductions form an indented block, each ended by a semicolon. "build extended atoms;" is
    // added only when that option is present.
    prep_specification(container, s, List(Pstring("data asm reduction using "), sub(s, 1, 0, s.basespec)),
      prep_variables(s, s.varcommentlist) :::
        (if (s.inlinecalls.isEmpty) Nil else clause("inline calls", commas(s, s.inlinecalls))) :::
        (if (s.reductions.isEmpty) Nil else List(newline, Pblock(2, true, List(Pstring("  "), terminated(s.reductions.map(reductionitem(s, _))))))) :::
        (if (s.options.contains(BuildExtendedAtoms)) List(newline, Pstring("build extended atoms;")) else Nil) :::
        assertionsection(s, s.labassertions), "data asm reduction")

  def reductionoption(o: DataASMReductionOption): List[Prepobj] = o match {
    // "keep labels" is followed by the kind names joined by ", ". Each kind other than invariants
    // or contracts prints as "cuts". With no kinds, the joined string is empty and is filtered
    // out, leaving "keep labels;". With invariants and contracts the line is "keep labels
    // invariants, contracts;".
    case KeepLabels(kinds) => List(newline, Pstring(("keep labels" :: kinds.map {
      case Invariants => "invariants"
      case Contracts => "contracts"
      case _ => "cuts" }.mkString(", ") :: Nil).filter(_.nonEmpty).mkString(" ") + ";"))
    case SophisticatedReductions => List(newline, Pstring("sophisticated reductions;"))
    // Other options print nothing.
    case _ => Nil
  }

  def restatement(obj: Any, r: ContractRestatement): Prepobj = {
    // The order of the cases matters. A false second field gives "without invariants". True with
    // an empty third field gives plain "auxiliary". Any other auxiliary restatement lists its
    // invariant names, and non-auxiliary restatements get no prefix.
    val kind = r match {
      case AuxiliaryContractRestatement0(_, false, _, _, _, _, _) => List(Pstring("auxiliary without invariants "))
      case AuxiliaryContractRestatement0(_, true, Nil, _, _, _, _) => List(Pstring("auxiliary "))
      case a: AuxiliaryContractRestatement0 => List(Pstring("auxiliary with invariants " + a.invariantNames.map(_.name).mkString(", ") + " "))
      case _ => Nil
    }
    // Each strengthened condition equal to true is left out; the others follow the declaration
    // name with their keyword.
    val parts = List(("pre", r.strengthenedPre), ("guarantee", r.strengthenedGuar), ("post", r.strengthenedPost))
      .filter(_._2 != GlobalSig.true_op).flatMap { case (kw, e) => List(brk, blk(2, Pstring(kw), brk, prep(obj, 0, e))) }
    blk(2, (kind ::: Pstring(r.declname) :: parts): _*)
  }

  def prep_reduceddataasmspec(container: Any, pos: Int, s: ReducedDataASMSpec): Prepobj =
    // The name of the reduced ASM is written into the head; the option lines from reductionoption
    // come between the ASM type and the contracts.
    prep_specification(container, s, List(Pstring("reduced data asm " + s.reduceddataasm.name.name + " using "), sub(s, 1, 0, s.reductionspec)),
      prep_variables(s, s.varcommentlist) ::: dataasmtype(s, s.dataasmtype) ::: s.options.flatMap(reductionoption) :::
        section("contracts", s.contractRestatements.map(r => restatement(s, r))) ::: assertionsection(s, s.labassertions), "reduced data asm")

  /** The renaming of the data ASM, its state variables given with the machine of the specification. */
  def prep_dataasmrenamingspec(container: Any, pos: Int, s: DataASMRenamingSpec): Prepobj = {
    // The main machine is printed first, followed by every other renamed machine in the key order
    // of asmrenaming.
    val main = s.originalASM.name
    def machine(m: Symbol, vars: List[Any]) = if (vars.isEmpty) Pstring(m.name) else blk(2, Pstring(m.name + "("), commas(s, vars), Pstring(")"))
    val rens = (main :: s.asmrenaming.keys.filterNot(_ == main).toList).map { m =>
      // Only the main machine carries variables. With main A renamed to B and x renamed to y, the
      // line reads "A(x) → B(y)"; a machine absent from the renaming maps to itself.
      val vars = if (m == main) s.varrens else Nil
      blk(2, machine(m, vars.map(_.vari)), Pstring(" →"), brk, machine(s.asmrenaming.getOrElse(m, m), vars.map(_.renvar)))
    }
    prep_specification(container, s, List(Pstring("rename "), sub(s, 1, 0, s.basespec), Pstring(" by")),
      List(newline, Pblock(2, true, List(Pstring("  "), terminated(rens)))), "rename")
  }

  def prep_automatonspec(container: Any, pos: Int, s: AutomatonSpec9): Prepobj =
    // The thread id is removed from the local state and printed in its own clause, so it does not
    // appear twice.
    prep_specification(container, s, List(Pstring("automaton specification " + s.name.name + " using "), specnames(s, 2, s.speclist)),
      prep_csignature(s, s.csignature) ::: statesections(s, s.state, s.localstate.filterNot(_ == s.threadid), s.ghoststate, Some(s.threadid)) :::
        (if (s.externalLabels.isEmpty) Nil else clause("external labels", Pstring(s.externalLabels.mkString(", ")))) :::
        (if (s.specialActions.isEmpty) Nil else clause("special actions", sepby(" |", s.specialActions.map(c => prep(s, 0, c))))) :::
        clause("initial state", prep(s, 0, s.initpred)) :::
        section("declarations", s.labopdecllist.map(d => prep(s, 0, d))) :::
        section("invariants", s.labinvariants.zipWithIndex.map { case ((ranges, fma), i) => prep_labexpr(s, List(i), ranges, fma) }) :::
        s.optrely.toList.flatMap(r => clause("rely condition", prep(s, 0, r))) :::
        theorems(s, "axioms", s.axiomlist) ::: theorems(s, "theorems", s.theoremlist), "automaton specification")

  def prep_automatonrefinement(container: Any, pos: Int, s: AutomatonRefinement2): Prepobj = {
    // the specifications of the refinement begin with the export and the import automaton
    val used = s.speclist.filterNot(sp => (sp eq s.exportautspec) || (sp eq s.importautspec))
    // Identity comparison with eq removes only the two automaton objects themselves, not other
    // specifications that merely compare equal.
    val usedpo = if (used.isEmpty) Nil else List(Pstring(" using "), specnames(s, 3, used))
    // The export and import automata are parts 1 and 2; an abstraction relation is printed only
    // when present.
    prep_specification(container, s, Pstring("automaton refinement export ") :: sub(s, 1, 0, s.exportautspec) :: Pstring(" import ") ::
      sub(s, 2, 0, s.importautspec) :: usedpo,
      prep_csignature(s, s.csignature) ::: s.optabstraction.toList.flatMap(a => clause("abstraction relation", prep(s, 0, a))) :::
        section("local abstraction relation", s.localabstractions.zipWithIndex.map { case ((ranges, fma), i) => prep_labexpr(s, List(i), ranges, fma) }) :::
        section("action mapping", s.actionmapping.map { case (a, bs) => blk(2, prep(s, 0, a), Pstring(" :"), brk, commas(s, bs)) }) :::
        theorems(s, "axioms", s.axiomlist) ::: theorems(s, "theorems", s.theoremlist), "automaton refinement")
  }

  /** A module: its export and import specifications, the signature and declarations of its implementation, its mapping. */
  def prep_module(container: Any, pos: Int, m: kiv.module.Module): Prepobj = {
    // A mapping is printed only when the module specification is an instantiated one, and it is
    // taken as part 5 of that specification.
    val mapping = m.modulespec match {
      case i: InstantiatedSpec5 => List(newline, Pblock(2, true, List(Pstring("  "), sub(i, 5, 0, i.mapping))))
      case _ => Nil
    }
    val decls = section("declarations", m.implemspec.rawdecllist.map(d => prep(m, 0, d)))
    // The comment is read as in prep_specification: a throw counts as no comment, and null or
    // empty prints no line.
    val comment0 = try m.implemspec.speccomment catch { case _: Throwable => "" }
    // Modules do not go through prep_specification, so they always print in full, with export and
    // import names as parts 0 and 1, and "end module".
    Pblock(0, true, blk(2, Pstring("module export "), sub(m, 0, 0, m.exportspec.specname), Pstring(" import "), sub(m, 1, 0, m.importspec.specname)) ::
      prep_csignature(m, m.implemspec.csignature) ::: List(newline, Pstring("by mapping")) ::: mapping ::: decls :::
      (if (comment0 == null || comment0.isEmpty) Nil else List(newline, Pstring(";; " + comment0))) ::: List(newline, Pstring("end module")))
  }

  def prep_automatonproofs(container: Any, pos: Int, s: AutomatonProofs): Prepobj =
    // Only the theorems are printed; the base specification is part 1.
    prep_specification(container, s, List(Pstring("automaton proofs for "), sub(s, 1, 0, s.basespec)),
      theorems(s, "theorems", s.theoremlist), "automaton proofs")
}
