package kiv.expr

import kiv.util.{Primitive, Typeerror}

/**
 * Primed, double primed and old variables. x' (Prime) is the value of the flexible variable x
 * after a step, x'' (Dprime) its value after the environment step, and old(x) (OldXov) its value
 * at the start of a procedure.
 */
trait PrimeExpr {
  this: Expr =>

  /**
   * Rebuilds a predicate logic expression with f applied to its variables, primed and old
   * variables (the ones bound inside are left alone).
   */
  def map_plvars(f : Expr => Expr, bound : List[Xov], where : String) : Expr = this match {
    case x : Xov => if (Primitive.contains_eq(bound, x)) x else f(x)
    case _ : InstOp => this
    case Prime(_) | Dprime(_) | OldXov(_) => f(this)
    case Ap(fct, args) =>
      val rfct = fct.map_plvars(f, bound, where)
      val rargs = Primitive.smapcar((e : Expr) => e.map_plvars(f, bound, where), args)
      if ((rfct eq fct) && (rargs eq args)) this else Ap(rfct, rargs)
    case b : Binder =>
      val rbody = b.body.map_plvars(f, b.vl ::: bound, where)
      if (rbody eq b.body) this else b.Binder(b.vl, rbody)
    case Numexpr(e) =>
      val re = e.map_plvars(f, bound, where)
      if (re eq e) this else Numexpr(re)
    case _ => throw Typeerror(List(where + " called with " + simpleClassName))
  }

  /** the expression with every flexible variable x replaced by x' */
  def prime_plfma : Expr =
    map_plvars({ case x : Xov if x.flexiblep => Prime(x) case e => e }, Nil, "prime_plfma")

  /** the expression with every flexible variable x replaced by x'' */
  def dprime_plfma : Expr =
    map_plvars({ case x : Xov if x.flexiblep => Dprime(x) case e => e }, Nil, "dprime_plfma")

  /** the predicate logic expression with the variables in vars replaced by f */
  def map_plfma(vars : List[Xov], f : Xov => Expr) : Expr =
    map_plvars({ case x : Xov if Primitive.contains_eq(vars, x) => f(x) case e => e }, Nil, "map_plfma")

  /** the procedures called in the programs of this formula */
  def get_procs_of_fma : List[kiv.prog.Proc] =
    Primitive.distinct_eq(subexprs.flatMap {
      case wp : WPFma => wp.prog.get_procnames
      case rg : RGFma => rg.prog.get_procnames
      case vp : Varprogexpr => vp.prog.get_procnames
      case _ => Nil
    })

  /** the expression with old(x) replaced by the term at the position of x in vars */
  def replold(vars : List[Xov], newterms : List[Expr]) : Expr =
    map_plvars({
      case OldXov(x) =>
        val i = Primitive.indexOf_eq(vars, x)
        if (i < 0) OldXov(x) else newterms(i)
      case e => e
    }, Nil, "replold")

  /** the subexpressions of this expression, programs left out */
  def subexprs : List[Expr] = this :: (this match {
    case Ap(fct, args) => fct.subexprs ::: args.flatMap(_.subexprs)
    case b : Binder => b.body.subexprs
    case wp : WPFma => wp.fma.subexprs ::: wp.exceptions.flatMap(_.fma.subexprs)
    case rg : RGFma => (rg.rely :: rg.guar :: rg.inv :: rg.fma :: rg.optrun.toList).flatMap(_.subexprs) :::
                         rg.exceptions.flatMap(_.fma.subexprs)
    case u : UnaryTLFma => u.fma.subexprs
    case b : BinaryTLFma => b.fma1.subexprs ::: b.fma2.subexprs
    case Numexpr(e) => e.subexprs
    case _ => Nil
  })

  /** the variables x for which x' occurs */
  def primedvars : List[Xov] = Primitive.distinct_eq(subexprs.collect { case Prime(x) => x })

  /** the variables x for which x'' occurs */
  def dprimedvars : List[Xov] = Primitive.distinct_eq(subexprs.collect { case Dprime(x) => x })

  /** the variables x for which old(x) occurs */
  def oldvars : List[Xov] = Primitive.distinct_eq(subexprs.collect { case OldXov(x) => x })

  /** the free variables that occur unprimed */
  def unprimedvars : List[Xov] = {
    val plain = subexprs.collect { case x : Xov => x }
    free.filter(x => Primitive.contains_eq(plain, x))
  }
}
