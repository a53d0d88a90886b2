/*
 * Builds and compares signatures. A Currentsig maps each symbol to the sorts, operations,
 * procedures, variables and other entries that carry it. The many cursig walkers fill it mainly
 * through the companion's cursig_adjoin, which mutates the map and returns it, so a signature
 * passed down a walk ends up being the very object that is filled. The comparison methods take set
 * differences of sorts, operations and procedures against another signature and check variables by
 * the naming rules in legalxovp. They report the outcome as a boolean, as a printed or textual
 * reason, or as a renaming Morphism.
 */
package kiv.signature

import kiv.expr._
import kiv.prog.Proc
import kiv.spec.{Morphism, Opren, Procren, Sortren}
import kiv.util._
import kiv.heuristic.PatternEntry
import kiv.printer.Prettyprint._
import Primitive._
import Basicfuns._
import ScalaExtensions._
import scala.collection.mutable.HashMap
import java.util.IdentityHashMap

/**
 * Keys are compared by reference, as in any IdentityHashMap, so two distinct Symbol instances with
 * the same name are separate keys. The adjoin methods prepend, so each value list holds its newest
 * entries first.
 */
class Currentsig extends IdentityHashMap[Symbol, List[Sigentry]] {

  /**
   * Index of variables by type and flexibility, kept beside the map. It is filled only through
   * addToTypemap, so entries put into the map directly do not appear here.
   */
  private var typemap : HashMap[(Type, Boolean), List[Xov]] = new HashMap[(Type, Boolean), List[Xov]]()

  /**
   * Returns Nil when no variable of that type and flexibility has been recorded.
   */
  def getFromTypemap(ty : Type, flexible : Boolean) : List[Xov] = typemap.getOrElse((ty, flexible), Nil)
  /**
   * Appends x to the list under its (type, flexibility) pair unless it is already there, so each
   * list keeps insertion order without duplicates.
   */
  def addToTypemap(x : Xov) {
    val pa = (x.typ, x.flexiblep)
    val entries = typemap.getOrElse(pa, Nil)
    if (!entries.contains(x)) typemap.update(pa, entries :+ x)
  }
  /**
   * Copies the entries into a new instance and gives it its own typemap table, so later additions
   * to either signature do not change the other. The immutable entry lists are shared.
   */
  override def clone() : Currentsig = {
    val res = new Currentsig()
    forEach((k, v) => res.put(k, v))
    res.typemap = typemap.clone()
    res
  }

  /**
   * Unlike the companion's cursig_adjoin, this drops no predefined entries and compares with
   * contains. A variable's prefixvar is indexed even if the variable was already present.
   */
  def cursigadjoin(sym: Symbol, entry: Sigentry): Unit = {
    val old = getOrDefault(sym, Nil)
    if (!old.contains(entry)) put(sym, entry :: old)
    entry match {
      case x : Xov => addToTypemap(x.prefixvar)
      case _ => ()
    }

  }

  /**
   * Converts to a Parsersig whose existing entries are flagged false. Each definition variable's
   * prefixvar is then moved to the front of its symbol's list with the flag true, and any equal
   * entry is removed. Example: with x:nat present and defvars holding x:nat, the list becomes
   * (x:nat, true) followed by the other x entries. If a present x has a different typflex, a
   * Typeerror naming both variables is thrown.
   */
  def toParsersig(defvars: List[Xov]): Parsersig = {
    val res = new Parsersig()
    forEach((sym, entries) => {
      res.put(sym, entries.map({case a => (a, false)}))
    })
    defvars.foreach(xov => {
      val pfxv = xov.prefixvar
      val entries = res.getOrDefault(pfxv.xovsym, Nil)
      if (entries.exists({
        case (x: Xov, _) => x.xovsym == pfxv.xovsym && x.typflex != pfxv.typflex
        case _ => false})) {
        // Picks the first existing variable that caused the conflict, for the error message.
        val conflentry = entries.map({case a => a._1}).filterType[Xov].filter(
          {case x => x.xovsym == pfxv.xovsym && x.typflex != pfxv.typflex}) .head
        throw Typeerror(
            List(xformat("Attempt to add conflicting variable ~A :: ~A~A to signature containing ~A :: ~A~A", conflentry.xovsym, conflentry.typ, if (conflentry.flexiblep) " (flexible) " else "", pfxv.xovsym, pfxv.typ, if (pfxv.flexiblep) " (flexible) " else "")))
      }
      val li = (pfxv, true) :: entries.filter(x => x._1 != pfxv)
      res.put(pfxv.xovsym, li)
    })
    res
  }

  /**
   * Adjoins every entry of that into this through the companion's cursig_adjoin, so predefined
   * entries are dropped; this is modified and returned.
   */
  def cursig_union (that: Currentsig): Currentsig = {
    that.forEach((sym, entries) => entries.foreach({case x => Currentsig.cursig_adjoin(sym, x, this)}))
    this
  }

  /**
   * True when, for each symbol of this, its entries are a subset of that's entries for the same
   * symbol. The return inside the lambda leaves the whole method at the first failing symbol. An
   * empty signature is a subset of any.
   */
  def subsetof(that: Currentsig): Boolean =  {
    this.forEach((sym, entries1) => {
      val entries2 = that.getOrDefault(sym, Nil)
      if (!subsetp_eq(entries1, entries2))
        return false
    })
    return true
  }

  /**
   * Gathers the Op entries across all symbols, in the unspecified iteration order of the
   * IdentityHashMap.
   */
  def oplist : List[Op] = {
    var res: List[Op] = Nil
    forEach((sym, entries) => {
      res = entries.filterType[Op] ::: res
    })
    res
  }
  def totaloplist : List[Op] = oplist.filter({case op => op.totalopp})
  def partialoplist : List[Op] = oplist.filter({case op => op.partialopp})
  def sortlist : List[TyCo] = {
    var res : List[TyCo] = Nil
    this.forEach((sym, entries) => {
      res = entries.filterType[TyCo] ::: res
    })
    res
  }

  def proclist : List[Proc] = {
    var res : List[Proc] = Nil
    this.forEach((sym, entries) => {
      res = entries.filterType[Proc] ::: res
    })
    res
  }

  def xovlist : List[Xov] = {
    var res : List[Xov] = Nil
    this.forEach((sym, entries) => {
      res = entries.filterType[Xov] ::: res
    })
    res
  }

  /**
   * Collects every entry, of any kind, whose symbol name starts with '$'.
   */
  def mvlist : List[Sigentry] = {
    var res : List[Sigentry] = Nil
    this.forEach((sym, entries) => {
      if (sym.name.charAt(0) == '$')
        res = entries ::: res
    })
    res
  }

  /**
   * Variables are taken from the map here; tosig_othervars keeps the sorts, operations and
   * procedures but takes its variables from the argument.
   */
  def toSig: Signature = new Signature(sortlist, totaloplist, proclist, xovlist, partialoplist)

  def tosig_othervars(vars: List[Xov]): Signature =
    new Signature(sortlist, totaloplist, proclist, vars, partialoplist)

  /**
   * True when every sort, total operation, partial operation and procedure of this also occurs in
   * csig2; variables are not compared.
   */
  def check_currentsig(csig2: Currentsig) =
    detdifference_eq(sortlist, csig2.sortlist).isEmpty &&
      detdifference_eq(totaloplist, csig2.totaloplist).isEmpty &&
      detdifference_eq(partialoplist, csig2.partialoplist).isEmpty &&
      detdifference_eq(proclist, csig2.proclist).isEmpty

  def csig_over_csigp(thisxovs:List[Xov],  csig: Currentsig, expectfalse: Boolean = false): Boolean =
    csig_all_over_csigp(List(thisxovs), csig, expectfalse)

  /**
   * Checks that this adds no sorts, operations or procedures beyond csig, and that each variable
   * list passes illegalxovsp against csig's variables and sorts. Each list starts from the same
   * defined variables. Unless expectfalse is set, a failure prints the extra items to standard
   * error.
   */
  def csig_all_over_csigp(allthisxovs: List[List[Xov]], csig: Currentsig, expectfalse: Boolean = false): Boolean = {
    val dsos = detdifference_eq(this.sortlist, csig.sortlist)
    val dops = detdifference_eq(this.totaloplist, csig.totaloplist)
    val dpops = detdifference_eq(this.partialoplist, csig.partialoplist)
    val dprocs = detdifference_eq(this.proclist, csig.proclist)
    val defxovs = csig.xovlist
    val defsos = csig.sortlist

    val dxovs = allthisxovs.flatMap({case xovs => Currentsig.illegalxovsp(xovs, csig, defxovs, defsos)}) map (_._1)

    val okp = (dsos.isEmpty  && dops.isEmpty && dpops.isEmpty && dprocs.isEmpty && dxovs.isEmpty)

    if (!okp && !expectfalse)
      System.err.println("Extra sig:"+(dsos:::dops:::dpops:::dprocs:::dxovs))
    okp
  }

  def csig_over_csig_reasonp (thisxovs:List[Xov], csig: Currentsig):  (Boolean, String) =
    csigs_over_csig_reasonp(List(thisxovs), csig)

  /**
   * Same test as csig_all_over_csigp, but returns the text of each kind of difference instead of
   * printing it. An illegal variable is described by the entry it conflicts with, tested in the
   * order Xov, Proc, Op.
   */
  def csigs_over_csig_reasonp (allthisxovs: List[List[Xov]], csig: Currentsig): (Boolean, String) = {
    val dsos = detdifference_eq(this.sortlist, csig.sortlist)
    val dops = detdifference_eq(this.totaloplist, csig.totaloplist)
    val dpops = detdifference_eq(this.partialoplist, csig.partialoplist)
    val dprocs = detdifference_eq(this.proclist, csig.proclist)
    val defxovs = csig.xovlist
    val defsos = csig.sortlist

    val dxovrs = allthisxovs.flatMap({case xovs => Currentsig.illegalxovsp(xovs, csig, defxovs, defsos)})

    val okp = (dsos.isEmpty  && dops.isEmpty && dpops.isEmpty && dprocs.isEmpty && dxovrs.isEmpty)
    if (okp)
      (okp, "")
    else
    (okp, lformat("~A~A~A~A~A",
      if (dsos.isEmpty) "" else xformat(" - the following sorts no longer exist: ~A~%", dsos),
      if (dops.isEmpty) "" else xformat(" - the following operations no longer exist: ~{~A~^, ~}~%", dops map ({case x => xformat("~A:~A", x, x.typ)})),
      if (dpops.isEmpty) "" else xformat(" - the following partial operations no longer exist: ~{~A~^, ~}~%", dpops map ({case x => xformat("~A:~A", x, x.typ)})),
      if (dprocs.isEmpty) "" else xformat(" - the following procedures no longer exist: ~A~%", dprocs),
      if (dxovrs.isEmpty) "" else xformat(" - the following variables are illegal:~% ~{~A~^~%~}~%",
        dxovrs map {case x => if (x._2.isEmpty) xformat("~A is not defined", x._1)
        else  x._2.get match {
          case v : Xov => xformat("~A:~A conflicts with variable of type ~A", x._1, x._1.typ, v.typ)
          case other => xformat("~A:~A conflicts with ~A of same name", x._1, x._1.typ, other match {
            case _ : Proc => "procedure"
            case _ : Op => "operation"
            case _ => "some object"
          })
        }
        }
      )))
  }

  /**
   * Lists the symbols of sorts, total operations, procedures, variables and partial operations, in
   * that order, once for each entry.
   */
  def csigsyms  =  sortlist.map({case x => x.sortsym}) ::: totaloplist.map({case x => x.opsym}) ::: proclist.map({case x => x.procsym}) ::: xovlist.map({case x => x.xovsym}) ::: partialoplist.map({case x => x.opsym})

  def cursig_To_signature_ext(avars: List[Xov]) : Signature = tosig_othervars(avars)

  /**
   * Every symbol of this is kept, even when its difference list is empty. The typemap of the
   * result stays empty.
   */
  def cursig_difference(that: Currentsig): Currentsig = {
    val sht = Currentsig.empty_currentsig
    forEach((sym, entries) => sht.put(sym, detdifference_eq(entries, that.getOrDefault(sym, Nil))))
    sht
  }

  /**
   * Only symbols with common entries are kept. Shared variables are indexed in the result's
   * typemap as themselves, not by prefixvar.
   */
  def cursig_intersection(that: Currentsig): Currentsig = {
    val sht = Currentsig.empty_currentsig
    forEach((sym, entries0) => {
      val entries = detintersection_eq(entries0, that.getOrDefault(sym, Nil))
      if (!entries.isEmpty) sht.put(sym, entries)
      entries.filterType[Xov].foreach(v => {
        val pfxv = v.prefixvar
        sht.addToTypemap(v)
      })
    })
    sht
  }

  /**
   * Same test as csig_over_csigp with one variable list, but prints nothing.
   */
  def objcsig_over_csigp (thisxovs: List[Xov], csig: Currentsig): Boolean =
    detdifference_eq(this.sortlist, csig.sortlist).isEmpty &&
      detdifference_eq(this.totaloplist, csig.totaloplist).isEmpty &&
      detdifference_eq(this.partialoplist, csig.partialoplist).isEmpty &&
      detdifference_eq(this.proclist, csig.proclist).isEmpty &&
      Currentsig.illegalxovsp(thisxovs, csig, csig.xovlist, csig.sortlist).isEmpty

  /**
   * Decides whether this maps into csig and returns a renaming when one is needed. With no extra
   * sorts it either succeeds directly or matches each operation and procedure through find_op and
   * find_proc. With extra sorts it handles only one case: exactly one sort missing from csig and
   * exactly one non-predefined sort of csig missing from this, both of the same arity.
   */
  def objcsig_over_csigp_morph (csig: Currentsig): (Boolean, Option[Morphism]) = {
    val diffsorts = detdifference_eq(this.sortlist, csig.sortlist)

    if (!diffsorts.isEmpty) {
      // Non-predefined sorts of csig that this lacks; these are the candidates for the renamed
      // sort.
      val revdiffsorts = detdifference_eq(detdifference_eq(csig.sortlist, GlobalSig.predef_sorts), this.sortlist)
      //sorry leider nur ein-element fuer den moment

      if ((diffsorts.length==1) && (revdiffsorts.length==1)) {
        val so = diffsorts.head
        val renso = revdiffsorts.head
        // A sort can only be renamed to one with the same number of type arguments.
        if (so.tycoarity != renso.tycoarity) return (false, None)

        val sren = new Sortren(so.toPolysort, renso.toPolysort, "")
        val smorph = new Morphism(List(sren))

        // Each total operation gets its type rewritten by the sort renaming and is paired with
        // csig's matching operation. find_op throws fail when no match is unique, and orl is
        // handed the rewritten operation as the other choice.
        val toprens = totaloplist.map({case op =>
          val rentop = kiv.expr.OpXovConstrs.mkcachedop(op.opsym,op.typ.apply_morphism(smorph),op.prioint,None)
          new Opren(op, orl(Currentsig.find_op(rentop, csig.oplist), rentop), "")})

        val procrens = proclist.map({case proc =>
          val renproc = GlobalSig.add_cached_entry(Proc(proc.procsym,proc.proctype.ap_morphism(smorph),proc.determp))
          new Procren(proc, orl(Currentsig.find_proc(renproc, csig.proclist), renproc), "")})

        // Partial operations come after the total ones because their domains are mapped through
        // tmorph, which already holds the sort and total operation renamings.
        val tmorph = new Morphism(List(sren) ::: toprens)
        val poprens = partialoplist.map({case op =>
          val newdom = op.optdomain map ({case opt => opt.ap_morphism(tmorph)})
          val renpop = kiv.expr.OpXovConstrs.mkcachedop(op.opsym,op.typ.apply_morphism(smorph),op.prioint,newdom)
          new Opren(op, orl(Currentsig.find_op(renpop, csig.oplist), renpop), "")})

        val morph = new Morphism(List(sren) ::: toprens ::: poprens ::: procrens)
        return (true, Some(morph))

      }
      return (false, None) //sorry to complicated for the present
    }

    // The sorts agree and nothing else differs, so no renaming is needed.
    if (detdifference_eq(this.totaloplist, csig.totaloplist).isEmpty &&
      detdifference_eq(this.partialoplist, csig.partialoplist).isEmpty &&
      detdifference_eq(this.proclist, csig.proclist).isEmpty)
      return (true, None)

    // Otherwise each operation and procedure is matched in csig, and orl is given (false, None) as
    // the alternative if a lookup throws fail.
    orl({
      val list = this.oplist.map({case op =>
        val fndop = Currentsig.find_op(op, csig.oplist)
        new Opren(op, fndop, "")})
      (true, Some(new Morphism(list ::: this.proclist.map({case proc =>
        new Procren(proc, Currentsig.find_proc(proc, csig.proclist), "")}))))},
      (false, None))
  }

  def all_csigsyms : List[Symbol] = {
    var syms : List[Symbol] = List()
    forEach((sym, entries) => syms = sym :: syms)
    syms
  }

}

object Currentsig extends Serializable {
  /**
   * Walks any value generically. Sigentries are adjoined unless they are predefined type
   * constructors, and maps are folded over their key-value pairs. Other Products, which include
   * lists, options and tuples, are searched field by field, while booleans, ints and strings add
   * nothing. The Sigentry case precedes Product so that an entry is added itself and its fields,
   * such as its type, are not walked. A value of an unexpected class only triggers a warning on
   * standard error.
   */
  def cursig(x: Any, csig: Currentsig = Currentsig.empty_currentsig): Currentsig = {
    x match {
      case _: kiv.util.KivType | _: List[Any] | _: Option[Any] | _: Boolean | _: Int | _: String |  _ : Map[Any, Any] | _: (Any, Any) => ()
      case _ =>
        System.err.println("Warning: Function cursig found illegal object of class "+x.getClass().getName())
    }
    x match {
      case _: Boolean | _: Int | _: String => csig
      case m : Map[Any, Any] => m.foldLeft(csig)(((cs, kv) => cursig(kv, cs)))
      case sigentry : Sigentry => if (!sigentry.predeftycop) Currentsig.cursig_adjoin(sigentry.entrysym, sigentry, csig) else csig
      case p: Product => p.productIterator.foldLeft(csig)((cs, elem) => cursig(elem, cs))
      case _ => csig
    }
  }

  /**
   * Prefers an op with the same symbol and the identical type object (eq, not structural
   * equality). Failing that, it accepts the single op with that same type object; for example, f
   * maps to g when g is the only op holding f's type instance. Otherwise it throws fail.
   */
  def find_op(oldop: Op, csigoplist: List[Op]) : Op =
    csigoplist.find({case x => x.opsym == oldop.opsym &&  (oldop.typ eq x.typ)}) getOrElse {
      val ops = csigoplist.filter({case x =>  (oldop.typ eq x.typ)})
      if (ops.length == 1)
        ops.head
      else
        throw fail
    }

  /**
   * Looks for a procedure with the same symbol and the identical proctype object, and throws fail
   * when none is found.
   */
  def find_proc(oldproc: Proc, csigproclist: List[Proc]) : Proc =
    csigproclist.find({case x => x.procsym == oldproc.procsym && (oldproc.proctype eq x.proctype)}) getOrElse {
      val procs = csigproclist.filter({case x => x.procsym == oldproc.procsym && (oldproc.proctype eq x.proctype)})
      if (procs.length == 1)
        procs.head
      else
        throw fail
    }

  def empty_currentsig : Currentsig = new Currentsig()

  /**
   * Left fold that threads the signature through cursig_fun in list order.
   */
  def cursig_list[A](cursig_fun : (A, Currentsig) => Currentsig, xli : List[A], sht : Currentsig) : Currentsig =
    xli.foldLeft(sht)((cs, x) => cursig_fun(x, cs))

  /**
   * Adds entry under sym unless it is a predefined type constructor, which also prints a message,
   * or any other predefined entry. Variables are indexed by prefixvar before the duplicate check
   * with memberOf, so they are indexed even when already present. Mutates and returns cursig.
   */
  def cursig_adjoin(sym : Symbol, entry : Sigentry, cursig : Currentsig) : Currentsig = {
    if (entry.predeftycop) {
      System.err.println("cursig_adjoin is trying to add "+entry)
      return cursig // don't add predefined tycops to currentsig
    }
    if (entry.is_predef_sigentry) return cursig
    if (entry.isInstanceOf[Xov]) {
      cursig.addToTypemap(entry.asInstanceOf[Xov].prefixvar)
    }
    val entries = cursig.getOrDefault(sym, Nil)
    if (!entry.memberOf(entries))
      cursig.put(sym, entry :: entries)
    cursig
  }

  def cursig(x : List[PatternEntry]) : Currentsig = cursig_list((e : PatternEntry, cs: Currentsig) => e.cursig(cs), x, empty_currentsig)

  def cursig_exprs(obj: List[Expr], sht: Currentsig): Currentsig = cursig_list[Expr]((e: Expr, sht: Currentsig) => e.cursig(sht), obj, sht)

  // None if x is a legal variable, otherwise x together with the conflicting entry (if any)
  def legalxovp(x: Xov, csig: Currentsig, defxovs0: List[Xov], defsos: List[TyCo]) : Option[(Xov, Option[Sigentry])] = {
    // The boolean variables count as defined in every check.
    val defxovs = GlobalSig.bool_var :: GlobalSig.flexbool_var :: defxovs0

    if (defxovs.contains(x)) None
    else {
      val conflvars: List[Xov] = List()
      val ty = x.typ
      val flex = x.flexiblep
      val upperlowerOk = if (flex) x.xovsym.name.charAt(0).isUpper else  x.xovsym.name.charAt(0).isLower

      // Wrong case yields an illegal result with no conflicting entry.
      if (!upperlowerOk) Some(x, None)
      else {
        val prefix = kiv.util.StringFct.trim_final_digits(x.xovsym.name)
        val sameprefix = defxovs.filter({case y => y.xovsym.name == prefix && y.flexiblep == flex})

        if (sameprefix.exists({case x => x.typ == ty})) None
        else if (!sameprefix.isEmpty) Some(x, Some(sameprefix.head))
        else if (flex) {
          val downprefix = prefix.toLowerCase()
          // A prefix without upper-case letters has no lower-case counterpart to look up.
          if (downprefix == prefix) badcurscond(x, csig, defsos, prefix, ty)
          else {
            val samedownprefix = defxovs.filter({case y => y.xovsym.name == downprefix && !y.flexiblep})
            if (samedownprefix.exists({case y => y.typ == ty})) None
            else if (!samedownprefix.isEmpty) Some(x, Some(samedownprefix.head))
            else badcurscond(x, csig, defsos, prefix, ty)
          }
        }
        else badcurscond(x, csig, defsos, prefix, ty)
      }
    }
  }

  /**
   * Reports the first conflict found by bad_currents while csig is installed as the current
   * signature. If there is none, it accepts only INDHYP- followed by a sort name with type sort →
   * bool, where the sort is in defsos. For example, INDHYP-nat of type nat → bool with nat in
   * defsos gives None. Anything else is illegal with no conflict.
   */
  private def badcurscond(x: Xov, csig: Currentsig, defsos: List[TyCo], prefix: String, ty: Type) : Option[(Xov, Option[Sigentry])] = {
    val badcurs = GlobalSig.withCurrentSig(csig, () => GlobalSig.bad_currents(x))
    if (!badcurs.isEmpty)
      Some(x, Some(badcurs.head))
    else if (prefix.length > 7 && prefix.substring(0, 7) == "INDHYP-" && ty.funtypep && ty.typelist.length == 1 && (ty.typ eq GlobalSig.bool_type)
      && ty.typelist(0).sortp && defsos.contains(ty.typelist(0).toSort) && ((ty.typelist.head).toSort.sortsym.name == prefix.substring(7)))
      None
    else
      Some(x, None)
  }

  /**
   * Checks variables left to right and collects only results that carry a conflicting entry. Every
   * other variable, including one rejected without a conflict, is added to defxovs, so later
   * variables are judged against it.
   */
  def illegalxovsp(xovs: List[Xov], csig: Currentsig, defxovs: List[Xov], defsos:List[TyCo]) : List[(Xov,Option[Sigentry])] =
    if (xovs.isEmpty) List()
    else {
      val firstlegal = legalxovp(xovs.head, csig, defxovs, defsos)
      if (!firstlegal.isEmpty && !firstlegal.get._2.isEmpty)  firstlegal.get :: illegalxovsp(xovs.tail, csig, defxovs, defsos)
      else illegalxovsp(xovs.tail, csig, xovs.head :: defxovs, defsos)
   }

}
