/*
 * Matches rewrite-rule left sides against terms modulo associativity and commutativity, then
 * builds the instantiated right side. A Rewriter value is never changed: each successful step
 * returns a copy with a larger variable substitution, type substitution or coordinate list, so
 * backtracking just drops the copy, and failure is signalled by null. Pending AC subproblems wait
 * in the parallel lists symbols, argslist and patternlist. matchACbottomtest takes the head
 * subproblem, and ACsinglematch and the argumentmatch family consume its patterns, possibly
 * appending nested subproblems. Once none remain, the side conditions are tested, and the
 * companion object's rhs replaces each right-side subterm that also occurs in the flattened left
 * side by the actual subterm matched at the same coordinate.
 */
package kiv.rewrite
import RewriteLoops._
import kiv.expr._
import kiv.signature._
import kiv.util._
import kiv.printer.Prettyprint._
import kiv.simplifier._
import FormulaPattern._
import TestSideConditions._
import kiv.gui.DialogFct

/**
 * Matching state for one rule against one term. rcoords collects matched subterms newest first,
 * one per non-variable left-side node in the order flatten lists them; rhs reverses it.
 * topleftargs and toprightargs hold the top AC term's arguments outside the matched part and stay
 * null until set. symbols, argslist and patternlist are parallel queues: their i-th entries are an
 * AC symbol, the flattened actual arguments under it and the flattened patterns to match against
 * them.
 */
case class Rewriter(topop : NumOp,
                    topargs : List[Expr],
                    expenv : SimpExpEnv,
                    subst : Map[Xov,Expr] = Map.empty,
                    tysubst : Map[TyOv,Type] = Map.empty,
                    topleftargs : List[Expr] = null,
                    toprightargs : List[Expr] = null,
                    rcoords : List[Expr] = Nil,
                    simp : Anysimpl,
                    symbols : List[InstOp],
                    argslist : List[List[Expr]],
                    patternlist : List[List[Expr]])
{
  /**
   * Builds the state from a Matcher result. Each substitution key is looked up by position in
   * simp.renlist and replaced by the variable at the same index of simp.varlist; a key missing
   * from renlist throws. The queues are seeded from simp.acargs: their function symbols,
   * type-instantiated when the type substitution is non-empty, env.argslist, and each acarg's
   * arguments flattened under its operator.
   */
  def this(env : Matcher, simp : Anysimpl) =
    this(env.topop, env.topargs, env.expenv,
         env.subst
         .map((v_t: Tuple2[Xov, Expr]) => {
              val ix = Primitive.indexOf_eq(simp.renlist, v_t._1)
              if (ix == -1)
                throw Typeerror(List(
                  "Internal error in Rewriter: Could not find normalized variable " + v_t._1.xovsym.name + " in renaming"))
              else
                (simp.varlist.apply(ix), v_t._2)
            }),
         env.tysubst, null, null, env.rcoords, simp,
         if (env.tysubst.isEmpty)
           simp.acargs.map((x : Expr) => x.fct.asInstanceOf[InstOp])
         else
           simp.acargs.map((acarg : Expr) =>
                           new InstOp(acarg.fct.rawop,
                                      acarg.fct.typ.typesubst(env.tysubst))),
         env.argslist, simp.acargs.map((x : Expr) => x.fct.rawop.flatten_op(x.termlist)))

  def matchACbottomtest(front: Boolean, top: Boolean): Expr =
    // An empty pattern queue means every AC subproblem is solved, so only the rule-specific
    // finishing step remains. A null result from it means the side conditions failed.
    if (patternlist.isEmpty) {
      simp match {
        case rwsimp : Predsimpl =>
          val (new_subst, new_tysubst) =
            Rewriter.testRewriteSideConds(rwsimp,
                                          subst, tysubst, expenv)
          // A null substitution signals failed side conditions. On success the stop/overflow check
          // runs and the rule is recorded as used. The right side is then built from the
          // coordinates put back into left-to-right order.
          if (new_subst != null) {
            DialogFct.check_stop_overflow(topop)
            expenv.env_used.pushUsedRule(rwsimp.csimprule)
            Rewriter.rhs(rwsimp, new_subst, new_tysubst,
                         rcoords.reverse, expenv, topargs, (topleftargs, toprightargs))
          }
          else
            null
        // Forward rules finish through applyForwardsimpl, which runs its own side-condition tests.
        case fwsimp : Forwardsimpl =>
          Rewriter.applyForwardsimpl(fwsimp, subst, tysubst, expenv)
      }
    }
    else {
    // Takes the oldest queued AC subproblem. Nested subproblems found while matching are appended
    // to the back of the queues, so they are solved after it.
    val acsym = symbols.head
    val comm = acsym.is_commp
    val ass = acsym.is_assocp
    if (ass.isEmpty)
      throw new Usererror(List("Unexpected nonassociative symbol " + acsym.opsym.name + " in genACbottomtest"))
    else
      if (argslist.isEmpty) throw new Usererror(List("Unexpected empty argslist in genACbottomtest"))
      else if (symbols.isEmpty) throw new Usererror(List("Unexpected empty argslist in genACbottomtest"))
  val res =
            // Every pattern needs at least one argument, so two arguments against three patterns
            // fail at once. The copy drops the head subproblem before that subproblem is matched.
            if (argslist.head.length >= patternlist.head.length)
        copy(symbols=symbols.tail, argslist=argslist.tail, patternlist=patternlist.tail).
          ACsinglematch(argslist.head, acsym, patternlist.head, front, top)
            else null
          // A successful AC match relied on associativity of the symbol, and also on commutativity
          // when the symbol has it, so those rules are recorded.
          if (res != null) {
            if (comm.isEmpty)
              expenv.env_used.pushUsedRule(ass.get)
            else {
              expenv.env_used.pushUsedRule(ass.get)
              expenv.env_used.pushUsedRule(comm.get)
            }
          }
          res
        }

  /**
   * Matches the patterns in patternli one by one against acargs under acsym, returning the
   * finished right side or null. front is true only for the first pattern of the top term. top
   * marks the top-level subproblem, whose unmatched arguments become context instead of causing
   * failure. When patternli runs out, the next queued subproblem starts through matchACbottomtest.
   */
  private def ACsinglematch(acargs : List[Expr], acsym : InstOp, patternli : List[Expr], front : Boolean, top : Boolean) : Expr =
    if (patternli.isEmpty)
      // At the top, leftover arguments become toprightargs. An associative-only symbol must
      // already have topleftargs from the front split, and an AC symbol must not have any; every
      // other combination throws.
      if (top) {
        val comm = acsym.is_commp
        val left1 = topleftargs
        val right1 = toprightargs
            if (right1 != null)
              throw Typeerror(List("toprightargs already defined when setting toprightargs"))
            else if (left1 == null && comm.isEmpty)
              throw Typeerror(List("no topleftargs when setting toprightargs for ass. sym"))
            else if (left1 != null && comm.isDefined)
              throw Typeerror(List("topleftargs defined when setting toprightargs for AC sym"))
            else
              copy(toprightargs=acargs).matchACbottomtest(false, false)
      }
      else
        // Below the top, all arguments must be consumed by the patterns; any leftover means
        // failure.
        if (acargs != Nil) null
        else matchACbottomtest(false, false)
      else {
        val pat = patternli.head
        val new_patternli = patternli.tail
        val comm = acsym.is_commp
          // For an associative, non-commutative top symbol the match may start at any position.
          // loop_thru_start therefore tries prefixes of acargs as topleftargs and matches the
          // first pattern against what follows.
          if (front && ! comm.isDefined) {
            if (topleftargs != null)
              throw Typeerror(List("Unexpected overwrite of topleftargs"))
            else if (toprightargs != null)
              throw Typeerror(List("toprightargs already defined when setting topleftargs"))
            else {
              val fun = (new_acargs: List[Expr], left: List[Expr]) => {
                val newcopy =
                  copy(topleftargs=left, toprightargs=null)
                pat match {
                  case patop : InstOp => newcopy.ACsinglematch_op(patop, new_acargs, acsym, new_patternli, top)
                  case patap : Ap => newcopy.ACsinglematch_ap(patap, new_acargs, acsym, new_patternli, top)
                  case patx : Xov => newcopy.ACsinglematch_xov(patx, false, new_acargs, acsym, new_patternli, top)
                  case Numexpr(pate) =>
                    if (pate.xovp)
                      newcopy.ACsinglematch_numxov(pate.asInstanceOf[Xov], new_acargs, acsym, new_patternli, top)
                    else
                      throw new Usererror(List("Nonvariable numeral pattern found in ACmatching"))
                  case OldXov(patx) => newcopy.ACsinglematch_xov(patx, true, new_acargs, acsym, new_patternli, top)
                  case _ => throw new Usererror(List("Unknown pattern in ACmatching"))
                }
              }
              // The bound is the argument count minus the patterns after the head. For example,
              // five arguments and three patterns give 3.
              loop_thru_start(acargs, acargs.length - (patternli.length - 1), fun)
            }
          }
          else
            // Dispatches on the pattern kind: operator constant, application, variable, numeral
            // variable (a Numexpr wrapping a variable) or OldXov. Any other kind throws.
            pat match {
              case patop : InstOp => ACsinglematch_op(patop, acargs, acsym, new_patternli, top)
              case patap : Ap => ACsinglematch_ap(patap, acargs, acsym, new_patternli, top)
              case patx : Xov => ACsinglematch_xov(patx, false, acargs, acsym, new_patternli, top)
              case Numexpr(pate) =>
                if (pate.xovp)
                  ACsinglematch_numxov(pate.asInstanceOf[Xov], acargs, acsym, new_patternli, top)
                else
                  throw new Usererror(List("Nonvariable numeral pattern found in ACmatching"))
              case OldXov(patx) => ACsinglematch_xov(patx, true, acargs, acsym, new_patternli, top)
              case _ => throw new Usererror(List("Unknown pattern in ACmatching"))
            }
      }

  /**
   * Matches a constant pattern after instantiating it by the current type substitution. Under a
   * commutative symbol loop_for_constant searches the arguments for it; otherwise it must be the
   * first argument. The constant is pushed on rcoords as its left-side node's coordinate.
   */
  private def ACsinglematch_op(patiop : InstOp, acargs : List[Expr], acsym : InstOp, patternli : List[Expr], top : Boolean) =
    {
      val comm = acsym.is_commp
      val iop = if (tysubst.isEmpty) patiop
                else InstOp(patiop.rawop, patiop.typ.typesubst(tysubst))
      val fun = (restargs: List[Expr]) =>
                  copy(rcoords = iop::rcoords).ACsinglematch(restargs, acsym, patternli, false, top)
      if (comm.isDefined) loop_for_constant(iop, acargs, fun)
      else
        if (iop == acargs.head)
               fun(acargs.tail)
            else null
    }

      // Returns None if matching fails, else Some of the extended type substitution

  private def add_typesubst_if_instap(patop : InstOp, cterm : Expr) : Option[Map[TyOv,Type]] = {
    // Succeeds only for an application of the same raw operator. The pattern operator's type is
    // then matched against the actual operator's type, extending tysubst.
    if (cterm.app && cterm.fct.opp && cterm.fct.rawop == patop.rawop)
      patop.typ.mtch_type(cterm.fct.typ, tysubst)
    else
      None }

  /**
   * Matches an application pattern against one argument of acsym, treating the pattern's function
   * symbol as associative, commutative only, or neither. Under a commutative acsym every argument
   * is a candidate; otherwise only the first is.
   */
  private def ACsinglematch_ap(patacap : Ap, acargs : List[Expr], acsym : InstOp, patternli : List[Expr], top : Boolean) : Expr =
    {
      val patfct = patacap.fct
      val assfct = patfct.is_assocp
      if (!acsym.opp) throw new Usererror(List("acsym is non-operation in genACsinglematch_ap"))
      val commacsym = acsym.is_commp
      val commfct = patfct.is_commp
      if (assfct.isDefined) {               /* matching symbol is assoc */
      val patop = patfct.asInstanceOf[InstOp]
      // An associative pattern function opens a nested AC subproblem: the matched argument's
      // flattened arguments and the pattern's flattened arguments are appended to the queues for
      // matchACbottomtest. Two coordinates are pushed, the argument's function and the argument
      // itself, matching the two entries flatten lists for an associative node.
      val new_acpatternlist = patternlist:+patop.rawop.flatten_op(patacap.termlist)
              val fun = (new_acarg : Expr, new_acargs : List[Expr]) =>
              add_typesubst_if_instap(patop, new_acarg) match {
            case None => null
            case Some(tysu) =>
                  val new_acarglist = patop.rawop.flatten_a_op(new_acarg.termlist)
                  copy(rcoords=new_acarg.fct::new_acarg::rcoords, symbols = symbols:+new_acarg.fct.asInstanceOf[InstOp],
                       tysubst=tysu, argslist = argslist:+new_acarglist,
                       patternlist=new_acpatternlist).
                    ACsinglematch(new_acargs, acsym, patternli, false, top)
              }

        if (commacsym.nonEmpty)
          loop_for_ap(acargs, fun)
        else
              fun(acargs.head, acargs.tail)
      }
      else
        // A commutative, non-associative pattern function is treated as binary. Its two arguments
        // are matched in the given order first and, on failure, swapped; only a swapped success
        // records the commutativity rule.
        if (commfct.nonEmpty) {
          val patop = patfct.asInstanceOf[InstOp]
          val fun = (tysu : Map[TyOv,Type], new_acarg : Expr, new_acargs : List[Expr], arg1 : Expr, arg2 : Expr) =>
          copy(tysubst=tysu, rcoords = new_acarg.fct::new_acarg::rcoords).
            argumentmatchtop(List(arg1, arg2), patacap.termlist, new_acargs,
                             acsym, patternli, top)
          val commfun = (new_acarg : Expr, new_acargs : List[Expr]) =>
              add_typesubst_if_instap(patop, new_acarg) match {
            case None => null
            case Some(tysu) =>
              val args = new_acarg.termlist
              val res = fun(tysu, new_acarg, new_acargs, args.head, args.tail.head)
              if (res != null) res
              else {
                val res2 = fun(tysu, new_acarg, new_acargs, args.tail.head, args.head)
                if (res2 != null)
                  expenv.env_used.pushUsedRule(commfct.get)
                res2
              }
          }

          if (commacsym.isDefined)
            loop_for_ap(acargs, commfun)
          else
            commfun(acargs.head:Expr, acargs.tail)
              }
        else {      // matching symbol non-ass, non-comm
          // Neither associative nor commutative: the candidate's apexprs are matched pairwise
          // against the pattern's, with functposp set so the function's type may be matched rather
          // than required equal.
          val fun = (new_acarg : Expr, new_acargs : List[Expr]) =>
                          copy(rcoords = new_acarg::rcoords)
                            .argumentmatchtop(new_acarg.apexprs, patacap.apexprs,
                                              new_acargs, acsym, patternli, top, true)
        // n is the pattern's arity; a candidate must be an application with exactly n arguments.
        val n = patacap.termlist.length
        if (commacsym.nonEmpty)
          loop_for_anyap(acargs, n, fun)
        else
          if (acargs.head.app && acargs.head.termlist.length == n)
               fun(acargs.head, acargs.tail)
          else null
      }
    }

    // Matches a variable pattern against a run of arguments; single is true for OldXov patterns.
    private def ACsinglematch_xov(patacxov : Xov, single : Boolean, acargs : List[Expr], acsym : InstOp, patternli : List[Expr], top : Boolean) : Expr =
        subst.get(patacxov) match {
          // A bound variable must reappear as its value flattened under acsym, found as a sublist
          // of acargs modulo AC, or modulo A without commutativity. The remaining arguments go on
          // to the later patterns.
          case Some(bound) =>
            if (single)
              throw new Usererror(List("Internal error: Bound variable to match on single acarg"))
            else {
              val subfun = (restargs: List[Expr]) => ACsinglematch(restargs, acsym, patternli, false, top)
              val equal_mod_fct =
                if (acsym.is_commp.nonEmpty) equal_mod_ac_sublist _ else equal_mod_a_sublist _
              equal_mod_fct(expenv, acsym.rawop.flatten_a_op(bound::Nil), acargs, subfun, patternli.length)
            }
          case None =>
            val gen_search_fun =
              if (acsym.is_commp.nonEmpty) gen_search_ac _ else gen_search_a _
            val restfun = (permarg : Expr, restargs : List[Expr]) =>
              copy(subst = subst + (patacxov -> permarg)).
              ACsinglematch(restargs, acsym, patternli, false, top)
            // Below the top, an unbound variable that is the last pattern takes all remaining
            // arguments, joined into one term with acsym.
            if (!top && ! patternli.nonEmpty)
              restfun(acsym.mkassocterm(acargs), Nil)
            else {
              val low = if (top) 1 else if (patternli.isEmpty) acargs.length else 1
              // high caps how many arguments the variable may take. It is one for OldXov, all of
              // them for a last pattern, and otherwise leaves one argument per later pattern. If
              // the same variable occurs again later, all occurrences get equal shares: seven
              // arguments with [x, y] still to match give occno 1 and high (7 - 1) / 2 = 3.
              val high =
                if (single) 1
                else if (patternli.isEmpty) acargs.length
                else  {
                  // Later occurrences are counted by reference equality.
                  val occno = patternli.count(_ eq patacxov)
                  if (occno == 0)
                    (acargs.length - patternli.length)
                  else
                    (acargs.length - (patternli.length - occno)) / (occno + 1)
                }
              gen_search_fun(acargs, acsym, low, high, restfun)
            }
        }

  /**
   * Matches a numeral variable. A bound one must meet its value again, anywhere under a
   * commutative symbol and otherwise as the first argument.
   */
  private def ACsinglematch_numxov(patacxov : Xov, acargs : List[Expr], acsym : InstOp, patternli : List[Expr], top : Boolean) : Expr =
          subst.get(patacxov) match {
        case Some(bound) =>
            val subfun = (restargs : List[Expr]) =>
                  ACsinglematch(restargs, acsym, patternli, false, top)
          if (acsym.is_commp.nonEmpty)
            loop_for_constant(bound.asInstanceOf[InstOp], acargs, subfun)
          else
            if (bound == acargs.head)
                  subfun(acargs.tail)
            else null
        case None =>
          val restfun = (permarg : Expr, restargs : List[Expr]) =>
             copy(subst = subst + (patacxov -> permarg)).
             ACsinglematch(restargs, acsym, patternli, false, top)
          // As the last pattern below the top, it matches only when exactly one argument is left
          // and that argument is a numeral.
          if (!top && !patternli.nonEmpty)
            if (acargs.tail.isEmpty && acargs.head.numeralp) restfun(acargs.head, Nil)
            else null
          else {
            // Otherwise find_any_numeral is given the arguments and the continuation that binds
            // the variable and matches the rest.
            find_any_numeral(acargs, restfun)
          }
      }

      // Entry point for matching an application pattern's terms; functposp defaults to false.
      private def argumentmatchtop(actermlist : List[Expr], pattermlist : List[Expr], acargs : List[Expr],
                                                 acsym : InstOp, patternli : List[Expr],
                                                 top : Boolean, functposp : Boolean = false) : Expr =
    argumentmatch(actermlist, pattermlist, acargs, acsym, patternli, top, functposp)

  /**
   * Matches pattern terms against actual terms pairwise from the left, then resumes the
   * surrounding AC matching with acargs and patternli. Constants and applications see a copy with
   * the actual term pushed on rcoords, while variables and numeral variables do not. This mirrors
   * flatten, which lists no variable nodes, so the coordinate count agrees with the left side in
   * rhs.
   */
  private def argumentmatch(actermlist : List[Expr], pattermlist : List[Expr], acargs : List[Expr], acsym : InstOp, patternli : List[Expr],
                                    top : Boolean, functposp : Boolean = false) : Expr =
    if (pattermlist.isEmpty)
      ACsinglematch(acargs, acsym, patternli, false, top)
    else {
      val pat = pattermlist.head
      val cdrpattermlist = pattermlist.tail
         copy(rcoords = actermlist.head::rcoords) match {
           case rewrite =>
             if (pat.instopp)
               rewrite.argumentmatch_numop(pat.rawop, pat.typ, actermlist, cdrpattermlist,
                                   acargs, acsym, patternli, top, functposp)
             else if (pat.xovp)
               argumentmatch_xov(pat.asInstanceOf[Xov], actermlist, cdrpattermlist, acargs,
                                 acsym, patternli, top, functposp)
             else if (pat.numexprp && pat.asInstanceOf[Numexpr].numexpr.isInstanceOf[Xov]) {
               val xov = pat.asInstanceOf[Numexpr].numexpr.asInstanceOf[Xov]
               // A numeral variable in function position only prints a warning; matching
               // continues.
               if (functposp)
                 System.err.println("Strange: Numexpr (* " + xov.xovsym.name + ") in function position")
               argumentmatch_numxov(xov, actermlist, cdrpattermlist, acargs, acsym, patternli, top)
             }
             else if (pat.app)
               rewrite.argumentmatch_ap(pat.asInstanceOf[Ap], actermlist, cdrpattermlist, acargs, acsym, patternli, top)
             else throw new Usererror(List("Unknown case in gen-argumentmatch"))
         }
    }

      // Matches an operator constant with the same raw operator. In function position its type is
      // matched against the actual type, possibly extending tysubst. Elsewhere the instantiated
      // pattern type must be the very same object as the actual type. A copy is made only when the
      // type substitution changed.
      private def argumentmatch_numop(op : NumOp, patinstty : Type, actermlist : List[Expr], pattermlist : List[Expr], acargs : List[Expr], acsym : InstOp, patternli : List[Expr], top : Boolean, functposp : Boolean) : Expr =
        {
          val acter = actermlist.head
        if (acter.instopp && acter.rawop == op)
          (if (functposp) patinstty.mtch_type_changed(acter.typ, tysubst)
          else
            if (patinstty.typesubst(tysubst) eq acter.typ) Some(tysubst , false)
            else None)
          match {
            case None => null
            case Some((tysu, changed)) =>
              val newrewrite =if (changed) copy(tysubst = tysu) else this
              newrewrite.argumentmatch(actermlist.tail, pattermlist, acargs, acsym, patternli, top)
          }
        else null
      }
  /**
   * Matches a variable pattern against the next actual term. A bound variable's value must equal
   * the term modulo AC as judged by equal_mod_ac_test, and in function position the types must
   * match too.
   */
  private def argumentmatch_xov(patacxov : Xov, actermlist : List[Expr], pattermlist : List[Expr], acargs : List[Expr], acsym : InstOp, patternli : List[Expr], top : Boolean, functposp : Boolean) : Expr =
  subst.get(patacxov) match {
        case Some(bound) =>
          // The used-rule record is saved first and written back when the attempt fails, so a
          // failed comparison leaves it as it was.
          val save_usedenv = expenv.env_used.copy()
          val res = if (functposp) {
            val new_tysubst =
              actermlist.head.typ.mtch_type(bound.typ, tysubst) match {
                case rectysubst: Some[Map[TyOv,Type]] => rectysubst.get
                case _ => return null
              }
            if (expenv.env_used.equal_mod_ac_test(bound, actermlist.head))
              copy(tysubst = new_tysubst)
                .argumentmatch(actermlist.tail, pattermlist, acargs, acsym, patternli, top)
            else null
          } else {
            if (expenv.env_used.equal_mod_ac_test(bound, actermlist.head))
            argumentmatch(actermlist.tail, pattermlist, acargs, acsym, patternli, top)
          else null
          }
          if (res == null) {
            expenv.env_used.writeback(save_usedenv)
            null
          }
          else res

        // An unbound variable passes the same type check as a constant and is then bound to the
        // term.
        case None =>
          (if (functposp) patacxov.typ.mtch_type_changed(actermlist.head.typ, tysubst)
          else
            if (patacxov.typ.typesubst(tysubst) eq actermlist.head.typ) Some(tysubst, false)
          else None) match {
            case None => null
            case Some((tysub, changed)) =>
              (if (changed) copy(subst=subst + (patacxov -> actermlist.head), tysubst=tysub)
               else copy(subst=subst + (patacxov -> actermlist.head)))
          .argumentmatch(actermlist.tail, pattermlist, acargs, acsym, patternli, top)
  }
  }

      // Matches an application pattern inside an argument list, again distinguishing associative,
      // commutative and plain function symbols.
      private def argumentmatch_ap(patacap : Ap, actermlist : List[Expr], pattermlist : List[Expr], acargs : List[Expr], acsym : InstOp, patternli : List[Expr], top : Boolean) : Expr =
        {
          val patfct = patacap.fct
        val pattermli = patacap.termlist
        val ass = patfct.is_assocp
        val com = patfct.is_commp
        if (ass.isDefined)  {
          val new_patacsym = patfct.asInstanceOf[InstOp]
          val new_acsym = if (tysubst.isEmpty) new_patacsym
          else InstOp(new_patacsym.rawop, new_patacsym.typ.typesubst(tysubst))
          // With an associative pattern function, the actual term must apply the same
          // type-instantiated operator. Its flattened arguments become a new queued AC subproblem,
          // and its function is pushed as a second coordinate beside the term argumentmatch
          // already pushed.
          if (actermlist.head.app && (new_acsym == actermlist.head.fct)) {
            val new_acargli = new_acsym.rawop.flatten_a_op(actermlist.head.termlist)
            copy(rcoords=actermlist.head.fct::rcoords,
              symbols=symbols:+new_acsym,
              argslist = argslist:+new_acargli,
              patternlist=patternlist:+new_patacsym.rawop.flatten_op(pattermli)).
              argumentmatch(actermlist.tail, pattermlist, acargs, acsym, patternli, top)
          }
          else null
        }
        else
          // A commutative pattern function has both arguments spliced in front of the remaining
          // terms and patterns, tried in order and then swapped. Only a swapped success records
          // the commutativity rule.
          if (com.nonEmpty) {
            val rewrite = copy(rcoords=actermlist.head.fct::rcoords)
            val funbody = (arg1 : Expr, arg2 : Expr) =>
                  rewrite.
                  argumentmatch(arg1::arg2::actermlist.tail,
                                pattermli:::pattermlist, acargs, acsym, patternli, top)
              val res =
                if (actermlist.head.app && patfct.typesubst(tysubst) == actermlist.head.fct) {
                  val args = actermlist.head.termlist
                  val res = funbody(args.head, args.tail.head)
                  if (res != null) res
                  else {
                    val res2 = funbody(args.tail.head, args.head)
                    if (res2 != null)
                      expenv.env_used.pushUsedRule(com.get)
                    res2
                  }
                }
                else null
              res
          }
          else
              // Otherwise the arities must agree. The actual term's apexprs and the pattern's
              // function followed by its arguments are spliced in front of the lists, with
              // functposp set for the function.
              if (actermlist.head.app && actermlist.head.termlist.length == pattermli.length )
                   argumentmatch(actermlist.head.apexprs:::actermlist.tail,
                                 (patfct::pattermli):::pattermlist, acargs, acsym, patternli, top, true)
              else null
      }

             // a numeral variable only matches a numeral, and a bound one only its own value
             private def argumentmatch_numxov(patov : Xov, actermlist : List[Expr], pattermlist : List[Expr], acargs : List[Expr], acsym : InstOp, patternli : List[Expr], top : Boolean) : Expr =
           subst.get(patov) match {
                case bound =>
                  // A binding is added only when the variable was unbound. rcoords is not
                  // extended, since numeral variables have no coordinate.
                  val rewrite = copy(subst=if (bound.isDefined) subst else subst+(patov -> actermlist.head))
                  if (if (bound.nonEmpty) bound.get.numeralp && bound.get == actermlist.head
                      else actermlist.head.numeralp)
                    rewrite.argumentmatch(actermlist.tail, pattermlist, acargs, acsym, patternli, top)
                  else null
           }
}

/**
 * Side-condition tests, right-side construction and forward-rule application used by the matcher.
 */
object Rewriter {

  /**
   * Returns the extended substitution and type substitution, or two nulls when a top-only rule is
   * tried away from the top or a side-condition test fails. Rules with a condition list use the
   * test that allows a recursive call; the rest use the other one. Bindings for the rule's extra
   * variables are added by position, and a count different from the extra-variable list throws.
   */
  def testRewriteSideConds(simp : Predsimpl,
                           subst : Map[Xov, Expr],
                           tysubst : Map[TyOv, Type],
                           expenv : SimpExpEnv)
  : (Map[Xov, Expr], Map[TyOv, Type]) =
  {
    val sideConds = simp.sideConds
    val condlistp = simp.conditionlist
    val extravars = simp.extravarlist
    val toponly = simp.toponlyp
    if (toponly && !expenv.env_topp) (null, null)
    else
      {
        val (extravarbinds, new_tysubst) =
          if (condlistp.nonEmpty) {
            testRewriteSideCondsWithRecCall(
              simp, subst, tysubst, sideConds, condlistp, extravars, expenv)
          }
          else
            testRewriteSideCondsNoRecCall(
              simp, subst, tysubst, sideConds, extravars, expenv)
        if (extravarbinds == null)
          (null, null)
        else if (extravarbinds.length == extravars.length) (subst ++ extravars.zip(extravarbinds), new_tysubst)
        else throw Typeerror(List("Unexpected extravars length mismatch in sidefmatest"))
      }
  }

  
  // ------------------------------------------------------------------------------------------
  // Build Defstack
  // -----------------------------------------------------------------------------------------
  
    def make_extracoords(revargli : List[Expr], ter : Expr) : List[Expr] =
    // Builds coordinates for the partial applications of a curried left side from the actual top
    // arguments, given newest first. Each level takes as many arguments as it has. The result
    // lists the rebuilt partial applications outermost first and ends with the operator, so ter
    // f(x) with revargli [t1] gives [f(t1), f]. Leftover arguments on an operator, a
    // non-application or too few arguments throw.
    if (ter.instopp)
      if (revargli.isEmpty) List(ter)
      else throw new kiv.util.Usererror(List("make_extracoords. Extra arguments"))
    else if (!ter.app) throw new kiv.util.Usererror(List("make_extracoords. Nonap"))
    else {
      val  n = ter.termlist.length
      if (n > revargli.length)
         throw new Usererror(List("make_extracoords. Insufficient args"))
      else {
        val (revlastargli, revprevargli) = revargli.splitAt(n)
        val res = make_extracoords(revprevargli, ter.fct)
        Ap(res.head, revlastargli.reverse)::res
      }
    }

  // ------------------------------------------------------------------------------------------
  // Split Term into Operator/Arguments
  // -----------------------------------------------------------------------------------------

  def split_ap_red(ter : Expr) : (Expr, List[List[Expr]]) =
    // Splits a curried application into its operator and its argument lists, innermost first:
    // f(a)(b, c) gives (f, [[a], [b, c]]). Anything neither operator nor application throws.
    if (ter.instopp) (ter, Nil)
    else if (ter.app) {
      val (op, argli) = split_ap_red(ter.fct)
      (op, Primitive.append(argli, List(ter.termlist)))
    }
    else throw new Usererror(List("split-ap"))

   // -----------------------------------------------------------------------------------------
  // Rewrite Term
  // -----------------------------------------------------------------------------------------

        /* flatten flattens all terms in the argument list. */

  def flatten(terms : List[Expr]) : List[Expr] =
    // Lists the non-variable nodes of the terms in the order the matcher pushes coordinates. An
    // application contributes itself and its function, or itself twice when the function is
    // associative, whose arguments are then flattened under it. Plain arguments come before the
    // remaining terms and associative ones after, as nested AC subproblems are deferred. Variables
    // contribute nothing, so non-associative g(x, c) gives [g(x, c), g, c].
    if (terms.isEmpty) Nil
    else {
    val (ter, res) = (terms.head, terms.tail)
        if (ter.app) {
          val fct = ter.fct
          val args0 = ter.termlist
          val ass = fct.is_assocp
          val args = if (ass.isDefined) fct.rawop.flatten_op(args0) else args0
          if (ass.isDefined)
            ter::(ter::flatten(Primitive.append(res, args)))
          else
            ter::(fct::flatten(Primitive.append(args,res)))
          }
        else if (ter.instopp) ter::flatten(res)
        else if (ter.xovp) flatten(res)
        else if (ter.numexprp && ter.numexpr.xovp) flatten(res)
      else throw new Usererror(List("flatten: Illegal term"))
    }

  // --rhs---------------------------------------------------------------------------------
  // arc: rwsimp ! subst -> rhs-res
  // -----------------------------------------------------------------------------------------

         def rhs(rwsimp : Predsimpl, subst : Map[Xov, Expr], tysubst : Map[TyOv,Type],
                 coords : List[Expr], expenv : SimpExpEnv,
                 topargs : List[Expr], topleftrightargs : (List[Expr], List[Expr])) : Expr =
    {
      // Builds the instantiated right side. The left side becomes the list of nodes that carry
      // coordinates: the partial applications of a curried left side, outermost first, then the
      // flattened arguments. The top term itself has no coordinate.
      val lhs0 = rwsimp.predcomplexfma
      val (fct1, lhs11) = split_ap_red(lhs0)
      val weakass = fct1.is_assocp
      // The top symbol counts as associative only for a single, non-curried application of an
      // operator.
      val ass = if (lhs0.app && lhs0.fct.opp) weakass else None
      // For f(a)(b) the argument lists are [[a], [b]] and extralhs is [f(a), f]; for f(a, b) it is
      // [f].
      val extralhs = if (!lhs0.app) Nil
                     else lhs11.init.foldLeft(List(fct1))((res : List[Expr], ts : List[Expr]) => Ap(res.head, ts)::res)
      // With an associative head, the first argument list is flattened under the operator to line
      // up with the flattened actual arguments.
      val lhs2 = if (weakass.isDefined && lhs0.app) lhs11.tail.flatten:::fct1.rawop.flatten_op(lhs11.head)
                else lhs11.flatten
      val lhs = extralhs:::flatten(lhs2)
      val rhs = rwsimp.predsimplfma
      val topacsym = if (ass.isDefined) fct1.asInstanceOf[InstOp] else null
      val comm = if (ass.isDefined) topacsym.is_commp else None
      val extracoords =
        if (lhs0.app) {
          val arglen = lhs11.init.foldLeft(0)((x : Int, y : List[Expr]) => x + y.length)
          // Coordinates for extralhs come from the leading top arguments, as many as the argument
          // lists before the last one hold.
          make_extracoords(topargs.take(arglen).reverse, lhs0.fct.typesubst(tysubst))
        } else Nil
      val allcoords = extracoords:::coords
      // The two lists must line up entry by entry, because right-side subterms are found by
      // position in lhs and fetched from the same position in allcoords; a mismatch is printed and
      // throws.
      if (allcoords.length != lhs.length) {
        println("\nInternal error in function rhs:\n")
        println("allcoords:" + allcoords)
        println("lhs:" + pp(lhs))
        throw new Usererror(List("Fatal error in function rhs"))
      }
      else {
        val (left, right) = topleftrightargs
        val h_res = rhs_h(allcoords, lhs, rhs, subst, tysubst, topacsym, 0, expenv)
        // With an associative top symbol, the result is joined again with the unmatched top
        // arguments: only toprightargs for a commutative symbol, both topleftargs and toprightargs
        // otherwise.
        if (topacsym != null) {
          val itopacsym = InstOp(topacsym.rawop, topacsym.typ.typesubst(tysubst))
          if (comm.isDefined) call_assocfct(expenv, itopacsym, h_res, right)
          else call_acfct(expenv, itopacsym, left, h_res, right)
        }
        else h_res
      }
    }

  // --rhs---------------------------------------------------------------------------------
  // arc: coords lhs rhs subst -> rhs_h_res
  // -----------------------------------------------------------------------------------------

  def rhs_h(coords : List[Expr], lhs : List[Expr], rhs : Expr, subst : Map[Xov,Expr],
            tysubst : Map[TyOv, Type], topacsym : InstOp, level : Int, expenv : SimpExpEnv) : Expr =
    // Instantiates one right-side subterm; topacsym is the enclosing associative operator or null,
    // and level counts the nesting depth.
    if (rhs.xovp)
      subst.get(rhs.asInstanceOf[Xov]) match {
 case Some(value) => value
         case None =>
           throw new Usererror(List("gen_rhs_h: variable " + rhs.xovsym.name + " could not be found in subst"))
       }
    else {
      // A subterm that also occurs in the flattened left side is replaced by the actual subterm
      // matched at that position rather than rebuilt; position 0 means it does not occur.
      val pos = Primitive.position(rhs, lhs)
      if (pos != 0) Basicfuns.get(pos,coords)
      else {
           if (rhs.truep || rhs.falsep) rhs
           else
             if (rhs.numeralp) rhs
             else
               // An operator is instantiated and evaluated with no arguments through
               // Rewriting.apply_n, falling back to the instantiated operator on null.
               if (rhs.opp) {
             val irhs = rhs.typesubst(tysubst).asInstanceOf[InstOp]
             val opres = Rewriting.apply_n(irhs, Nil, expenv)
             if (opres != null) opres
             else irhs
               }
             else
               if (rhs.app) {
                 val fc = rhs.fct
                 // Equations, conditionals, function updates and connectives are instantiated
                 // whole by rhs_c and given to the fitting simplifier; a null result keeps the
                 // unsimplified term. Lambdas and quantifiers below follow the same scheme.
                 if (fc.eqopp) {
                   val phi = rhs_c(rhs, subst, tysubst)
                   val res = expenv.simplify_eq(phi, false)
                   if (res != null) res else phi
                 }
               else
                   if (fc.iteopp) {
                   val phi = rhs_c(rhs, subst, tysubst)
                   val res = expenv.simplify_ite(phi.asInstanceOf[Ap])
                   if (res != null) res else phi
                 }
               else
                     if (fc.modfunopp) {
                   val phi = rhs_c(rhs, subst, tysubst)
                   val res = expenv.simplify_modfun(phi.asInstanceOf[Ap])
                   if (res != null) res else phi
                 }
               else
                      if (fc == GlobalSig.and_op ) {
                   val phi = rhs_c(rhs, subst, tysubst)
                   val res = expenv.simplify_con(phi)
                   if (res != null) res else phi
                 }
               else
                        if (fc == GlobalSig.or_op ) {
                   val phi = rhs_c(rhs, subst, tysubst)
                   val res = expenv.simplify_dis(phi)
                   if (res != null) res else phi
                 }
               else
                          if (fc == GlobalSig.imp_op ) {
                   val phi = rhs_c(rhs, subst, tysubst)
                   val res = expenv.simplify_imp(phi)
                   if (res != null) res else phi
                 }
               else
                            if (fc == GlobalSig.equiv_op ) {
                   val phi = rhs_c(rhs, subst, tysubst)
                   val res = expenv.simplify_equiv(phi)
                   if (res != null) res else phi
                 }
               else
                              if (fc == GlobalSig.not_op ) {
                   val phi = rhs_c(rhs, subst, tysubst)
                   val res = expenv.simplify_neg(phi)
                   if (res != null) res else phi
                 }
               else {
                   // Other applications instantiate their arguments recursively, passing the
                   // function symbol down when it is associative.
                   val args = rhs.termlist
                   val new_topacsym = if (fc.is_assocp.nonEmpty) fc.asInstanceOf[InstOp] else null
                   val simpargs = args.map((x : Expr) => rhs_h(coords, lhs, x, subst, tysubst, new_topacsym, level+1, expenv))
                   // Inside the same associative operator, the application is just rebuilt,
                   // leaving evaluation to the enclosing level; otherwise rhs_ho evaluates it.
                   if (fc.opp && topacsym != null && (fc.rawop eq topacsym.rawop))
                     Ap(fc.typesubst(tysubst), simpargs)
                   else rhs_ho(1, List(simpargs), coords, lhs, fc, subst, tysubst, level, expenv)
                         }
             }
             else
                 if (rhs.lambdap) {
               val phi = rhs_c(rhs, subst, tysubst)
               val res = expenv.simplify_lambda(phi.asInstanceOf[Lambda])
               if (res != null) res else phi }
             else
               if (rhs.allp) {
             val phi = rhs_c(rhs, subst, tysubst)
             val res = expenv.simplify_quant(phi.asInstanceOf[All], false)
             if (res != null) res else phi
               }
             else
                   if (rhs.exp) {
                 val phi = rhs_c(rhs, subst, tysubst)
                 val res = expenv.simplify_quant(phi.asInstanceOf[Ex], true)
                 if (res != null) res else phi
               } else
                     throw new Usererror(List("Unknown case in gen-rhs-h"))

        }

      }

  // Applies fun to each argument list in turn: f with [[a], [b, c]] gives f(a)(b, c).
  @annotation.tailrec
  def gen_ap(fun : Expr, tls : List[List[Expr]]) : Expr =
    tls match {
      case Nil => fun
      case ts::rest => gen_ap(Ap(fun, ts), rest)
  }

    // --rhs---------------------------------------------------------------------------

    def rhs_ho(n : Int, arglis : List[List[Expr]], coords : List[Expr], lhs : List[Expr], rhs : Expr, subst : Map[Xov,Expr],
             tysubst : Map[TyOv, Type], level : Int, expenv : SimpExpEnv) : Expr =
      // Builds rhs applied to arglis, whose first list belongs to the innermost application. n
      // equals the number of lists, since each descent into a function position prepends one. An
      // operator is evaluated with all arguments flattened, falling back to the curried
      // application; predefined non-tuple operators and numerals throw.
      if (rhs.opp)
        if (GlobalSig.is_predef_nontuple_op(rhs.rawop))
          throw new Usererror(List("gen-rhs-ho called with predefined op " + rhs.opsym.name))
        else {
          val irhs = rhs.typesubst(tysubst).asInstanceOf[InstOp]
          val recres =     // replace op by its value
            Rewriting.apply_n(irhs, arglis.flatten, expenv)
          if (recres != null) recres else gen_ap(irhs, arglis)
        }
      else
           if (rhs.numeralp) throw new Usererror(List("gen-rhs-ho called with numeral"))
           else {
             // A subterm with a coordinate, or a variable's value, is applied to the argument
             // lists with mknbetaap.
             val pos = Primitive.position(rhs, lhs)
             if (pos != 0)
               expenv.mknbetaap(Basicfuns.get(pos,coords), arglis)
             else
          if (rhs.xovp) subst.get(rhs.asInstanceOf[Xov]) match {
           case Some(value) => expenv.mknbetaap(value, arglis)
           case None =>
             throw new Usererror(List("gen-rhs-h: Variable " + rhs.xovsym.name + " could not be found in mv-alist."))
         }
         else
                  if (rhs.app) {
                val args = rhs.termlist
               val fc = rhs.fct
            // A conditional in function position is instantiated, simplified and then applied to
            // the argument lists.
            if (fc.iteopp) {
                    val theite = Ite(rhs_c(args(0), subst, tysubst), rhs_c(args(1), subst, tysubst), rhs_c(args(2), subst, tysubst))
               val simpite = expenv.simplify_ite(theite)
                val res = if (simpite == null) theite else simpite
                  expenv.mknbetaap(res, arglis)
                         }
            else
                       // A function update applied to the first argument list becomes a
                       // conditional. If args1.tail.init equal that list, the result is
                       // args1.last; otherwise it is args1.head applied to the list. With further
                       // lists (n > 1), the simplified conditional is applied to the rest.
                       if (fc.modfunopp)
                 if (n==1) {
                   val args1 = args.map((x : Expr) => rhs_c(x, subst, tysubst))
                   val args2 = arglis.head
                   val theite = Ite(Exprfuns.mk_raw_con_equation(args1.tail.init, args2 ),
                                    args1.last, expenv.mkredap(args1.head, args2))
                   val res = expenv.simplify_ite(theite)
                   if (res == null) theite else res
                 }
                 else {
                   val args1 = args.map((x : Expr) => rhs_c(x, subst, tysubst))
                   val args2 = arglis.head
                   val theite = Ite(Exprfuns.mk_raw_con_equation(args1.tail.init, args2 ),
                                    args1.last, expenv.mkredap(args1.head, args2))
                   val res = expenv.simplify_ite(theite)
                   val simpite = if (res == null) theite else res
                   expenv.mknbetaap(simpite, arglis.tail)
                  }
                else {
                  // Other applications instantiate their arguments, prepend them as the new
                  // innermost list and handle the function one level down.
                  val new_topacsym = if (fc.is_assocp.isDefined && fc.instopp) fc.asInstanceOf[InstOp] else null
                  val simpargs = args.map((x : Expr) => rhs_h(coords, lhs, x, subst, tysubst, new_topacsym, level+1, expenv))
                  rhs_ho(n+1, simpargs::arglis, coords, lhs,
                         rhs.fct, subst, tysubst, level, expenv)
                }
               }
             else
                      // A lambda is instantiated, simplified and applied to the argument lists.
                      if (rhs.lambdap) {
                val phi = rhs_c(rhs, subst, tysubst)
                  val simpphi = expenv.simplify_lambda(phi.asInstanceOf[Lambda])
               val res = if (simpphi == null) phi else simpphi
                expenv.mknbetaap(res, arglis)
              }
               else
                  throw new Usererror(List("Unknown case in gen-rhs-ho"))

           }

    // Instantiates a term fully. The substitution is cut down to variables occurring in the term,
    // those variables are type-instantiated, and subst_expr_reduce substitutes them into the
    // type-instantiated term.
    def rhs_c(rhs : Expr, subst : Map[Xov,Expr], tysubst : Map[TyOv, Type]) : Expr =
      {
        val usedvars = rhs.vars
        val used_mv_alist = subst.filter(v_c => usedvars.contains(v_c._1)).toList
        val (subst_vli, subst_tli) = used_mv_alist.unzip
        rhs.typesubst(tysubst).subst_expr_reduce(TypeSubst.typesubst_xovlist(subst_vli, tysubst), subst_tli, true, false)
      }

  // Tries the forward rules in order with empty substitutions and returns the first non-null
  // result, or null when none applies; the return inside the closure leaves the whole method.
  def match_fwsimpls(fwsimpls : List[Forwardsimpl], expenv : SimpExpEnv) : Expr = {
    fwsimpls foreach (fwsimp => {
      val res = applyForwardsimpl(fwsimp, Map.empty, Map.empty,expenv)
      if (res != null) return res })
    null }

  // ---------------------------------------------------------------------------------------
  // side conditions of forward simps
// ---------------------------------------------------------------------------------------

  def applyForwardsimpl(forwardsimp : Forwardsimpl,
                        subst : Map[Xov, Expr],
                        tysubst : Map[TyOv, Type],
                        expenv : SimpExpEnv) : Expr =
  {
    val targetfmap =  forwardsimp.forwardfma
    val sideConds = forwardsimp.sideConds
    val rule = forwardsimp.csimprule
    // Rules with a condition list use the side-condition test that allows recursion, and the
    // others use the one that does not; both receive the target formula and the side conditions.
    if (forwardsimp.conditionlist.nonEmpty) {
      testForwardSideCondsWithRec(rule,
                                  subst, tysubst, targetfmap,
                                  forwardsimp.conditionlist, sideConds,
                                  expenv, forwardsimp)
    }
    else
      testForwardSideCondsNoRec(rule,
                                subst, tysubst,
                                targetfmap, sideConds,
                                expenv, forwardsimp)
  }

}
