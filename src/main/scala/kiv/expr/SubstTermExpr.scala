/*
 * Replaces occurrences of cterm by sterm throughout an expression, including under quantifiers,
 * lambdas and modal program formulas, while skipping binders that would capture variables. The two
 * entry points first reset shared state (Acmatch, installed AC data, the program flags of
 * SubstTerm) and then run the recursive subst_trm, which hands embedded programs to their own
 * subst_trm. Unchanged subterms come back as the same object, which the cases test with eq.
 */
package kiv.expr

import kiv.util._
import kiv.rewrite._
import kiv.simplifier.Csimprule
import Primitive._ 

import SubstTerm._

trait SubstTermExpr {
  this: Expr => 

  /**
   * Keeps only the expression, uses an empty ACI list and allows program substitution.
   */
  def subst_term(cterm:Expr, sterm:Expr) = subst_term_even_in_prog(cterm, sterm, Simpllist.null_acilist)._1

  /**
    * Subst term, allow program subst and return used simprules and
    * whether program was substituted! */
  def subst_term_even_in_prog(cterm:Expr, sterm:Expr, acilist: ACIList): (Expr, List[Csimprule], Boolean) =
    // The types must be the same object, otherwise Basicfuns.fail is called; the flag is set
    // before subst_trm because the modal cases read it, and the third result tells whether a
    // program changed.
    if(cterm.typ eq sterm.typ){
        Acmatch.init_acmatch(List(), 0)
      allowSubstTermInProg(true)
      InstallCode.maybe_install_ac(acilist)
          val res = subst_trm(cterm, sterm)
      val res_used = Acmatch.get_acmatch_usedrules._1
      (res, res_used, getSubstTermInProg)
     }
     else Basicfuns.fail

  /**
    * Subst term without substituting into programs and return used simprules. */
  def subst_term_not_in_prog(cterm:Expr, sterm:Expr, acilist: ACIList): (Expr, List[Csimprule]) =
    if(cterm.typ eq sterm.typ){
        Acmatch.init_acmatch(List(), 0)
      // Programs inside modal formulas stay fixed here, though their postformulas may still
      // change.
      allowSubstTermInProg(false)
      InstallCode.maybe_install_ac(acilist)
      val res = subst_trm(cterm, sterm)
      val res_used = Acmatch.get_acmatch_usedrules._1
      (res, res_used)
    }
    else Basicfuns.fail

  def subst_trm (cterm:Expr, sterm:Expr):Expr = this match {
    case (_:InstOp | _:Xov) => if(this == cterm) sterm else this
    case (_:Dprime | _:Prime) =>
       if(this == cterm) sterm else this
    case Ap(_, _) =>
       // A whole application also matches via eql_mod_ac; otherwise the function and arguments
       // from apexprs are rewritten and the node is rebuilt only if the list changed.
       if(cterm==this || cterm.eql_mod_ac(this)) sterm 
       else{val termlist = apexprs
            val stermlist = smapcar((x: Expr) => x.subst_trm(cterm, sterm), termlist)
            if(termlist eq stermlist) this else Ap(stermlist.head, stermlist.tail)
           }
    case All(vl, fma) =>
       // If a bound variable occurs in cterm or sterm the quantifier is kept whole, e.g. replacing
       // f(x) by y under All(x, ...) does nothing.
       if(!disjoint_eq(detunion_eq(cterm.vars, sterm.vars),vl)) this
       else{val sfm = fma.subst_trm(cterm, sterm)
            if(fma eq sfm) this else All(vl, sfm)}
    case Ex(vl, fma) =>
       if(!disjoint_eq(detunion_eq(cterm.vars, sterm.vars),vl)) this
       else{val sfm = fma.subst_trm(cterm, sterm)
            if(fma eq sfm) this else Ex(vl, sfm)}
    case Lambda(vl, lambdaexpr) =>
       // Replaced wholesale when equal to cterm or when cterm is a lambda accepted by
       // eqlmod_ac_quant; otherwise the quantifier capture check applies.
       if(!(this==cterm || 
            cterm.lambdap && 
            EqualmodAC.eqlmod_ac_quant(vl, lambdaexpr,
                                       cterm.vl, cterm.lambdaexpr))){
          if(!disjoint_eq(detunion_eq(cterm.vars, sterm.vars),vl)) this
          else{val sfma = lambdaexpr.subst_trm(cterm, sterm)
               if(lambdaexpr eq sfma) this else Lambda(vl, sfma)} }
       else sterm 
    case Boxe(prog, fma, rex) => 
       // The program is rewritten only if permitted, and any change is recorded. Postformula and
       // exceptions change only when prog assigns no variable of cterm or sterm: in a box over x
       // := x + 1, replacing x keeps the postformula.
       val sprg = if(SubstTermInProgAllowed) prog.subst_trm(cterm, sterm) else prog
       if (sprg ne prog) setSubstTermInProg
       val asgv = prog.asgv
       val (sfm, srex) = if(disjoint_eq(asgv, cterm.vars) && 
                           disjoint_eq(asgv, sterm.vars)){
                            /* variables of cterm and sterm are not
                               assigned in prog */
                            (fma.subst_trm(cterm, sterm), subst_trm_exceptions(rex, cterm, sterm))
                        } 
                        else (fma, rex)
       if((prog eq sprg)  &&  (fma eq sfm) && rex == srex) this else Boxe(sprg, sfm, srex)
       
    case Diae(prog, fma, rex) => 
       val sprg = if(SubstTermInProgAllowed) prog.subst_trm(cterm, sterm) else prog
       if (sprg ne prog) setSubstTermInProg
       val asgv = prog.asgv
       val (sfm, srex) = if(disjoint_eq(asgv, cterm.vars) && 
                           disjoint_eq(asgv, sterm.vars)){
                            /* variables of cterm and sterm are not
                               assigned in prog */
                            (fma.subst_trm(cterm, sterm), subst_trm_exceptions(rex, cterm, sterm))
                        } 
                        else (fma, rex)
       if((prog eq sprg)  &&  (fma eq sfm) && rex == srex) this else Diae(sprg, sfm, srex)
       
    case Sdiae(prog, fma, rex) => 
       val sprg = if(SubstTermInProgAllowed) prog.subst_trm(cterm, sterm) else prog
       if (sprg ne prog) setSubstTermInProg
       val asgv = prog.asgv
       val (sfm, srex) = if(disjoint_eq(asgv, cterm.vars) && 
                           disjoint_eq(asgv, sterm.vars)){
                            /* variables of cterm and sterm are not
                               assigned in prog */
                            (fma.subst_trm(cterm, sterm), subst_trm_exceptions(rex, cterm, sterm))
                        } 
                        else (fma, rex)
       if((prog eq sprg)  &&  (fma eq sfm) && rex == srex) this else Sdiae(sprg, sfm, srex)
       
    // Rely-guarantee and temporal forms and program variables are returned untouched.
    case (Rgbox0(_, _, _, _, _, _, _)| Rgdia0(_, _, _, _, _, _, _, _)) => this
    case (Alw(_) | Star(_) | Ev(_) | Until(_, _) | Unless(_, _)| Sustains(_, _)|
          Snx(_) | Wnx(_) | Tlprefix(_, _) | Pall(_) | Pex(_) | Blocked | Varprogexpr(_, _)) => this
    case Numexpr(expr) => val sfma = expr.subst_trm(cterm, sterm)
                    if(expr eq sfma) this else Numexpr(sfma)
    case (_:Laststep.type | LastExc(_)) => this
    // An OldXov raises Brancherror.
    case _:OldXov => throw Brancherror()

     }

}
