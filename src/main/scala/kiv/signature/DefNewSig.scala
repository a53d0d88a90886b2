package kiv.signature

import kiv.expr._
import kiv.mvmatch.{Exprmv, PatExpr, Termmv, Xmv}
import kiv.spec.Spec
import kiv.util.StringFct.trim_final_digits

/**
 * Setting the current signature, and making fresh variables, type variables and meta variables.
 * A fresh variable is named after a given name with its final digits dropped: the name itself if
 * it is free, else the name followed by the first number that is free.
 */
object DefNewSig {

  def setcurrentsig(sig: Signature): Unit = GlobalSig.setcurrentsig(sig.toCurrentsigWithKeep)

  def setcurrentspecsig(spec: Spec): Unit = GlobalSig.setcurrentsig(spec.currentsig)

  /** The names prefix, prefix0, prefix1, ... */
  private def candidates(prefix: String): Iterator[String] =
    Iterator(prefix) ++ Iterator.from(0).map(prefix + _)

  /**
   * Whether the current signature leaves sym free for a variable of type ty and flexibility flex:
   * it holds no operation, procedure or sort of that name and no variable of that name with
   * another type.
   */
  private def freeincurrentsig(sym: Symbol, ty: Type, flex: Boolean): Boolean =
    GlobalSig.current_sig_entries(sym).forall {
      case x: Xov => (x.typ eq ty) && x.flexiblep == flex
      case _: MVentry => true
      case _ => false
    }

  private def mkvar(sym: Symbol, ty: Type, flex: Boolean, mk_current: Boolean, discardp: Boolean): Xov =
    if (mk_current) GlobalSig.add_current_entry(Xov(sym, ty, flex)).get
    else if (discardp) Xov(sym, ty, flex)
    else GlobalSig.add_cached_entry(Xov(sym, ty, flex))

  /**
   * A variable named after name, of type ty and flexibility flex, whose symbol is none of those of
   * pats and forbs. With mk_current it is added to the current signature; with discardp it is not
   * cached.
   */
  def newxov(name: String, ty: Type, flex: Boolean, pats: List[Xov], forbs: List[Xov], mk_current: Boolean,
             discardp: Boolean = false): Xov = {
    val used = (pats ::: forbs).map(_.xovsym).toSet
    newxov_avoiding(name, ty, flex, used, mk_current, discardp)
  }

  private def newxov_avoiding(name: String, ty: Type, flex: Boolean, used: Set[Symbol], mk_current: Boolean,
                              discardp: Boolean): Xov = {
    // A prefix that the current signature holds with another type gives only illegal names.
    val prefix0 = trim_final_digits(name)
    val prefix = if (prefix0.nonEmpty && freeincurrentsig(Symbol(prefix0), ty, flex)) prefix0
                 else Variables.defaultprefix(ty, flex)
    val sym = candidates(prefix).map(Symbol(_)).find(s => !used.contains(s) && freeincurrentsig(s, ty, flex)).get
    mkvar(sym, ty, flex, mk_current, discardp)
  }

  /**
   * Fresh variables for vars (same types and flexibility), pairwise distinct and distinct from
   * pats and forbs.
   */
  def new_xov_list(vars: List[Xov], pats: List[Xov], forbs: List[Xov], mk_current: Boolean,
                   discardp: Boolean = false): List[Xov] =
    vars.foldLeft(List[Xov]())((news, x) =>
      news :+ newxov(x.xovsym.name, x.typ, x.flexiblep, pats, news ::: forbs, mk_current, discardp))

  /** Like new_xov_list, but the new variables are static. */
  def new_static_xov_list(vars: List[Xov], pats: List[Xov], forbs: List[Xov], discardp: Boolean = false): List[Xov] =
    vars.foldLeft(List[Xov]())((news, x) =>
      news :+ newxov(x.xovsym.name.toLowerCase, x.typ, false, pats, news ::: forbs, false, discardp))

  /**
   * A variable named after name whose symbol the prefix map does not hold yet; the prefix map then
   * holds it.
   */
  def new_xov(name: String, ty: Type, flex: Boolean, prefixmap: PrefixMap, mk_current: Boolean, discardp: Boolean): Xov = {
    val x = newxov_avoiding(name, ty, flex, prefixmap.xovsyms, mk_current, discardp)
    prefixmap.addforbidden(x)
    x
  }

  def new_xov(x: Xov, prefixmap: PrefixMap, mk_current: Boolean, discardp: Boolean): Xov =
    new_xov(x.xovsym.name, x.typ, x.flexiblep, prefixmap, mk_current, discardp)

  def new_xov_list(vars: List[Xov], prefixmap: PrefixMap, mk_current: Boolean, discardp: Boolean): List[Xov] =
    vars.map(x => new_xov(x, prefixmap, mk_current, discardp))

  /** The variables of vars1 that vars2 holds under the same symbol with another type or flexibility. */
  def consistent(vars1: List[Xov], vars2: List[Xov]): List[Xov] =
    vars1.filter(x => vars2.exists(y => (y.xovsym eq x.xovsym) && (!(y.typ eq x.typ) || y.flexiblep != x.flexiblep)))

  /** A type variable named after ov that is none of forbs. */
  def newtyov(ov: TyOv, forbs: List[TyOv]): TyOv = {
    val used = forbs.map(_.typevarsym).toSet
    val sym = candidates(trim_final_digits(ov.typevarsym.name)).map(Symbol(_)).find(!used.contains(_)).get
    GlobalSig.real_tyov(TyOv(sym))
  }

  private def mvsyms(forbs: List[PatExpr]): Set[Symbol] = forbs.collect {
    case mv: Termmv => mv.entrysym
    case mv: Xmv => mv.entrysym
    case mv: Exprmv => mv.entrysym
    case x: Xov => x.xovsym
  }.toSet

  private def newmvsym(name: String, forbs: List[PatExpr]): Symbol = {
    val used = mvsyms(forbs)
    val name0 = if (name.startsWith("$")) name else "$" + name
    candidates(trim_final_digits(name0)).map(Symbol(_)).find(!used.contains(_)).get
  }

  /**
   * A term meta variable of type ty named after name, distinct from the meta variables of forbs;
   * flex and rigid tell whether it matches flexible and static terms.
   */
  def newtermmv(name: String, ty: Type, flex: Boolean, rigid: Boolean, forbs: List[PatExpr]): Termmv =
    GlobalSig.add_cached_entry(new Termmv(newmvsym(name, forbs), ty, flex, rigid))

  /** A variable meta variable, like newtermmv. */
  def newxmv(name: String, ty: Type, flex: Boolean, rigid: Boolean, forbs: List[PatExpr]): Xmv =
    GlobalSig.add_cached_entry(Xmv(newmvsym(name, forbs), ty, flex, rigid))
}
