/*
 * Matches the leading program statements of two program formulas for do_match_dia0. It returns the
 * instantiation, the two rest formulas to match next, and the extended list of extra variables.
 * Calls of the same procedure are matched by their parameters after both calls' output variables
 * are renamed to common fresh variables. Other statements must be equal up to renaming; failing
 * that, a one-armed if or a while is matched by its test and then by its body, recursively.
 */
package kiv.instantiation

import kiv.expr._
import kiv.prog._
import kiv.rewrite.{ACIList, Simpllist}
import kiv.signature._
import kiv.util._
import kiv.util.Basicfuns._
import kiv.util.Primitive._

trait FindInstsPExpr  { self:PExpr =>

  def do_match_prog(vars: List[Xov], cmpprog: PExpr, origpsubstdia:Expr, origpcmpdia:Expr,
                    restpsubstdia:Expr, restpcmpdia:Expr, xvars:List[Xov], acilist:ACIList):
  (Instlist, Expr, Expr,List[Xov]) =

      // Both calls' output variables are replaced by the same fresh variables, chosen away from
      // xvars, vars and both original formulas, so the rest formulas speak of the same results;
      // these fresh variables are then prepended to xvars.
      if (callp && cmpprog.callp && (proc eq cmpprog.proc))  {
        val thisoutparams = apl.aoutparams
        val cmpoutparams =  cmpprog.apl.aoutparams
        val thisouttops = thisoutparams map (_.top_fctvar)
        val cmpouttops = cmpoutparams map (_.top_fctvar)

        val pats = detunion_eq(xvars, detunion_eq(vars, detunion_eq(origpcmpdia.vars, origpsubstdia.vars)))
        val newoutparams = DefNewSig.new_xov_list(thisouttops, pats, pats, true)
        val rsubstdia = restpsubstdia.replace(thisouttops, newoutparams, false)
        val rcmpdia = restpcmpdia.replace(cmpouttops, newoutparams, false)
        val rsubstout = thisoutparams map (_.replace(thisouttops, newoutparams, false))
        val rcmpout = cmpoutparams map (_.replace(cmpouttops, newoutparams, false))

        // value parameters must be expressions
        if (! (apl.avalueparams.forall(_.exprp) &&  cmpprog.apl.avalueparams.forall(_.exprp)))
          throw Basicfuns.fail
        // Value, var and renamed output parameters are matched in order as one term list.
        val inst = FindInstsBasic.match_termlist(vars, apl.avalueparams ::: apl.avarparams ::: rsubstout,
          cmpprog.apl.avalueparams ::: cmpprog.apl.avarparams ::: rcmpout,
          acilist)
        // Only this side's rest is instantiated; the comparison rest is returned renamed but not
        // instantiated.
        val isubstdia = rsubstdia.inst(inst.subst, inst.tysubst, true, false)
        (inst, isubstdia, rcmpdia,newoutparams ::: xvars)
      }
      else if (bcallp && cmpprog.bcallp && (proc eq cmpprog.proc))  {
        val thisoutparams = apl.aoutparams
        val cmpoutparams =  cmpprog.apl.aoutparams
        val thisouttops = thisoutparams map (_.top_fctvar)
        val cmpouttops = cmpoutparams map (_.top_fctvar)

        val pats = detunion_eq(xvars, detunion_eq(vars, detunion_eq(origpcmpdia.vars, origpsubstdia.vars)))
        val newoutparams = DefNewSig.new_xov_list(thisouttops, pats, pats, true)
        val rsubstdia = restpsubstdia.replace(thisouttops, newoutparams, false)
        val rcmpdia = restpcmpdia.replace(cmpouttops, newoutparams, false)
        val rsubstout = thisoutparams map (_.replace(thisouttops, newoutparams, false))
        val rcmpout = cmpoutparams map (_.replace(cmpouttops, newoutparams, false))


        // value parameters must be expressions
        if (! (apl.avalueparams.forall(_.exprp) &&  cmpprog.apl.avalueparams.forall(_.exprp)))
          throw Basicfuns.fail
        // Same as for calls, but cxp of both statements is matched as the first term.
        val inst = FindInstsBasic.match_termlist(vars, cxp :: (apl.avalueparams ::: apl.avarparams ::: rsubstout),
          cmpprog.cxp :: (cmpprog.apl.avalueparams ::: cmpprog.apl.avarparams ::: rcmpout),
          acilist)
        val isubstdia = rsubstdia.inst(inst.subst, inst.tysubst, true, false)
        (inst, isubstdia, rcmpdia,newoutparams ::: xvars)
      }
      else
      orl(
      { val optren = equal_mod_renaming(cmpprog, Simpllist.null_acilist)
        if (optren.isEmpty)
          throw Basicfuns.fail
        else {val ((vs1, rvs1),_) = optren.get
          val inst0 = Instlist((vs1 zip rvs1).toMap, Map.empty)
          val instl = FindInstsBasic.matched_inst(vars, inst0)
          (instl, restpsubstdia, restpcmpdia,xvars)
        }},
      {
	      // If renaming fails, an if without an else part, or a while, is matched by its test. Its
	      // body is then matched recursively, with both rests rebuilt as program formulas around
	      // the bodies, and melt_instl combines the two instantiations.
	      if (ifp && prog2.skipp && cmpprog.ifp && cmpprog.prog2.skipp ||
          whilep && cmpprog.whilep) {
          if (!(bxp.exprp && cmpprog.bxp.exprp))
              throw Basicfuns.fail
          val bxpinst = FindInstsBasic.match_term(vars, bxp.asInstanceOf[Expr], cmpprog.bxp.asInstanceOf[Expr], acilist)
          val progvars = bxpinst.instvarlist
          val restvars = detdifference_eq(vars, progvars)

          // p1 is the then-branch of an if or the body of a while.
          val p1 = if (cmpprog.ifp) prog1 else prog
          val newrestsubstfma = ProgFct.mkprogfma(origpsubstdia)(
            p1,
            restpsubstdia, origpsubstdia.exceptions)
          val newrestcmpfma = ProgFct.mkprogfma(origpcmpdia)(
            if (cmpprog.ifp) cmpprog.prog1 else cmpprog.prog,
            restpcmpdia, origpcmpdia.exceptions)
          val (proginst,q2,q3,q4) = p1.do_match_prog(vars, if (cmpprog.ifp) cmpprog.prog1 else cmpprog.prog,
            newrestsubstfma,newrestcmpfma,
            newrestsubstfma.fma, newrestcmpfma.fma,xvars,acilist)
              (FindInstsBasic.melt_instl(bxpinst, proginst),q2,q3,q4)}
          else
              throw Basicfuns.fail
       })

}
