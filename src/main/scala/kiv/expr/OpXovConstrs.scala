/*
 * Builds operation (Op) and variable (Xov) objects by looking up a symbol among GlobalSig's
 * signature entries. The operation lookups keep only Op entries, filtered by type where a type is
 * given. They differ in whether they search the current entries or all entries, and in whether no
 * match or several matches throw, warn or give None. Variables are resolved from a name prefix by
 * mk_current_xov, which mkxov calls, and new variables and cached ops are passed through
 * GlobalSig.add_cached_entry.
 */
package kiv.expr

import kiv.util.{Typeerror, Signatureerror}
import kiv.signature._
import kiv.printer.Prettyprint._
import kiv.util.ScalaExtensions._
import kiv.util.StringFct._
import kiv.util.GlobalOptions

object OpXovConstrs {

  val predef_opsyms = List(GlobalSig.boolsym,GlobalSig.truesym, GlobalSig.falsesym, GlobalSig.andsym, GlobalSig.orsym,
    GlobalSig.notsym, GlobalSig.impsym, GlobalSig.equivsym, GlobalSig.itesym, GlobalSig.modfunsym, GlobalSig.eqsym,
    GlobalSig.boolvarsym, GlobalSig.boolvar0sym, GlobalSig.boolvar1sym, GlobalSig.flexboolvarsym)

  val predef_vars = List(GlobalSig.bool_var, GlobalSig.bool_var0, GlobalSig.bool_var1, GlobalSig.flexbool_var)
  val predef_varsyms = List(GlobalSig.boolvarsym, GlobalSig.boolvar0sym, GlobalSig.boolvar1sym)

  // Expr constructors
  def mkcachedxov(sym : Symbol, typ : Type, flexiblep : Boolean) : Xov = GlobalSig.add_cached_entry(new Xov(sym, typ, flexiblep))
  /**
   * Type is ignored here, and exactly one Op among the current entries of sym must exist; no entry
   * or two or more both throw a Typeerror.
   */
  def mkop(sym: Symbol) =
  { val opentries = GlobalSig.current_sig_entries(sym).filter(_.isInstanceOf[Op])
  if (opentries.length==1) opentries.head.asInstanceOf[Op]
  else if (opentries.isEmpty) throw Typeerror(List(lformat("Operation ~A not declared in the signature",sym)))
  else throw Typeerror(List(lformat("Operation ~A overloaded in the signature",sym))) }
  def mkcachedop(opsym: Symbol, typ: Type, prioint : Int, optdomain : Option[Expr]) : Op =
    GlobalSig.add_cached_entry(new Op(opsym, typ, prioint, optdomain))

  def makecachedop(sym : Symbol, ty : Type) : Op =  //get op from sym, ty from a term inside an expression
  makecachedop_opt (sym, ty) match {
    case None =>  throw(new Signatureerror(List(lformat("makecachedop: ~A has no operation entry with type ~A in the signature",sym,ty))))
    case Some(op) =>  op
  }

  // several matching entries only produce a warning, the first one is taken
  def makecachedop_opt (sym: Symbol, ty: Type) : Option[Op] = {
    // Searches all entries, not only current ones, and compares types with eq, so a structurally
    // equal but distinct Type object does not match.
    val entries = GlobalSig.all_sig_entries(sym).filterType[Op].filter(op => ty eq op.typ)
    if (entries.isEmpty) None
    else if (entries.tail.isEmpty) Some(entries.head)
    else {
      // Several matches are printed to stderr with each entry's domain and priority, numbered from
      // 1, unless GlobalOptions.runningUnderJenkins is set; the first entry is returned either
      // way.
      if (! GlobalOptions.runningUnderJenkins){
        System.err.println(lformat("WARNING: makecachedop_opt: ~A has SEVERAL entries with type ~A in the signature", sym,ty))
        for ((entry, n) <- entries.zipWithIndex){
          System.err.println(lformat("Op~A has domain ~A and prio ~A", n+1, entry.optdomain, entry.prioint))
        }
      }
      Some(entries.head)
    }
  }

  /**
   * Searches only current entries, and both no match and several matches throw a Signatureerror.
   */
  def makeop (sym : Symbol, ty : Type) : Op =  //get op from sym, ty from a term inside an expression
  { val curentries = GlobalSig.current_sig_entries(sym)
  val entries = curentries.filter( x => x.isInstanceOf[Op] && ty.eq(x.asInstanceOf[Op].typ))
  if (entries.isEmpty) throw(new Signatureerror(List(lformat("makeop: ~A has no operation entry with type ~A in the signature",sym,ty))))
  else if (entries.tail.isEmpty) entries.head.asInstanceOf[Op]
  else throw(new Signatureerror(List(lformat("unexpected error in makeop: ~A has SEVERAL entries with type ~A in the signature",sym,ty))))
  }
  def makeop_opt (sym : Symbol, ty : Type) =  //optional version
  { val curentries = GlobalSig.current_sig_entries(sym)
  val entries = curentries.filter( x => x.isInstanceOf[Op] && ty.eq(x.asInstanceOf[Op].typ))
  // None stands for both no match and several matches, so callers cannot tell the two apart.
  if (entries.isEmpty) None
  else if (entries.tail.isEmpty) Some(entries.head.asInstanceOf[Op])
  else None }

  /**
   * Tries in turn an Xov declared under the exact prefix, which passes on its type and
   * flexibility; then the lower-cased prefix, whose non-flexible declaration yields a flexible
   * variable of the same type; then a prefix INDHYP-sort, which yields a non-flexible variable of
   * type sort to bool. Two declarations under one name throw.
   */
  def mk_current_xov (prefix: String, sym: Symbol) : Option[Xov] = {
    val entries = GlobalSig.current_sig_entries(Symbol(prefix))
    val xoventries = entries.filterType[Xov]
    if (xoventries.length > 1) throw (Typeerror(List("more than one xov for prefix " + prefix + "???")))
    if (xoventries.length == 1) Some(GlobalSig.add_cached_entry(new Xov(sym, xoventries.head.typ, xoventries.head.flexiblep)))
    else {
      // A primed prefix, or one with no upper-case letters, gets no fallback: 'x' without a
      // declaration ends here, while 'X' goes on to look up 'x'.
      if(prefix.last == '\'') return None
      val downprefix = prefix.toLowerCase
      if(downprefix == prefix) return None
      val dxoventries = GlobalSig.current_sig_entries(Symbol(downprefix)).filterType[Xov]
      if (dxoventries.length > 1) throw (Typeerror(List("more than one xov for prefix " + downprefix + "???")))
      // A flexible lower-case declaration does not count, so no flexible variable is built from an
      // already flexible one.
      if (dxoventries.length == 1 && !dxoventries.head.flexiblep)
        Some(GlobalSig.add_cached_entry(new Xov(sym, dxoventries.head.typ, true))) else {
        if (prefix.length > 7 && prefix.substring(0, 7) == "INDHYP-") {
          val sortname = prefix.substring(7)
          val allsorts = GlobalSig.all_sig_entries(Symbol(sortname)).filterType[TyCo]
          if (allsorts.length > 1) throw (Typeerror(List("more than one sort with name " + sortname + "???")))
          if (allsorts.isEmpty) None
          else
            Some(GlobalSig.add_cached_entry(new Xov(sym, Type.mkfuntype(List(allsorts.head.toType), GlobalSig.bool_type), false)))
        }
        else None
    }
    }
  }

  /**
   * The declaration is looked up under the prefix that trim_final_digits yields, while the new Xov
   * keeps the full sym; an unresolved name throws a Typeerror.
   */
  def mkxov(sym : Symbol) : Xov = {
    val prefix = trim_final_digits(sym.name)
    val optxov = mk_current_xov (prefix,sym)
    if (optxov.isEmpty) throw Typeerror(List(lformat
      ("Variable ~A is not declared in the signature",sym)))
    else
    optxov.get }

  def mkoldxov (xov : Xov) : Expr = OldXov(xov)
}
