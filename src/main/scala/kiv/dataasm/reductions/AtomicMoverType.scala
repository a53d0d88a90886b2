/*
 * Works out how the mover types of atomic program steps combine under sequential composition,
 * nondeterministic choice, iteration and parallel composition, plus the lower and upper bounds of
 * mover types. A result of None means the combination yields no mover type. combineAtomicSeq
 * merges two sequential atomic steps into one. When the first step assigns variables that the
 * second step's guard reads, that guard is rewritten. It is rewritten either by substituting the
 * assigned terms, traced backwards through the first program's components, or by a diamond formula
 * over static copies of the flexible variables.
 */
package kiv.dataasm.reductions

import kiv.dataasm.MakeStaticSeq
import kiv.prog._
import kiv.expr._
import kiv.signature.GlobalSig
import kiv.signature.DefNewSig._
import kiv.util.Primitive._
import kiv.util.Basicfuns._

object AtomicMoverType {
  /**
   * Only Atomic programs carry a mover type; any other program gives None.
   */
  def apply(prog : PExpr) : Option[AtomicMoverType] = prog match {
    case Atomic(movertype, _, _) => Some(movertype)
    case _ => None
  }

  /**
   * BothMover is neutral here, and a right mover followed by a left or no mover gives NoMover. For
   * example, (RightMover, LeftMover) gives NoMover, while (LeftMover, RightMover), (LeftMover,
   * NoMover) and (NoMover, NoMover) all fall through to None.
   */
  def combineSeq(first: AtomicMoverType, second: AtomicMoverType): Option[AtomicMoverType] = {
    if(first == BothMover) Some(second)
    else if(second == BothMover) Some(first)
    else if(first == LeftMover && second == LeftMover) Some(LeftMover)
    else if(first == RightMover && second == RightMover) Some(RightMover)
    else if(first == RightMover && (second == LeftMover || second == NoMover)) Some(NoMover)
    else if(first == NoMover && second == LeftMover) Some(NoMover)
    else None
  }

  def combineSeq(first: AtomicMoverType, second: Option[AtomicMoverType]): Option[AtomicMoverType] = second match {
    case None => None
    case Some(s) => combineSeq(first, s)
  }

  def combineSeq(first: Prog, second: Prog): Option[AtomicMoverType] = apply(first) flatMap
    (f => apply(second) flatMap (s => combineSeq(f, s)))

  def combineAtomicSeq(first: Atomic, second: Atomic, threadid: Xov, tryInsertAsgs: Boolean): Option[Atomic] = {
    combineSeq(first, second) match {
      case None                   => None
      case Some(movertype)        =>
        val secondguard = if(second.simplebxp != GlobalSig.true_op) {
          // These are the free guard variables of the second step that the first program assigns,
          // with the thread id removed so it is never rewritten.
          val assignedGuardVars = detdifference_eq(detintersection_eq(first.prog.asgvars, second.simplebxp.free), List(threadid))
          if (assignedGuardVars.isEmpty) second.simplebxp
          else if (tryInsertAsgs)
            // The substitution helpers call fail on components they cannot handle, and calcDLGuard
            // is given to orl as the alternative guard.
            orl(tryCalcAsgInsertGuard(first, second, assignedGuardVars), calcDLGuard(first, second))
          else calcDLGuard(first, second)
        } else GlobalSig.true_op
        // The merged guard is the first guard conjoined with the adjusted second guard, and the
        // program runs first.prog then second.prog.
        Some(Atomic(movertype, FormulaFct.mk_t_f_con(first.simplebxp, secondguard), Comp(first.prog, second.prog)))
    }
  }

  /**
   * Renames the first program's flexible variables to fresh static ones, avoiding every variable
   * of the program and the guard. It then builds "flexible equals static implies a diamond of the
   * renamed program reaching the renamed guard".
   */
  private def calcDLGuard(first: Atomic, second: Atomic): Expr = {
    val progVars = first.prog.allvars filter (_.flexiblep)
    val forbs = detunion_eq(first.prog.allvars, second.simplebxp.allvars)
    val staticVars = new_static_xov_list(progVars, forbs, forbs)
    val replMap = (progVars zip staticVars).toMap
    val prog = MakeStaticSeq.repl_flexible(first.prog, replMap)
    val bxp = second.simplebxp.repl(progVars, staticVars, true)
    val eqs = FormulaFct.mk_conjunction(FormulaFct.mk_equation(progVars, staticVars))
    FormulaFct.mk_t_f_imp(eqs, Sdiae(prog, bxp, ExceptionSpecification.default_dia))
  }

  private def tryCalcAsgInsertGuard(first: Atomic, second: Atomic, assignedGuardVars: List[Xov]): Expr = {
    val comps = first.prog.flatten_comp
    // Components are reversed so the search meets the last assignment to each variable first.
    val substs = assignedGuardVars flatMap (xov => tryCalcAsgSubst(xov, comps.reverse))
    second.simplebxp.subst(fsts(substs), snds(substs), false, false)
  }

  // revprogs holds the sequential components in reverse order, the last executed one first
  @scala.annotation.tailrec
  private def tryCalcAsgSubst(xov : Xov, revprogs: List[PExpr]): Option[(Xov, Expr)] = revprogs match {
    case Nil                                                            => None
    // Components that do not assign xov are skipped, so earlier components are searched.
    case lstprg::butlastprgs if !lstprg.asgvars.contains(xov)           => tryCalcAsgSubst(xov, butlastprgs)
    // An annotated or labeled component is unwrapped, and its inner program is searched before the
    // remaining components.
    case Annotated(_, _, _, optprog)::butlastprgs                          => tryCalcAsgSubst(xov, optprog.toList ::: butlastprgs)
    case Labeled3(_, _, _, _, optprog)::butlastprgs                     => tryCalcAsgSubst(xov, optprog.toList ::: butlastprgs)
    case (lstprg@Parasg1(_))::butlastprgs                            =>
      // The assigned term's own free variables are rewritten using earlier components. For
      // example, with x := 1; y := x + 1 and guard y > 0, y becomes x + 1, then x becomes 1,
      // giving 1 + 1 > 0.
      calcAsgSubstTerm(xov, lstprg) map (term => (xov, calcSubstTerm(term, butlastprgs)))
    case (lstprg@Let(_, _))::butlastprgs                             => calcLetSubstTerm(xov, lstprg) map (term => (xov, calcSubstTerm(term, butlastprgs)))
    // Any other component that assigns xov cannot be handled and aborts through fail.
    case _                                                              => fail
  }

  private def calcSubstTerm(term: Expr, revprogs: List[PExpr]): Expr = {
    val substs = term.free flatMap (txov => tryCalcAsgSubst(txov, revprogs))
    term.subst(fsts(substs), snds(substs), false, false)
  }

  /**
   * The first entry assigning xov decides the result: a plain assignment gives its term, while the
   * Casg and Rasg forms abort. If no entry matches, the result is None.
   */
  private def calcAsgSubstTerm(xov : Xov, parasg : Parasg1): Option[Expr] = parasg.assignlist1.collectFirst({
    case asg@Asg(vari, _) if xov == vari => asg.termAsExpr
    case Casg(vari, _) if xov == vari => fail
    case Rasg(vari) if xov == vari => fail
  })

  /**
   * Searches the let body for xov's term, then replaces the let's local variables in that term by
   * their declared initial terms.
   */
  private def calcLetSubstTerm(xov: Xov, let: Let): Option[Expr] = {
    val letComps = let.prog.flatten_comp
    val letRes = tryCalcAsgSubst(xov, letComps.reverse)
    letRes map {
      case (_, letTerm) => {
        val letSubsts = letTerm.free flatMap (vari => calcVlSubstTerm(vari, let.vdl))
        letTerm.subst(fsts(letSubsts), snds(letSubsts), false, false)
      }
    }
  }

  private def calcVlSubstTerm(xov: Xov, vl: List[Vdecl]): Option[(Xov, Expr)] = vl.collectFirst({
    case vardecl@Vardecl(vari, _) if xov == vari => (xov, vardecl.termAsExpr)
    case Rvardecl(vari) if xov == vari => fail
  })

  /**
   * BothMover is neutral, and a matching Left or Right is kept. Any NoMover or any mismatch, such
   * as (LeftMover, RightMover), gives NoMover.
   */
  def combineNondet(first: AtomicMoverType, second: AtomicMoverType): AtomicMoverType = {
    if(first == BothMover) second
    else if(second == BothMover) first
    else if(first == NoMover || second == NoMover) NoMover
    else if(first == RightMover && second == RightMover) RightMover
    else if(first == LeftMover && second == LeftMover) LeftMover
    else NoMover
  }

  /**
   * reduce throws on an empty list.
   */
  def combineNondet(movertypes: List[AtomicMoverType]): AtomicMoverType = movertypes reduce ((a: AtomicMoverType, b: AtomicMoverType) => combineNondet(a, b))

  def combineNondet(first: PExpr, second: PExpr): Option[AtomicMoverType] = {
    apply(first) flatMap
      (f => apply(second) map (s => combineNondet(f, s)))
  }

  /**
   * Iteration keeps every mover type except NoMover, which gives None.
   */
  def combineIter(movertype : AtomicMoverType) : Option[AtomicMoverType] =
    if(movertype == NoMover) None else Some(movertype)

  /**
   * Unlike combineSeq, any NoMover or any Left/Right mismatch gives None.
   */
  def combinePar(first: AtomicMoverType, second: AtomicMoverType): Option[AtomicMoverType] = {
    if(first == BothMover) Some(second)
    else if(second == BothMover) Some(first)
    else if(first == RightMover && second == RightMover) Some(RightMover)
    else if(first == LeftMover && second == LeftMover) Some(LeftMover)
    else None
  }

  def combinePar(movertypes: List[AtomicMoverType]): Option[AtomicMoverType] = {
    // BothMover is neutral for combinePar
    val start: Option[AtomicMoverType] = if(movertypes.isEmpty) None else Some(BothMover)
    // An empty list gives None, and once any pair gives None, the fold stays None.
    movertypes.foldLeft(start)((result, movertype) =>
      result flatMap (resMovertype => combinePar(resMovertype, movertype)))
  }

  /**
   * BothMover is the top and NoMover the bottom, and LeftMover and RightMover are incomparable, so
   * their meet is NoMover.
   */
  def greatest_lower_bound(first: AtomicMoverType, second: AtomicMoverType): AtomicMoverType = {
    if(first == BothMover) second
    else if(second == BothMover) first
    else if(first == second) first
    else NoMover
  }

  def greatest_lower_bound_opt(movertypes: List[Option[AtomicMoverType]]): Option[AtomicMoverType] = {
    // A single None makes the whole bound None, and an empty list also ends as None.
    if(movertypes contains None) None
    else {
      val mts = movertypes map (o => o.get)
      greatest_lower_bound(mts)
    }
  }

  def greatest_lower_bound(movertypes: List[AtomicMoverType]): Option[AtomicMoverType] = {
    if(movertypes.isEmpty) None else Some(movertypes reduce greatest_lower_bound)
  }

  /**
   * LeftMover joined with RightMover gives BothMover. NoMover joined with a Left or Right mover
   * gives that mover.
   */
  def least_upper_bound(first: AtomicMoverType, second: AtomicMoverType): AtomicMoverType = {
    if(first == BothMover || second == BothMover) BothMover
    else if(first == second) first
    else if(first == LeftMover && second == RightMover) BothMover
    else if(first == RightMover && second == LeftMover) BothMover
    else if(first == LeftMover || first == RightMover) first
    else second
  }

  def least_upper_bound(movertypes: List[AtomicMoverType]): Option[AtomicMoverType] = {
    // An empty list gives None instead of throwing.
    if(movertypes.isEmpty) None else Some(movertypes reduce least_upper_bound)
  }
}
