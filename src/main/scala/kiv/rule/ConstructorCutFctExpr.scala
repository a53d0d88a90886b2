/*
 * Decides whether an axiom defines an operation recursively over constructor terms and, if so,
 * returns the defined symbol with the argument positions that change in its recursive calls.
 * get_defined_sym_of_recursive_axfma splits the axiom into head and body and passes the operations
 * of any premise as excluded. get_defined_sym_of_recursive_ax0 then accepts a predicate, a negated
 * predicate or a function equation.
 */
package kiv.rule

import kiv.expr._
import kiv.signature.{GlobalSig, Signature}
import kiv.util.Basicfuns.fail
import kiv.util.Primitive._
import ConstructorCutFct._

trait ConstructorCutFctExpr {
self: Expr =>

  // A constructor term is a variable, a generator constant or a generator function applied to
  // constructor terms. The head symbol must belong to topsig and not to restanyops. For equations
  // the body is term2, and psi is ignored.
  def get_defined_sym_of_recursive_ax0(psi:Expr,topsig:Signature,restanyops:List[Op],genpair:(List[InstOp],List[InstOp])):Option[(Expr,List[Int])] = {
    def is_constrterm(te:Expr) : Boolean = {
      if(te.xovp) true
      else if(te.constp && genpair._1.contains(te.rawop)) true
      else if(te.fcttermp && te.fct.opp && genpair._2.contains(te.fct) &&
        te.termlist.forall(x=>is_constrterm(x))) true
      else false
    }
    if(predp){
      if (topsig.prdlist.map(x=>x.toInstOp).contains(prd) &&
          !restanyops.map(x=>x.toInstOp).contains(prd) &&
          termlist.forall(is_constrterm) ){
        val psi_prds = get_all_prds_from_fma(psi)
        val psi_syms = psi_prds.map(x=>x.opsym)
        if(psi_syms contains prd.opsym){
          val recli = get_recursive_pos_of_pred(this,psi)
          Some(prd, recli)
        }
        else
          None
      }
      else
        None
    }
    else if(eqp){
      if (term1.fcttermp && topsig.fctlist.map(x=>x.toInstOp).contains(term1.fct) &&
        !restanyops.map(x=>x.toInstOp).contains(term1.fct) && term1.termlist.forall(is_constrterm)){
        val fct_body = term2.terms_of_expr(false, false)
        val fcts = mapremove((x:Expr) => if(x.fcttermp) x.fct else fail, fct_body)
        val the_fct = term1
        if(the_fct.fcttermp && fcts.contains(the_fct.fct)){
          val recli = get_recursive_pos_of_fct(the_fct,term2)
          Some(the_fct.fct, recli)
        }
        else
          None
      }
      else
        None
    }
    else if(negp && fma.predp){
      if (topsig.prdlist.map(x=>x.toInstOp).contains(fma.prd) && !restanyops.map(x=>x.toInstOp).contains(fma.prd) && fma.termlist.forall(is_constrterm) ){
        val psi_prds = get_all_prds_from_fma(psi)
        val psi_syms = psi_prds.map(x=>x.opsym)
        if(psi_syms contains fma.prd.opsym){
          val recli = get_recursive_pos_of_pred(fma,psi)
          Some(fma.prd, recli)
        }
        else
          None
      }
      else
        None
    }
    else
      None
  }

  // Returns the defined symbol and the positions of the recursion parameter.
  def get_defined_sym_of_recursive_axfma(topsig:Signature,genpair:(List[InstOp],List[InstOp])):Option[(Expr,List[Int])] =
    // For an equivalence, the left side is the head and the right side is the body. For an
    // implication, the premise's operations are excluded and the conclusion is split the same way
    // or, if it is not an equivalence, taken whole with false as the body. Any other formula is
    // its own head with a false body.
    if(this.equivp) fma1.get_defined_sym_of_recursive_ax0(fma2,topsig,Nil,genpair)
    else if(this.impp)
      if (fma2.equivp){
        val ops = fma1.ops_of_expr
        fma2.fma1.get_defined_sym_of_recursive_ax0(fma2.fma2,topsig,ops,genpair)
      }
      else{
        val ops = fma1.ops_of_expr
        fma2.get_defined_sym_of_recursive_ax0(GlobalSig.false_op,topsig,ops,genpair)
      }
    else
      get_defined_sym_of_recursive_ax0(GlobalSig.false_op,topsig,Nil,genpair)

}
