/*
 * Runs the substitution search over a whole sequent. For each clause of valued formulas, it folds
 * the formulas through add_fma_to_clause_match to build candidate Substres, then merges the
 * candidates clause by clause in find_substitutions_h. select_substitutions keeps the complete
 * substitutions, instantiates the formulas that are still unmatched and tries to simplify them to
 * true against the antecedent, and prefers closing results.
 */
package kiv.instantiation

import kiv.expr.{Expr, Xov}
import kiv.heuristic.Heuinteractivetype
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.signature.GlobalSig
import kiv.simplifier.Datasimpstuff
import kiv.simplifier.Forwardsimpinfo
import kiv.util.Basicfuns
import kiv.util.Primitive




trait FindSubstitutionsFssorted { this: Fssorted =>

  /**
   * Keeps at most resno results for the clause. fmaresno grows with resno and shrinks as vars or
   * the clause get longer. For example, 2 vars, 4 formulas and resno 2 give 10+2+0+0 = 12, while
   * 12 vars, 7 formulas and resno 2 give 10+2-6-4 = 2.
   */
  def clause_match_subst(vars: List[Xov], substcl: List[(Expr,Int)], simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr],List[(Expr,Boolean)]), border : Int, heuristictyp : Heutype, resno : Int, initsubsts : List[Substres], complexeqs : List[(Expr,Expr)]) : List[Substres] =

  { // number of results kept per formula depends on the number of variables and formulas
    val fmaresno = 10 + resno + (
      if (vars.length == 1) 5 else if(vars.length < 4) 0 else (if(vars.length<10) -3 else -5) - resno / 2) + (
      if (substcl.length < 3) 5 else if(substcl.length < 6) 0 else -3 - resno / 2)
    // The fold starts from initsubsts, and each formula is passed on together with its integer
    // weight.
    val ma_res = substcl.foldLeft(initsubsts)((oldresults: List[Substres],carsubstcl:(Expr,Int)) =>
     FindSubstitutions.add_fma_to_clause_match(vars, carsubstcl, oldresults, this, simpstuff, options, easyrules, border, heuristictyp, fmaresno, complexeqs))
    ma_res.take(resno)
  }
  /**
   * Holds only if every unmatched formula is a boolean expression that simplifies to true once the
   * substitution is applied. A simplification failure counts as false, and an empty list gives
   * true.
   */
  def close_notmatchedp_subst[A](notmatched : List[(Expr,A)], substl : Substlist, simpstuff : Datasimpstuff, options : Options) : Boolean =
  { val nms = Primitive.fsts(notmatched)
    val initialforwardinfo = Forwardsimpinfo(simpstuff.forwardrules,Nil)
    nms.forall(x => x.bxpp) &&
    nms.forall((nm : Expr) => Basicfuns.orl(
     {nm.subst(substl.suvarlist,substl.sutermlist,true,false).do_simplify_fma(false,true,false,Nil,
   FindInsts.fltostructseq(this.make_ant),
        Nil,simpstuff,initialforwardinfo,options).sffma},GlobalSig.false_op).truep) }

  /**
   * Keeps the order of results. Each perfect, closable result becomes a closing entry. Any other
   * result gets one true_op entry valued sum*100/border; for example, weights 1 and 2 with border
   * 50 give 6.
   */
  def close_substitutions_subst(results : List[Substres], simpstuff : Datasimpstuff, options : Options, border : Int ) : List[Substres] =
    if(results.isEmpty) Nil else
    { val restclose = close_substitutions_subst(results.tail,simpstuff,options,border)
      val firstres = results.head
      val notmatched = firstres.notmatchedfmas
      val substl = firstres.substreslist
      val res : Substres = if (firstres.substresperfectp && this.close_notmatchedp_subst(notmatched,substl,simpstuff,options))
      Substres(Nil,substl,true,false) else Substres(List((GlobalSig.true_op,
        FindInstsBasic.sum_values(notmatched) * 100 / border)),substl,false,false)
    res::restclose}

  def select_substitutions(vars : List[Xov], results : List[Substres], easyrules : (List[Expr],List[(Expr,Boolean)]), simpstuff : Datasimpstuff, options : Options,border : Int) : List[Substres] =
  {
    val completesubsts = FindSubstitutions.select_complete_substitutions(vars,results,easyrules,simpstuff,options)
    val goodresults0 = close_substitutions_subst(completesubsts,simpstuff,options,border)
    // Every complete result is marked true in the fourth field, while partial matches returned
    // below are marked false.
    val goodresults = goodresults0.map(x => Substres(x.notmatchedfmas,x.substreslist,x.substresperfectp,true))
    val closingresult = FindSubstitutions.get_closing_result(goodresults)
    // Closing results are preferred, then complete ones. Partial matches with a non-empty
    // substitution are returned only if the returnpartialmatchesp option is set.
    val res = if(closingresult.nonEmpty) closingresult
      else if (goodresults.nonEmpty) goodresults
      else if (options.returnpartialmatchesp) results.filterNot(_.substreslist.suvarlist.isEmpty).map(x =>
                Substres(x.notmatchedfmas,x.substreslist,x.substresperfectp,false)) else Nil
    res
   }

  /**
   * resno is doubled for interactive heuristics and rises as the number of clauses falls. For
   * example, one clause in interactive use gives 8, and three clauses otherwise give 1.
   */
  def find_substitutions_h(vars : List[Xov], valuedclauses : List[List[(Expr,Int)]], simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr],List[(Expr,Boolean)]), border : Int, heuristictyp : Heutype,
    initsubsts : List[Substres]) : List[Substres] =
     if(valuedclauses.isEmpty) Nil else
     {
      val clno = valuedclauses.length
      val resno = (if(heuristictyp == Heuinteractivetype) 2 else 1) * (if(clno == 1) 4 else if(clno == 2) 2 else 1)
      // Only sequent formulas flagged true that are equations contribute, each through
      // sel_var_term. All other formulas are dropped.
      val complexeqs = Primitive.mapremove((phi_alone : (Expr,Boolean)) => if(!phi_alone._2) throw Basicfuns.fail else
     { val phi = phi_alone._1
       if(phi.eqp) { val t1 = phi.term1
                     val t2 = phi.term2
                     FindInstsBasic.sel_var_term(t1,t2,simpstuff.selvt)}
       else throw Basicfuns.fail}, this.fseqs)
      // Once the best result is perfect with nothing unmatched, the remaining clauses are skipped.
      // Otherwise each clause's results are merged into the results so far.
      val res = valuedclauses.tail.foldLeft(this.clause_match_subst(vars, valuedclauses.head, simpstuff, options, easyrules, border, heuristictyp, resno, initsubsts, complexeqs))(
         (results : List[Substres], clause : List[(Expr,Int)]) => if(results.nonEmpty  && results.head.notmatchedfmas.isEmpty && results.head.substresperfectp) results else
                  FindSubstsBasic.merge_results(this.clause_match_subst(vars,clause,simpstuff,options,easyrules,border,heuristictyp,resno,initsubsts,complexeqs),results,border,heuristictyp,vars))
      res
    }
}
