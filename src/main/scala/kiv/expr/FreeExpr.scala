package kiv.expr

import scala.language.postfixOps

import scala.collection.mutable.{HashSet, ListBuffer}

trait FreeExpr { this: Expr =>

  /**
   * The postfix distinct applies to the whole concatenation. Example: vars=[x,y] and free=[y,z]
   * give [y,x,z].
   */
  def fre(vars: List[Xov]): List[Xov] = vars.reverse ++ free distinct
  /**
   * An expression computes nothing, and all its free vars are transient.
   */
  def cotr_prog: (HashSet[Xov], ListBuffer[Xov]) = (HashSet[Xov](), this.free_h(ListBuffer[Xov]()))
  def cotr_prog_h: (HashSet[Xov], ListBuffer[Xov]) = (HashSet[Xov](), this.free_h(ListBuffer[Xov]()))
  def trans_prog_h: ListBuffer[Xov] = this.free_h(ListBuffer[Xov]())

  /**
   * Computed once per expression. It lists vars in order of first occurrence.
   */
  lazy val free = this.free_h(ListBuffer[Xov]()).toList.distinct

  /**
   * Appends to vars and returns the same buffer, which may contain duplicates.
   */
  def free_h(vars: ListBuffer[Xov]): ListBuffer[Xov] = this match {
	case v:Xov => vars += v
	case old:OldXov => vars += old.vari
	case primed:Prime => vars += primed.vari
	case dprimed:Dprime => vars += dprimed.vari
	case Ap(fct, termlist) => termlist.foldLeft(fct.free_h(vars))((vs, e) => e.free_h(vs))
    // body.free has no duplicates, so diff removes every bound occurrence.
    case binder:Binder => vars ++= (binder.body.free diff binder.vl)
	case WPFma(p, fma, exceptions) => 
      	val (co1,tr1) = p.cotr_prog_h
	    val free = fma.free
	    val free_excep = FreeVars.exceptions_free_h(exceptions)
        //in DL, vars that are free in fma and also in the sdvars are flexible, and must not be in the tr^_sd(p)
	    val comp = if ((free exists (x => x.flexiblep)) && !(fma.DLexprp)) co1.filter(x => !x.flexiblep) else co1
        // Free vars of fma that p computes are not free in the whole formula, unless comp kept
        // them.
        vars ++= tr1
        vars ++= free.filter(x => !comp.contains(x))
  	    vars ++= free_excep
    case Rgbox0(vl, rely, guar, inv, p, fma, exceptions) => 
	    val free_excep = FreeVars.exceptions_free_h(exceptions)
        // All vars of p and vl count as free, whether or not p writes them.
        vars ++= (p.vars)
        vars ++= (vl)
        fma.free_h(inv.free_h(guar.free_h(rely.free_h(vars)))) ++= free_excep
    case Rgdia0(vl, rely, guar, inv, run, p, fma, exceptions) => 
        val free_excep = FreeVars.exceptions_free_h(exceptions)
        vars ++= (p.vars)
        vars ++= (vl)
         //see corresponding box formula
        fma.free_h(run.free_h(inv.free_h(guar.free_h(rely.free_h(vars))))) ++= free_excep
    case tlfma:UnaryTLFma => tlfma.fma.free_h(vars)
    case tlfma:BinaryTLFma => tlfma.fma2.free_h(tlfma.fma1.free_h(vars))
    case nexpr:Numexpr => nexpr.numexpr.free_h(vars)
	// Every var of the program counts, with no computed/transient split.
	case varnxp:Varprogexpr => vars ++= varnxp.prog.vars
			    vars ++= varnxp.vl
	case _:InstOp => vars
    case Laststep => vars
    case _:LastExc => vars
    case Blocked => vars
    }

  // Get free vars as a native Scala set.
  def freeSet: HashSet[Symbol] = {
    val res = HashSet[Symbol]()
    // Distinct Xovs sharing one xovsym collapse into a single entry.
    res ++= free map (_.xovsym)
  }

}
