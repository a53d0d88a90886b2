package kiv.expr

import kiv.prog.Prog

/**
 * Substitution of terms for variables and renaming of variables, on lists of expressions and as
 * programs of assignments.
 */
object SubstRepl {

  /** renames the variables vars to newvars in every expression */
  def replace_exprs(es : List[Expr], vars : List[Xov], newvars : List[Xov], trp : Boolean) : List[Expr] =
    if (vars.isEmpty) es else es.map(_.replace(vars, newvars, trp))

  /** the parallel assignment vars := terms, None for no variables */
  def parsubst_to_parasg(vars : List[Xov], terms : List[Expr]) : Option[Prog] =
    Inst.parinst_to_parasg(vars.zip(terms))

  /**
   * Rebuilds the quantifier binder over the (renamed) variables vl and the instantiated body fma.
   */
  def move_out_asgs(vl : List[Xov], fma : Expr, binder : Quantifier) : Expr = binder.Quantifier(vl, fma)
}

/**
 * Substitution and renaming in an expression, by instantiation (see InstExpr): bound variables
 * that would capture a variable of a substituted term are renamed.
 */
trait SubstReplExpr {
  this: Expr =>

  /** substitutes the terms tl for the variables vl */
  def subst(vl : List[Xov], tl : List[Expr], trp : Boolean, substeqp : Boolean) : Expr =
    if (vl.isEmpty) this else inst(vl.zip(tl).toMap, Map(), trp, substeqp)

  /** like subst, but identity pairs are dropped, and nothing to do returns this */
  def subst_expr_reduce(vl : List[Xov], tl : List[Expr], trp : Boolean, substeqp : Boolean) : Expr =
    inst_expr_reduce(vl.zip(tl).toMap, Map(), trp, substeqp)

  /** renames the variables vl to the variables nvl */
  def replace(vl : List[Xov], nvl : List[Xov], trp : Boolean) : Expr = subst(vl, nvl, trp, false)

  def repl(vl : List[Xov], nvl : List[Xov], trp : Boolean) : Expr = replace(vl, nvl, trp)

  def repl_test(vl : List[Xov], nvl : List[Xov], trp : Boolean) : Expr = replace(vl, nvl, trp)

  /**
   * Renames oldxovs to newxovs where they occur; the pairs of variables that are not in this
   * expression are dropped first.
   */
  def repl_adjust(oldxovs : List[Xov], newxovs : List[Xov], trp : Boolean) : Expr = {
    val myvars = vars
    val pairs = oldxovs.zip(newxovs).filter(p => (p._1 ne p._2) && myvars.exists(_ eq p._1))
    if (pairs.isEmpty) this else replace(pairs.map(_._1), pairs.map(_._2), trp)
  }
}

/**
 * Renaming of a variable: the variable at the same position in newvars, or the variable itself.
 */
trait SubstReplXov {
  this: Xov =>

  def repl_xov(vars : List[Xov], newvars : List[Xov]) : Xov = {
    val i = vars.indexWhere(_ eq this)
    if (i < 0) this else newvars(i)
  }
}

/**
 * Substitution and renaming in a program, by instantiation of programs (see InstProg).
 */
trait SubstReplProg {
  this: Prog =>

  def subst(vl : List[Xov], tl : List[Expr], trp : Boolean, substeqp : Boolean) : Prog =
    if (vl.isEmpty) this else tlinst(Nil, vl.zip(tl).toMap, Map(), false)

  def replace(vl : List[Xov], nvl : List[Xov], trp : Boolean) : Prog = subst(vl, nvl, trp, false)

  def repl(vl : List[Xov], nvl : List[Xov], trp : Boolean) : Prog = replace(vl, nvl, trp)

  def repl_adjust(oldxovs : List[Xov], newxovs : List[Xov], trp : Boolean) : Prog = {
    val myvars = vars
    val pairs = oldxovs.zip(newxovs).filter(p => (p._1 ne p._2) && myvars.exists(_ eq p._1))
    if (pairs.isEmpty) this else replace(pairs.map(_._1), pairs.map(_._2), trp)
  }
}

/**
 * Substitution and renaming in the formula of an exception specification.
 */
trait SubstReplExceptionSpecification {
  this: ExceptionSpecification =>

  def subst(vl : List[Xov], tl : List[Expr], trp : Boolean, substeqp : Boolean) : ExceptionSpecification =
    if (vl.isEmpty) this else inst_exc(vl.zip(tl).toMap, Map(), trp, substeqp)

  def replace(vl : List[Xov], nvl : List[Xov], trp : Boolean) : ExceptionSpecification = subst(vl, nvl, trp, false)

  def repl_exc(vl : List[Xov], nvl : List[Xov], trp : Boolean) : ExceptionSpecification = replace(vl, nvl, trp)

  def subst_exc(vl : List[Xov], tl : List[Expr], trp : Boolean, substeqp : Boolean) : ExceptionSpecification = subst(vl, tl, trp, substeqp)
}
