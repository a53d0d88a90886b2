/*
 * Matches a formula against a formula of the same shape and returns candidate instantiations of
 * the variables vars as Instres values. Each Instres carries the instantiation, the formulas left
 * unmatched with a weight, and a flag for whether the match may close the goal. Equations,
 * predicates, boolean expressions, quantifiers and diamond or box formulas each have their own
 * do_match_ method, and a negation on both sides is peeled off before the inner formulas are
 * matched. For program formulas, do_match_dia0 splits off the leading statement and hands it to
 * do_match_prog on PExpr. It then matches the remaining formula with do_match_fma_behind_dia,
 * which recurses back into do_match_dia or do_match_quant. Failures inside a block are raised as
 * Basicfuns.fail, and the enclosing orl turns them into its fallback value.
 */
package kiv.instantiation

import kiv.expr.{Expr, Exprfuns, FormulaFct, FreeVars, TyOv, Type, WPFma, Xov}
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.proof.TreeConstrs
import kiv.rewrite.{ACIList, Simpllist}
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.simplifier.{Datasimpstuff, Forwardsimpinfo, PLSimplifier}
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.Primitive._




/**
 * Mixed into Expr: self is the formula whose variables vars are being instantiated, and the
 * argument of each method is the formula it is compared against.
 */
trait FindInstsExpr { self:Expr =>

  /**
   * Tries all four pairings of one side of this equation with one side of eq, in the order
   * term1/term1, term1/term2, term2/term1, term2/term2; each failed match_term is dropped by its
   * orl, so the result holds between zero and four instantiation lists.
   */
  def do_match_eq_oneside(vars: List[Xov], eq:Expr, acilist:ACIList): List[Instlist] =
    orl(List(FindInstsBasic.match_term(vars, term1, eq.term1, acilist)), Nil) :::
    orl(List(FindInstsBasic.match_term(vars, term1, eq.term2, acilist)), Nil) :::
    orl(List(FindInstsBasic.match_term(vars, term2, eq.term1, acilist)), Nil) :::
    orl(List(FindInstsBasic.match_term(vars, term2, eq.term2, acilist)), Nil)

  /**
   * Matches the whole equation twice, once against eq and once against eq with its sides swapped
   * by rotatedEq, so a = b can match c = d in either orientation.
   */
  def do_match_eq_bothsides(vars: List[Xov], eq:Expr, alonep:Boolean,acilist:ACIList): List[Instres] =
  {val res = FindInstsBasic.acimatch_bxp(vars, self, eq, acilist)
   (res ::: FindInstsBasic.acimatch_bxp(vars, self, eq.rotatedEq, acilist)).map{case (instli, closing) =>
       // An empty unmatched list means the equation is fully covered; the result may close only if
       // alonep holds and the matcher reported closing.
       Instres(Nil, instli, alonep && closing, false)}}

  /**
   * Only two shapes are handled: equivalence against equivalence, and negation against negation,
   * which runs the both-sides matcher on the inner formulas without further recursion.
   */
  def do_match_equiv(vars: List[Xov], equiv:Expr, alonep:Boolean, fssorted: Fssorted, acilist:ACIList): List[Instres] =
    if (equivp && equiv.equivp)
      do_match_eq_bothsides(vars, equiv, alonep, acilist)
    else if (negp && equiv.negp)
      fma.do_match_eq_bothsides(vars, equiv.fma, alonep, acilist)
    else
      Nil



  /**
   * Both formulas must be equations whose left sides have the identical type object (reference
   * equality via eq).
   */
  def do_match_eq(vars: List[Xov], eq:Expr, alonep:Boolean, acilist:ACIList): List[Instres] =
      if (eqp && eq.eqp && (eq.term1.typ eq term1.typ)) {
        // A whole-equation match is preferred.
        val res_bothsides = do_match_eq_bothsides(vars, eq, alonep,acilist)
        // Only when no whole-equation match exists are one-side matches used, each recording this
        // equation as unmatched with weight 1, since only a subterm lined up.
        if (res_bothsides.isEmpty) {
	        orl(do_match_eq_oneside(vars, eq,acilist), Nil).map(Instres(List((self,1)), _, alonep, false))
        }
        else
          res_bothsides
      }
      else if (negp && eq.negp && (eq.fma.term1.typ eq fma.term1.typ)) {
        // Negated equations are handled the same way on their inner equations, but the unmatched
        // entry names the whole negation, self.
        val res_bothsides = fma.do_match_eq_bothsides(vars, eq.fma, alonep,acilist)
        if (res_bothsides.isEmpty) {
	        orl(fma.do_match_eq_oneside(vars, eq.fma,acilist), Nil).map(Instres(List((self,1)), _, alonep, false))
        }
        else
          res_bothsides
      }
      else
        Nil

  /**
   * General boolean-expression case: every AC-aware match of this against cpbxp becomes one result
   * with nothing left unmatched.
   */
  def do_match_bxp(vars: List[Xov], cpbxp:Expr, alonep:Boolean, acilist:ACIList): List[Instres] =
    {val instliclosing_li = FindInstsBasic.acimatch_bxp(vars, self, cpbxp, acilist)
     instliclosing_li.map{case (instli, closing) => Instres(Nil, instli, alonep && closing, false)}}


  /**
   * For each pair in complexeqs, pred is rewritten with that pair outside programs, and this is
   * matched against the rewritten predicate, so a predicate can still match when it only agrees
   * modulo a known equation.
   */
  def do_match_pred_complexeqs(vars: List[Xov], pred:Expr, alonep:Boolean,
                               complexeqs: List[(Expr,Expr)], acilist:ACIList): List[Instres] =
    complexeqs.flatMap (complexeq =>
          orl(
          {val xpred = pred.subst_term_not_in_prog(complexeq._2, complexeq._1, Simpllist.null_acilist)._1
	   // A rewrite that leaves pred unchanged is skipped through orl, because the direct match in
	   // do_match_pred already produced those results.
	   if (xpred == pred) throw Basicfuns.fail
	   val instliclosing_li = FindInstsBasic.acimatch_bxp(vars, this, xpred, acilist)
	   instliclosing_li.map{case (instli, closing) => Instres(Nil, instli, alonep && closing, false)}},
          Nil))

  /**
   * Direct matches come first in the list, followed by the matches found through complexeqs; a
   * pair of negated predicates recurses on the inner predicates.
   */
  def do_match_pred(vars: List[Xov], pred:Expr, alonep:Boolean, complexeqs: List[(Expr,Expr)], acilist:ACIList): List[Instres] =
    if (pred.predp && predp) {
      val res0 = FindInstsBasic.acimatch_bxp(vars, self, pred, acilist).map{case (instli, closing) =>
       Instres(Nil, instli, alonep && closing, false)}
      res0 ::: do_match_pred_complexeqs(vars, pred, alonep, complexeqs, acilist)
    }
    else if (pred.negp && negp)
      fma.do_match_pred(vars, pred.fma, alonep, complexeqs, acilist)
    else
      Nil

  /**
   * Unifies this with an easy rule, which must be an equation whose left side has the same type or
   * a predicate with the same symbol. The rule's free variables are first renamed to fresh ones
   * avoiding this formula's variables, so the two share no names.
   */
  def do_match_easyrule(vars: List[Xov], easyrule:Expr, closingp:Boolean): List[Instres] =
    if (negp && easyrule.negp)
      fma.do_match_easyrule(vars, easyrule.fma, closingp)
    else if (eqp && easyrule.eqp && (term1.typ eq easyrule.term1.typ) ||
             predp && easyrule.predp && prd == easyrule.prd)
      orl({val vs = easyrule.free
          val thisvars = self.vars
          val nvs = DefNewSig.new_xov_list(vs, thisvars, thisvars, true)
          val reasyrule = easyrule.replace(vs, nvs, true)
          // Unification is given the fresh names together with vars.
          val unisubst = unify(reasyrule, detunion_eq(nvs, vars))
          // Bindings of the rule's own fresh variables are dropped, so only the remaining pairs
          // form the instantiation.
          val ressubst = unisubst.filterNot(pa => (nvs contains pa._1))
          val codressubst = snds(ressubst)
          val freeres = FreeVars.free_exprlist(codressubst)
	  // The result is accepted only if no bound term mentions a variable of vars or a fresh name;
	  // otherwise the fail makes the whole case return Nil.
	  if (disjoint_eq(vars ::: nvs, freeres))
            List(Instres(List(), Instlist(ressubst.toMap,Map.empty), closingp, false))
          else
	  throw Basicfuns.fail},
         Nil)
    else
      Nil

  /**
   * Called on an equation x = t found behind a program, with eqlist holding the comparison
   * formula's equations. sigmali collects, from each equation with x on either side, its other
   * side; equations without x are dropped.
   */
  def do_match_eq_behind_dia[A,B](vars: List[Xov], eqlist:List[Expr], sorted:Fssorted, simpstuff:Datasimpstuff, options:Options, easyrules:A,
                     contractcallp:Boolean, xvars:B, possiblyclosingp:Boolean, tysubst: Map[TyOv, Type]): List[Instres] = {
    val substvar = term1
    val substterm = term2
    val sigmali = Primitive.mapremove((equ: Expr) => if (substvar == equ.term1) equ.term2
                                            else if (substvar == equ.term2) equ.term1
                                            else throw Basicfuns.fail, eqlist)
    val acilist = simpstuff.dsimplist.acilist
    // If t contains no variable of vars, nothing can be bound, and the simplifier only decides
    // whether a result exists and which weight it gets.
    if (disjoint_eq(substterm.vars,vars))
      orl(
      {  if (contractcallp || sigmali.isEmpty)
        throw Basicfuns.fail
      // Refutation test: if the antecedent implies that t differs from every sigma, the equation
      // cannot match, so the block yields Nil and no result is produced at all.
      val eqseq = TreeConstrs.mkseq(sorted.make_ant, Nil)
      val cmpfmap_poslist = sigmali.map({sigma => Exprfuns.mkeq(sigma, substterm)})
      val cmpfmap = Exprfuns.mkneg(FormulaFct.mk_disjunction(cmpfmap_poslist))
      PLSimplifier.testSeqImpliesPhi(eqseq,cmpfmap,simpstuff,options,Forwardsimpinfo.empty_forwardsimpinfo(simpstuff),false)
      Nil},
        List(Instres((orl(
          {if (sigmali.isEmpty)
            List((self, 2))
          else {val eqseq = TreeConstrs.mkseq(sorted.make_ant, Nil)
                val cmpfmap_poslist = if (contractcallp) sigmali.map({sigma => Exprfuns.mkneg(Exprfuns.mkeq(sigma, substterm))}) else
                                        sigmali.map({sigma => Exprfuns.mkeq(sigma, substterm)})
                 val cmpfmap = FormulaFct.mk_disjunction(cmpfmap_poslist)
                 PLSimplifier.testSeqImpliesPhi(eqseq,cmpfmap,simpstuff,options,Forwardsimpinfo.empty_forwardsimpinfo(simpstuff),false)
                  Nil}},
          List((self, 2)))), new Instlist(Map.empty, tysubst), possiblyclosingp, false)))

    else Instres(List((self, 2)), new Instlist(Map.empty, tysubst), possiblyclosingp, false) ::
	       Primitive.mapremove(
	       (sigma: Expr) => { val eqinst = FindInstsBasic.match_term(vars, substterm, sigma, acilist)
			  // When t shares variables with vars, a weight-2 result is listed first, followed by
			  // one result per sigma that t matches; these may close only without contractcallp.
			  Instres(List(), eqinst, possiblyclosingp && !contractcallp, false)}, sigmali)

  }

  /**
   * Matches two quantifiers of the same kind. The bound variable lists must have equal length and
   * pairwise identical types, otherwise the result is Nil.
   */
  def do_match_quant(vars: List[Xov], cmpfma:Expr, alonep:Boolean, sorted:Fssorted, simpstuff:Datasimpstuff,
                     options:Options,easyrules:(List[Expr],List[(Expr,Boolean)]), heuristictyp:Heutype,
                     tysubst: Map[TyOv, Type]): List[Instres] =

    if ((exp && cmpfma.exp) || (allp && cmpfma.allp)) {
      val substvars = vl
      val substfma = fma
      val cmpvars = cmpfma.vl
      val cmpfma0 = cmpfma.fma
      // Bound variables of this formula that are not among cmpvars must not occur in the
      // comparison body, so that renaming cmpvars to substvars cannot capture anything.
      if (substvars.length != cmpvars.length ||
	  ! Primitive.Forall2((v1: Xov, v2: Xov) => v1.typ eq v2.typ, substvars, cmpvars) ||
	  ! disjoint_eq(detdifference_eq(substvars,cmpvars), cmpfma0.vars)) Nil
      else if (substvars.length == 1 && (substvars.head.typ eq GlobalSig.nat_type) &&
	     ((substfma.diap && cmpfma0.diap) || (substfma.sdiap && cmpfma0.sdiap)) &&
	     disjoint_eq(detdifference_eq(cmpvars,substvars), substfma.vars))
	       // A single nat-typed bound variable over two diamonds of the same kind: this body is
	       // renamed to the comparison's variable and both bodies are matched as program formulas,
	       // with no extra xvars.
	       substfma.replace(substvars, cmpvars, true).
		 do_match_dia(vars, cmpfma0, alonep, sorted, simpstuff, options, easyrules, Nil, heuristictyp, tysubst)
    else {
      // Otherwise the comparison body is renamed to this formula's bound variables, and the bodies
      // must be equal up to renaming; the renaming pairs go through matched_inst, and a rejected
      // pair list yields Nil.
      val newcmpfma = cmpfma0.replace(cmpvars, substvars, true)
       val opt_rensr = substfma.equal_mod_renaming(newcmpfma, Simpllist.null_acilist)
      if (opt_rensr.isEmpty) Nil
      else {val ((substvs, renvs),_) = opt_rensr.get
               orl(
	            {val instlist = FindInstsBasic.matched_inst(vars, Instlist((substvs zip renvs).toMap,Map.empty))
                   List(Instres(List(), instlist, alonep, false))},
                      Nil)}
    }

    }
    else if (negp && cmpfma.negp)
      fma.do_match_quant(vars, cmpfma.fma, alonep, sorted, simpstuff, options, easyrules, heuristictyp, tysubst)
    else
      Nil


  def do_match_dia(vars: List[Xov], cmpdia:Expr, alonep:Boolean, sorted:Fssorted, simpstuff:Datasimpstuff,
                   options:Options,easyrules:(List[Expr],List[(Expr,Boolean)]),xvars: List[Xov], heuristictyp:Heutype,
                   tysubst: Map[TyOv, Type]): List[Instres] = {
    do_match_dia0(vars, cmpdia, alonep, sorted, simpstuff, options, easyrules, xvars, heuristictyp, tysubst)
  }

  def do_match_dia0(vars: List[Xov], cmpdia:Expr, alonep:Boolean, sorted:Fssorted, simpstuff:Datasimpstuff,
                    options:Options,easyrules:(List[Expr],List[(Expr,Boolean)]), xvars: List[Xov], heuristictyp:Heutype,
                    tysubst: Map[TyOv, Type]): List[Instres] = {

    val acilist = simpstuff.dsimplist.acilist
    // A result may close only if alonep holds and it is not the case that this is a diamond while
    // cmpdia is negated; for example, <p>phi against not <q>psi gives false.
    val possiblyclosingp = alonep && (!(diap || sdiap) || !cmpdia.negp)
    // contractcallp marks a negated formula compared with a diamond; later steps then match
    // against the negation of the comparison rest.
    val contractcallp = negp && (cmpdia.diap || cmpdia.sdiap)
    //unwind and match the program part, then the formula behind the programs.
    val (substprog1, optx1, restsubstfma01) =
      // split_leading_stm returns the leading statement, an optional result variable and the rest
      // formula, taken from under a negation if there is one.
      FormulaFct.split_leading_stm(if (negp) fma.asInstanceOf[WPFma] else this.asInstanceOf[WPFma])
    val forbs = detunion_eq(allvars, cmpdia.allvars)
    val (cmpprog1, opty1, restcmpfma1) = FormulaFct.split_leading_stm(if (cmpdia.negp) cmpdia.fma.asInstanceOf[WPFma] else cmpdia.asInstanceOf[WPFma], Some(forbs))

    // When both splits yield a result variable, this rest formula is renamed to the comparison's
    // result variable, so both rests refer to the same name.
    val restsubstfma = if (optx1.nonEmpty && opty1.nonEmpty)
      restsubstfma01.replace(List(optx1.get), List(opty1.get), true)
    else
      restsubstfma01

    orl(
      //program part
      {val (proginst, substfma, cmpfma,newxvars) =
        // The program part binds some of vars; only the remaining variables are passed on to the
        // formula behind the programs.
        substprog1.do_match_prog(vars, cmpprog1, this, cmpdia, restsubstfma, restcmpfma1,xvars,acilist)
      val progsubstvars = proginst.instvarlist
      val restvars = detdifference_eq(vars, progsubstvars)
      //subsequent formula part
      val (restinstreslist, standard_casep) =
        substfma.do_match_fma_behind_dia(restvars, cmpfma,
          possiblyclosingp, sorted, simpstuff, options, easyrules, contractcallp, newxvars, heuristictyp, proginst.tysubst)
      // A result is perfect only if nothing behind the program was left unmatched. Otherwise this
      // formula is recorded with weight 7 (8 under contractcallp) in the all-equations case, or 2
      // (3) in the other cases. Map ++ lets the program bindings override rest bindings of the
      // same variable.
      restinstreslist.map (res => Instres((if (res.notmatchedfmas.isEmpty && res.substresperfectp) Nil else
                              List((this, if (standard_casep) if (contractcallp) 8 else 7 else if (contractcallp) 3 else 2))),
			          Instlist(res.instreslist.subst ++ proginst.subst,res.instreslist.tysubst ++ proginst.tysubst),
			          res.notmatchedfmas.isEmpty && res.substresperfectp, false)) },
      Nil)

  }
  /**
   * Returns the results together with a flag that is true only when the all-equations branch was
   * taken.
   */
  def do_match_fma_behind_dia(vars: List[Xov], cmpfma:Expr, possiblyclosingp:Boolean, sorted:Fssorted, simpstuff:Datasimpstuff,
                      options:Options, easyrules: (List[Expr],List[(Expr,Boolean)]), contractcallp:Boolean,
			              xvars: List[Xov], heuristictyp:Heutype, tysubst: Map[TyOv, Type]) : (List[Instres], Boolean) = {
    //case that substfma is a conjunction of special formulas, of the form var=t
     val substeqs = split_conjunction
     val cmpeqs = cmpfma.split_conjunction.filter(x => x.eqp)


     val acilist = simpstuff.dsimplist.acilist

     // If this is a conjunction of equations whose left sides are variables outside vars, each
     // equation is matched separately by do_match_eq_behind_dia, and the results are combined
     // pairwise with merge_fma_results using the value 100.
     if (substeqs.forall(x => x.eqp && x.term1.xovp && !(vars.contains(x.term1)))) {
       val rev = substeqs.tail.foldLeft(substeqs.head.do_match_eq_behind_dia(vars, cmpeqs, sorted,
                                 simpstuff, options, easyrules, contractcallp, xvars, possiblyclosingp, tysubst)) (
            (results,substeq) => {FindInstsBasic.merge_fma_results(vars,
                substeq.do_match_eq_behind_dia(vars, cmpeqs, sorted, simpstuff, options, easyrules, contractcallp, xvars, possiblyclosingp, tysubst),
                results ,100)})
       (rev, true)
     } //is true because it is a conjunction of formulas
   else (
     orl({
       // if not, then continue recursively
       val possubstfma = if (negp) fma else this
       val poscmpfma = if (cmpfma.negp) cmpfma.fma else cmpfma
       // Under contractcallp the comparison is negated by stripping an outer negation when there
       // is one, rather than wrapping it in a second negation.
       val ncmpfma = if (contractcallp)
                        if (cmpfma.negp) cmpfma.fma else Exprfuns.mkneg(cmpfma)
                     else cmpfma
       // Diamonds and boxes are matched through do_match_dia, with boxes turned into diamonds
       // first; each branch first offers a result with no bindings that keeps this formula
       // unmatched with weight 1.
       if (possubstfma.diap || possubstfma.sdiap)
         if (poscmpfma.diap || poscmpfma.sdiap)
           Instres(List((this,1)), Instlist(Map.empty,tysubst), possiblyclosingp, false) ::
             do_match_dia(vars, ncmpfma, possiblyclosingp, sorted, simpstuff, options, easyrules, xvars, heuristictyp, tysubst)
         else if (poscmpfma.boxp)
           Instres(List((this,1)), Instlist(Map.empty,tysubst), possiblyclosingp, false) ::
             do_match_dia(vars, ncmpfma.box_to_dia, possiblyclosingp, sorted, simpstuff, options, easyrules, xvars, heuristictyp, tysubst)
         else throw Basicfuns.fail
       else if (possubstfma.boxp)
         if (poscmpfma.diap || poscmpfma.sdiap)
           Instres(List((this,1)), Instlist(Map.empty,tysubst), possiblyclosingp, false) ::
             box_to_dia.do_match_dia(vars, ncmpfma, possiblyclosingp, sorted, simpstuff, options, easyrules, xvars, heuristictyp, tysubst)
         else if (poscmpfma.boxp)
           Instres(List((this,1)), Instlist(Map.empty,tysubst), possiblyclosingp, false) ::
             box_to_dia.do_match_dia(vars, ncmpfma.box_to_dia, possiblyclosingp, sorted, simpstuff, options, easyrules, xvars, heuristictyp, tysubst)
         else throw Basicfuns.fail
       else if (possubstfma.allp || possubstfma.exp)
        // Quantifiers on both sides go to do_match_quant, again preceded by a weight-1 result with
        // no bindings.
        if (poscmpfma.allp || poscmpfma.exp)
          Instres(List((this,1)), Instlist(Map.empty,Map.empty), possiblyclosingp, false) ::
            do_match_quant(vars, ncmpfma, possiblyclosingp, sorted, simpstuff, options, easyrules, heuristictyp, tysubst)
        else throw Basicfuns.fail
       else if (!bxpp || !ncmpfma.bxpp) throw Basicfuns.fail
       else {val instliclosing_li = FindInstsBasic.acimatch_bxp(vars, this, ncmpfma, acilist)
             // For boolean expressions the weight-1 result comes after the real matches; any other
             // shape fails into the single weight-1 standard result.
             instliclosing_li.map{case (instli, closing) =>
              Instres(Nil, instli, possiblyclosingp && closing, false)} :+
             Instres(List((this,1)), Instlist(Map.empty,Map.empty), possiblyclosingp, false)}

     }, List(Instres(List((this,1)), Instlist(Map.empty,Map.empty), possiblyclosingp, false))), //standard case
        false)
   }

}
