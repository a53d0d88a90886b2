package kiv.signature

import kiv.expr._
import kiv.mvmatch._
import kiv.util.KIVDynamicVariable
import kiv.util.StringFct.trim_final_digits

/**
 * The global signature:
 *  - the current signature of the running thread (readcurrentsig, withCurrentSig, the current
 *    entries of a symbol),
 *  - the cache of all signature entries ever built, so that equal entries are one object and can
 *    be compared with eq,
 *  - the predefined sorts, types, operations and variables, the predefined operations of the
 *    library sorts nat, int, char and string, and the meta variables of the built-in patterns.
 */
object GlobalSig {

  // ======================================================
  // The cache of all entries
  // ======================================================

  private val entry_cache = new java.util.HashMap[Sigentry, Sigentry]()
  private val sym_cache = new java.util.HashMap[Symbol, List[Sigentry]]()

  /**
   * Returns the cached entry equal to x, or caches and returns x itself.
   */
  def add_cached_entry[A <: Sigentry](x: A): A = entry_cache.synchronized {
    val old = entry_cache.get(x)
    if (old != null) old.asInstanceOf[A]
    else {
      entry_cache.put(x, x)
      sym_cache.put(x.entrysym, x :: sym_cache.getOrDefault(x.entrysym, Nil))
      x
    }
  }

  /**
   * Every cached entry with symbol sym, whatever the current signature.
   */
  def all_sig_entries(sym: Symbol): List[Sigentry] = entry_cache.synchronized { sym_cache.getOrDefault(sym, Nil) }

  /**
   * Applies f to every cached operation.
   */
  def mapops(f: Op => Unit): Unit = {
    val ops = entry_cache.synchronized {
      var res: List[Op] = Nil
      sym_cache.forEach((_, entries) => entries.foreach { case op: Op => res = op :: res case _ => () })
      res
    }
    ops.foreach(f)
  }

  def real_tyov(tyov: TyOv): TyOv = add_cached_entry(tyov)

  /**
   * Rebuilds a type from cached type constructors and type variables. With a current signature,
   * each type constructor is taken from it (see Adjustsigentry).
   */
  def real_type_rec(ty: Type, optcsig: Option[Currentsig]): Type = ty match {
    case ov: TyOv => real_tyov(ov)
    case TyAp(tyco, args) =>
      val rtyco = if (is_predef_sigentry(tyco)) add_cached_entry(tyco) else Adjustsigentry(tyco, optcsig, false).asInstanceOf[TyCo]
      Type.mktyap(rtyco, args.map(real_type_rec(_, optcsig)))
  }

  // ======================================================
  // Predefined symbols, sorts and types
  // ======================================================

  val boolsym: Symbol = Symbol("bool")
  val truesym: Symbol = Symbol("true")
  val falsesym: Symbol = Symbol("false")
  val notsym: Symbol = Symbol("not")
  val andsym: Symbol = Symbol("and")
  val orsym: Symbol = Symbol("or")
  val impsym: Symbol = Symbol("->")
  val equivsym: Symbol = Symbol("<->")
  val eqsym: Symbol = Symbol("=")
  val itesym: Symbol = Symbol("⊃")
  val modfunsym: Symbol = Symbol("[:=]")
  val tupconstrsym: Symbol = Symbol("(,)")
  val funtycosym: Symbol = Symbol("*fun*")
  val tuptycosym: Symbol = Symbol("*tuple*")
  val boolvarsym: Symbol = Symbol("boolvar")
  val boolvar0sym: Symbol = Symbol("boolvar0")
  val boolvar1sym: Symbol = Symbol("boolvar1")
  val flexboolvarsym: Symbol = Symbol("Boolvar")

  /** The type constructor of function types; its last argument is the result type. */
  val FunTyCo: TyCo = add_cached_entry(TyCo(funtycosym, -1))

  /** The type constructor of tuples of n components. */
  def mktuptyco(n: Int): TyCo = add_cached_entry(TyCo(tuptycosym, n))

  val typevara: TyOv = real_tyov(TyOv(Symbol("a")))
  val typevarb: TyOv = real_tyov(TyOv(Symbol("b")))
  val typevarc: TyOv = real_tyov(TyOv(Symbol("c")))

  val bool_sort: TyCo = add_cached_entry(TyCo(boolsym, 0))
  val bool_type: Type = Type.mktyap(bool_sort, Nil)
  val unit_sort: TyCo = add_cached_entry(TyCo(Symbol("unit"), 0))
  val unit_type: Type = Type.mktyap(unit_sort, Nil)
  /** The sorts of every signature. */
  val predef_sorts: List[TyCo] = List(bool_sort, unit_sort)

  // the sorts of the library specifications of numbers, characters and strings
  val nat_sort: TyCo = add_cached_entry(TyCo(Symbol("nat"), 0))
  val nat_type: Type = Type.mktyap(nat_sort, Nil)
  val int_sort: TyCo = add_cached_entry(TyCo(Symbol("int"), 0))
  val int_type: Type = Type.mktyap(int_sort, Nil)
  val char_sort: TyCo = add_cached_entry(TyCo(Symbol("char"), 0))
  val char_type: Type = Type.mktyap(char_sort, Nil)
  val string_sort: TyCo = add_cached_entry(TyCo(Symbol("string"), 0))
  val string_type: Type = Type.mktyap(string_sort, Nil)

  // ======================================================
  // Predefined operations (rop: the raw operation, op: its instance)
  // ======================================================

  private def mkrop(sym: Symbol, ty: Type, prio: Int, dom: Option[Expr] = None): Op = add_cached_entry(Op(sym, ty, prio, dom))
  private def funty(args: List[Type], res: Type): Type = Type.mkfuntype(args, res)
  private val boolbool = funty(List(bool_type, bool_type), bool_type)

  val true_rop: Op = mkrop(truesym, bool_type, 0)
  val false_rop: Op = mkrop(falsesym, bool_type, 0)
  val not_rop: Op = mkrop(notsym, funty(List(bool_type), bool_type), -1)
  val and_rop: Op = mkrop(andsym, boolbool, 4)
  val or_rop: Op = mkrop(orsym, boolbool, 3)
  val imp_rop: Op = mkrop(impsym, boolbool, 2)
  val equiv_rop: Op = mkrop(equivsym, boolbool, 1)
  val eq_rop: Op = mkrop(eqsym, funty(List(typevara, typevara), bool_type), 5)
  val ite_rop: Op = mkrop(itesym, funty(List(bool_type, typevara, typevara), typevara), 0)
  val tl_dnf_rop: Op = mkrop(Symbol("tl-dnf"), funty(List(bool_type, bool_type, bool_type), bool_type), 0)
  val tl_cnf_rop: Op = mkrop(Symbol("tl-cnf"), funty(List(bool_type, bool_type, bool_type), bool_type), 0)

  val true_op: InstOp = true_rop.toInstOp
  val false_op: InstOp = false_rop.toInstOp
  val not_op: InstOp = not_rop.toInstOp
  val and_op: InstOp = and_rop.toInstOp
  val or_op: InstOp = or_rop.toInstOp
  val imp_op: InstOp = imp_rop.toInstOp
  val equiv_op: InstOp = equiv_rop.toInstOp
  val tl_dnf_op: InstOp = tl_dnf_rop.toInstOp
  val tl_cnf_op: InstOp = tl_cnf_rop.toInstOp
  /** The operations of propositional logic. */
  val bool_ops: List[InstOp] = List(true_op, false_op, not_op, and_op, or_op, imp_op, equiv_op)

  /** Equality on ty. */
  def eq_op(ty: Type): InstOp = InstOp(eq_rop, funty(List(ty, ty), bool_type))
  /** If-then-else with branches of type ty. */
  def ite_op(ty: Type): InstOp = InstOp(ite_rop, funty(List(bool_type, ty, ty), ty))

  private def typevars(n: Int): List[TyOv] = (1 to n).toList.map(i => real_tyov(TyOv(Symbol("a" + i))))

  /**
   * Function modification f[x1, ..., xn ↦ v] for functions of n arguments:
   * (a1,...,an → b), a1, ..., an, b → (a1,...,an → b).
   */
  def mkmodfun_rop(n: Int): Op = {
    val args = typevars(n)
    val fty = funty(args, typevarb)
    mkrop(modfunsym, funty(fty :: args ::: List(typevarb), fty), 0)
  }
  /** Function modification for functions of type fty. */
  def mkmodfun_op(fty: Type): InstOp =
    InstOp(mkmodfun_rop(fty.typelist.length), funty(fty :: fty.typelist ::: List(fty.typ), fty))

  /** The constructor of tuples of n components: a1, ..., an → (a1, ..., an). */
  def mktupconstr(n: Int): Op = {
    val args = typevars(n)
    mkrop(tupconstrsym, funty(args, Type.mktyap(mktuptyco(n), args)), 0)
  }
  /** The selector ._i of tuples of n components: (a1, ..., an) → ai. */
  def mktupsel(i: Int, n: Int): Op = {
    val args = typevars(n)
    mkrop(Symbol("._" + i), funty(List(Type.mktyap(mktuptyco(n), args)), args(i - 1)), 1)
  }

  /** The operations that belong to every signature. */
  val predef_ops: List[Op] = List(true_rop, false_rop, not_rop, and_rop, or_rop, imp_rop, equiv_rop, eq_rop, ite_rop,
    tl_dnf_rop, tl_cnf_rop)

  def is_predef_op(op: NumOp): Boolean =
    predef_ops.contains(op) || op.modfunopp || op.tupconstropp || op.tupselopp || op.tupupdopp

  def is_predef_nontuple_op(op: NumOp): Boolean =
    is_predef_op(op) && !(op.tupconstropp || op.tupselopp || op.tupupdopp)

  // ======================================================
  // Predefined variables
  // ======================================================

  val bool_var: Xov = add_cached_entry(Xov(boolvarsym, bool_type, false))
  val bool_var0: Xov = add_cached_entry(Xov(boolvar0sym, bool_type, false))
  val bool_var1: Xov = add_cached_entry(Xov(boolvar1sym, bool_type, false))
  val flexbool_var: Xov = add_cached_entry(Xov(flexboolvarsym, bool_type, true))
  val predef_vars: List[Xov] = List(bool_var, bool_var0, bool_var1, flexbool_var)

  def is_predef_sigentry(entry: Sigentry): Boolean = entry match {
    case op: NumOp => is_predef_op(op)
    case so: TyCo => so.predeftycop || predef_sorts.contains(so)
    case x: Xov => predef_vars.contains(x)
    case _ => false
  }

  // ======================================================
  // Operations of the library sorts nat, int, char and string
  // ======================================================

  private val natnat = funty(List(nat_type, nat_type), nat_type)
  private val natnatbool = funty(List(nat_type, nat_type), bool_type)
  private val intint = funty(List(int_type, int_type), int_type)
  private val intintbool = funty(List(int_type, int_type), bool_type)
  private def nonzero(x: Xov, ty: Type): Expr =
    Ap(not_op, List(Ap(eq_op(ty), List(x, add_cached_entry(Numint(BigInt(0), ty)).toInstOp))))
  private val nvar = add_cached_entry(Xov(Symbol("n"), nat_type, false))
  private val mvar = add_cached_entry(Xov(Symbol("m"), nat_type, false))
  private val jvar = add_cached_entry(Xov(Symbol("j"), int_type, false))
  private val ivar = add_cached_entry(Xov(Symbol("i"), int_type, false))

  val nat_n_var: Xov = nvar
  val nat_zero: Numint = add_cached_entry(Numint(BigInt(0), nat_type))

  val nat_succ_rop: Op = mkrop(Symbol("+1"), funty(List(nat_type), nat_type), 1)
  val nat_add_rop: Op = mkrop(Symbol("+"), natnat, 9)
  val nat_mult_rop: Op = mkrop(Symbol("*"), natnat, 10)
  val nat_less_rop: Op = mkrop(Symbol("<"), natnatbool, 8)
  val nat_lesseq_rop: Op = mkrop(Symbol("≤"), natnatbool, 8)
  val nat_greater_rop: Op = mkrop(Symbol(">"), natnatbool, 8)
  val nat_greatereq_rop: Op = mkrop(Symbol("≥"), natnatbool, 8)
  // the partial ones: predecessor and division of nonzero numbers, m - n for n ≤ m
  val nat_ppred_rop: Op = mkrop(Symbol("-1"), funty(List(nat_type), nat_type), 1, Some(Lambda(List(nvar), nonzero(nvar, nat_type))))
  val nat_psub_rop: Op = mkrop(Symbol("-"), natnat, -9,
    Some(Lambda(List(mvar, nvar), Ap(nat_lesseq_rop.toInstOp, List(nvar, mvar)))))
  val nat_pdiv_rop: Op = mkrop(Symbol("/"), natnat, -10, Some(Lambda(List(mvar, nvar), nonzero(nvar, nat_type))))
  val nat_pmod_rop: Op = mkrop(Symbol("%"), natnat, -10, Some(Lambda(List(mvar, nvar), nonzero(nvar, nat_type))))

  val nat_succ_op: InstOp = nat_succ_rop.toInstOp
  val nat_add_op: InstOp = nat_add_rop.toInstOp
  val nat_mult_op: InstOp = nat_mult_rop.toInstOp
  val nat_less_op: InstOp = nat_less_rop.toInstOp
  val nat_lesseq_op: InstOp = nat_lesseq_rop.toInstOp
  val nat_greater_op: InstOp = nat_greater_rop.toInstOp
  val nat_greatereq_op: InstOp = nat_greatereq_rop.toInstOp
  val nat_ppred_op: InstOp = nat_ppred_rop.toInstOp
  val nat_psub_op: InstOp = nat_psub_rop.toInstOp
  val nat_pdiv_op: InstOp = nat_pdiv_rop.toInstOp
  val nat_pmod_op: InstOp = nat_pmod_rop.toInstOp

  val int_succ_rop: Op = mkrop(Symbol("+1"), funty(List(int_type), int_type), 1)
  val int_pred_rop: Op = mkrop(Symbol("-1"), funty(List(int_type), int_type), 1)
  val int_unary_sub_rop: Op = mkrop(Symbol("-"), funty(List(int_type), int_type), -1)
  val int_abs_rop: Op = mkrop(Symbol("abs"), funty(List(int_type), int_type), 0)
  val int_add_rop: Op = mkrop(Symbol("+"), intint, 9)
  val int_sub_rop: Op = mkrop(Symbol("-"), intint, -9)
  val int_mult_rop: Op = mkrop(Symbol("*"), intint, 10)
  val int_less_rop: Op = mkrop(Symbol("<"), intintbool, 8)
  val int_lesseq_rop: Op = mkrop(Symbol("≤"), intintbool, 8)
  val int_greater_rop: Op = mkrop(Symbol(">"), intintbool, 8)
  val int_greatereq_rop: Op = mkrop(Symbol("≥"), intintbool, 8)
  val int_pdiv_rop: Op = mkrop(Symbol("/"), intint, -10, Some(Lambda(List(ivar, jvar), nonzero(jvar, int_type))))
  val int_pmod_rop: Op = mkrop(Symbol("%"), intint, -10, Some(Lambda(List(ivar, jvar), nonzero(jvar, int_type))))

  val int_succ_op: InstOp = int_succ_rop.toInstOp
  val int_pred_op: InstOp = int_pred_rop.toInstOp
  val int_unary_sub_op: InstOp = int_unary_sub_rop.toInstOp
  val int_abs_op: InstOp = int_abs_rop.toInstOp
  val int_add_op: InstOp = int_add_rop.toInstOp
  val int_sub_op: InstOp = int_sub_rop.toInstOp
  val int_mult_op: InstOp = int_mult_rop.toInstOp
  val int_less_op: InstOp = int_less_rop.toInstOp
  val int_lesseq_op: InstOp = int_lesseq_rop.toInstOp
  val int_greater_op: InstOp = int_greater_rop.toInstOp
  val int_greatereq_op: InstOp = int_greatereq_rop.toInstOp
  val int_pdiv_op: InstOp = int_pdiv_rop.toInstOp
  val int_pmod_op: InstOp = int_pmod_rop.toInstOp

  /** Adding a character in front of a string. */
  val string_cons_op: InstOp = mkrop(Symbol("+"), funty(List(char_type, string_type), string_type), 9).toInstOp

  // ======================================================
  // Meta variables of the built-in patterns
  // ======================================================

  private def fmamv(name: String): Exprmv = add_cached_entry(Exprmv(Symbol("$" + name), bool_type))

  val phimv: Exprmv = fmamv("phi")
  val phi0mv: Exprmv = fmamv("phi0")
  val psimv: Exprmv = fmamv("psi")
  val psi0mv: Exprmv = fmamv("psi0")
  val psi1mv: Exprmv = fmamv("psi1")
  val chimv: Exprmv = fmamv("chi")
  val chi0mv: Exprmv = fmamv("chi0")
  val taumv: Exprmv = fmamv("tau")
  val tau0mv: Exprmv = fmamv("tau0")
  val tau1mv: Exprmv = fmamv("tau1")
  val tau2mv: Exprmv = fmamv("tau2")
  val tau3mv: Exprmv = fmamv("tau3")
  val blckmv: Exprmv = fmamv("blck")
  val blck0mv: Exprmv = fmamv("blck0")
  val blck1mv: Exprmv = fmamv("blck1")
  val blck2mv: Exprmv = fmamv("blck2")
  val bigphimv: Exprmv = fmamv("Phi")
  val bigphi0mv: Exprmv = fmamv("Phi0")
  val bigphi1mv: Exprmv = fmamv("Phi1")
  val bigphi2mv: Exprmv = fmamv("Phi2")
  val bigpsimv: Exprmv = fmamv("Psi")
  val bigpsi1mv: Exprmv = fmamv("Psi1")
  val relymv: Exprmv = fmamv("Rely")
  val guarmv: Exprmv = fmamv("Guar")
  val invmv: Exprmv = fmamv("INV")
  val invpmv: Exprmv = fmamv("INVp")
  val invdmv: Exprmv = fmamv("INVd")
  val runmv: Exprmv = fmamv("Run")
  val envmv: Exprmv = fmamv("Env")
  val env0mv: Exprmv = fmamv("Env0")
  /** The wrapper of the exceptions of a step: a function from a formula to a formula. */
  val Excmv: Exprmv = add_cached_entry(Exprmv(Symbol("$Exc"), funty(List(bool_type), bool_type)))
  /** The handler of a try: a function from the formula of normal termination to a formula. */
  val Hdlmv: Exprmv = add_cached_entry(Exprmv(Symbol("$Hdl"), funty(List(bool_type), bool_type)))
  val vlmv: Vlmv = add_cached_entry(Vlmv(Symbol("$vl")))
  val vl0mv: Vlmv = add_cached_entry(Vlmv(Symbol("$vl0")))
  val vl1mv: Vlmv = add_cached_entry(Vlmv(Symbol("$vl1")))
  val vl2mv: Vlmv = add_cached_entry(Vlmv(Symbol("$vl2")))
  val vdlmv: Vdlmv = add_cached_entry(Vdlmv(Symbol("$vdl")))
  val vdl0mv: Vdlmv = add_cached_entry(Vdlmv(Symbol("$vdl0")))
  val vdl1mv: Vdlmv = add_cached_entry(Vdlmv(Symbol("$vdl1")))
  val vdl2mv: Vdlmv = add_cached_entry(Vdlmv(Symbol("$vdl2")))
  val alphamv: Progmv = add_cached_entry(Progmv(Symbol("$alpha")))
  val alpha0mv: Progmv = add_cached_entry(Progmv(Symbol("$alpha0")))
  val betamv: Progmv = add_cached_entry(Progmv(Symbol("$beta")))
  val parasgmv: Parasgmv = add_cached_entry(Parasgmv(Symbol("$parasg")))
  val eslmv: Eslmv = add_cached_entry(Eslmv(Symbol("$esl")))
  val ehlmv: Ehlmv = add_cached_entry(Ehlmv(Symbol("$ehl")))
  val opmv: Opmv = add_cached_entry(Opmv(Symbol("$op")))

  /**
   * The meta variables that patterns may use without declaring them: those above and the others
   * of the built-in rules (kiv.tl, kiv.mvmatch.BasicPatRules).
   */
  private val kept_mvs: List[MVentry] =
    List(phimv, phi0mv, psimv, psi0mv, psi1mv, chimv, chi0mv, taumv, tau0mv, tau1mv, tau2mv, tau3mv, blckmv, blck0mv,
      blck1mv, blck2mv, bigphimv, bigphi0mv, bigphi1mv, bigphi2mv, bigpsimv, bigpsi1mv, relymv, guarmv, invmv,
      invpmv, invdmv, runmv, envmv, env0mv, Excmv, Hdlmv, vlmv, vl0mv, vl1mv, vl2mv, vdlmv, vdl0mv, vdl1mv,
      vdl2mv, alphamv, alpha0mv, betamv, parasgmv, eslmv, ehlmv, opmv) :::
      List("phi1", "phi2", "Psi2", "φ", "ψ", "χ", "ε").map(fmamv) :::
      List("alpha1", "alpha2", "alpha3", "α", "β").map(s => add_cached_entry(Progmv(Symbol("$" + s)))) :::
      List("Γ", "Δ").map(s => add_cached_entry(Flmv(Symbol("$" + s)))) :::
      List(add_cached_entry(new Termmv(Symbol("$cxp"), nat_type, true, true)),
        add_cached_entry(new Termmv(Symbol("$cxp1"), nat_type, true, true)),
        add_cached_entry(new Termmv(Symbol("$cxp2"), nat_type, true, true)),
        add_cached_entry(new Termmv(Symbol("$boolterm"), bool_type, true, true)),
        add_cached_entry(Xmv(Symbol("$cvar"), nat_type, false, true)))

  def kept_mv_entries(sym: Symbol): List[MVentry] = kept_mvs.filter(_.entrysym eq sym)

  // ======================================================
  // The current signature
  // ======================================================

  private val currentsig = new KIVDynamicVariable[Currentsig](null)

  /**
   * The current signature of this thread; without one set, the predefined signature.
   */
  def readcurrentsig(): Currentsig = {
    if (currentsig.value == null) currentsig.value = empty_sig
    currentsig.value
  }

  /**
   * Sets the current signature; the rewrite and forward functions of the operations are then
   * installed anew (kiv.rewrite.InstallCode).
   */
  def setcurrentsig(csig: Currentsig): Unit = {
    currentsig.value = csig
    kiv.rewrite.InstallCode.rw_currsig_changed = true
    kiv.rewrite.InstallCode.fw_currsig_changed = true
  }

  def withCurrentSig[A](csig: Currentsig, thunk: => A): A = currentsig.withValue(csig)(thunk)
  def withCurrentSig[A](csig: Currentsig, f: () => A)(implicit d: DummyImplicit): A = currentsig.withValue(csig)(f())
  def withCurrentSig[A](sig: Signature, thunk: => A): A = withCurrentSig(sig.toCurrentsigWithKeep, thunk)
  def withCurrentSig[A](sig: Signature)(thunk: => A)(implicit d: DummyImplicit): A = withCurrentSig(sig.toCurrentsigWithKeep, thunk)

  /** The predefined signature alone (a new object each time, since Currentsig is mutable). */
  def empty_sig: Currentsig = Signature.empty_signature.toCurrentsigWithKeep
  def empty_parsersig: Parsersig = empty_sig.toParsersig(Nil)

  /**
   * The entries of sym in the current signature and the predefined entries of sym.
   */
  def current_sig_entries(sym: Symbol): List[Sigentry] = {
    val cur = readcurrentsig().getOrDefault(sym, Nil)
    cur ::: SigdefConstrs.predef_entries(sym).filterNot(e => cur.exists(_ eq e))
  }

  /**
   * Adds x to the current signature (a variable together with its prefix variable) and returns it.
   */
  def add_current_entry[A <: Sigentry](x: A): Option[A] = {
    val cx = add_cached_entry(x)
    val csig = readcurrentsig()
    cx match {
      case xov: Xov => csig.cursigadjoin(xov.prefixvar.xovsym, xov.prefixvar)
      case _ => ()
    }
    csig.cursigadjoin(cx.entrysym, cx)
    Some(cx)
  }

  /**
   * The entries of the current signature that a variable x clashes with: an operation, procedure
   * or sort of its name or prefix, or a variable of that name or prefix with another type or
   * flexibility.
   */
  def bad_currents(x: Xov): List[Sigentry] = {
    val syms = (x.xovsym :: List(Symbol(trim_final_digits(x.xovsym.name)))).distinct
    syms.flatMap(sym => current_sig_entries(sym)).distinct.filter {
      case y: Xov => y.typ != x.typ || y.flexiblep != x.flexiblep
      case _: MVentry => false
      case _ => true
    }
  }
}
