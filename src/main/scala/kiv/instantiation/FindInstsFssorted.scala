/*
 * Runs the clause-by-clause search for instantiations over a Fssorted, which groups comparison
 * formulas into equations, predicates, diamonds, boolean expressions and the rest.
 * find_instances_h matches each valued clause with clause_match, which folds every formula of the
 * clause into the running results through FindInsts.add_fma_to_clause_match. The results of
 * successive clauses are merged. select_instances then keeps complete instantiations, tries in
 * close_instances to discharge the formulas left unmatched by simplification, and prefers a
 * closing result. find_fssorted looks up a single formula among the groups and the easy rules.
 */
package kiv.instantiation

import kiv.expr._
import kiv.gui.DialogFct
import kiv.heuristic._
import kiv.kivstate.Options
import kiv.rewrite._
import kiv.signature._
import kiv.simplifier._
import kiv.util._
import kiv.util.Basicfuns._

trait FindInstsFssorted {
  self: Fssorted =>

  /**
   * Equations are looked up exactly in fseqs, then by AC-matching against the easy equations,
   * which come back with flag true; predicates are looked up the same way, keeping the easy
   * predicates' own flags.
   */
  def find_fssorted(phi: Expr, easyrules: (List[Expr], List[(Expr, Boolean)])): (Expr, Boolean) = {
    DialogFct.checkInterrupted
    if (phi.eqp || (phi.negp && phi.fma.eqp))
      orl(Primitive.find((pa: (Expr, Boolean)) => pa._1 == phi, fseqs),
        (Primitive.tryf((easyeq: Expr) => {
          phi.acmatch_expr(easyeq, Simpllist.null_acilist);
          easyeq
        }, easyrules._1), true))
    else if (phi.predp || (phi.negp && phi.fma.predp))
      orl(Primitive.find((pa: (Expr, Boolean)) => pa._1 == phi, fspreds),
        Primitive.tryf((easypred: (Expr, Boolean)) => {
          phi.acmatch_expr(easypred._1, Simpllist.null_acilist);
          easypred
        }, easyrules._2))
    else if (phi.diap || phi.sdiap || (phi.negp && phi.fma.boxp)) {
        // A negated box is first turned into a diamond. If its leading statement is a procedure
        // call, diamonds are compared with FindInsts.equal_anycall instead of by equality.
        val phi0 = if (phi.negp) phi.box_to_dia else phi
        val (pro1, optresvar1, fma1) = FormulaFct.split_leading_stm(phi0.asInstanceOf[WPFma])
        if (pro1.anycallp) Primitive.find((pa: (Expr, Boolean)) => (pa._1.diap || pa._1.sdiap) && FindInsts.equal_anycall(pro1, optresvar1, fma1, pa._1), fsdias)
        else Primitive.find((pa: (Expr, Boolean)) => phi == pa._1, fsdias)

      }
    else if (phi.negp && (phi.fma.diap || phi.fma.sdiap) || phi.boxp) {
        // A box or a negated diamond is looked up by its inner diamond.
        val phi0 = if (!phi.negp) phi.box_to_dia.fma else phi.fma
        val (pro1, optresvar1, fma1) = FormulaFct.split_leading_stm(phi0.asInstanceOf[WPFma])
        // If no diamond matches the call, a second try is made with the negated rest formula. This
        // applies only to a deterministic procedure that has unit result and a single bool var/out
        // parameter, or bool result and no var/out parameters.
        if (pro1.anycallp)
          orl(Primitive.find((pa: (Expr, Boolean)) => (pa._1.diap || pa._1.sdiap) && FindInsts.equal_anycall(pro1, optresvar1, fma1, pa._1), fsdias),
            if (pro1.proc.determp &&
              (pro1.proc.resulttype == GlobalSig.unit_type &&
                pro1.proc.proctype.mvarparams ::: pro1.proc.proctype.moutparams == List(GlobalSig.bool_type) ||
                pro1.proc.resulttype == GlobalSig.bool_type &&
                  pro1.proc.proctype.mvarparams.isEmpty && pro1.proc.proctype.moutparams.isEmpty))
              Primitive.find((pa: (Expr, Boolean)) => (pa._1.diap || pa._1.sdiap) && FindInsts.equal_anycall(pro1, optresvar1, fma1.negate, pa._1), fsdias)
            else throw Basicfuns.fail)
        else Primitive.find((pa: (Expr, Boolean)) => phi == pa._1, fsdias)
      }
    else if (phi.bxpp)
      Primitive.find((pa: (Expr, Boolean)) => pa._1 == phi, fsbxps)
    else
      Primitive.find((pa: (Expr, Boolean)) => pa._1 == phi, fsrest)
  }

  def clause_match(vars: List[Xov], substcl: List[(Expr, Int)], simpstuff: Datasimpstuff, options: Options,
    easyrules: (List[Expr], List[(Expr, Boolean)]), border: Int, heuristictyp: Heutype,
    resno: Int, initsubsts: List[Instres], complexeqs: List[(Expr, Expr)]): List[Instres] = {

    // Per-formula result budget. For example, resno 4 with one variable and two formulas gives
    // 10+4+5+5 = 24, while resno 2 with 12 variables and 7 formulas gives 10+2+(-5-1)+(-3-1) = 2.
    val fmaresno = 10 + resno +
      (if (vars.length == 1) 5 else if (vars.length < 4) 0 else (if (vars.length < 10) -3 else -5) - resno / 2) +
      (if (substcl.length < 3) 5 else if (substcl.length < 6) 0 else -3 - resno / 2)
    val ma_res = substcl.foldLeft(initsubsts)((oldresults, carsubstcl) =>
      FindInsts.add_fma_to_clause_match(vars, carsubstcl, oldresults, this, simpstuff, options, easyrules, border, heuristictyp, fmaresno, complexeqs))
    // Only the first resno results of the fold are kept.
    ma_res take resno
  }

  def close_notmatchedp[A](notmatched: List[(Expr, A)], instl: Instlist, simpstuff: Datasimpstuff, options: Options): Boolean = {
    val nms = Primitive.fsts(notmatched)
    val initialforwardinfo = Forwardsimpinfo(simpstuff.forwardrules, Nil)
    // True only if every unmatched formula is a boolean expression that, once instantiated,
    // simplifies to true against the antecedent; a failed simplification counts as false, and an
    // empty list gives true.
    nms.forall(_.bxpp) && nms.forall(nm =>
      orl(nm.inst(instl.subst, instl.tysubst, true, false).
        do_simplify_fma(false, true, false, Nil, FindInsts.fltostructseq(self.make_ant), Nil, simpstuff, initialforwardinfo, options).sffma,
        GlobalSig.false_op).truep)
  }

  /**
   * Recurses over results and keeps their order. A perfect result whose leftovers close becomes a
   * closing result; any other result is rescored as one entry, for example unmatched weights 1 and
   * 2 with border 50 give 3*100/50 = 6.
   */
  def close_instances(results: List[Instres], simpstuff: Datasimpstuff, options: Options, border: Int) : List[Instres] =
    if (results.isEmpty) Nil else {
    val restclose = close_instances(results.tail, simpstuff, options, border)
    val firstres = results.head
    val notmatched = firstres.notmatchedfmas
    val instl = firstres.instreslist
    (if (firstres.substresperfectp && close_notmatchedp(notmatched, instl, simpstuff, options))
      Instres(Nil, instl, true, false)
    else //jetzt werden die nicht gematchten PChen nochmal gewichtet !
    Instres(List((GlobalSig.true_op, FindInstsBasic.sum_values(notmatched) * 100 / border)),
      instl,
      false, false)) :: restclose
  }

  def select_instances(vars: List[Xov], results: List[Instres],
    easyrules: (List[Expr], List[(Expr, Boolean)]), simpstuff: Datasimpstuff, options: Options, border: Int): List[Instres] = {
    // Order of preference: closing results, then complete results, then, if options allow partial
    // matches, the raw results that bind at least one variable, marked incomplete.
    val completesubsts = FindInsts.select_complete_instances(vars, results, easyrules, simpstuff, options)
    val goodresults0 = close_instances(completesubsts, simpstuff, options, border)
    val goodresults = goodresults0.map(_.copy(substrescompletep = true))
    val closingresult = FindInsts.get_closing_result(goodresults)
    if (closingresult.nonEmpty) closingresult
    else if (goodresults.nonEmpty) goodresults
    else if (options.returnpartialmatchesp)
      results.
        filterNot(_.instreslist.instvarlist.isEmpty).
        map(_.copy(substrescompletep = false))
    else Nil
  }

  def find_instances_h(vars: List[Xov], valuedclauses: List[List[(Expr, Int)]], simpstuff: Datasimpstuff,
    options: Options, easyrules: (List[Expr], List[(Expr, Boolean)]), border: Int, heuristictyp: Heutype,
    initsubsts: List[Instres]): List[Instres] = {
    if (valuedclauses.isEmpty) Nil
    else {
      val clno: Int = valuedclauses.length
      // Each clause gets 4, 2 or 1 results for one, two or more clauses, doubled under the
      // interactive heuristic; for example, two clauses matched interactively get 4.
      val resno = (if (heuristictyp == Heuinteractivetype) 2 else 1) *
        (if (clno == 1) 4 else if (clno == 2) 2 else 1)
      // Only equations of fseqs flagged true are kept, and sel_var_term turns each into a pair for
      // rewriting predicates; an equation it rejects is dropped.
      val complexeqs = {
        Primitive.mapremove((phi_alone: (Expr, Boolean)) =>
          if (!phi_alone._2) throw Basicfuns.fail
          else {
            val phi = phi_alone._1
            if (phi.eqp) {
              val t1 = phi.term1
              val t2 = phi.term2
              FindInstsBasic.sel_var_term(t1, t2, simpstuff.selvt)
            }
            else
              throw Basicfuns.fail
          }, fseqs)
      }
      val res = valuedclauses.tail.foldLeft(clause_match(vars, valuedclauses.head, simpstuff, options, easyrules, border, heuristictyp, resno, initsubsts, complexeqs))(
      (results, clause) => {
        // Once the best result so far has no unmatched formulas and is perfect, the remaining
        // clauses are passed over without calling clause_match.
        if (results.nonEmpty && results.head.notmatchedfmas.isEmpty && results.head.substresperfectp) results //no further found
        else FindInstsBasic.merge_results(clause_match(vars, clause, simpstuff, options, easyrules, border, heuristictyp, resno, initsubsts, complexeqs),
          results, border, heuristictyp, vars)
      })
      res
    }
  }

}
