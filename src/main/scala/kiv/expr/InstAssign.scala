/*
 * Substitutes into single assignments. tlinst_assignterm changes only the right-hand side. tlinst
 * also substitutes the assigned variable; when that variable becomes an access form, it shifts the
 * assignment back onto the underlying variable and returns any fresh variables the caller must
 * bind.
 */
package kiv.expr

import kiv.util.Typeerror
import kiv.prog.{Rasg, Casg, Asg, Assign}
import kiv.signature.DefNewSig
import kiv.util.Basicfuns.orl
import kiv.printer.Prettyprint._

// Zuweisung. tlinst_assignterm - substituiert parallel einen Term in einer Zuweisung.
// tlinst - substituiert Variable und Term in einer Zuweisung
trait InstAssign { this: Assign =>
  def tlinst_assignterm(vs: List[Xov], subst: Map[Xov, Expr], tysubst:Map[TyOv, Type], selp: Boolean): Assign =
    this match {
      case Asg(vari, term) => { val strm = term.tlinst(vs, subst, tysubst, selp)
        if(term eq strm) this else Asg(vari, strm) }
      case _ : Rasg => this
      // Casg terms are converted with toExpr and substituted in trace mode without equality.
      case Casg(vari, term) => { val strm = term.toExpr.inst_expr(subst, tysubst, true, false)
        if(term eq strm) this else Casg(vari, strm) }
    }

  /* returns the new assignment and the additional to-be-bound variables, coming from the termsubstitution for flexible variables */
  def tlinst(vs: List[Xov], subst: Map[Xov, Expr], tysubst:Map[TyOv, Type], parasgvs:List[Xov], selp: Boolean): (Assign, List[Xov]) =
  {
    val (lhs,rhs) = (this.vari, if(this.rasgp) None else Some(this.term)) 
    val (slhs,srhs) = (lhs.inst_xov(subst, tysubst), if(this.rasgp) None else Some(this.term.tlinst(vs, subst, tysubst, selp)))
    if (!selp && !slhs.xovp) throw Typeerror(List(lformat("tlinst-assign (sel?=F) substitutes left hand side of assignment to non-var ~A", slhs)))
    if ((lhs eq slhs) && rhs == srhs) (this, Nil)
    else {
      if (slhs.xovp) {
        val assign = if (srhs.isEmpty) Rasg(slhs.asInstanceOf[Xov]) else Asg(slhs.asInstanceOf[Xov], srhs.get)
        (assign, Nil)
      } else {
        // A random assignment to an access form gets a fresh variable, avoiding lhs and parasgvs,
        // as its value. That variable is returned in newvs so that the Parasg1 case binds it with
        // Choose.
        val newrhs :PExpr= if(srhs.isDefined) srhs.get else
          DefNewSig.new_xov_list (List(lhs), lhs::parasgvs, lhs::parasgvs, true).head
        val (varx,termx) =
          // shift_var_term_pexpr turns an access form assigned a value into a variable assigned a
          // term; None is reported as a type error, and the resulting variable must be flexible.
          orl (slhs.shift_var_term_pexpr(newrhs),
          throw Typeerror (List(lformat ("substituted left hand side ~A for variable ~A is not an access form in tlinst-parasg1", slhs,lhs))))
        if (!varx.flexiblep) throw Typeerror(List(lformat("access form ~A assigns to static variable in tlinst-parasg1", slhs)))
        val newvs = if (srhs.isEmpty) List(newrhs.asInstanceOf[Xov]) else Nil
      (Asg(varx,termx),newvs)
      }
    }
  }
}
