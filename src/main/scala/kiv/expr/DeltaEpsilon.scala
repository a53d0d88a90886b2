/*
 * Builds wrapper formulas from an expression's deltaEpsilon pair, which is a delta formula plus a
 * list of (op, epsilon) conditions. The pair becomes a lambda over a fresh boolean variable,
 * either as an if-then-else chain or as a disjunction. Each (op, eps) entry becomes a step formula
 * in opepstoProg, wrapped in DNF or CNF markers when usednf asks for it. The argument-list helpers
 * walk the arguments left to right, so that each argument's epsilons are guarded by the deltas of
 * the arguments before it.
 */
package kiv.expr

import kiv.signature.GlobalSig.{bool_var, false_op, tl_cnf_op, tl_dnf_op, true_op}
import kiv.signature.DefNewSig.new_xov_list
import kiv.tl.TLFct.Primedeqs
import kiv.util.Primitive.detunion
import kiv.util.GlobalOptions.tlwithdefinedness
import kiv.expr.FormulaFct.{mk_t_f_con, mk_t_f_disjunction}
import kiv.expr.Exprfuns.mkite
import kiv.expr.FormulaPattern.{Con, Neg}

object DeltaEpsilon {

  /**
   * Only specs whose op equals opToReplace get newExpr; every other op spec and the default spec
   * become false_op.
   */
  def replaceOneOpException(exceptions : List[ExceptionSpecification], newExpr : Expr, opToReplace : Op) : List[ExceptionSpecification] = {
    exceptions.map((oldExceptionSpec) =>
      {
        oldExceptionSpec match {
          case OpExceptionSpecification(op, oldExpr) =>
            if(op == opToReplace)
              OpExceptionSpecification(op, newExpr)
            else 
              OpExceptionSpecification(op, false_op)
          case DefaultExceptionSpecification(oldExpr) => 
            DefaultExceptionSpecification(false_op)
        }
      }
      )
  }

  /**
   * This is the mirror of replaceOneOpException: only the default spec keeps a condition, and
   * every op spec is set to false.
   */
  def replaceDefaultException(exceptions : List[ExceptionSpecification], newExpr : Expr) : List[ExceptionSpecification] = {
    exceptions.map((oldExceptionSpec) =>
      {
        oldExceptionSpec match {
          case OpExceptionSpecification(op, oldExpr) =>
            OpExceptionSpecification(op, false_op)
          case DefaultExceptionSpecification(oldExpr) => 
            DefaultExceptionSpecification(newExpr)
        }
      }
      )
  }

  def deltaEpsilonWrap(testdefined : Expr, vl : List[Xov], dis : Boolean, usednf : Option[Boolean]) : Expr = {
    // With definedness turned off, the wrapper is the identity lambda on a boolean, so callers can
    // still apply it without checking first.
    if(!tlwithdefinedness) 
      Lambda(List(bool_var), bool_var)
    else if(dis)
      deltaEpsilonWrapDis(testdefined, vl, usednf)
    else
      deltaEpsilonWrapIte(testdefined, vl, usednf)
  }

  def deltaEpsilonWrapIte(phi : Expr, vl : List[Xov], usednf : Option[Boolean]) : Expr = {
    val opepslist = phi.deltaEpsilon._2
    // The bound variable is made fresh against phi's variables, so it cannot capture any of them.
    val onebvar = new_xov_list(List(bool_var), List(), phi.vars, true)
    (Lambda(onebvar, deltaEpsilonWrapAuxIte(vl,opepslist,onebvar.head,usednf)))
  }

  /**
   * Folds the list into nested ite terms: for [(a,e1),(b,e2)] the result is ite(e1, step_a,
   * ite(e2, step_b, phi)). Here phi is the bound boolean, used when no epsilon holds. Steps get
   * true_op as their eps because the ite already tests it.
   */
  def deltaEpsilonWrapAuxIte(vl : List[Xov], opepslist : List[(Op, Expr)], phi : Expr, usednf : Option[Boolean]) : Expr = {
    opepslist match {
      case List() => phi
      case (op,eps)::rest => mkite(eps, opepstoProg(vl,op,true_op,usednf),
				   deltaEpsilonWrapAuxIte(vl, rest, phi, usednf))
    }
  }
 
  def deltaEpsilonWrapDis(phi : Expr, vl : List[Xov], usednf : Option[Boolean]) : Expr = {
    val (delta, opepslist) = phi.deltaEpsilon
    val onebvar = new_xov_list(List(bool_var), List(), phi.vars, true)
    // Some(true) puts delta in the first DNF slot and Some(false) puts it in the first CNF slot,
    // filling the remaining slots with true or false respectively.
    val dnfdelta = usednf match {
      case None => delta
      case Some(true) => Ap(tl_dnf_op, List(delta, true_op, Wnx(true_op)))
      case Some(false) => Ap(tl_cnf_op, List(delta, false_op, Wnx(false_op)))
    }
    Lambda(onebvar, mk_t_f_disjunction(mk_t_f_con(dnfdelta,onebvar.head)::opepslist.map(opepsexpr => opepstoProg(vl, opepsexpr._1, opepsexpr._2, usednf))))
  }

  def opepstoProg(vl : List[Xov], op : Op, eps : Expr, usednf : Option[Boolean]) : Expr = {
    usednf match {
      case Some(true) => 
	// dnf is (delta & eps & []!false) | ((!Blocked) & <> (Last & {op}))
	Ap(tl_dnf_op, List(mk_t_f_con(eps, Primedeqs(vl)), Neg(Blocked), Snx(Con(Laststep, LastExc(Some(op))))))
      // The CNF form puts the three parts into separate cnf markers, each with one real slot and
      // false in the other two.
      case Some(false) => 
	Con(Ap(tl_cnf_op, List(mk_t_f_con(eps, Primedeqs(vl)), false_op, Wnx(false_op))),
	    Con(Ap(tl_cnf_op, List(false_op, Neg(Blocked), Wnx(false_op))),
		Ap(tl_cnf_op, List(false_op, false_op, Snx(Con(Laststep, LastExc(Some(op))))))))
      case None => 
	// no dnf is (delta&eps&[]!false & (!Blocked) & <> (Last & {op}))
	Con(mk_t_f_con(eps, Primedeqs(vl)),
	                   Con(Neg(Blocked),
			       Snx(Con(Laststep, LastExc(Some(op))))))
    }
  }

  def deltaEpsilonArglist(previousDeltas : Expr, restList : List[Expr]) : (Expr, List[(Op,Expr)]) = 
    // With start true and arguments [a, b], a's epsilons are conjoined with true and b's with true
    // & delta_a, and the returned delta is true & delta_a & delta_b.
    restList match {
      case List() => (previousDeltas, List())
      case (head::tail) => 
	val (delHead, epsHead) = head.deltaEpsilon
	val lazyEpsilonHead = for((op,ex) <- epsHead) yield (op, mk_t_f_con(previousDeltas, ex))
	val (fullDelta, furtherEpsilon) = deltaEpsilonArglist(mk_t_f_con(previousDeltas, delHead), tail)
	(fullDelta, detunion(lazyEpsilonHead, furtherEpsilon))
    }

  // Uses the same threading as deltaEpsilonArglist, but returns the pair in the opposite order and
  // starts from true_op by default.
  def epsilonAlldeltaArglist(restList : List[Expr], previousDelta : Expr = true_op) : (List[(Op,Expr)],Expr) = 
    restList match {
      case List() => (List(), previousDelta)
      case (head::tail) => 
	val (delHead, epsHead) = head.deltaEpsilon
	val lazyEpsilonHead = for((op,ex) <- epsHead) yield (op, mk_t_f_con(previousDelta,ex))
	val (furtherEpsilon, fullDelta) = epsilonAlldeltaArglist(tail, mk_t_f_con(previousDelta,delHead))
	(detunion(lazyEpsilonHead, furtherEpsilon), fullDelta)
    }
  
}
