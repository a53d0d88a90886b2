/*
 * Recognises axioms that define an order predicate lexically from given well-founded predicates.
 * is_lexical_axiom checks the shape pr(x, y) <-> phi, with x and y distinct variables and the only
 * free ones, then passes phi to is_lexical_fma, which walks the disjunction chain one link per
 * recursive call.
 */
package kiv.spec

import kiv.util._
import kiv.expr._

import Primitive._

object Wellfounded {

   // phi is a chain of disjunctions "x < y or (x = y and ...)" over well-founded predicates
   @scala.annotation.tailrec
   def is_lexical_fma(phi:Expr, x:Xov, y:Xov, wfprds:List[Op]) : Boolean = {
       // Last link of the chain: only its first conjunct must have the form wfprd(t(x), t(y)),
       // where t has x as its sole variable and t(y) is t with x replaced by y.
       if(!phi.disp) {
           val phi1 = phi.split_conjunction.head
           if (phi1.predp && phi1.prd.instopp && wfprds.contains(phi1.prd.rawop)) {
              val tx = phi1.termlist(0)
              val ty = phi1.termlist(1)
              tx.vars == List(x) && ty == tx.subst(List(x),List(y),false,false)
           } else false }
      else {
       val phi1 = phi.fma1.split_conjunction.head
       // Inner links must also use a well-founded predicate instantiated only with type variables,
       // and the right disjunct must be a conjunction.
       if(phi1.predp && phi1.fct.instopp && phi1.fct.asInstanceOf[InstOp].inst._2.forall(t => t.tyovp) && 
          wfprds.contains(phi1.prd.rawop) && phi.fma2.conp) {
           val tx = phi1.termlist(0)
           val ty = phi1.termlist(1)
           // Example: for "x < y or (x = y and rest)", the conjunction must begin with exactly the
           // equation x = y, and rest is checked by the recursive call.
           tx.vars == List(x) && ty == tx.subst(List(x),List(y),false,false) &&
           Exprfuns.mkeq(tx,ty) == phi.fma2.fma1 && 
           is_lexical_fma(phi.fma2.fma2,x,y,wfprds)
           }
        else false}
   }


   def is_lexical_axiom(ax:Expr, pr:NumOp, wfprds:List[Op]) : Boolean = {
      if (ax.equivp && ax.fma1.predp && ax.fma1.fct.instopp) {
         val op = ax.fma1.prd.rawop
         if (pr==op)
         {
             val t1 = ax.fma1.termlist(0)
             val t2 = ax.fma1.termlist(1)
             if(t1.xovp && t2.xovp)
               // Both sides of the equivalence must mention only the two distinct variables from
               // pr(t1, t2).
               t1!=t2 && subsetp_eq(ax.fma2.free,List(t1.asInstanceOf[Xov], t2.asInstanceOf[Xov])) &&
               is_lexical_fma(ax.fma2,t1.asInstanceOf[Xov],t2.asInstanceOf[Xov],wfprds)
            else false
         }
         else false
      }
      else false
   }

}
