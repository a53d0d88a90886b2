/*
 * Accepts a predicate as well-founded if it is a less predicate of a basic or generated data spec,
 * or if an axiom with empty antecedent and one succedent formula defines it lexically.
 */
package kiv.spec

import kiv.expr._

import kiv.proof.Seq

trait WellfoundedNumOp { this: NumOp =>
    def is_order_prd(aspec:Spec) = (aspec.basicdataspecp || aspec.gendataspecp) &&
                                   aspec.lessprdlist.contains(this)
    def is_lexical_prd[A](aspec:A,wfprds:List[Op],axioms: List[Seq])
              = axioms.exists(ax => ax.ant.isEmpty && ax.suc.length == 1 &&
                                    Wellfounded.is_lexical_axiom(ax.suc.head,this,wfprds))
    def is_wellfounded_prd(wfprds:List[Op],aspec:Spec,axioms: List[Seq]) =
           is_order_prd(aspec) || is_lexical_prd(aspec,wfprds,axioms)
}
