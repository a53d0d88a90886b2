package kiv.rewrite

import kiv.expr.{Ap, Expr, InstOp, NumOp, TyAp, TyCo, TyOv, Type, Xov}
import kiv.simplifier.SimpExpEnv

/**
 * Matches the arguments of an application of topop against the rules of a discrimination net
 * (see MtermBasic): the actual terms are followed through the net, binding the slot variables
 * (subst) and the type variables (tysubst); the matched terms are collected in reverse (rcoords,
 * in the order of Rewriter.flatten), and the flattened arguments of associative subterms in
 * argslist. At a rule that is reached, the Rewriter tests its conditions and builds the result.
 * A match gives the rewritten expression, or null.
 */
case class Matcher(topop: NumOp,
                   topargs: List[Expr],
                   expenv: SimpExpEnv,
                   argslist: List[List[Expr]] = Nil,
                   subst: Map[Xov, Expr] = Map.empty,
                   tysubst: Map[TyOv, Type] = Map.empty,
                   rcoords: List[Expr] = Nil) {

  /** The rule applied with this match (the first one that gives a result). */
  private def applysimpls(simpls: List[Anysimpl], front: Boolean, top: Boolean, optac: Option[Boolean]): Expr = {
    val it = simpls.iterator
    while (it.hasNext) {
      val simp = it.next()
      if (optac.forall(ac => ac == simp.acargs.nonEmpty)) {
        val res = new Rewriter(this, simp).matchACbottomtest(front, top)
        if (res != null) return res
      }
    }
    null
  }

  /** The rules that need no further argument (at the bottom of the net). */
  def matchMterm_bottomtests(simpls: List[Anysimpl], front: Boolean, top: Boolean): Expr =
    applysimpls(simpls, front, top, None)

  /** The rules of the net whose arguments match args. */
  def matchMterm(args: List[Expr], mterm: Mterm): Expr =
    if (args.isEmpty) null else matchterm(args.head, args.tail, mterm, false, false, false, None)

  /**
   * For a polymorphic operation: its type instance (ity, itys) through the type part, then args
   * through the net; front, top and optac (only rules with or without AC arguments) as for the
   * rules at the end.
   */
  def matchACtype(ity: Type, itys: List[Type], tycopart: Map[TyCo, Cont], tyovpart: List[((TyOv, Boolean), Cont)],
                  args: List[Expr], firstp: Boolean, front: Boolean = false, top: Boolean = false,
                  optac: Option[Boolean] = None): Expr =
    matchtypes(ity :: itys, Mtypecont(tycopart, tyovpart), (m: Matcher, cont: Cont) => m.matchcont(cont, args, front, top, optac))

  private def flatten_ac(fct: Expr, args: List[Expr]): List[Expr] =
    args.flatMap(a => if (a.app && a.fct.instopp && fct.instopp && (a.fct.rawop eq fct.rawop)) flatten_ac(fct, a.termlist) else List(a))

  private def matchcont(cont: Cont, stack: List[Expr], front: Boolean, top: Boolean, optac: Option[Boolean]): Expr =
    (cont, stack) match {
      case (Simplcont(l), Nil) => applysimpls(l, front, top, optac)
      case (Bothcont(l, _), Nil) => applysimpls(l, front, top, optac)
      case (Mtermcont(m), t :: rest) => matchterm(t, rest, m, false, front, top, optac)
      case (Bothcont(_, m), t :: rest) => matchterm(t, rest, m, false, front, top, optac)
      case _ => null
    }

  /** The type instances through the type continuations, then k with the continuation reached. */
  private def matchtypes(itys: List[Type], tycont: Mtypecont, k: (Matcher, Cont) => Expr): Expr = {
    val ity = itys.head
    val rest = itys.tail
    def next(m: Matcher, cont: Cont, newitys: List[Type]): Expr =
      if (newitys.isEmpty) k(m, cont)
      else if (cont.mtypecontp) m.matchtypes(newitys, cont.asInstanceOf[Mtypecont], k)
      else null
    val bycon = ity match {
      case TyAp(tyco, args) => tycont.tycopart.get(tyco) match {
        case Some(cont) => next(this, cont, args ::: rest)
        case None => null
      }
      case _ => null
    }
    if (bycon != null) bycon
    else {
      val it = tycont.tyovpart.iterator
      while (it.hasNext) {
        val ((tv, firstocc), cont) = it.next()
        val m =
          if (firstocc) { if (tysubst.contains(tv)) null else copy(tysubst = tysubst + (tv -> ity)) }
          else if (tysubst.get(tv).contains(ity)) this else null
        if (m != null) {
          val res = next(m, cont, rest)
          if (res != null) return res
        }
      }
      null
    }
  }

  /** The term ter (with the terms still to come) through the net mterm. */
  private def matchterm(ter: Expr, stack: List[Expr], mterm: Mterm, functposp: Boolean,
                        front: Boolean, top: Boolean, optac: Option[Boolean]): Expr = {
    val byop =
      if (ter.instopp) mterm.oppart.get(ter.rawop) match {
        case Some(cont) =>
          val m = copy(rcoords = ter :: rcoords)
          val itys = if (functposp) ter.asInstanceOf[InstOp].inst._2 else Nil
          if (itys.isEmpty) m.matchcont(cont, stack, front, top, optac)
          else if (cont.mtypecontp)
            m.matchtypes(itys, cont.asInstanceOf[Mtypecont], (m1: Matcher, c: Cont) => m1.matchcont(c, stack, front, top, optac))
          else null
        case None => null
      } else null
    if (byop != null) return byop
    val byap =
      if (ter.app) mterm.appart.get(ter.termlist.length.toLong) match {
        case Some(sub) =>
          val fct = ter.fct
          if (fct.instopp && fct.is_assocp.isDefined)
            copy(rcoords = ter :: ter :: rcoords, argslist = argslist :+ flatten_ac(fct, ter.termlist))
              .matchfct(fct, stack, sub, front, top, optac)
          else copy(rcoords = ter :: rcoords).matchterm(fct, ter.termlist ::: stack, sub, true, front, top, optac)
        case None => null
      } else null
    if (byap != null) return byap
    val it = mterm.varpart.iterator
    while (it.hasNext) {
      val ((mv, (_, nump)), cont) = it.next()
      if (!nump || ter.numeralp) {
        val m = subst.get(mv) match {
          case Some(bound) =>
            if (bound == ter || expenv.env_used.equal_mod_ac_test(bound, ter)) this else null
          case None =>
            if (functposp || mv.typ.typesubst(tysubst) == ter.typ) copy(subst = subst + (mv -> ter)) else null
        }
        if (m != null) {
          val res =
            if (functposp && cont.mtypecontp)
              m.matchtypes(List(ter.typ), cont.asInstanceOf[Mtypecont], (m1: Matcher, c: Cont) => m1.matchcont(c, stack, front, top, optac))
            else m.matchcont(cont, stack, front, top, optac)
          if (res != null) return res
        }
      }
    }
    null
  }

  /** The function of an associative application (its coordinate is the application itself). */
  private def matchfct(fct: Expr, stack: List[Expr], mterm: Mterm, front: Boolean, top: Boolean, optac: Option[Boolean]): Expr =
    mterm.oppart.get(fct.rawop) match {
      case Some(cont) =>
        val itys = fct.asInstanceOf[InstOp].inst._2
        if (itys.isEmpty) matchcont(cont, stack, front, top, optac)
        else if (cont.mtypecontp)
          matchtypes(itys, cont.asInstanceOf[Mtypecont], (m1: Matcher, c: Cont) => m1.matchcont(c, stack, front, top, optac))
        else null
      case None => null
    }
}
