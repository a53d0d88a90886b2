/*
 * Implements the sequent rules "execute call", "contract call left" and "contract call right".
 * Each rule relates two program formulas whose leading statements are identical or are calls of
 * one procedure. Each rule has three parts: a test that searches the sequent or checks user-given
 * positions, a *_rule method that picks a position pair (asking the user through OutputFunctions
 * when several exist), and a *_rule_arg method that builds the proof tree from that pair.
 * exec_contract_call_indet_corr_weak turns the diamond/box kinds of both formulas into flags that
 * decide whether nondeterministic statements may be matched. The tree builders rotate the chosen
 * formulas to the front before reading them, then emit premises for argument definedness, the
 * combined postcondition and, for execute call, exceptions.
 */
package kiv.rule

import kiv.prog.{Asg, Parasg1, Throw0}
import kiv.util.Primitive.{Forall2, Map2, detunion_eq}
import kiv.signature.GlobalSig._
import kiv.expr.{Op, _}
import kiv.expr.Exprfuns.{mkeq, mk_con_equation}
import kiv.expr.FormulaFct.{mk_t_f_con, mk_t_f_imp, mk_t_f_dis, mk_t_f_conjunction}
import kiv.expr.ExceptionSpecification.{default_box, default_dia}
import kiv.proof._
import kiv.proof.TreeConstrs._
import kiv.util.Basicfuns._
import kiv.printer.Prettyprint.lformat
import kiv.prog.ProgFct._
import kiv.util._
import kiv.util.ScalaExtensions._
import kiv.gui.OutputFunctions
import ExceptionMapping._
import kiv.simplifier.Datasimpstuff
import kiv.tl.ITL
import kiv.kivstate.Devinfo
import kiv.expr.ExprConstrs.mkbox
import kiv.expr.ExprConstrs.mkdia
import kiv.expr.ExprConstrs.mksdia

object ContractExecute {

  /**
   * Maps the kinds of both formulas (dia, sdia, or otherwise box) and the rule variant to the
   * triple (corr_indet, equiv_indet, keep_indet). In the searches phi1 is the antecedent formula
   * for execute call and the later-positioned formula for contract calls. Combinations marked fail
   * are rejected: with execp a box phi1 against a dia phi2 fails, while sdia phi1 against sdia
   * phi2 gives (true, true, false).
   */
  def exec_contract_call_indet_corr_weak(phi1: Expr, phi2: Expr, execp: Boolean, l_not_rp: Boolean): (Boolean, Boolean, Boolean) =
    if (execp) // corr_indet, equiv_indet, keep_indet
      if (phi1.diap()) if (phi2.diap()) (true, false, false) else if (phi2.sdiap()) (false, false, false)  else (false, false, false) //only dia and sdia, never here
      else if (phi1.sdiap()) if (phi2.diap()) (true, false, false) else if (phi2.sdiap()) (true, true, false) else (true, true, false)
      else //box
      // Under execp a box antecedent formula cannot be paired with either kind of diamond in the
      // succedent.
      if (phi2.diap()) fail
      else if (phi2.sdiap()) fail
      else (true, false, false) // exec b||f -> dia[b||f]
    else if (l_not_rp)
      // Both formulas in the antecedent: two plain diamonds give all-false flags, every pairing
      // that involves an sdia sets keep_indet, and two boxes fail.
      if (phi1.diap()) if (phi2.diap()) (false, false, false) else if (phi2.sdiap()) (true, true, true) else (true, false, false)
      else if (phi1.sdiap()) if (phi2.diap()) (true, true, true) else if (phi2.sdiap()) (true, true, true) else (true, false, true)
      else //box
      if (phi2.diap()) (true, false, false)
      else if (phi2.sdiap()) (true, false, true)
      else fail // box not possible
    else // contract call right
    // Both formulas in the succedent: any mix of two diamonds (dia or sdia) fails, and only dia
    // with box or box with dia sets corr_indet; all other accepted cases give all-false flags.
    if (phi1.diap()) if (phi2.diap()) fail else if (phi2.sdiap()) fail else (true, false, false) //only box and sdia, never here
    else if (phi1.sdiap()) if (phi2.diap()) fail else if (phi2.sdiap()) fail else (false, false, false)
    else //box
    if (phi2.diap()) (true, false, false)
    else if (phi2.sdiap()) (false, false, false)
    else (false, false, false) // exec b||f -> dia[b||f]

  /**
   * Decides whether phi1 and phi2 may be paired. Identical leading statements qualify when
   * corr_indet holds or the statement is deterministic on regular termination. Differing ones
   * qualify only if both are calls, or bcalls with equal cxp, of the same procedure, and
   * corr_indet holds or the procedure is deterministic. A fail inside the block, such as a
   * forbidden kind combination, leaves orl's fallback false as the result.
   */
  def execute_test[A,B](phi1: WPFma, phi2: WPFma, execp: Boolean, l_not_r: Boolean, seq: A,
    simp_stuff: B): Boolean = orl( {
    val alpha = phi1.leading_seq_stm_phi
    val beta = phi2.leading_seq_stm_phi
    val (corr_indetp, _, _) = exec_contract_call_indet_corr_weak(phi1, phi2, execp, l_not_r)
    if (alpha == beta)
      corr_indetp || alpha.is_deterministic_on_regular_termination
    else if ((alpha.callp && beta.callp) ||
      (alpha.bcallp && beta.bcallp && alpha.cxp == beta.cxp)) alpha.proc == beta.proc &&
      (corr_indetp || alpha.proc.determp)
    else false
  }, false)

  /**
   * Stricter pairing test used by the get_first_* searches. Besides the same procedure it requires
   * the arguments to be shown equal, and it accepts nondeterminism only when corr_indet and
   * equiv_indet hold and keep_indet does not.
   */
  def execute_equal_mod_ac_test(phi1: WPFma, phi2: WPFma, execp: Boolean, l_not_r: Boolean, seq: Seq,
    simp_stuff: Datasimpstuff): Boolean = orl( {

      val alpha = phi1.leading_seq_stm_phi
      val beta = phi2.leading_seq_stm_phi
      val (corr_indetp, equiv_indetp, keep_indetp) = exec_contract_call_indet_corr_weak(phi1, phi2, execp, l_not_r)
      val the_test = corr_indetp && equiv_indetp && !keep_indetp
      if(alpha == beta)
        the_test || (alpha.is_deterministic_on_regular_termination)
      else if ((alpha.callp && beta.callp) ||
        (alpha.bcallp && beta.bcallp && alpha.cxp == beta.cxp))
        if (alpha.proc != beta.proc) false
        else if (!the_test && !alpha.proc.determp) false
        else {
          // acilist from the simplifier data is what equal_mod_ac_test compares the value
          // parameters against; the restvals lists hold what FilterNot2 leaves after that
          // comparison.
          val acilist = simp_stuff.dsimplist.acilist
          //do the parameters have a chance to be equal?
          val (restvalsalpha, restvalsbeta) = ListFct.FilterNot2((val1: Expr, val2: Expr) => val1.equal_mod_ac_test(val2, acilist),
            alpha.apl.avalueparamsAsExprs, beta.apl.avalueparamsAsExprs )
          // Only antecedent equations count as evidence. Each var parameter pair and each leftover
          // value parameter pair must be syntactically equal, or x = y or y = x must occur in the
          // antecedent. For example, in calls p(a, b) and p(a, c) where b and c do not match
          // modulo acilist, the antecedent must contain b = c or c = b.
          val anteqs = seq.ant.filter(_.eqp)

          Forall2((x: Expr, y: Expr) =>
            if(x== y) true
            else{
              val eq = mkeq(x,y)
              anteqs.contains(eq) || anteqs.contains(eq.rotatedEq)
            }, alpha.apl.avarparams ::: restvalsalpha, beta.apl.avarparams ::: restvalsbeta)
        } else false }, false)

  //l_not_r means leftsequent, else right

  def get_contract_fma_h(pos: Int, flist: List[Expr], max: Int, l_not_r: Boolean, seq: Seq,
    test_fun: (WPFma, WPFma, Boolean, Boolean,  Seq, Datasimpstuff) => Boolean,
    first_or_all: Boolean, simp_stuff: Datasimpstuff): List[(Fmapos, Fmapos)] =
    // Walks one side of the sequent from pos to max, with flist starting at the formula at pos.
    // Each program formula is paired with later formulas on the same side that pass test_fun,
    // which receives the later formula first, so each unordered pair is tried once. For example,
    // with antecedent A, B, C and max 3, position 1 tests B and C against A, position 2 tests C
    // against B, and position 3 tests nothing.
    if(pos > max) Nil
    else {
      // The side tag is the same for both positions, since contract calls pair formulas on one
      // side.
      val left_or_right = if(l_not_r) Leftloc else Rightloc
      val headposses = flist.head match {
        case fma: WPFma => Primitive.position_test_max_h(flist.tail, pos + 1, max, (_: Expr) match { 
          case wpfma: WPFma => test_fun(wpfma, fma, false, l_not_r, seq, simp_stuff)
          case _ => false }, first_or_all)
        case _ => Nil
      }
      // Each pair is (head position, later position).
      val the_pos = Fmapos(left_or_right, pos)
      val respospairs = headposses.map(x => (the_pos, Fmapos(left_or_right, x)))
      // With first_or_all the scan stops at the first position that yields any pair. Otherwise the
      // pairs of all positions are concatenated in position order.
      if(respospairs.isEmpty || !first_or_all)
        respospairs ::: get_contract_fma_h(pos + 1, flist.tail, max, l_not_r, seq, test_fun, first_or_all, simp_stuff)
      else respospairs
    }

  /**
   * Antecedent search from position 1 up to info.antmainfmano, with l_not_r true so the flags
   * follow the left-contraction table.
   */
  def get_contract_fma_l(seq: Seq, info: Goalinfo, 
    test_fun: (WPFma, WPFma, Boolean, Boolean,  Seq, Datasimpstuff) => Boolean, first_or_all: Boolean,
    simp_stuff: Datasimpstuff): List[(Fmapos, Fmapos)] =
    get_contract_fma_h(1, seq.ant, info.antmainfmano, true,  seq, test_fun, first_or_all, simp_stuff)

  /**
   * Succedent search from position 1 up to info.sucmainfmano, with l_not_r false so the flags
   * follow the contract-right table.
   */
  def get_contract_fma_r(seq: Seq, info: Goalinfo, test_fun: (WPFma, WPFma, Boolean,
    Boolean,  Seq, Datasimpstuff) => Boolean, first_or_all: Boolean,
    simp_stuff: Datasimpstuff): List[(Fmapos, Fmapos)] =
    get_contract_fma_h(1, seq.suc, info.sucmainfmano, false,  seq, test_fun, first_or_all, simp_stuff)

  //sucfmas give the second components of the result pairs, antfmas the first ones
  def get_exec_fma_h(pos: Int, sucfmas: List[Expr], maxr: Int, maxl: Int, antfmas: List[Expr], seq: Seq, 
    test_fun: (WPFma, WPFma, Boolean, Boolean,  Seq, Datasimpstuff) => Boolean,
    first_or_all: Boolean, simp_stuff: Datasimpstuff): List[(Fmapos, Fmapos)] =
    // For each succedent program formula from pos up to maxr, collects antecedent positions
    // 1..maxl whose formula passes test_fun with execp true. Each result pair is (antecedent
    // position, succedent position).
    if(pos > maxr) Nil
    else {
      val execposses = sucfmas.head match {
        case fma: WPFma => Primitive.position_test_max_h(antfmas, 1, maxl, (_: Expr) match {
          case wpfma: WPFma => test_fun(wpfma, fma, true, false, seq, simp_stuff)
          case _ => false
        }, first_or_all)
        case _ => Nil
      }
      // The succedent position is fixed for this step, and all matching antecedent positions are
      // paired with it.
      val rpos = Fmapos(Rightloc, pos)
      val respospairs = execposses.map(x => (Fmapos(Leftloc, x), rpos))
      // As in get_contract_fma_h, first_or_all ends the walk at the first succedent position with
      // a match.
      if(respospairs.isEmpty || !first_or_all)
        respospairs ::: get_exec_fma_h(pos + 1, sucfmas.tail, maxr, maxl, antfmas, seq, test_fun, first_or_all, simp_stuff) 
      else respospairs
    }

  /**
   * Exec pairs always combine one antecedent and one succedent formula, starting at the first
   * succedent position.
   */
  def get_exec_fma(seq: Seq, info: Goalinfo, test_fun: (WPFma, WPFma, Boolean, Boolean,  Seq,
    Datasimpstuff) => Boolean, first_or_all: Boolean, simp_stuff: Datasimpstuff): List[(Fmapos, Fmapos)] =
    get_exec_fma_h(1, seq.suc, info.sucmainfmano, info.antmainfmano, seq.ant, seq, test_fun, first_or_all, simp_stuff)

  /**
   * This and the next two methods return the first pair found with execute_equal_mod_ac_test. They
   * fail when there is none instead of returning an empty result.
   */
  def get_first_equal_mod_ac_contract_fma_l(seq: Seq, info: Goalinfo, simp_stuff: Datasimpstuff)= {
    val res = get_contract_fma_l(seq, info, execute_equal_mod_ac_test,true, simp_stuff)
    if(res.isEmpty) fail else res.head 
  }
  
  def get_first_equal_mod_ac_contract_fma_r(seq: Seq, info: Goalinfo, simp_stuff: Datasimpstuff)= {
    val res = get_contract_fma_r(seq, info, execute_equal_mod_ac_test, true, simp_stuff)
    if(res.isEmpty) fail else res.head 
  }
  
  def get_first_equal_mod_ac_exec_fma(seq: Seq, info: Goalinfo, simp_stuff: Datasimpstuff)= {
    val res = get_exec_fma(seq, info, execute_equal_mod_ac_test, true, simp_stuff)
    if(res.isEmpty) fail else res.head 
  }

  /**
   * The get_all_* methods collect every pair accepted by execute_test; the *_rule methods offer
   * these for selection.
   */
  def get_all_contract_fmas_l(seq: Seq, info: Goalinfo, simp_stuff: Datasimpstuff) =
    get_contract_fma_l(seq, info, execute_test, false, simp_stuff)

  def get_all_contract_fmas_r(seq: Seq, info: Goalinfo, simp_stuff: Datasimpstuff) =
    get_contract_fma_r(seq, info, execute_test, false, simp_stuff)

  def get_all_exec_fmas(seq: Seq, info: Goalinfo, simp_stuff: Datasimpstuff) =
    get_exec_fma(seq, info, execute_test, false, simp_stuff)

  /**
   * The any_* checks pass first_or_all true, so the search stops at the first hit; only
   * non-emptiness is used.
   */
  def any_contract_fma_l(seq: Seq, info: Goalinfo, simp_stuff: Datasimpstuff) = {
    val res = get_contract_fma_l(seq, info, execute_test, true, simp_stuff)
    res.nonEmpty
  }
  
  def any_contract_fma_r(seq: Seq, info: Goalinfo, simp_stuff: Datasimpstuff) = {
    val res = get_contract_fma_r(seq, info, execute_test, true, simp_stuff)
    res.nonEmpty
  }
  
  def any_exec_fmas(seq: Seq, info: Goalinfo, simp_stuff: Datasimpstuff) = {
    val res = get_exec_fma(seq, info, execute_test, true, simp_stuff)
    res.nonEmpty
  }

  /**
   * Applicability test without arguments: Oktestres when some antecedent/succedent pair passes
   * execute_test.
   */
  def execute_call_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    if(any_exec_fmas(seq, goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres else Notestres
  }

  /**
   * Checks user-supplied positions: there must be exactly two, one on each side, in either order.
   * Positions are 1-based, so the list index is position - 1. A position past the end of its side
   * gives Notestres, and any fail inside the block yields the fallback Notestres.
   */
  def execute_call_arg_test[A](seq: Seq, goalinfo: A, devinfo: Devinfo, args: Rulearg): Testresult = orl({
    if (!args.fmaposlistargp) fail
    val pos_list = args.thefmaposlist
    if (pos_list.length != 2) fail
    // Normalises the positions to (antecedent position, succedent position). Two positions on the
    // same side fail.
    val left_right = if (pos_list.head.theloc.leftlocp) {
      if (!pos_list(1).theloc.rightlocp) fail
      (pos_list.head.thepos, pos_list(1).thepos)
    } else {
      if (!pos_list(1).theloc.leftlocp) fail
      (pos_list(1).thepos, pos_list.head.thepos)
    }
    val ant_fmas = seq.ant
    val suc_fmas = seq.suc
    if (left_right._1 > ant_fmas.length || left_right._2 > suc_fmas.length) Notestres
    else {
      val phi = seq.ant(left_right._1 - 1)
      val psi = seq.suc(left_right._2 - 1)
      // Both formulas must be program formulas before they are cast to WPFma.
      if(! phi.WPFmap || ! psi.WPFmap) Notestres
      else {
        if(execute_test(phi.asInstanceOf[WPFma], psi.asInstanceOf[WPFma], true, false, seq,
          devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres
        else Notestres
      }}}, Notestres)
  
  /**
   * Folds over the argument list. Each argument's delta is conjoined onto previousDeltas, and each
   * of its epsilon entries (exception operation, condition) is guarded by the deltas of all
   * earlier arguments. For [a, b] starting from true_op, the full delta is true and da and db; a's
   * conditions are guarded by true, b's by true and da. The epsilon lists are merged with
   * detunion.
   */
  def deltaEpsilonArglist (previousDeltas : Expr, restList : List[Expr]): (Expr, List [(Op, Expr)]) = {
    restList match {
      case Nil => (previousDeltas, Nil)
      case head :: tail =>
        val (delHead, epsHead) = head.deltaEpsilon()
        val lazyEpsilonHead = epsHead.map(x => (x._1, mk_t_f_con(previousDeltas, x._2)))
        val (fullDelta, furtherEpsilon) = deltaEpsilonArglist(mk_t_f_con(previousDeltas,delHead), tail)
        val epsilonVal = Primitive.detunion(lazyEpsilonHead, furtherEpsilon)
        (fullDelta, epsilonVal)
    }
  }

  /**
   * Builds the execute-call tree for one antecedent and one succedent formula. The first block
   * requires default exception specifications on fmal and plain variables as targets, and
   * substitutes values taken from phi into psi. When it fails, the second block renames the
   * targets to new variables and adds one premise per exception exit.
   */
  def execute_call(old_seq: Seq, pos_list: List[Fmapos], devinfo: Devinfo) : Tree = {
    //proof rule
    //(Del) |- (V.delta)(t=u=>delta), Ga |- De
    // |- phi, Ga |- psi, De
    // phi |- psi {z/u}
    // --------------------------------------------
    // |- <z:=alpha[t]>phi, Ga |- <z:=beta[u]>psi, De
    
    //Del: if alpha is a procedure call: so z is of different type than the call result we add a skip alpha which returns this call result
    //(also if alpha is no procdure call we add such a skip alpha program) 

    //additional premises for exceptions:
    // |- <alpha[t]f>F, Ga |- Ti, De    for every falpha exception in alpha and the corresponding Ti in beta
    
    // z not free in Ga,De
    // V are the procedure vars (value, var, and outparams) of alpha, but z is chosen to be none of the names of V 
    // phi and psi here may have some outer universal quantifiers stripped off ( is done via phi/psi.repl_leading_stm_wpfma )

    //Exceptions: the exceptions of phi must be a subset of psi (modulo exception mapping)
    //The exception specification of phi contains the exception specification of psi.
    //Example: <x:=2;throwa 1>F =>$ <x:=y>T can be weakened to <x:=2;throwa 1>F =>$ <x:=y;throwa 2>T
    //the used exception specifications here are [x:=2]{a: F;+:F} for phi and [x:=y]{a:F;b:T, +: T}

    val (tree1, seq) = { val tree1 = old_seq.rotate_fmas_tree(pos_list)
                         (tree1, tree1.prem(1)) }

    // After rotate_fmas_tree the code reads the chosen formulas from the heads of both sides, so
    // it relies on the rotation putting them first. gamma and delta are the remaining formulas;
    // the final tree is still built over old_seq.
    val (fmal, fmar, alpha0, beta0, gamma, delta) =
      (seq.ant.head.asInstanceOf[WPFma], seq.suc.head.asInstanceOf[WPFma],
        seq.ant.head.asInstanceOf[WPFma].leading_seq_stm_phi, seq.suc.head.asInstanceOf[WPFma].leading_seq_stm_phi,
        seq.ant.tail, seq.suc.tail)

    // A non-unit leading statement gets a fresh variable newv of its type, avoiding spec variables
    // and every variable of the sequent. alpha1 and beta1 then become newv := alpha0 and newv :=
    // beta0, and newv joins y_list and z_list so the result is carried like an output. Unit-typed
    // statements need no such variable.
    val (oneornoResultvar, phi, psi, alpha1, beta1) =
      if(alpha0.typ == unit_type)
        (Nil, fmal.repl_leading_stm_wpfma(None), fmar.repl_leading_stm_wpfma(None), alpha0, beta0)
      else {
        val newv = Variables.get_new_var_for_type(alpha0.typ, false, devinfo.devinfosysinfo.sysdatas.dataspec.specvars,
          seq.allvars, true)
        val asg1 = Parasg1(List(Asg(newv, alpha0)))
        val asg2 = Parasg1(List(Asg(newv, beta0)))
        (List(newv), fmal.repl_leading_stm_wpfma(Some(newv)), fmar.repl_leading_stm_wpfma(Some(newv)), asg1,
          asg2)
      }
    
    val exceptions_phi = fmal.exceptions
    val exceptions_psi = fmar.exceptions
    
    // Differing leading statements are two calls of one procedure. Their value and var arguments
    // are equated in s_equal_t, and their var and out parameters are the targets. Identical
    // statements use their assigned variables on both sides and need no equation.
    val is_exec_contr_call: Boolean = alpha0 != beta0 
    val (y_list, z_list, s_equal_t) =
      if(is_exec_contr_call)
        (alpha0.apl.avarparams ::: alpha0.apl.aoutparams ::: oneornoResultvar,
         beta0.apl.avarparams ::: beta0.apl.aoutparams ::: oneornoResultvar,
         mk_con_equation(alpha0.apl.avalueparamsAsExprs ::: alpha0.apl.avarparams, beta0.apl.avalueparamsAsExprs ::: beta0.apl.avarparams)
       ) else
        (alpha0.asgvars ::: oneornoResultvar,
         alpha0.asgvars ::: oneornoResultvar,
         true_op)

    // Definedness and exception conditions of each call's arguments; identical statements need
    // none.
    val (argsdelta_left, argsepsilon_left) =
      if(!is_exec_contr_call) (true_op, Nil)
      else deltaEpsilonArglist(true_op, (alpha0.apl.avalueparamsAsExprs ::: alpha0.apl.avarparams 
        ::: alpha0.apl.aoutparams))
    
    val (argsdelta_right, argsepsilon_right) =
      if(!is_exec_contr_call) (true_op, Nil)
      else deltaEpsilonArglist(true_op, (beta0.apl.avalueparamsAsExprs ::: beta0.apl.avarparams 
        ::: beta0.apl.aoutparams))
    
    // Definedness of beta's arguments must imply that of alpha's; together with s_equal_t this
    // forms the side premise.
    val args_delta_implication = mk_t_f_imp(argsdelta_right, argsdelta_left)
    val argdeltaprem = Seq(gamma, mk_t_f_con(s_equal_t, args_delta_implication)::delta)
    
    // |- <alpha[t]f>F, Ga |- T, De
    val throw_seqs = for ((thrown_op, exception_condition) <- argsepsilon_right)
      yield Seq(mk_t_f_con(fmal, exception_condition):: gamma, mkcprogfma(fmal)(Throw0(thrown_op, unit_type), psi, exceptions_psi) :: delta)

    orl({
      // This version is only attempted when fmal carries the default exception specification for
      // its box or diamond kind.
      if(fmal.boxp && exceptions_phi != default_box) fail  //preconditions for using this version of the rule
      if(!fmal.boxp && exceptions_phi != default_dia) fail //in the other cases the rule is still sound, but less complete, so we try the other version

      // Every target must be a plain variable. get_values_for_vars takes values for y_list from
      // phi, avoiding psi's variables, and those values replace z_list in psi.
      if (!y_list.forall(_.xovp) || !z_list.forall(_.xovp)) fail
      val y_vals = FormulaFct.get_values_for_vars(el2xl(y_list), phi, psi.vars)
      val new_psi = psi.subst(el2xl(z_list), y_vals, false, false)
      // The result is rejected when the substitution produced more leading assignments than psi
      // had.
      if(Exprfuns.count_leading_asgs(new_psi) > Exprfuns.count_leading_asgs(psi)) fail
      // pr2 keeps fmal and the right arguments' definedness in the antecedent and puts the
      // substituted psi in the succedent.
      val pr2 = Seq(mk_t_f_con(fmal, argsdelta_right)::gamma, new_psi::delta)
      // When nothing has to be equated and the implication is trivial, the side premise is
      // dropped. Otherwise pr1 states the same as argdeltaprem.
      val prems: List[Seq] = {
        if(s_equal_t == true_op && args_delta_implication == true_op) // apparently no exec contr call (= renaming), or I am an argument somewhere
          List(pr2) ::: throw_seqs
        else {
          val pr1 = Seq(gamma, mk_t_f_con(s_equal_t, args_delta_implication) :: delta)
          List(pr1, pr2) ::: throw_seqs
        }}
      mkvtree(old_seq, prems, Text("execute call"))
    }, {
      // Second version: targets that are not variables are first mapped to new variables with
      // new_vars_for_exprs. get_new_static_vars_if_needed then supplies new_vars, avoiding the
      // sequent's variables and the result variable.
      val y_allvarsp = y_list.forall(_.xovp)
      val y_list0 = if (y_allvarsp) el2xl(y_list) else
        ITL.new_vars_for_exprs(y_list, Nil, devinfo.devinfosysinfo.sysdatas.dataspec.specvars, false, true)
      val new_vars = Variables.get_new_static_vars_if_needed(y_list0, seq.vars,
        seq.allvars ::: oneornoResultvar, devinfo)
      //TODO: This could be implemented more eficiently if shift_var_term wasn't a type safe thing
      lazy val shifted_y_list_new_vars =
        // shift_var_term turns each target into a pair whose components feed subst. A target it
        // cannot handle aborts with the internal-error message. The value is lazy, so it is only
        // computed on the subst path.
        Map2((y: Expr, new_v: Xov) => orl(y.shift_var_term(new_v),
          print_error_anyfail(lformat("Internal error: non-access-form in exec call ~A <- ~A",
            y, new_v))), y_list, new_vars)
      // new_phi equates the original targets with new_vars; the main premise places it under
      // alpha1.
      val new_phi = Exprfuns.mk_con_equation(y_list, new_vars)
      //TODO?: Instead of using subst here use a more sofisticated unnification algorithm to keep as
      //many y_i as possible in y_list but choose as few as needed from new_vars
      val phi_subst =
        // phi is rewritten to mention new_vars instead of y_list, using replace when all targets
        // are variables and subst otherwise.
        if(y_allvarsp) phi.replace(el2xl(y_list), new_vars, false)
        else phi.subst(Primitive.fsts(shifted_y_list_new_vars), Primitive.snds(shifted_y_list_new_vars), false, false)

      // Built the same way as the y_list pairs, but for beta's targets, and also computed only
      // when needed.
      lazy val shifted_z_list =
        Map2((z: Expr, new_v: Xov) => orl(z.shift_var_term(new_v),
          print_error_anyfail(lformat("Internal error: non-access-form in exec call ~A <- ~A",
            z, new_v))), z_list, new_vars)
      // psi is renamed with z_list onto the same new_vars, so both postconditions refer to one set
      // of variables.
      val new_psi =
        if(z_list.forall(_.xovp)) psi.replace(el2xl(z_list), new_vars, false)
        else psi.subst(Primitive.fsts(shifted_z_list), Primitive.snds(shifted_z_list), false, false)

      // additional premises for disabling nontermination of phi for stong diamonds
      val keepp = fmal.sdiap && !alpha0.is_deterministic_on_regular_termination
      // The right arguments' definedness is conjoined to the renamed phi.
      val con_phi_subst = mk_t_f_con(argsdelta_right, phi_subst)
      // For a dia or sdia fmal, or a box fmar, the antecedent gets the diamond of alpha1 with
      // new_phi, plus fmal itself when keepp holds. For a box fmal with a diamond fmar it gets
      // phi_subst and the box of alpha1 with new_phi, without the delta conjunct.
      val mainprem = if ((fmal.diap || fmal.sdiap) || fmar.boxp)
        Seq(mk_t_f_conjunction(con_phi_subst::mkdia(alpha1, new_phi, default_dia)::(if(keepp) List(fmal) else Nil)):: gamma, new_psi ::delta)
        else Seq(mk_t_f_con(phi_subst, mkbox(alpha1, new_phi, default_dia)):: gamma, new_psi ::delta)
    
      // The exception premises receive the unrenamed y_list, z_list, phi and psi.
      val exception_prems: List[Seq] = exec_call_exc_prems(exceptions_phi, exceptions_psi, gamma, delta, fmal, fmar,
        alpha0, y_list, z_list, phi, psi)
      // for every exception-operation in cal(beta):
      // |- phi -> psi, Ga |- De
      //assuming xval = x for each "normal" exception

      val prems = List(argdeltaprem, mainprem) ::: exception_prems ::: throw_seqs

      // Premise order: argument side premise, main premise, one premise per exception operation
      // plus the default, then one premise per argument exception of beta.
      mkvtree(old_seq, prems, Text("execute call"))
    })
  }

  //|- phi -> psi for every exception in phi or psi and one default
  //assumes that for the postcondition of the main premise (on regular termination)
  //we have ycallinst = z_fresh already

  def exec_call_exc_prems(exceptions_phi: List[ExceptionSpecification], exceptions_psi: List[ExceptionSpecification],
                          gamma: List[Expr], delta: List[Expr], fmal: WPFma, fmar: WPFma, alpha1: PExpr, 
                          y_list: List[Expr], z_list: List[Expr], phi: Expr, psi: Expr) : List[Seq] = {
    
    // Operation specifications of both formulas are merged with detunion, so each operation gets
    // exactly one premise.
    val op_exceptions_phi = exceptions_phi.filterType[OpExceptionSpecification]
    val op_exceptions_psi = exceptions_psi.filterType[OpExceptionSpecification]
    val op_exceptions_all = Primitive.detunion(op_exceptions_phi, op_exceptions_psi)
    // Each list must contain a DefaultExceptionSpecification, otherwise head throws.
    val default_exception_phi = exceptions_phi.filterType[DefaultExceptionSpecification].head
    val default_exception_psi = exceptions_psi.filterType[DefaultExceptionSpecification].head

    // For op, the antecedent program formula leaves only op's exit open, with y = z as its
    // condition, and sets every other exit and the default to false. The succedent then requires
    // phi's condition for op to imply psi's. A side without op's own specification falls back to
    // its default; for example, if only psi lists op, the succedent is phi's default condition
    // implies psi's op condition.
    val op_exception_prems = for (OpExceptionSpecification(op, _) <- op_exceptions_all) yield {
      val postcond_op = op_exceptions_psi.find(_.op == op).getOrElse(default_exception_psi).fma
      val postcond_op_impl = mk_t_f_imp(op_exceptions_phi.find(_.op == op).getOrElse(default_exception_phi).fma, postcond_op)
      val all_exceptions_but_op_set_to_false =  op_exceptions_all.map( x=> if (op == x.op) OpExceptionSpecification(op, 
        mk_con_equation(y_list, z_list)) else OpExceptionSpecification(x.op, false_op)):::
        List(DefaultExceptionSpecification(false_op))

      val ant_prog_fma = mkcprogfma(fmal)(alpha1, false_op, all_exceptions_but_op_set_to_false)
      Seq(ant_prog_fma::gamma, postcond_op_impl::delta) 
    }

    // The default premise closes every listed operation and leaves only the default exit open with
    // y = z. phi's default condition must then imply psi's.
    val default_exception_prem = {
      val all_exceptions_but_default_set_to_false = (op_exceptions_all.map
        (x => OpExceptionSpecification(x.op, false_op)) ::: 
        List(DefaultExceptionSpecification(mk_con_equation(y_list, z_list))))
      val postcond_default = default_exception_psi.fma  
      val suc_default_impl = mk_t_f_imp(default_exception_phi.fma, postcond_default)
      val ant_prog_fma = mkcprogfma(fmal)(alpha1, false_op, all_exceptions_but_default_set_to_false)
      Seq(ant_prog_fma::gamma, suc_default_impl::delta)
    }
    // One premise per operation in the merged order, followed by the default premise.
    op_exception_prems ::: List(default_exception_prem)
  }

  /**
   * Runs execute_call on the positions in arg and records them in the Ruleresult as
   * Fmaposlistrestarg.
   */
  def execute_call_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg) = {
    val pos_list = arg.thefmaposlist
    val rtree = execute_call(seq, pos_list, devinfo)
    Ruleresult("execute call", rtree, Refineredtype, arg, Fmaposlistrestarg(pos_list), testres)
  }
  
  /**
   * Fails with a message when no pair exists. A single pair is used directly; otherwise the user
   * chooses one via read_execute_fmas.
   */
  def execute_call_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val all_posses = get_all_exec_fmas(seq, goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)
    if (all_posses.isEmpty) print_error_fail("Rule not applicable.")
    val the_pos = if(all_posses.length == 1) all_posses.head 
    else OutputFunctions.read_execute_fmas("execute call", seq, all_posses)
    execute_call_rule_arg(seq, goalinfo, testres, devinfo, Fmaposlistarg(List(the_pos._1, the_pos._2)))
  }

  /**
   * Applicability test without arguments: Oktestres when some pair of succedent formulas passes
   * execute_test.
   */
  def contract_call_r_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    if(any_contract_fma_r(seq, goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres else Notestres
  }

  /**
   * Both positions must be in the succedent, distinct, nonzero and within range. execute_test then
   * runs with execp and l_not_r false.
   */
  def contract_call_r_arg_test[A](seq: Seq, goalinfo: A, devinfo: Devinfo, args: Rulearg): Testresult = {
    if(!args.fmaposlistargp || args.thefmaposlist.length != 2) Notestres
    else {
      val (pos1, pos2) = (args.thefmaposlist.head, args.thefmaposlist(1))
      val (po1, po2) = (pos1.thepos, pos2.thepos)
      val succ = seq.suc
      if(! pos1.theloc.rightlocp || ! pos2.theloc.rightlocp || po1 == po2 || po1 == 0 || po2 == 0) Notestres
      else if (po1 > succ.length || po2 > succ.length) Notestres
      else {
        val phi = succ(po1 - 1)
        val psi = succ(po2 - 1)
        if (phi.WPFmap && psi.WPFmap) {
          if(execute_test(phi.asInstanceOf[WPFma], psi.asInstanceOf[WPFma], false, false, seq,
            devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres
          else Notestres
        } else Notestres
      }
    }
  }

  /**
   * Builds the contract-call-right tree. The two chosen succedent formulas are replaced by one box
   * over alpha1 whose postcondition is the disjunction of phi and psi. Its exception
   * specifications are combined by disExceptionsContractCall.
   */
  def contract_call_r(old_seq: Seq, pos_list: List[Fmapos], devinfo: Devinfo): Tree = {
    // proof rule:
    // Del |- delta(t=u=>delta), Ga |- De
    // V\Upsilon = t=u, V/\Upsilon=0  |- <z:=alpha[t]>phi, Ga |- De
    //              ----------------------------------------------------
    //              Upsilon = 0  |- <beta[u]>psi, Ga |- <z:=alpha[t]>phi \/ psi, De
    var tree1 = old_seq.rotate_fmas_tree(pos_list)
    // After rotation the chosen formulas are the first two succedent formulas, and delta is
    // everything after them.
    val seq = tree1.prem(1)
    val fmal = seq.suc.head.asInstanceOf[WPFma]
    val fmar = seq.suc(1).asInstanceOf[WPFma]
    val gamma = seq.ant
    val delta = seq.suc.tail.tail
    val alpha0 = fmal.leading_seq_stm_phi
    val beta0 = fmar.leading_seq_stm_phi
    // The result variable is handled as in execute_call.
    val (oneornoResultvar, phi, psi, alpha1, beta1) =
      if (alpha0.typ == unit_type)
        (Nil, fmal.repl_leading_stm_wpfma(None), fmar.repl_leading_stm_wpfma(None), alpha0, beta0)
      else {
        val newv = Variables.get_new_var_for_type(alpha0.typ, false, devinfo.devinfosysinfo.sysdatas.dataspec.specvars,
          seq.allvars, true)
        val asg1 = Parasg1(List(Asg(newv, alpha0)))
        val asg2 = Parasg1(List(Asg(newv, beta0)))
        (List(newv), fmal.repl_leading_stm_wpfma(Some(newv)), fmar.repl_leading_stm_wpfma(Some(newv)), asg1, asg2)
      }
    // For calls, beta's var and out parameters are paired with alpha's counterparts in order.
    // shift_var_term yields the substitution pairs applied to psi and to each of fmar's exception
    // formulas.
    val (u_v_fmal, u_v_fmar) = if (alpha0.callp) (alpha0.apl.avarparams ::: alpha0.apl.aoutparams,
      beta0.apl.avarparams ::: beta0.apl.aoutparams) else (Nil, Nil)
    val u_v_fmal_subst_list = for ((lvar, rvar) <- u_v_fmal.zip(u_v_fmar)) yield rvar.shift_var_term(lvar)
    val fmar_exceptions_replaced = if(alpha0.callp)
      for (spec <- fmar.exceptions) yield {
        spec match {
          case OpExceptionSpecification(op, fma)
          => OpExceptionSpecification(op, fma.subst(u_v_fmal_subst_list.map(_._1),
            u_v_fmal_subst_list.map(_._2), false, false))
          case DefaultExceptionSpecification(fma)
          => DefaultExceptionSpecification(fma.subst(u_v_fmal_subst_list.map(_._1),
            u_v_fmal_subst_list.map(_._2), false, false))
        }
      }
    else fmar.exceptions
    // The left exceptions are combined with the substituted right ones, so each exit admits either
    // formula's condition.
    val dis_exceps = disExceptionsContractCall(fmal.exceptions, fmar_exceptions_replaced)
    val fma_program = if(alpha0.callp)
      mkbox(alpha1, mk_t_f_dis(phi, psi.subst(u_v_fmal_subst_list.map(_._1),
        u_v_fmal_subst_list.map(_._2), false, false)), dis_exceps)
      else mkbox(alpha1, mk_t_f_dis(phi, psi), dis_exceps)
    val mainprem = Seq(gamma, fma_program :: delta)

    // for calls an additional premise requires the arguments to be equal and defined
    if (alpha0.callp) {
      // For calls, an extra premise requires equal value and var arguments and the definedness
      // parts of deltaEpsilon for every parameter of both calls.
      val t_u_equality =
        mk_con_equation(alpha0.apl.avalueparamsAsExprs ::: alpha0.apl.avarparams, beta0.apl.avalueparamsAsExprs ::: beta0.apl.avarparams)
      val all_params = alpha0.apl.avalueparamsAsExprs ::: alpha0.apl.avarparams ::: alpha0.apl.aoutparams :::
        beta0.apl.avalueparamsAsExprs ::: beta0.apl.avarparams ::: beta0.apl.aoutparams
      val delta_of_arguments = mk_t_f_conjunction(for (param <- all_params) yield param.deltaEpsilon._1)
      val t_u_equality_and_delta_fma = mk_t_f_con(t_u_equality, delta_of_arguments)
      val equalprem = Seq(gamma, t_u_equality_and_delta_fma :: delta)
      mkvtree(old_seq, List(equalprem, mainprem), Text("contract call left"))
    } else mkvtree(old_seq, List(mainprem), Text("contract call left"))
  }

  /**
   * Runs contract_call_r on the positions in arg and records them in the Ruleresult as
   * Fmaposlistrestarg.
   */
  def contract_call_r_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg) = {
    val pos_list = arg.thefmaposlist
    val rtree = contract_call_r(seq, pos_list, devinfo)
    Ruleresult("contract call right", rtree, Refineredtype, arg, Fmaposlistrestarg(pos_list), testres)
  }
  
  /**
   * Same selection scheme as execute_call_rule, over pairs of succedent formulas.
   */
  def contract_call_r_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val all_posses = get_all_contract_fmas_r(seq, goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)
    if (all_posses.isEmpty) print_error_fail("Rule not applicable.")
    val the_pos = if(all_posses.length == 1) all_posses.head 
    else OutputFunctions.read_execute_fmas("contract call right", seq, all_posses)
    contract_call_r_rule_arg(seq, goalinfo, testres, devinfo, Fmaposlistarg(List(the_pos._1, the_pos._2)))
  }

  /**
   * Applicability test without arguments: Oktestres when some pair of antecedent formulas passes
   * execute_test.
   */
  def contract_call_l_test(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult = {
    if(any_contract_fma_l(seq, goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres else Notestres
  }

  /**
   * Both positions must be in the antecedent, distinct, nonzero and within range. execute_test
   * then runs with l_not_r true.
   */
  def contract_call_l_arg_test[A](seq: Seq, goalinfo: A, devinfo: Devinfo, args: Rulearg): Testresult = {
    if(!args.fmaposlistargp || args.thefmaposlist.length != 2) Notestres
    else {
      val (pos1, pos2) = (args.thefmaposlist.head, args.thefmaposlist(1))
      val (po1, po2) = (pos1.thepos, pos2.thepos)
      val ante = seq.ant
      if(! pos1.theloc.leftlocp || ! pos2.theloc.leftlocp || po1 == po2 || po1 == 0 || po2 == 0) Notestres
      else if (po1 > ante.length || po2 > ante.length) Notestres
      else {
        val phi = ante(po1 - 1)
        val psi = ante(po2 - 1)
        if (phi.WPFmap && psi.WPFmap) {
          if(execute_test(phi.asInstanceOf[WPFma], psi.asInstanceOf[WPFma], false, true, seq,
            devinfo.devinfosysinfo.sysdatas.datasimp)) Oktestres
          else Notestres
        } else Notestres
      }
    }
  }

  /**
   * Builds the contract-call-left tree. The two antecedent formulas become one program formula
   * over alpha1 whose postcondition conjoins phi and the renamed psi, with exception
   * specifications combined by conExceptionsContractCall. The kind of the new formula is chosen by
   * the match below.
   */
  def contract_call_l(old_seq: Seq, pos_list: List[Fmapos], devinfo: Devinfo): Tree = {
    // proof rule:
    // Del |- delta(t=u=>delta), Ga |- De
    // V\Upsilon = t=u /\ delta(t), V/\Upsilon=0  |- <z:=alpha[t]>phi, Ga |- De
    //              ----------------------------------------------------
    //              Upsilon = 0  |- <alpha[t]>phi, <beta[u]>psi, Ga |- De
    var tree1 = old_seq.rotate_fmas_tree(pos_list)
    val seq = tree1.prem(1)
    val fmal = seq.ant.head.asInstanceOf[WPFma]
    val fmar = seq.ant(1).asInstanceOf[WPFma]
    val gamma = seq.ant.tail.tail
    val delta = seq.suc 

    val alpha0 = fmal.leading_seq_stm_phi
    val beta0 = fmar.leading_seq_stm_phi
    
    val (oneornoResultvar, phi, psi, alpha1, beta1) =
      if (alpha0.typ == unit_type)
        (Nil, fmal.repl_leading_stm_wpfma(None), fmar.repl_leading_stm_wpfma(None), alpha0, beta0)
      else {
        val newv = Variables.get_new_var_for_type(alpha0.typ, false, devinfo.devinfosysinfo.sysdatas.dataspec.specvars,
          seq.allvars, true)
        val asg1 = Parasg1(List(Asg(newv, alpha0)))
        val asg2 = Parasg1(List(Asg(newv, beta0)))
        (List(newv), fmal.repl_leading_stm_wpfma(Some(newv)), fmar.repl_leading_stm_wpfma(Some(newv)), asg1, asg2)
      }
    // detp decides below whether a sdia formula must be kept beside a plain dia.
    val detp = alpha0.is_deterministic_on_regular_termination

    // second premise
    val (u_v_fmal, u_v_fmar) = if (alpha0.callp) (alpha0.apl.avarparams ::: alpha0.apl.aoutparams,
      beta0.apl.avarparams ::: beta0.apl.aoutparams) else (Nil, Nil)
    // Clashes are variables that alpha assigns and that occur free in psi without being assigned
    // by beta. For example, if alpha assigns x, beta does not, and psi mentions x, then x clashes,
    // because after alpha1 it no longer holds the value psi refers to.
    val alpha_asg = alpha0.asgvars
    val beta_asg = beta0.asgvars
    val non_asg_psi = Primitive.detdifference_eq(psi.free, beta_asg)
    val clashing_vars = Primitive.detintersection_eq(alpha_asg, non_asg_psi)
     
    // Only for calls with clashes: fresh variables of the same types and flexibility replace the
    // clashes, avoiding the sequent's variables, alpha's assigned variables, the result variable
    // and the spec variables. Equations between each clash and its fresh variable keep the
    // pre-state values.
    val (suvarlist_clashes, sutermlist_clashes, eqs_clashes) = 
      if(alpha0.callp && clashing_vars !=Nil){
        val forbs = seq.vars ::: alpha_asg ::: oneornoResultvar
        val pats = detunion_eq(forbs, devinfo.devinfosysinfo.sysdatas.dataspec.specvars)
        val new_vars = Variables.get_new_vars_for_types(clashing_vars.map(_.typ),
          clashing_vars.map(_.flexiblep), pats, forbs, true)
        (clashing_vars, new_vars, FormulaFct.mk_equation(clashing_vars, new_vars))
      }
      else (Nil, Nil, Nil)
            
    // Map2 walks u_v_fmal and u_v_fmar in step. The clash renamings are placed ahead of the
    // parameter pairs in the combined substitution lists.
    val (suvarli, sutermli) = Map2((lvar: Expr, rvar: Expr) => rvar.shift_var_term(lvar), u_v_fmal, u_v_fmar).unzip
    val (suvarli2, sutermli2) = (suvarlist_clashes ++ suvarli, sutermlist_clashes ++ sutermli)
    // For calls, fmar's exception specifications receive the same substitution as psi.
    val fmar_exceptions_replaced = if(alpha0.callp) fmar.exceptions.map(_.subst(suvarli2, sutermli2, false, false)) else fmar.exceptions
    val con_exceps = conExceptionsContractCall(fmal.exceptions, fmar_exceptions_replaced)

    val subst_psi = psi.subst(suvarli2, sutermli2, false, false)
    // psi is substituted only for calls; for identical non-call statements it is used unchanged.
    val new_phi = mk_t_f_con(phi, if(alpha0.callp) subst_psi else psi)
    // the kind of the combined program formula depends on the kinds of both formulas
    val new_progfma = (fmal, fmar) match {
      case (_: Boxe, _: Boxe) => mkbox(alpha1, new_phi, con_exceps)
      case (_: Diae, _: Diae) => mkdia(alpha1, new_phi, con_exceps)
      case (_: Sdiae, _: Sdiae) => mksdia(alpha1, new_phi, con_exceps)
      // Mixing box with dia gives dia, and mixing box with sdia gives sdia.
      case (_: Boxe, _: Diae) | (_: Diae, _: Boxe) => mkdia(alpha1, new_phi, con_exceps)
      case (_: Boxe, _: Sdiae) | (_: Sdiae, _: Boxe) => mksdia(alpha1, new_phi, con_exceps)
      // sdia with dia yields a plain dia. When alpha is not deterministic on regular termination,
      // the sdia formula itself is kept beside it.
      case (_: Sdiae, _: Diae) =>
        val new_dia = mkdia(alpha1, new_phi, con_exceps)
        if (!detp) mk_t_f_con(fmal, new_dia) else new_dia
      case (_: Diae, _: Sdiae) =>
        val new_dia = mkdia(alpha1, new_phi, con_exceps)
        if (!detp) mk_t_f_con(fmar, new_dia) else new_dia
      // Both inputs were cast to WPFma above, so any other combination is reported as a Typeerror.
      case _ => throw Typeerror("Unexpected non-program formula in rule 'contract_call_l'.")
    }

    // The clash equations are conjoined in front of the new formula, which takes the place of the
    // two original formulas.
    val mainprem = Seq(mk_t_f_conjunction(eqs_clashes :+ new_progfma) :: gamma, delta)

    // For calls, the extra premise requires equal value and var arguments and definedness of every
    // parameter of both calls, as in contract_call_r.
    if (alpha0.callp) {
      val t_u_equality = mk_con_equation(alpha0.apl.avalueparamsAsExprs ::: alpha0.apl.avarparams, beta0.apl.avalueparamsAsExprs ::: beta0.apl.avarparams)
      val all_params = alpha0.apl.avalueparamsAsExprs ::: alpha0.apl.avarparams ::: alpha0.apl.aoutparams :::
        beta0.apl.avalueparamsAsExprs ::: beta0.apl.avarparams ::: beta0.apl.aoutparams
      val delta_of_arguments = mk_t_f_conjunction(all_params.map(_.deltaEpsilon._1))
      val t_u_equality_and_delta_fma = mk_t_f_con(t_u_equality, delta_of_arguments)
      val equalityprem = Seq(gamma, t_u_equality_and_delta_fma :: delta)
      mkvtree(old_seq, List(equalityprem, mainprem), Text("contract call left"))
    } else {
      mkvtree(old_seq, List(mainprem), Text("contract call left"))
    }
  }

  /**
   * Runs contract_call_l on the positions in arg and records them in the Ruleresult as
   * Fmaposlistrestarg.
   */
  def contract_call_l_rule_arg(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg) = {
    val pos_list = arg.thefmaposlist
    val rtree = contract_call_l(seq, pos_list, devinfo)
    Ruleresult("contract call left", rtree, Refineredtype, arg, Fmaposlistrestarg(pos_list), testres)
  }
  
  /**
   * Same selection scheme as execute_call_rule, over pairs of antecedent formulas.
   */
  def contract_call_l_rule(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val all_posses = get_all_contract_fmas_l(seq, goalinfo, devinfo.devinfosysinfo.sysdatas.datasimp)
    if (all_posses.isEmpty) print_error_fail("Rule not applicable.")
    val the_pos = if(all_posses.length == 1) all_posses.head 
    else OutputFunctions.read_execute_fmas("contract call left", seq, all_posses)
    contract_call_l_rule_arg(seq, goalinfo, testres, devinfo, Fmaposlistarg(List(the_pos._1, the_pos._2)))
  }
}
