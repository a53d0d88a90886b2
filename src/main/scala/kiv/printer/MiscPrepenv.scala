/*
 * Lays out sequents, proof trees, lemma goals, formula infos, rule arguments and the parser's
 * renamings as Prepobj trees, in prep_ methods mixed into Prepenv through its self-type.
 * prep_kivtype is the fallback for objects without a construct of their own. It handles sequents,
 * trees, signatures and Cgen directly, then asks prep_patdefault and prep_patconstruct, and last
 * prints the case-class components generically. prep_patconstruct picks a layout by class name and
 * component count, reusing program and formula helpers so patterns print like what they match.
 * Children go through sub or sublist with their part paths.
 */
package kiv.printer

import kiv.instantiation.Instlist
import kiv.lemmabase.{Declarationgoal, Gengoal, Noethgoal, Seqgoal}
import kiv.parser.{AnySymAndLocation, IntAndLocation, Preextopren, Preextvarren, Preopren, Preprocren, Presortren, Prevarren, StringAndLocation,
  SymbolAndLocation}
import kiv.proof.{Fmainfo0, Seq, Tree}
import kiv.prog.{Abort, IntParPrecedence, PrecLeft, PrecLeftBlocked, PrecRight, PrecRightBlocked, PrecSame}
import kiv.proofreuse.{Callinfo, Fmaidentifier}
import kiv.rule.{ACIRewritearg, Annotationrulearg, ApplyLemmaarg, Extquanttermlist, Indhyparg, Intsarg, Quantprog, Quanttermlist,
  RgProgramAbstraction, Rulearglist, SeqSubstarg, TermGenarg, Termlistarg, Vararg, Vartermarg}
import kiv.signature.Csignature
import kiv.util.KivType
import Prepobj._
import Prepenv._

/**
 * The rules for sequents, lemma goals, rule arguments, formula infos and the parser's renamings,
 * and the default for KIV objects without a construct of their own.
 */
trait MiscPrepenv {
  this: Prepenv =>

  /**
   * A KIV object whose prep is the default: sequents, proof trees (by their conclusion),
   * signatures and the pattern objects; a name (an object of one string or symbol) as the name;
   * others as their class name with their components.
   */
  def prep_kivtype(pos: Int, obj: KivType): Prepobj = obj match {
    // A sequent goes to prep_seq; a proof tree prints as its conclusion, part 0 at the caller's
    // position.
    case s: Seq => prep_seq(s)
    case t: Tree => sub(t, 0, pos, t.concl)
    // A signature keeps all but the first piece of the output of prep_csignature, placed in one
    // Pblock.
    case c: Csignature => Pblock(0, true, prep_csignature(c, c).drop(1))
    case g: kiv.spec.Cgen => commented(sub(g, 1, pos, g.gen), g.gencomment)
    // prep_patconstruct is asked only when prep_patdefault gives None.
    case _ => prep_patdefault(pos, obj).orElse(prep_patconstruct(pos, obj)) match {
      case Some(po) => po
      case None =>
        // With no rule, the case-class components decide. An object with none, or one that is not
        // a Product, prints its class name. A lone String or Symbol prints as that name. Anything
        // else prints as Class(c1, c2) through sublist. So a case object prints its class name,
        // and a wrapper of the symbol x prints x.
        val fields = obj match { case p: Product => p.productIterator.toList case _ => Nil }
        fields match {
          case Nil => Pstring(obj.simpleClassName)
          case List(name: String) => Pstring(name)
          case List(name: Symbol) => Pstring(name.name)
          case _ => blk(2, Pstring(obj.simpleClassName + "("), sublist(obj, Nil, 0, fields, ","), Pstring(")"))
        }
    }
  }

  /**
   * Pattern constructs without a rule of their own, by their class name and components (in the
   * order their matching code takes them apart): pattern programs, sequents, variable lists,
   * parameter lists and meta variables print like the constructs they match.
   */
  def prep_patconstruct(pos: Int, obj: KivType): Option[Prepobj] = {
    // f(i) fails for a missing component, so each case below checks the count before reading;
    // flist turns a component that is not a List into a one-element list.
    val fields = obj match { case p: Product => p.productIterator.toList case _ => Nil }
    def f(i: Int): Any = fields(i)
    def flist(i: Int): List[Any] = fields(i) match { case l: List[_] => l case x => List(x) }
    def interleaving(fair: Boolean, precedence: IntParPrecedence): Prepobj = {
      // Components 0 and 2 are labels at position 1 and components 1 and 3 are programs, giving l1
      // ::- p1 op l2 ::- p2. intparop chooses op from fairness and precedence, and the whole is
      // braced above position 1.
      def labeled(lpath: Int, ppath: Int): Prepobj = blk(2, sub(obj, lpath, 1, f(lpath)), Pstring(" ::-"), brk, subprog(obj, ppath, 2, f(ppath)))
      val po = cblk(0, labeled(0, 1), Pstring(" " + intparop(fair, precedence)), brk, labeled(2, 3))
      if (pos > 1) braces(po) else po
    }
    // Elements of component open, then the metavariable, then elements of component close, all in
    // one comma list; list elements keep their index in the path List(open, i).
    def mvlist(open: Int, mv: Int, close: Int): Prepobj =
      sepby(",", flist(open).zipWithIndex.map { case (x, i) => sub(obj, List(open, i), 0, x) } ::: List(sub(obj, mv, 0, f(mv))) :::
        flist(close).zipWithIndex.map { case (x, i) => sub(obj, List(close, i), 0, x) })
    val name = obj.simpleClassName
    val n = fields.length
    (name, n) match {
      // Sequential composition p1; p2, with the first program at 1 and the second at 0, braced
      // above position 0.
      case ("PatComp", 2) => Some({ val po = cblk(0, subprog(obj, 0, 1, f(0)), Pstring(";"), brk, subprog(obj, 1, 0, f(1))); if (pos > 0) braces(po) else po })
      case ("PatPor", 2) => Some(prep_binprog(obj, pos, "or", f(0), f(1)))
      case ("PatItlpor", 2) => Some(prep_binprog(obj, pos, "or*", f(0), f(1)))
      case ("PatSpar", 2) => Some(prep_binprog(obj, pos, "\\||s", f(0), f(1)))
      case ("PatRpar", 2) => Some(prep_binprog(obj, pos, "\\||r", f(0), f(1)))
      case ("PatApar", 2) => Some(prep_binprog(obj, pos, "\\||a", f(0), f(1)))
      // The PatIpar classes are fair and the PatNfipar classes are not. The suffix l, r, lb or rb
      // chooses left, right, left-blocked or right-blocked precedence, and no suffix means the
      // same precedence.
      case ("PatIpar", 4) => Some(interleaving(true, PrecSame))
      case ("PatIparl", 4) => Some(interleaving(true, PrecLeft))
      case ("PatIparr", 4) => Some(interleaving(true, PrecRight))
      case ("PatIparlb", 4) => Some(interleaving(true, PrecLeftBlocked))
      case ("PatIparrb", 4) => Some(interleaving(true, PrecRightBlocked))
      case ("PatNfipar", 4) => Some(interleaving(false, PrecSame))
      case ("PatNfiparl", 4) => Some(interleaving(false, PrecLeft))
      case ("PatNfiparr", 4) => Some(interleaving(false, PrecRight))
      case ("PatNfiparlb", 4) => Some(interleaving(false, PrecLeftBlocked))
      case ("PatNfiparrb", 4) => Some(interleaving(false, PrecRightBlocked))
      case ("PatIf0", 3) => Some(prep_ifprog(obj, "if", f(0), f(1), f(2).asInstanceOf[Option[Any]]))
      case ("PatItlif0", 3) => Some(prep_ifprog(obj, "if*", f(0), f(1), f(2).asInstanceOf[Option[Any]]))
      case ("PatWhile", 2) => Some(headbody(blk(2, Pstring("while "), sub(obj, 0, 0, f(0)), Pstring(" do")), subprog(obj, 1, 2, f(1))))
      case ("PatItlwhile", 2) => Some(headbody(blk(2, Pstring("while* "), sub(obj, 0, 0, f(0)), Pstring(" do")), subprog(obj, 1, 2, f(1))))
      case ("PatLoop", 2) => Some(cblk(0, Pstring("loop"), Pbreak(1, 2), subprog(obj, 0, 2, f(0)), brk, blk(2, Pstring("times"), brk, sub(obj, 1, 0, f(1)))))
      case ("PatLet", 2) => Some(headbody(blk(2, Pstring("let "), sub(obj, 0, 0, f(0)), Pstring(" in")), subprog(obj, 1, 2, f(1))))
      case ("PatItllet", 2) => Some(headbody(blk(2, Pstring("let* "), sub(obj, 0, 0, f(0)), Pstring(" in")), subprog(obj, 1, 2, f(1))))
      case ("PatChoose" | "PatItlchoose", 4) =>
        val keyword = if (name == "PatChoose") "choose" else "choose*"
        val head = blk(2, Pstring(keyword + " "), sub(obj, 0, 0, f(0)), Pstring(" with"), brk, sub(obj, 1, 0, f(1)), Pstring(" in"))
        // When the ifnone program, component 3, is Abort, the ifnone part is left out; otherwise
        // it follows the body after the word ifnone.
        Some(if (f(3) == Abort) headbody(head, subprog(obj, 2, 2, f(2)))
        else cblk(0, head, Pbreak(1, 2), subprog(obj, 2, 2, f(2)), brk, Pstring("ifnone"), Pbreak(1, 2), subprog(obj, 3, 2, f(3))))
      case ("PatCall", 2) => Some(blk(2, sub(obj, 0, atomprio, f(0)), sub(obj, 1, 0, f(1))))
      case ("PatApl", 3) => Some(prep_params(obj, List(flist(0), flist(1), flist(2))))
      case ("PatAsg", 2) => Some(blk(2, sub(obj, 0, atomprio, f(0)), Pstring(" :="), brk, sub(obj, 1, 0, f(1))))
      case ("PatCasg", 2) => Some(blk(2, sub(obj, 0, atomprio, f(0)), Pstring(" :∈"), brk, sub(obj, 1, 0, f(1))))
      case ("PatRasg", 1) => Some(seq(sub(obj, 0, atomprio, f(0)), Pstring(" := ?")))
      case ("PatParasg1", 1) => Some(blk(0, sublist(obj, 0, 0, flist(0), ",")))
      case ("PatParasg3", 3) | ("PatVl3", 3) => Some(mvlist(0, 1, 2))
      case ("PatVl1", 1) | ("PatEhl1", 1) => Some(blk(0, sublist(obj, 0, 0, flist(0), if (name == "PatEhl1") ";" else ",")))
      case ("PatExprprog", 1) => Some(blk(4, Pstring("[PL "), sub(obj, 0, 0, f(0)), Pstring("]")))
      case ("PatPstar", 1) => Some(seq(braces(subprog(obj, 0, 0, f(0))), Pstring(" *")))
      case ("PatAtomic", 3) => Some(headbody(blk(2, Pstring("atomic "), sub(obj, 0, 0, f(0)), sub(obj, 1, 0, f(1))), braces(subprog(obj, 2, 0, f(2)))))
      case ("PatSnx", 1) => Some(prep_prefixfma(obj, pos, "\\X", f(0)))
      case ("PatCP", 1) => Some(sub(obj, 0, pos, f(0)))
      case ("PatSeq", 2) =>
        // The antecedent and succedent lists are printed whole at List(0, 0) and List(1, 0), the
        // prefixes of the paths prep_seq gives a real sequent's formulas.
        val suc = blk(2, Pstring("⊦ "), sub(obj, List(1, 0), 0, f(1)))
        Some(cblk(0, sub(obj, List(0, 0), 0, f(0)), brk, suc))
      // Any other class whose name ends in mv and whose first component is a Symbol prints as that
      // symbol's name.
      case _ if name.endsWith("mv") && n >= 1 && f(0).isInstanceOf[Symbol] => Some(Pstring(f(0).asInstanceOf[Symbol].name))
      case _ => None
    }
  }

  /**
   * A sequent ant ⊦ suc: on one line when it fits, else one formula a line. The i-th
   * antecedent formula is the part 0 0 i, the i-th succedent formula the part 1 0 i.
   */
  def prep_seq(s: Seq): Prepobj = {
    val ant = s.ant.zipWithIndex.map { case (f, i) => sub(s, List(0, 0, i), 0, f) }
    val suc = s.suc.zipWithIndex.map { case (f, i) => sub(s, List(1, 0, i), 0, f) }
    // An empty antecedent drops both its list and its break, so the sequent starts at ⊦; an empty
    // succedent leaves ⊦ alone.
    val antpo = if (ant.isEmpty) Nil else List(sepby(",", ant, true), brk)
    cblk(0, (antpo ::: List(blk(2, Pstring("⊦ "), sepby(",", suc, true)))): _*)
  }

  // ------------------------------------------------------------------------------------------
  // lemma goals, formula infos
  // ------------------------------------------------------------------------------------------

  def prep_seqgoal(container: Any, pos: Int, g: Seqgoal): Prepobj = sub(g, 0, pos, g.goalseq)

  def prep_gengoal(container: Any, pos: Int, g: Gengoal): Prepobj = sub(g, 0, pos, g.goalgen)

  def prep_declgoal(container: Any, pos: Int, g: Declarationgoal): Prepobj =
    // The declaration, part 1, prints first, and the precondition, part 0, follows the words with
    // precondition.
    cblk(0, sub(g, 1, 0, g.goaldecl), brk, blk(2, Pstring("with precondition"), brk, sub(g, 0, 0, g.goalpre)))

  def prep_noethgoal(container: Any, pos: Int, g: Noethgoal): Prepobj = {
    val ty = g.goalnoeth.typ
    // A function type shows its typelist joined by ×, any other type shows alone; each is printed
    // as part 1.
    val argtys = if (ty.funtypep) ty.typelist else List(ty)
    blk(2, sub(g, 0, atomprio, g.goalnoeth), Pstring(" :"), brk, sepby(" ×", argtys.map(t => prep(g, 1, t))), Pstring(" well-founded"))
  }

  /**
   * The components are joined by dots after #, so components 1 and 2 give #1.2.
   */
  def prep_fmaidentifier(container: Any, pos: Int, f: Fmaidentifier): Prepobj = Pstring("#" + f.thefmaid.mkString("."))

  def prep_fmainfo(container: Any, pos: Int, f: Fmainfo0): Prepobj = {
    // The not-considered note and the calls list, part 2, appear only when set or non-empty.
    val dc = if (f.dontconsider) List(brk, Pstring("(not considered)")) else Nil
    val calls = if (f.callinfos.isEmpty) Nil else List(brk, Pstring("calls "), sublist(f, 2, 0, f.callinfos, ","))
    blk(2, (sub(f, 0, 0, f.fmaid) :: Pstring(if (f.antfma) " (antecedent)" else " (succedent)") :: dc ::: calls): _*)
  }

  def prep_callinfo(container: Any, pos: Int, c: Callinfo): Prepobj = {
    // The flags follow the closing bracket in square brackets only when one holds. With name f,
    // number 3, input x and both flags set, the result is f#3(x) [recursive, last].
    val flags = (if (c.recursivep) List("recursive") else Nil) ::: (if (c.lastcallp) List("last") else Nil)
    blk(2, sub(c, 0, atomprio, c.callname), Pstring("#" + c.callno + "("), sublist(c, 3, 0, c.callinput, ","),
      Pstring(")" + (if (flags.isEmpty) "" else flags.mkString(" [", ", ", "]"))))
  }

  def prep_instlist(container: Any, pos: Int, i: Instlist): Prepobj = {
    // Variable substitutions come first, each variable at atomprio, then type substitutions with
    // the type variable at type position 1.
    val vars = i.subst.toList.map { case (x, t) => blk(2, prep(i, atomprio, x), Pstring(" :="), brk, prep(i, 0, t)) }
    val tys = i.tysubst.toList.map { case (a, t) => blk(2, prep(i, 1, a), Pstring(" :="), brk, prep(i, 0, t)) }
    sepby(",", vars ::: tys)
  }

  def prep_rg_prog_abs(container: Any, pos: Int, r: RgProgramAbstraction): Prepobj = {
    val parts = List("pre" -> r.pre, "rely" -> r.rely, "guarantee" -> r.guar, "invariant" -> r.inv, "run" -> r.run, "post" -> r.post)
    val exc = if (r.exceptions.isEmpty) Nil else List(blk(2, Pstring("exceptions"), brk, sepby(",", r.exceptions.map(e => prep(r, 0, e)))))
    // The six parts print in fixed order, followed by the exceptions only if there are any. Each
    // piece is followed by brk and init drops the last brk, so breaks fall only between parts.
    cblk(0, (parts.map { case (kw, e) => blk(2, Pstring(kw), brk, prep(r, 0, e)) } ::: exc).flatMap(po => List(po, brk)).init: _*)
  }

  // ------------------------------------------------------------------------------------------
  // rule arguments
  // ------------------------------------------------------------------------------------------

  def prep_emptyarg(container: Any, pos: Int, a: Any): Prepobj = Pstring("")

  def prep_intsarg(container: Any, pos: Int, a: Intsarg): Prepobj = Pstring(a.theints.mkString(" "))

  def prep_rulearglistarg(container: Any, pos: Int, a: Rulearglist): Prepobj = blk(0, sublist(a, 0, 0, a.therulearglist, ";"))

  def prep_seqsubstarg(container: Any, pos: Int, a: SeqSubstarg): Prepobj =
    blk(2, sub(a, 0, 0, a.theseq), brk, Pstring("with "), sub(a, 1, 0, a.substlist))

  def prep_termgenarg(container: Any, pos: Int, a: TermGenarg): Prepobj =
    blk(2, sub(a, 0, 0, a.theterm), brk, Pstring("by "), sub(a, 1, 0, a.thegen))

  def prep_termlistarg(container: Any, pos: Int, a: Termlistarg): Prepobj = blk(0, sublist(a, 0, 0, a.thetermlist, ","))

  def prep_vararg(container: Any, pos: Int, a: Vararg): Prepobj = sub(a, 0, 0, a.thevar)

  def prep_vartermarg(container: Any, pos: Int, a: Vartermarg): Prepobj =
    blk(2, sub(a, 0, atomprio, a.thevar), Pstring(" :="), brk, sub(a, 1, 0, a.theterm))

  def prep_annotationrulearg(container: Any, pos: Int, a: Annotationrulearg): Prepobj =
    // The formula position, part 2, prints before the rule argument, part 1.
    blk(2, Pstring(a.rulename), brk, sub(a, 2, 0, a.thefmapos), brk, sub(a, 1, 0, a.therulearg))

  def prep_indhyparg(container: Any, pos: Int, a: Indhyparg): Prepobj =
    // The parts print in this order, each after its keyword: type, induction variable (part 3),
    // pre (part 1), post (part 2), substitution (part 4) and order (part 5, at atomprio).
    cblk(2, sub(a, 0, 0, a.indtype), brk, blk(2, Pstring("induction variable"), brk, sub(a, 3, 0, a.indvar)),
      brk, blk(2, Pstring("pre"), brk, sub(a, 1, 0, a.precond)), brk, blk(2, Pstring("post"), brk, sub(a, 2, 0, a.postcond)),
      brk, blk(2, Pstring("with"), brk, sub(a, 4, 0, a.indsubst)), brk, blk(2, Pstring("order"), brk, sub(a, 5, atomprio, a.indpred)))

  /** A lemma used by a rule: name, its specification and instance, the instantiation. */
  def prep_lemmaarg(obj: Any, optspecinst: Option[(String, String)], name: String, inst: Instlist, extra: List[Prepobj]): Prepobj = {
    // The instance appears in brackets after the specification name unless it is null or empty.
    val from = optspecinst.map { case (spn, in) => List(brk, Pstring("from specification " + spn + (if (in == null || in.isEmpty) "" else " [" + in + "]"))) }
      .getOrElse(Nil)
    // The with clause appears only when there are variable or type substitutions; extra words such
    // as reverse follow it.
    val with0 = if (inst.subst.isEmpty && inst.tysubst.isEmpty) Nil else List(brk, Pstring("with "), prep(obj, 0, inst))
    blk(2, (Pstring(name) :: from ::: with0 ::: extra): _*)
  }

  def prep_applylemmaarg(container: Any, pos: Int, a: ApplyLemmaarg): Prepobj =
    prep_lemmaarg(a, a.applylemmaoptspecinst, a.applylemmaname, a.applylemmainst,
      if (a.applylemmaaddprecondsp) List(brk, Pstring("adding preconditions")) else Nil)

  def prep_acirewritearg(container: Any, pos: Int, a: ACIRewritearg): Prepobj =
    prep_lemmaarg(a, a.rewriteoptspecinst, a.rewritelemmaname, a.rewriteinst,
      if (a.rewriterotatep) List(brk, Pstring("reverse")) else Nil)

  def prep_quantprog(container: Any, pos: Int, q: Quantprog): Prepobj = sub(q, 0, 0, q.thequantprog)

  def prep_quanttermlist(container: Any, pos: Int, q: Quanttermlist): Prepobj = blk(0, sublist(q, 0, 0, q.thequanttermlist, ","))

  def prep_extquanttermlist(container: Any, pos: Int, q: Extquanttermlist): Prepobj = {
    val flags = (if (q.abortp) List("abort") else Nil) ::: (if (q.discardp) List("discard") else Nil) ::: (if (q.computedp) List("computed") else Nil)
    blk(0, (sublist(q, 0, 0, q.thequanttermlist, ",") :: flags.map(f => Pstring(" " + f))): _*)
  }

  // ------------------------------------------------------------------------------------------
  // renamings as the parser reads them
  // ------------------------------------------------------------------------------------------

  def symlocstr(s: AnySymAndLocation): String = s match {
    case SymbolAndLocation(sym, _) => sym.name
    case StringAndLocation(str, _) => str
    case IntAndLocation(n, _) => n.toString
  }

  /**
   * Priority 0 adds nothing; any other priority adds prio n, so 3 gives prio 3.
   */
  def prioint_str(prio: Int): String = if (prio == 0) "" else " prio " + prio

  def prep_presortren(container: Any, pos: Int, r: Presortren): Prepobj =
    // Every renaming goes to mapped as source, arrow, target and comment; here both sorts print by
    // their pp_pretype text.
    mapped(r, Pstring(r.prepolysort.pp_pretype), "→", Pstring(r.renpretype.pp_pretype), r.rencomment.str)

  def prep_preopren(container: Any, pos: Int, r: Preopren): Prepobj =
    mapped(r, Pstring(r.preop.opsym.name), "→", Pstring(symlocstr(r.renopsym) + prioint_str(r.prioint)), r.rencomment.str)

  def prep_preextopren(container: Any, pos: Int, r: Preextopren): Prepobj =
    // One operation maps to several targets, each with its own priority suffix, separated by
    // commas.
    mapped(r, Pstring(r.preop.opsym.name), "→", sepby(",", r.renops.map { case (s, p) => Pstring(symlocstr(s) + prioint_str(p)) }), r.rencomment.str)

  def prep_preprocren(container: Any, pos: Int, r: Preprocren): Prepobj =
    mapped(r, sub(r, 0, 0, r.proc), "→", Pstring(r.renprocsym.name), r.rencomment.str)

  def prep_prevarren(container: Any, pos: Int, r: Prevarren): Prepobj =
    // The source is the xov inside prevari, at path List(0, 0); the target variable is part 1.
    mapped(r, sub(r, List(0, 0), 0, r.prevari.xov), "→", sub(r, 1, 0, r.renvar), r.rencomment.str)

  def prep_preextvarren(container: Any, pos: Int, r: Preextvarren): Prepobj =
    mapped(r, sub(r, List(0, 0), 0, r.prevari.xov), "→", sublist(r, 1, 0, r.renvars, ","), r.rencomment.str)
}
