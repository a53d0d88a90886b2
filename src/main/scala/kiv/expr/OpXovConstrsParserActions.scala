/*
 * Gives the parser the same operation and variable resolution as OpXovConstrs, but against the
 * parser's entries from parser_sig_entries and parser_sig_entries_ext instead of GlobalSig's
 * current entries. mk_parser_xov holds the prefix rules for variables, and mkparsedxov and
 * mkparsedprexov call it and throw a Typeerror when it finds nothing. The resulting Xov objects
 * are still passed through GlobalSig.add_cached_entry.
 */
package kiv.expr

import kiv.util.{Typeerror, Signatureerror}
import kiv.signature._
import kiv.parser._
import kiv.printer.Prettyprint._
import kiv.util.ScalaExtensions._
import kiv.util.StringFct._

/**
 * The self-type supplies parser_sig_entries, parser_sig_entries_ext and pretypetotype, so this
 * trait can only be mixed into a Parse that is also an InstallsigParserActions.
 */
trait OpXovConstrsParserActions {this : Parse with InstallsigParserActions =>

/*
  Methods to use during parsing.
*/


  def makeparsedop(sym: Symbol, ty: Type) : Op = {
    parser_sig_entries(sym)
    // Only an Op whose type is the identical Type object (eq) matches, and exactly one must remain
    // or a Signatureerror is thrown.
    val entries = parser_sig_entries(sym).filter(x => x.isInstanceOf[Op] && ty.eq(x.asInstanceOf[Op].typ))
    if (entries.isEmpty) {
      throw(new Signatureerror(List(lformat("makeparsedop: ~A has no operation entry with type ~A in the signature", sym, ty))))
    }
    if (entries.tail.isEmpty == false) {
      throw(new Signatureerror(List(lformat("unexpected error in makeparsedop: ~A has SEVERAL entries with type ~A in the signature", sym, ty))))
    }
    entries.head.asInstanceOf[Op]
  }

  def makeparsedop_ext(sym: Symbol, ty: Type, optprioint : Option[Int] = None) : InstOp = {
    // Each extended entry carries a flag: if true the type must be the identical object, otherwise
    // the Op's type need only typematch ty, so a polymorphic operation can be used at an instance
    // type; a given priority must also equal prioint.
    val entries = parser_sig_entries_ext(sym).filter(x => x._1.isInstanceOf[Op] && (if(x._2) ty.eq(x._1.asInstanceOf[Op].typ) else x._1.asInstanceOf[Op].typ.typematch(ty).nonEmpty) && (optprioint.isEmpty || optprioint.get == x._1.asInstanceOf[Op].prioint))
    if (entries.isEmpty) {
      throw(new Signatureerror(List(lformat("makeparsedoporpop: ~A has no operation entry with type ~A~A in the signature", sym, if(optprioint.isEmpty) "" else " and prio " + optprioint.get + " ", ty))))
    }
    if (entries.tail.isEmpty == false) {
      throw(new Signatureerror(List(lformat("unexpected error in makeop: ~A has SEVERAL entries with type ~A in the signature", sym, if(optprioint.isEmpty) "" else " and prio " + optprioint.get + " ", ty))))
    }
    // The match is paired with the requested type ty, not with its declared type.
    InstOp(entries.head._1.asInstanceOf[Op], ty)
  }

  /**
   * Follows the same steps as mk_current_xov, but every lookup, including the INDHYP sort lookup,
   * goes to the parser's entries.
   */
  def mk_parser_xov (prefix: String, sym: Symbol) : Option[Xov] = {
    val entries = parser_sig_entries(Symbol(prefix))
    val xoventries = entries.filterType[Xov]
    if (xoventries.length > 1) throw (Typeerror(List("more than one xov for prefix " + prefix + "???")))
    if (xoventries.length == 1) Some(GlobalSig.add_cached_entry(new Xov(sym, xoventries.head.typ, xoventries.head.flexiblep)))
    else {
      if(prefix.last == '\'') return None
      val downprefix = prefix.toLowerCase
      if(downprefix == prefix) return None
      val dxoventries = parser_sig_entries(Symbol(downprefix)).filterType[Xov]
      if (dxoventries.length > 1) throw (Typeerror(List("more than one xov for prefix " + downprefix + "???")))
      if (dxoventries.length == 1 && !dxoventries.head.flexiblep)
        Some(GlobalSig.add_cached_entry(new Xov(sym, dxoventries.head.typ, true))) else {
        if (prefix.length > 7 && prefix.substring(0, 7) == "INDHYP-") {
          val sortname = prefix.substring(7)
          val allsorts = parser_sig_entries(Symbol(sortname)).filterType[TyCo]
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
   * If a pre-type was written, its converted type must equal the declared one; for example, a
   * variable declared with one type but written with another throws a Typeerror.
   */
  def mkparsedprexov (strloc: StringAndLocation, optprety: Option[PreType]) : PreXov = {
    val StringAndLocation(str1, loc1) = strloc
    val sym = Symbol(str1)
    val prefix = trim_final_digits(str1)
    val optxov = mk_parser_xov (prefix,sym)
    if (optxov.isEmpty) throw Typeerror(List(lformat
      ("Variable ~A is not declared in the signature.", sym)))
    val xov = optxov.get
    val optty = optprety.map(pretypetotype)

    if (optty.isEmpty == false && xov.typ != optty.get)
      throw Typeerror(List(lformat
        ("Variable ~A :: ~A cannot get type ~A.", sym, xov.typ, optty.get)))
    // Keeps the source location and the pre-type as written, not the converted type.
    PreXov(xov, loc1, optprety)
  }
                        

  def mkparsedxov(sym: Symbol) : Xov = {
    val prefix = trim_final_digits(sym.name)
    val optxov = mk_parser_xov (prefix,sym)
    if (optxov.isEmpty) throw Typeerror(List(lformat
      ("Variable ~A is not declared in the signature.",sym)))
    else
      optxov.get
  }

  /**
   * Same as the one-argument form, except that the Typeerror carries optloc.
   */
  def mkparsedxov(sym: Symbol, optloc : Option[Location]) : Xov = {
    val prefix = trim_final_digits(sym.name)
    val optxov = mk_parser_xov (prefix,sym)
    if (optxov.isEmpty) throw Typeerror(List(lformat
      ("Variable ~A is not declared in the signature.",sym)),optloc)
    else
    optxov.get }
}
