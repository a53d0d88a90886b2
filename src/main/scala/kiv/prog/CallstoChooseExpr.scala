/*
 * Walks an expression tree and applies calls_to_choose to the programs, subformulas and exception
 * specifications inside it. Binder, formula and temporal nodes are rebuilt through their own
 * constructor methods. Leaves such as Xov, InstOp, Numexpr, Prime, Laststep and Blocked are
 * returned as they are. An OldXov aborts the walk.
 */
package kiv.prog

import kiv.expr._
import kiv.util.{Brancherror, Primitive}

trait CallstoChooseExpr { this: Expr =>
    def calls_to_choose (ps: List[(Proc,Xov)]) : Expr =
      this match{
      case _:InstOp | _:Xov => 
        this 
      case a:Ap =>
        val sapxpr=apexprs
        val srepllist1=Primitive.smapcar(((_:Expr).calls_to_choose(ps)), sapxpr)
        // If the mapped list is the same object as apexprs, the application is kept; otherwise it
        // is rebuilt with the head as function and the tail as arguments.
        if(sapxpr eq srepllist1) this else Ap(srepllist1.head,srepllist1.tail)
      case b:Binder =>
        val sbody=b.body.calls_to_choose(ps)
        // Binders, WPFma, RGFma and the temporal operators have no identity check here, unlike Ap
        // and Varprogexpr.
        b.Binder(b.vl, sbody)
      case f:WPFma =>
        val rprog=f.prog.calls_to_choose(ps)
        val rfma=f.fma.calls_to_choose(ps)
        val rex=Primitive.smapcar(((_:ExceptionSpecification).calls_to_choose(ps)),f.exceptions)
        f.WPFma(rprog,rfma,rex)
      case f:RGFma =>
        val rrel=f.rely.calls_to_choose(ps)
        val rgua=f.guar.calls_to_choose(ps)
        val rinv=f.inv.calls_to_choose(ps)
        val roptrun=f.optrun.map(((x:Expr) => x.calls_to_choose(ps)))
        val rprog=f.prog.calls_to_choose(ps)
        val rfma=f.fma.calls_to_choose(ps)
        val rex=Primitive.smapcar(((_:ExceptionSpecification).calls_to_choose(ps)),f.exceptions)
        // Each part of the rely-guarantee formula recurses, including the optional run; vl is
        // passed on unchanged.
        f.RGFma(vl, rrel,rgua,rinv,roptrun, rprog,rfma,rex)
      case Laststep |_:LastExc => this
      case _:Prime|_:Dprime => this
      case f:UnaryTLFma =>
        val rfma=f.fma.calls_to_choose(ps)
        f.UnaryTLFma(rfma)
      case f:BinaryTLFma =>
        val rfma1=f.fma1.calls_to_choose(ps)
        val rfma2=f.fma2.calls_to_choose(ps)
        f.BinaryTLFma(rfma1,rfma2)
      case _:Numexpr => this
      case Blocked => this
      case Varprogexpr(vl,prog) =>
        val rprog=prog.calls_to_choose(ps)
        if(prog eq rprog) this else Varprogexpr(vl,rprog)
      case _:OldXov => 
        // Reaching an OldXov aborts the whole rewrite with Brancherror.
        throw new Brancherror}


}
