/*
 * Matches the leading program statements of two program formulas. Calls or bcalls of the same
 * procedure are matched parameter by parameter after their output variables are renamed to shared
 * new variables. Other programs must be equal up to renaming, or be if-without-else or while
 * statements, which are matched on the test and then on the body. The result is the substitution,
 * both rest formulas and the extended xvars, which do_match_dia0_subst uses to continue matching
 * the rest formulas.
 */
package kiv.instantiation

import kiv.expr._
import kiv.prog._
import kiv.rewrite.ACIList
import kiv.rewrite.Simpllist
import kiv.signature.DefNewSig
import kiv.util.Basicfuns
import kiv.util.Primitive




trait FindSubstitutionsPExpr { this: PExpr =>

  def do_match_prog_subst(vars : List[Xov], cmpprog : PExpr, origpsubstdia : Expr,
      origpcmpdia : Expr, restpsubstdia : Expr, restpcmpdia : Expr,
      xvars : List[Xov], acilist : ACIList)
    : (Substlist,Expr,Expr,List[Xov]) =
    // Procedures are compared by reference.
    if(this.callp && cmpprog.callp && (this.proc eq cmpprog.proc)){
      val thisoutparams = this.apl.aoutparams
      val cmpoutparams = cmpprog.apl.aoutparams
      val thisouttops = for (x <- thisoutparams) yield x.top_fctvar
      val cmpouttops = for (x <- cmpoutparams) yield x.top_fctvar
      // pats are all variables the new output variables must avoid, so that renaming cannot clash
      // with anything already in either formula.
      val pats = Primitive.detunion_eq(xvars,Primitive.detunion_eq(vars,
        Primitive.detunion_eq(origpcmpdia.vars,origpsubstdia.vars)))
      // The output parameters of both calls are renamed to the same new variables, so both rest
      // formulas refer to one common set of results.
      val newoutparams = DefNewSig.new_xov_list(thisouttops,pats,pats,true)
      val rsubstdia = restpsubstdia.replace(thisouttops,newoutparams,false)
      val rcmpdia = restpcmpdia.replace(cmpouttops,newoutparams,false)
      val rsubstout = for (x <- thisoutparams) yield x.replace(thisouttops,newoutparams,false)
      val rcmpout = for (x <- cmpoutparams) yield x.replace(cmpouttops,newoutparams,false)
      // Value parameters that are not plain expressions make the match fail, and the failure
      // propagates to the caller's orl.
      if(!this.apl.avalueparams.forall((x : PExpr) => x.exprp))
        throw Basicfuns.fail
      if(!cmpprog.apl.avalueparams.forall((x : PExpr) => x.exprp))
        throw Basicfuns.fail
      // Value, var and renamed output parameters are matched position by position as one list.
      val su = FindSubstsBasic.match_termlist (vars, this.apl.avalueparams.asInstanceOf[List[Expr]] ::: this.apl.avarparams ::: rsubstout,
        cmpprog.apl.avalueparams.asInstanceOf[List[Expr]] ::: cmpprog.apl.avarparams ::: rcmpout,acilist)
      // Only the rest formula of this is instantiated. The new output variables are prepended to
      // xvars.
      val isubstdia = rsubstdia.subst(su.suvarlist,su.sutermlist,true,false)
      (su,isubstdia,rcmpdia,newoutparams ::: xvars)} else
    // A bcall is matched like a call, except that the cxp of both calls is matched first.
    if(this.bcallp && cmpprog.bcallp && (this.proc eq cmpprog.proc)){
       val thisoutparams = this.apl.aoutparams
       val cmpoutparams = cmpprog.apl.aoutparams
       val thisouttops = for (x <- thisoutparams) yield x.top_fctvar
       val cmpouttops = for (x <- cmpoutparams) yield x.top_fctvar
       val pats = Primitive.detunion_eq(xvars,Primitive.detunion_eq(vars,Primitive.detunion_eq(origpcmpdia.vars,origpsubstdia.vars)))
       val newoutparams = DefNewSig.new_xov_list(thisouttops,pats,pats,true)
       val rsubstdia = restpsubstdia.replace(thisouttops,newoutparams,false)
       val rcmpdia = restpcmpdia.replace(cmpouttops,newoutparams,false)
       val rsubstout = for (x <- thisoutparams) yield x.replace(thisouttops,newoutparams,false)
       val rcmpout = for (x <- cmpoutparams) yield x.replace(cmpouttops,newoutparams,false)
       if(!this.apl.avalueparams.forall((x : PExpr) => x.exprp))
         throw Basicfuns.fail
         if(!cmpprog.apl.avalueparams.forall((x : PExpr) => x.exprp))
           throw Basicfuns.fail
           val su = FindSubstsBasic.match_termlist (vars, this.cxp::this.apl.avalueparams.asInstanceOf[List[Expr]] ::: this.apl.avarparams ::: rsubstout,
             cmpprog.cxp::cmpprog.apl.avalueparams.asInstanceOf[List[Expr]] ::: cmpprog.apl.avarparams ::: rcmpout,acilist)
             val isubstdia = rsubstdia.subst(su.suvarlist,su.sutermlist,true,false)
             (su,isubstdia,rcmpdia,newoutparams ::: xvars)
    } else
      // First tries equality up to renaming, and if that fails, the if and while case.
      Basicfuns.orl ({
       val optren = this.equal_mod_renaming(cmpprog,Simpllist.null_acilist)
       if(optren.isEmpty) throw Basicfuns.fail
       val (pa1,pa2)=optren.get._1
       // The renaming pairs become a substitution for vars, and both rest formulas are passed on
       // unchanged.
       val su = FindSubstsBasic.matched_subst (vars,pa1,pa2)
       (Substlist(su.suvarlist,su.sutermlist),restpsubstdia,restpcmpdia,xvars)},{
      // conditionals without else branch and loops: match the tests, then the bodies
      if(this.ifp && this.prog2.skipp && cmpprog.ifp && cmpprog.prog2.skipp ||
        this.whilep && cmpprog.whilep){
         // Tests that are not plain expressions make the match fail.
         if(!this.bxp.exprp || !cmpprog.bxp.exprp)
           throw Basicfuns.fail
           val bxpsubst = FindSubstsBasic.match_term(vars,this.bxp.asInstanceOf[Expr],
             cmpprog.bxp.asInstanceOf[Expr],acilist)
           val bxpsubstvars = bxpsubst.suvarlist
           val bxpsubstterms = bxpsubst.sutermlist
           val rst_vars = Primitive.detdifference_eq(vars,bxpsubstvars)
           // p1 is the then-branch of an if or the body of a while.
           val p1 = if(cmpprog.ifp) this.prog1 else this.asInstanceOf[Prog].prog
           // The body followed by the rest is rebuilt as a program formula of the original kind
           // with its exceptions, so that the recursive match can split it again.
           val newrestsubstfma = ProgFct.mkprogfma(origpsubstdia)(
             if(cmpprog.ifp) this.prog1 else this.prog,
             restpsubstdia,origpsubstdia.exceptions)
             val newrestcmpfma = ProgFct.mkprogfma(origpcmpdia)(
               if(cmpprog.ifp) cmpprog.prog1 else cmpprog.prog,
               restpcmpdia,origpcmpdia.exceptions)
               // The body match recurses, and its substitution is melded with the substitution
               // found for the test.
               val (progsubst,substfma1,cmpfma1,newxvars1) = p1.do_match_prog_subst(vars,
                 if(cmpprog.ifp) cmpprog.prog1 else cmpprog.asInstanceOf[Prog].prog,
                 newrestsubstfma,newrestcmpfma,
                 newrestsubstfma.fma,newrestcmpfma.fma,xvars,acilist)
              (FindSubstsBasic.melt_substl(bxpsubst.suvarlist,bxpsubst.sutermlist,
                progsubst.suvarlist,progsubst.sutermlist),substfma1,cmpfma1,newxvars1)
      } else throw Basicfuns.fail})

}
