/*
 * Finds candidate substitutions for the variables in vars by matching this formula against another
 * formula of the same shape: equations, equivalences, predicates, easy rules, quantified formulas
 * and diamond or box program formulas. Each matcher returns a list of Substres, and a failed match
 * is turned into Nil through Basicfuns.orl, so callers can concatenate the results of several
 * matchers. Program formulas go through do_match_dia_subst, which splits off the leading statement
 * of both sides. It matches those statements with do_match_prog_subst and then matches the rest
 * formulas with do_match_fma_behind_dia_subst. That method may in turn call back into diamond,
 * quantifier or equation matching. A formula left unmatched is recorded in a Substres together
 * with an integer, and these integers are later summed and scaled by border when results are
 * ranked.
 */
package kiv.instantiation

import kiv.expr._
import kiv.heuristic.Heutype
import kiv.kivstate.Options
import kiv.rewrite.ACIList
import kiv.rewrite.Simpllist
import kiv.signature.DefNewSig
import kiv.signature.GlobalSig
import kiv.simplifier.Datasimpstuff
import kiv.simplifier.Forwardsimpinfo
import kiv.simplifier.PLSimplifier
import kiv.util.Basicfuns
import kiv.util.Primitive
import kiv.proof.TreeConstrs




/**
 * The self type gives every method direct access to the accessors of the formula being matched,
 * such as term1, fma, vl and vars.
 */
trait FindSubstitutionsExpr { this: Expr =>

    /**
     * Tries all four pairings of a side of this equation with a side of eq, in the order
     * (term1,term1), (term1,term2), (term2,term1), (term2,term2). Each pairing that matches
     * contributes one Substlist, so the result holds between zero and four entries.
     */
    def do_match_eq_oneside_subst(vars : List[Xov],eq : Expr, acilist : ACIList) : List[Substlist] =
    {
      // Each pairing is wrapped in its own orl, so a failing match_term only drops that pairing
      // and does not abort the other three.
      Basicfuns.orl(List(FindSubstsBasic.match_term(vars,this.term1,eq.term1,acilist)), Nil) :::
      Basicfuns.orl(List(FindSubstsBasic.match_term(vars,this.term1,eq.term2,acilist)), Nil) :::
      Basicfuns.orl(List(FindSubstsBasic.match_term(vars,this.term2,eq.term1,acilist)), Nil) :::
      Basicfuns.orl(List(FindSubstsBasic.match_term(vars,this.term2,eq.term2,acilist)), Nil)
    }


  /* versions for formulas and programs */

  def do_match_eq_bothsides_subst(vars: List[Xov], eq : Expr, alonep : Boolean, acilist : ACIList) : List[Substres] =
    // Matches the whole formula directly, then against eq with its sides swapped. Each match is
    // reported as closing only when alonep holds and that match closes.
    Basicfuns.orl(
      {val (substli1,closing1) = FindSubstsBasic.match_bxp (vars,this,eq,acilist)
       List(Substres(Nil,substli1,alonep && closing1,false))
     }, Nil) ::: 
    Basicfuns.orl(
     {val (substli1,closing1) = FindSubstsBasic.match_bxp (vars,this,eq.rotatedEq,acilist)
       // Both lists are concatenated, so a symmetric formula can yield the same substitution
       // twice.
       List(Substres(Nil,substli1,alonep && closing1,false))
     }, Nil)
 
  /**
   * Both formulas must be equivalences, or both must be negations. For negations the bodies are
   * matched as whole formulas without checking that they are equivalences. Any other combination
   * yields Nil.
   */
  def do_match_equiv_subst(vars: List[Xov], equiv: Expr, alonep : Boolean, fssorted : Fssorted, acilist : ACIList) : List[Substres] =
    if (this.equivp && equiv.equivp) this.do_match_eq_bothsides_subst(vars,equiv,alonep,acilist)
    else if (this.negp && equiv.negp) this.fma.do_match_eq_bothsides_subst(vars,equiv.fma,alonep,acilist)
    else Nil

  /**
   * Uses a two-stage strategy: first it matches the whole equation in either orientation, and only
   * if that gives nothing does it fall back to matching single sides.
   */
  def do_match_eq_subst(vars : List[Xov], equation : Expr, alonep : Boolean, acilist : ACIList) : List[Substres] =
    // The types of the left sides are compared by reference with eq, so equations over different
    // sorts are never matched.
    if (this.eqp && equation.eqp && (equation.term1.typ eq this.term1.typ)) {
      val res_bothsides = this.do_match_eq_bothsides_subst(vars,equation,alonep,acilist)
      if(!res_bothsides.isEmpty) res_bothsides
      else{
        val res0 = Basicfuns.orl(this.do_match_eq_oneside_subst(vars,equation,acilist), Nil)
        // A one-sided match leaves the equation partly unmatched, so each such result lists this
        // with value 1 as not matched and keeps alonep as its flag.
        res0.map(Substres(List((this,1)),_,alonep,false))
      }
    } else if (this.negp && equation.negp && (equation.fma.term1.typ eq this.fma.term1.typ)) {
      // This branch handles negated equations with the same two stages applied to the bodies. The
      // not-matched entry in this case records the negation itself, not its body.
      val res_bothsides = this.fma.do_match_eq_bothsides_subst(vars,equation.fma,alonep,acilist)
      if(!res_bothsides.isEmpty) res_bothsides else{
        val res0 = Basicfuns.orl(this.fma.do_match_eq_oneside_subst(vars,equation.fma,acilist), Nil)
        res0.map(Substres(List((this,1)),_,alonep,false))
      }
    } else Nil

  /**
   * Matches this against cpbxp in a single match_bxp call. The result is one entry, or Nil when
   * the match fails.
   */
  def do_match_bxp_subst(vars : List[Xov], cpbxp : Expr,alonep : Boolean, acilist : ACIList) : List[Substres] =
    Basicfuns.orl (
    { val (substli1,closing1) = FindSubstsBasic.match_bxp (vars,this,cpbxp,acilist)
     List(Substres(Nil,substli1,alonep && closing1,false))
    }, Nil)

  /**
   * For each pair in complexeqs, rewrites pred with that pair and then matches this against the
   * rewritten predicate. Pairs whose rewriting fails to change pred, or whose match fails, are
   * dropped by mapremove.
   */
  def do_match_pred_complexeqs_subst(vars : List[Xov], pred: Expr, alonep: Boolean, complexeqs: List[(Expr,Expr)], acilist : ACIList) : List[Substres] =
         Primitive.mapremove ((complexeq : (Expr,Expr)) =>
         {
           val xpred = pred.subst_term_not_in_prog(complexeq._2,complexeq._1,Simpllist.null_acilist)._1
           // If pred is unchanged, the match would only repeat the direct match that
           // do_match_pred_subst already tries.
           if(xpred == pred) throw Basicfuns.fail    //otherwise never uses the eqs
           val (substli,closing) = FindSubstsBasic.match_bxp(vars, this, xpred,acilist)
           Substres(Nil,substli,alonep && closing,false)
         }, complexeqs)

  /**
   * When both formulas are predicate formulas, the direct match comes first and the matches via
   * complexeqs follow. Negations are stripped from both sides recursively. Any other shape gives
   * Nil.
   */
  def do_match_pred_subst(vars: List[Xov], pred: Expr, alonep: Boolean, complexeqs: List[(Expr,Expr)], acilist : ACIList) : List[Substres] =
      if (pred.predp && this.predp) {
         val res0 = Basicfuns.orl(
          { val (substli1,closing1) = FindSubstsBasic.match_bxp (vars,this,pred,acilist)
            List(Substres(Nil,substli1,alonep && closing1,false))}, Nil)
         res0 ::: do_match_pred_complexeqs_subst(vars,pred,alonep,complexeqs,acilist)
      }
      else if (pred.negp && this.negp)
         this.fma.do_match_pred_subst(vars,pred.fma,alonep,complexeqs,acilist)
      else Nil

  /**
   * Unifies this with an easy rule. The rule must be an equation whose left side has the same
   * type, or a predicate with the same predicate symbol, and negations are stripped in pairs. The
   * result is at most one Substres with closingp passed through unchanged.
   */
  def do_match_easyrule_subst(vars : List[Xov], easyrule: Expr, closingp: Boolean) : List[Substres] =
    if (this.negp && easyrule.negp) {
      this.fma.do_match_easyrule_subst(vars,easyrule.fma,closingp)
    } else if ((this.eqp && easyrule.eqp && (this.term1.typ eq easyrule.term1.typ)) ||
      (this.predp && easyrule.predp && this.prd == easyrule.prd)) Basicfuns.orl({
       // rename the free variables of the rule apart before unifying
       val vs = easyrule.free
       // nvs are new counterparts of the rule's free variables, computed against this.vars, so the
       // renamed rule shares no variable with this.
       val nvs = DefNewSig.new_xov_list(vs, this.vars, this.vars, true)
       val reasyrule = easyrule.replace(vs, nvs, true)
       // Both the renamed rule variables and vars may be bound by the unifier.
       val uni = this.unify(reasyrule, Primitive.detunion_eq(nvs, vars))
       // Bindings of the renamed rule variables are internal to the unification and are dropped.
       val ressubst = uni.filterNot((pa : (Xov,Expr)) => nvs.contains(pa._1))
       val codressubst = Primitive.snds(ressubst)
       val freeres = FreeVars.free_exprlist(codressubst)
       // The candidate is accepted only if no bound term still contains a variable from vars or a
       // renamed rule variable. Otherwise the fail turns the result into Nil.
       if (Primitive.disjoint_eq(vars ::: nvs, freeres))
             List(new Substres(Nil,Substlist(Primitive.fsts(ressubst),Primitive.snds(ressubst)),closingp,false))
      else throw Basicfuns.fail}, Nil)
    else Nil


  /*
   matching a list of equations behind a box or behind a dia
  */

  def do_match_eq_behind_dia_subst[A, B](vars : List[Xov], eqlist : List[Expr], sorted : Fssorted, simpstuff : Datasimpstuff, options : Options,easyrules : A,contractcallp : Boolean,xvars: B,possiblyclosingp : Boolean) : List[Substres] =
  { // the variable is _this_
    // The caller guarantees that this is an equation x = t with a variable x on the left. Here
    // substvar is x and substterm is t.
    val substvar = this.term1
    val substterm = this.term2
    // For every equation in eqlist with x on one side, collects the other side. For example, x =
    // y+1 with eqlist [x = a, b = x, z = c] gives sigmali [a, b].
    val sigmali = Primitive.mapremove((equ: Expr) =>
      if(substvar == equ.term1) equ.term2
      else if(substvar == equ.term2) equ.term1
      else throw Basicfuns.fail,
      eqlist)
    val acilist = simpstuff.dsimplist.acilist
    // If t contains none of vars, nothing can be instantiated. If the antecedent already proves
    // every sigma differs from t, the candidate is dropped with Nil; otherwise one result with an
    // empty substitution is returned.
    if (Primitive.disjoint_eq(substterm.vars,vars)) Basicfuns.orl({
      // For contract calls, or when no sigma exists, there is nothing to refute. The fail then
      // selects the single result built in the second argument of orl.
      if(contractcallp || sigmali.isEmpty) throw Basicfuns.fail
      else PLSimplifier.testSeqImpliesPhi(TreeConstrs.mkseq(sorted.make_ant,Nil),
        Exprfuns.mkneg(FormulaFct.mk_disjunction(
          for(sigma <- sigmali)
            yield Exprfuns.mkeq(sigma,substterm))),simpstuff,options,Forwardsimpinfo.empty_forwardsimpinfo(simpstuff),false)
      // The result of testSeqImpliesPhi is discarded, so only a thrown failure changes the
      // outcome. A successful proof drops the candidate with Nil.
      Nil},
      List(new Substres(Basicfuns.orl({
        // With no sigma there is nothing to prove, so this stays unmatched.
        if(sigmali.isEmpty) List((this,2))
        else{
          val mk = if(contractcallp) (sigma : Expr) => Exprfuns.mkneg(Exprfuns.mkeq(sigma,substterm))
            else (sigma:Expr) => Exprfuns.mkeq(sigma,substterm)
          PLSimplifier.testSeqImpliesPhi(TreeConstrs.mkseq(sorted.make_ant,Nil),
            FormulaFct.mk_disjunction(
              for(sigma <- sigmali)
                yield mk(sigma)),simpstuff,options,Forwardsimpinfo.empty_forwardsimpinfo(simpstuff),false)
          Nil}}
        , List((this,2))),Substlist(Nil,Nil),possiblyclosingp,false)))
    else Substres(List((this,2)),Substlist(Nil,Nil),possiblyclosingp,false)::Primitive.mapremove((sigma:Expr) =>
      Substres(Nil,FindSubstsBasic.match_term(vars,substterm,sigma,acilist),possiblyclosingp && !contractcallp,false), sigmali)
  }



  /*
   matching a quantified formula
  */

  def do_match_quant_subst(vars : List[Xov], cmpfma: Expr, alonep : Boolean, sorted : Fssorted, simpstuff : Datasimpstuff,options : Options,easyrules: (List[Expr],List[(Expr,Boolean)]),heuristictyp : Heutype) : List[Substres] =
    // Both formulas must have the same quantifier, and negations are stripped in pairs.
    if (this.exp && cmpfma.exp || this.allp && cmpfma.allp) {
      val substvars = this.vl
      val substfma = this.fma
      val cmpvars = cmpfma.vl
      val cmpfma0 = cmpfma.fma
      // The bound variable lists must agree in length and in type position by position. In
      // addition, no bound variable of this that is absent from cmpvars may occur in the compared
      // body, because renaming cmpvars to substvars must not capture anything.
      if (substvars.length == cmpvars.length &&
          Primitive.Forall2((v1 : Xov, v2 : Xov) => v1.typ eq v2.typ, substvars, cmpvars) &&
          Primitive.disjoint_eq(Primitive.detdifference_eq(substvars, cmpvars), cmpfma0.vars)) {
        // special case: a single natural number variable bound over a diamond formula
        if (substvars.length == 1 && (substvars.head.typ eq GlobalSig.nat_type) &&
            (substfma.diap && cmpfma0.diap || substfma.sdiap && cmpfma0.sdiap) &&
            Primitive.disjoint_eq(Primitive.detdifference_eq(cmpvars, substvars), substfma.vars))
          // Renames the bound variable of this to the compared one, then matches the two diamond
          // bodies directly with an empty xvars list.
          substfma.replace(substvars, cmpvars, true).do_match_dia_subst(vars,cmpfma0,alonep,sorted,simpstuff,options,easyrules,Nil,heuristictyp)
        else {
          // Renames the compared body to the bound variables of this so that the two bodies can be
          // compared for equality up to renaming.
          val newcmpfma = cmpfma0.replace(cmpvars, substvars, true)
          // A successful comparison yields renaming pairs, and matched_subst turns these into a
          // substitution for vars. A failure in matched_subst yields Nil through orl.
          val opt_rensr = substfma.equal_mod_renaming(newcmpfma, Simpllist.null_acilist)
          opt_rensr match {
            case None => Nil
            case Some(((substvs, renvs), _)) =>
              Basicfuns.orl(List(Substres(Nil,FindSubstsBasic.matched_subst(vars,substvs,renvs),alonep,false)), Nil)
          }
        }
      } else Nil
    }
    else if (this.negp && cmpfma.negp)
      this.fma.do_match_quant_subst(vars,cmpfma.fma,alonep,sorted,simpstuff,options,easyrules,heuristictyp)
    else
      Nil

  /**
   * Passes every argument unchanged to do_match_dia0_subst.
   */
  def do_match_dia_subst(vars : List[Xov],cmpdia : Expr,alonep : Boolean, sorted : Fssorted, simpstuff : Datasimpstuff,options : Options,easyrules: (List[Expr],List[(Expr,Boolean)]),xvars : List[Xov],heuristictyp : Heutype) : List[Substres] =
  {
    this.do_match_dia0_subst (vars,cmpdia,alonep,sorted,simpstuff,options,easyrules,xvars,heuristictyp)
  }

  /**
   * Both formulas are program formulas, possibly under one negation. The method splits off the
   * leading statement of each, matches the statements, matches the rest formulas with the
   * variables still unbound, and then joins the two substitutions.
   */
  def do_match_dia0_subst(vars : List[Xov], cmpdia : Expr, alonep : Boolean, sorted : Fssorted, simpstuff : Datasimpstuff, options : Options, easyrules : (List[Expr],List[(Expr,Boolean)]), xvars : List[Xov], heuristictyp : Heutype) : List[Substres] =
  {
   val acilist = simpstuff.dsimplist.acilist

   // A result can close the goal only when alonep holds and this is not a diamond matched against
   // a negated formula.
   val possiblyclosingp = alonep && (!(this.diap || this.sdiap) || !cmpdia.negp)
   // A contract call is a negated formula of this matched against a diamond. It changes the value
   // recorded for unmatched results and makes the rest formulas compare against a negation.
   val contractcallp = this.negp && (cmpdia.diap || cmpdia.sdiap)

   // After one negation is stripped, the formula must be a WPFma. The split yields the leading
   // statement, an optional variable and the rest formula.
   val (substprog1,optx1,restsubstfma01) = FormulaFct.split_leading_stm((if(this.negp) this.fma else this).asInstanceOf[WPFma])
   val forbs = Primitive.detunion_eq(this.allvars,cmpdia.allvars)
   val (cmpprog1,opty1,restcmpfma1) = FormulaFct.split_leading_stm((if(cmpdia.negp) cmpdia.fma else cmpdia).asInstanceOf[WPFma],
     Some(forbs))

   // When both splits yield a variable, the variable of this is renamed to that of cmpdia, so both
   // rest formulas use the same name.
   val restsubstfma = if (!optx1.isEmpty && !opty1.isEmpty) restsubstfma01.replace(List(optx1.get),List(opty1.get),true)
     else restsubstfma01

   // A failure in program matching or in rest matching turns the whole result into Nil.
   Basicfuns.orl(
     {val (progsubst,substfma1,cmpfma1,newxvars1) = substprog1.do_match_prog_subst(vars,
         cmpprog1,this,cmpdia,restsubstfma,restcmpfma1,xvars,acilist)
       val progsubstvars = progsubst.suvarlist
       val progsubstterms = progsubst.sutermlist
       // Variables already bound by the program match are excluded from the rest match, so they
       // cannot be bound twice.
       val restvars = Primitive.detdifference_eq(vars,progsubstvars)
       // Each rest result is joined with the program bindings, with the rest bindings placed
       // first. A perfect result with nothing unmatched stays perfect. Otherwise this is listed
       // with value 7 (8 for contract calls) in the equation case, or 2 (3 for contract calls) in
       // other cases.
       val (restsubstreslist,standard_casep1)=
          substfma1.do_match_fma_behind_dia_subst(
            restvars,cmpfma1,possiblyclosingp,sorted,
            simpstuff,options,easyrules,contractcallp,newxvars1,heuristictyp)
       // combine the substitution of the programs with the results for the rest formulas
       restsubstreslist.map(res => Substres(
         if(res.notmatchedfmas.isEmpty && res.substresperfectp) Nil else
         (this,if (standard_casep1) { if (contractcallp) 8 else 7 } else
               { if (contractcallp) 3 else 2 })::Nil,
        Substlist(res.substreslist.suvarlist:::progsubstvars
          ,res.substreslist.sutermlist:::progsubstterms
        ),res.notmatchedfmas.isEmpty && res.substresperfectp,false))}, Nil)
  }

  /**
   * Returns the candidate results together with a flag that is true only when the equation case
   * was taken.
   */
  def do_match_fma_behind_dia_subst(vars : List[Xov],cmpfma: Expr,possiblyclosingp : Boolean,
    sorted : Fssorted,simpstuff : Datasimpstuff,options : Options,
    easyrules : (List[Expr],List[(Expr,Boolean)]),contractcallp : Boolean,
    xvars : List[Xov],heuristictyp : Heutype) : (List[Substres],Boolean) =
   {
    val substeqs = this.split_conjunction
    // Only the equations among the compared conjuncts are kept as partners.
    val cmpeqs = cmpfma.split_conjunction.filter(_.eqp)
    val acilist = simpstuff.dsimplist.acilist
    // In the equation case, each conjunct is matched with do_match_eq_behind_dia_subst, and the
    // per-conjunct result lists are combined one by one with merge_fma_results.
    if(substeqs.forall(x => x.eqp && x.term1.xovp && !vars.contains(x.term1))){
         //only equations with a variable (not to be instantiated) on the left side
       (substeqs.tail.foldLeft(substeqs.head.do_match_eq_behind_dia_subst(vars,cmpeqs,sorted,simpstuff,
         options,easyrules,contractcallp,xvars,possiblyclosingp))(
          (results : List[Substres],substeq : Expr) => FindSubstsBasic.merge_fma_results(vars,
           substeq.do_match_eq_behind_dia_subst(vars,cmpeqs,sorted,simpstuff,
             options,easyrules,contractcallp,xvars,possiblyclosingp),results,100)),true)
    } else
      (Basicfuns.orl({
         val possubstfma = if(this.negp) this.fma else this
         val poscmpfma = if(cmpfma.negp) cmpfma.fma else cmpfma
         // For contract calls, the compared formula is replaced by its negation, with a double
         // negation removed.
         val ncmpfma = if(contractcallp) (if(cmpfma.negp) cmpfma.fma else Exprfuns.mkneg(cmpfma)) else cmpfma
         // Diamond and box formulas are brought into diamond form with box_to_dia before matching.
         // Quantified formulas go to do_match_quant_subst, and boolean expressions to match_bxp.
         // Every successful branch puts first an entry with this unmatched at value 1 and an empty
         // substitution, as a fallback.
         if (possubstfma.diap || possubstfma.sdiap) {
           if (!(poscmpfma.diap || poscmpfma.sdiap)) {
             if(poscmpfma.boxp) Substres(List((this,1)),Substlist(Nil,Nil),
               possiblyclosingp,false)::
               this.do_match_dia_subst(vars,ncmpfma.box_to_dia,possiblyclosingp,
                 sorted,simpstuff,options,easyrules,xvars,heuristictyp)
             else throw Basicfuns.fail
           } else Substres(List((this,1)),Substlist(Nil,Nil),possiblyclosingp,false)::
             this.do_match_dia_subst(vars,ncmpfma,possiblyclosingp,
               sorted,simpstuff,options,easyrules,xvars,heuristictyp)
         } else if (possubstfma.boxp) {
             if (poscmpfma.diap || poscmpfma.sdiap)
               Substres(List((this,1)),Substlist(Nil,Nil),possiblyclosingp,false)::
                this.box_to_dia.do_match_dia_subst(vars,ncmpfma,possiblyclosingp,
                  sorted,simpstuff,options,easyrules,xvars,heuristictyp)
             else if (poscmpfma.boxp) Substres(List((this,1)),Substlist(Nil,Nil),
               possiblyclosingp,false)::this.box_to_dia.do_match_dia_subst(vars,ncmpfma.box_to_dia,
                 possiblyclosingp,sorted,simpstuff,options,easyrules,xvars,heuristictyp)
                 else throw Basicfuns.fail
           } else if (possubstfma.allp || possubstfma.exp) {
             if( poscmpfma.allp || poscmpfma.exp ) Substres(List((this,1)),
               Substlist(Nil,Nil),possiblyclosingp,false)::this.do_match_quant_subst(vars,
                 ncmpfma,possiblyclosingp,sorted,simpstuff,options,easyrules,heuristictyp)
             else throw Basicfuns.fail
           } else // looking for a junctor
             if(this.bxpp && ncmpfma.bxpp) {
               val (substli1,closing1) = FindSubstsBasic.match_bxp(vars,this,ncmpfma,acilist)
               List(Substres(List((this,1)),Substlist(Nil,Nil),possiblyclosingp,false),
                 Substres(Nil,substli1,possiblyclosingp && closing1,false))
             } else throw Basicfuns.fail},{
         // This is used when no case applies or when a case throws a failure. The fallback keeps
         // this unmatched with an empty substitution.
         List(Substres(List((this,1)),Substlist(Nil,Nil),possiblyclosingp,false))
       }),false)
  }

}
