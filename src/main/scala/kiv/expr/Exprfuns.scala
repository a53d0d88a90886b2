/*
 * Classification predicates and accessors for expressions are mixed into Expr through a self-typed
 * trait, and a companion object builds equations, negations, conjunctions and similar formulas and
 * counts the leading assignments of program formulas. Most predicates recurse in the same way:
 * they accept variables and constants as leaves and descend through applications, quantifiers,
 * lambdas and numeric expressions. term1 and term2 give equations, equivalences, negated boolean
 * variables and boolean variables one left/right view. count_leading_asgs walks through
 * connectives and quantifiers down to diamond or box formulas. There it asks count_asgs_in_stm how
 * many assignments lead the program and whether counting may go on into the body.
 */
package kiv.expr

import kiv.expr.ExprConstrs.{AnyAp, mkap}
import kiv.printer.Prettyprint.lformat
import kiv.signature.GlobalSig._
import kiv.util.Primitive._
import kiv.util.{ScalaExtensions, Typeerror}
import kiv.prog.{Asg, Prog}
import kiv.prog.PrecSame
import FormulaPattern._

/**
 * The self-type lets every member use Expr accessors such as app, fct, termlist and fma directly.
 */
trait ExprfunsExpr {
  self: Expr =>

  def negp = app && not_op == fct

  def conp = app && and_op == fct

  def disp = app && or_op == fct

  def impp = app && imp_op == fct

  def equivp = app && equiv_op == fct

  def itep = app && fct.iteopp

  def modfunp = app && fct.modfunopp

  /**
   * Accepts exactly the shapes that term1 and term2 can split: an equation or equivalence, ¬x with
   * x a variable, or a variable of type bool.
   */
  lazy val eqp = (app &&
    (fct.eqopp || negp && fma.xovp)) || (xovp && (typ eq bool_type))

  /**
   * PExpr counterpart of term1. For ¬x it returns x, and for a bool variable it returns the
   * variable itself; any other shape throws a Typeerror.
   */
  def pterm1: PExpr =
    if (app)
      if (fct.eqopp) termlist.head
      else if (fct == equiv_op) termlist.head
      else if (negp)
        if (termlist.head.xovp) termlist.head
        else throw Typeerror(List("typeerror in term1")) else throw Typeerror(List("typeerror in term1"))
    else if (!xovp) throw Typeerror(List("typeerror in term1")) else this

  def pterm2: PExpr =
    if (app)
      if (fct.eqopp) termlist(1)
      else if (fct == equiv_op) termlist(1)
      else if (negp)
        // ¬x is read as x <-> false, and a lone bool variable x further down as x <-> true.
        if (termlist.head.xovp) false_op
        else throw Typeerror(List("typeerror in pterm2")) else throw Typeerror(List("typeerror in term2"))
    else if (!xovp) throw Typeerror(List("typeerror in term2")) else true_op

  /**
   * Stricter than eqp: an equation or equivalence also needs every argument to satisfy exttermp.
   */
  lazy val eqtermp = (app &&
    (((fct.eqopp || equiv_op == fct) && termlist.forall(_.exttermp)) || negp && fma.xovp)) ||
      (xovp && (typ eq bool_type))

  /**
   * Holds for a formula that applies a non-predefined operator or non-operator function to
   * ext-terms, for any constant other than true or false, or for a numeric expression that is
   * itself a predterm.
   */
  lazy val predtermp: Boolean = fmap && ((app && (!fct.opp || !is_predef_op(fct.rawop)) &&
    fct.exttermp && termlist.forall(_.exttermp))
    || (instopp && !truep && !falsep)
    || (numexprp && numexpr.predtermp))

  /**
   * Unlike termp, this also admits primed and double-primed expressions.
   */
  def exttermp: Boolean =
    instopp || xovp ||
      ((primep || dprimep) || (app && apexprs.forall(_.exttermp))
      || (lambdap && lambdaexpr.exttermp)
      || (numexprp && numexpr.exttermp))

  lazy val predp: Boolean =
    if (!fmap) false
    else this match {
      // Only the function part is checked here, and it must satisfy termp.
      case Ap(fct, _) => (!fct.opp || !is_predef_op(fct.rawop)) && fct.termp
      case InstOp(_, _) => !truep && !falsep
      case Numexpr(n) => n.predp
      case _ => false
    }

  /**
   * Predicate-logic formula: the term cases are extended with quantifiers whose body is again
   * plfmap, and primes are allowed.
   */
  lazy val plfmap: Boolean =
    instopp || xovp ||
      (primep || dprimep || (app && apexprs.forall(_.plfmap))
      || ((allp || exp) && fma.plfmap)
      || (lambdap && lambdaexpr.plfmap)
      || (numexprp && numexpr.plfmap))

  lazy val unprimedplfmap: Boolean =
    instopp || xovp ||
      ((app && apexprs.forall(_.unprimedplfmap))
      || ((allp || exp) && fma.unprimedplfmap)
      || (lambdap && lambdaexpr.unprimedplfmap)
      || (numexprp && numexpr.unprimedplfmap))

  /**
   * Same as unprimedplfmap, but it also admits weakest-precondition formulas whose program is DLp
   * and whose body qualifies.
   */
  def unprimeddlfmap: Boolean =
  instopp || xovp ||
      ((app && apexprs.forall(_.unprimeddlfmap))
      || ((allp || exp) && fma.unprimeddlfmap)
      || (lambdap && lambdaexpr.unprimeddlfmap)
      || (numexprp && numexpr.unprimeddlfmap)
      || (WPFmap && prog.DLp && fma.unprimeddlfmap))

  def totalplfmap: Boolean =
    // Numbers, strings, total constants and variables end the recursion with true. Any other
    // constant fails, because none of the later cases matches a constant.
    if (numintp || numstringp) true
    else if (totalopp) true
    else if (xovp) true
    else
      ((app && apexprs.forall(_.totalplfmap))
      || ((allp || exp) && fma.totalplfmap)
      || (lambdap && lambdaexpr.totalplfmap)
      || (numexprp && numexpr.totalplfmap))

  /**
   * Like unprimedplfmap, but it also accepts old variables.
   */
  def assertionp: Boolean =
    instopp || xovp ||
      ((app && apexprs.forall(_.assertionp))
        || ((allp || exp) && fma.assertionp)
        || (lambdap && lambdaexpr.assertionp)
        || (numexprp && numexpr.assertionp)
        || oldxovp)

  def equp = (eqp || equivp) && plfmap

  /**
   * Only static variables count as leaves, and a binder must not bind any flexible variable.
   */
  lazy val rigidplfmap: Boolean =
    instopp || statxovp ||
      (app && apexprs.forall(_.rigidplfmap)
      || ((allp || exp) && !vl.exists(_.flexiblep) && fma.rigidplfmap)
      || (lambdap && !vl.exists(_.flexiblep) && lambdaexpr.rigidplfmap)
      || (numexprp && numexpr.rigidplfmap))

  def rigidfmap: Boolean =
    instopp || statxovp ||
      (app && apexprs.forall(_.rigidfmap)
      || ((allp || exp) && !vl.exists(_.flexiblep) && fma.rigidfmap)
      || (lambdap && !vl.exists(_.flexiblep) && lambdaexpr.rigidfmap)
      || (WPFmap && prog.DLp && fma.rigidfmap)
      || (numexprp && numexpr.rigidfmap))

  /** (aptermp this): only instops, vars and function applications. */
  def aptermp: Boolean = instopp || xovp ||
    ((numexprp && numexpr.xovp) || (app && apexprs.forall(_.aptermp)))

  /**
   * Lambdas and primed expressions are accepted without looking inside them, while the boolean
   * constants in bool_ops are rejected.
   */
  def ok_to_forwardp: Boolean =
    xovp ||
      (instopp && !bool_ops.contains(this)) ||
      negp && fma.ok_to_forwardp ||
      (app && apexprs.forall(_.ok_to_forwardp)) ||
      lambdap || (primep || dprimep)

  /** optermp: non-predefined or modfun ops and their applications to apterms. */
  def optermp: Boolean =
    // A non-predefined or modfun operator, or an application of such a term to apterms, provided
    // the function is not itself a modfun application.
    opp && (modfunopp || !is_predef_op(rawop)) ||
        (app && !fct.modfunp && fct.optermp && termlist.forall(_.aptermp))

  def oppredp: Boolean =
    (typ eq bool_type) &&
      ((opp && !is_predef_op(rawop)) ||
          (app && (if (fct.eqopp) termlist.forall(_.aptermp) else optermp)))

  def oplitp: Boolean = if (negp) fma.oppredp else oppredp

  def termp: Boolean = instopp || xovp || fcttermp ||
    ((lambdap && lambdaexpr.termp) || (numexprp && numexpr.termp))

  def fcttermp = app && fct.termp &&
    termlist.forall(_.termp)

  def atfmap = eqp || predp || truep || falsep

  def constp = totalopp && typ.polysortp

  /** swap left and right hand side of equality formulas. strictly, only valid for normal exprs.
    * x <-> true is converted to true <-> x instead of forcing x = true.
    */
  def rotatedEq: Expr = {
    if (app) {
      if (fct.eqopp || equiv_op == fct)
        // Needs at least two arguments. For example, a = b becomes b = a.
        Ap(fct, termlist.tail.head :: termlist.head :: Nil)
      else if (negp)
        // ¬x becomes false <-> x, the rotated form of the x <-> false reading used by term2.
        if (fma.xovp) Ap(equiv_op, false_op :: fma :: Nil)
        else throw Typeerror(List("typeerror in rotatedEq"))
      else throw Typeerror(List("typeerror in rotatedEq"))
    }
    else if (xovp) Ap(equiv_op, true_op :: this :: Nil)
    else throw Typeerror(List("typeerror in roratedEq"))
  }

  /**
   * Lazy, so each expression computes and checks its left side only once.
   */
  lazy val term1: Expr =
    if (app) {
      if (fct.eqopp) termlist.head
      else if (equiv_op == fct) termlist.head
      else if (negp)
        if (fma.xovp) fma
        else throw Typeerror(List("typeerror in term1")) else throw Typeerror(List("typeerror in term1"))
    }
    else if (!xovp) throw Typeerror(List("typeerror in term1")) else this

  lazy val term2: Expr =
    if (app) {
      if (fct.eqopp) termlist(1)
      else if (equiv_op == fct) termlist(1)
      else if (negp)
        // Example: for ¬x, term1 is x and term2 is false_op, and for a bool variable x, term2 is
        // true_op.
        if (fma.xovp) false_op
        else throw Typeerror(List("typeerror in term2")) else throw Typeerror(List("typeerror in term2"))
    }
    else if (!xovp) throw Typeerror(List("typeerror in term2")) else true_op

  def bxpp = (typ eq bool_type) && termp

  /**
   * Uses structural equality and descends only through the arguments of applications, not through
   * binders or the function part.
   */
  def subtermp(big_term: Expr): Boolean = this == big_term ||
    big_term.app && big_term.termlist.exists(subtermp(_))

  def subterms: List[Expr] =
    // Pre-order list in which variables contribute nothing. Example: f(x, c) gives f(x, c)
    // followed by the subterms of c.
    if (xovp) Nil
    else this :: (if (app) termlist.flatMap(_.subterms) else Nil)

  //in case the expression is a constant, you don't get the constant back
  def apsubterms: List[Expr] =
    // Collects only applications, in pre-order, descending through apexprs.
    if (!app) Nil
    else this :: apexprs.flatMap(_.apsubterms)

  def constrtermp(constrs: List[Op]): Boolean =
    this match {
      case Xov(_, _, _) => true
      // The numeral zero, the empty string and any char literal always count as constructor terms.
      // Other constants must appear in constrs.
      case InstOp(n: Numint, _) => n.numint == 0
      case InstOp(Numstring("", `string_type`), _) => true
      case InstOp(Numstring(_, `char_type`), _) => true
      case InstOp(_, _) => constrs.contains(rawop)
      case Ap(InstOp(op1, _), argl) => constrs.contains(op1) && argl.forall(_.constrtermp(constrs))
      case _ => false
    }

  /** if the current expression is of the form t = e with t a constructor term and e not a constructor term, returns (t,e). */
  def constr_rewrite(constrs: List[Op]): Option[(Expr, Expr)] =
    // Both sides must have the same set of free variables. Example: cons(x, y) = g(x, y) yields
    // Some((cons(x, y), g(x, y))) when g is not in constrs.
    if (eqp && term1.constrtermp(constrs) && ! term2.constrtermp(constrs) && set_equal_eq(term2.free, term1.free))
      Some((term1, term2))
    else None

  /** whether the expression contains no programs (rely-guarantee formulas and old variables count as programs) */
  def noprogp: Boolean = this match {
    case Xov(_, _, _) => true
    case InstOp(_, _) => true
    case Ap(fct, argl) =>
      fct.noprogp && argl.forall(_.noprogp)
    case Binder(_,body) => body.noprogp
    case WPFma(_,_,_) => false
    case Star(_) => false
    case Varprogexpr(_,_) => false
    case Pall(_) => false
    case _: Pex => false
    // Unary temporal operators are transparent, so only their operand decides.
    case unary: UnaryTLFma => unary.fma.noprogp
    case Prime(_) => true
    case Dprime(_) => true
    case Laststep => true
    case LastExc(_) => true
    case Blocked => true
    case BinaryTLFma(fma1, fma2) => fma1.noprogp && fma2.noprogp
    case RGFma(_,_,_,_,_,_,_,_) => false
    case OldXov(_) => false
    // Numeric expressions are not expected here and raise a Typeerror.
    case Numexpr(_) => throw Typeerror(List("Numexpr not alllowed in nocalls"))
  }
}

object Exprfuns {

  def mkeq(obj: Expr, obj2: Expr): Expr =
    // Sorts are compared by reference. Boolean sides produce an equivalence, and all others
    // produce the equality operator of their sort.
    if (obj.typ ne obj2.typ) throw Typeerror(List(lformat("Sorts ~A of ~A and ~A of ~A are not equal in equality",
                                                          obj.typ, obj, obj2.typ, obj2),
                                                  "type error in mkeq"))
    else if (obj.typ eq bool_type) Ap(equiv_op, List(obj, obj2))
    else Ap(eq_op(obj.typ), List(obj, obj2))

  def mkneg(obj: Expr): Expr =
    if (obj.typ ne bool_type) throw Typeerror(List(lformat("Type ~A of expression ~A is not bool.",
                                                           obj.typ, obj),
                                                   "type error in mkneg"))
    else Ap(not_op, List(obj))

  def mkanyneg(obj: PExpr): PExpr =
    if (obj.typ ne bool_type) throw Typeerror(List(lformat("Type ~A of expression ~A is not bool.",
                                                           obj.typ, obj),
                                                   "type error in mkanyneg"))
    else AnyAp(not_op, List(obj))

  def mkcon(obj: Expr, obj2: Expr): Expr = mkap(and_op, List(obj, obj2))
  
  /**
   * x must be non-empty, and y at least as long as x. Example: [a, b] and [c, d] give a = c ∧ (b =
   * d), nested to the right.
   */
  def mk_con_equation_h (x : List[Expr], y : List[Expr]): Expr =
   { val carx = x.head
     val cary = y.head
     val firsteq = mkeq(carx, cary)
     if (x.tail.isEmpty) firsteq
     else mkcon(firsteq, mk_con_equation_h(x.tail, y.tail)) }

 def mk_con_equation (x : List[Expr], y : List[Expr]): Expr = 
   // An empty list of pairs gives true_op.
   if(x.isEmpty) true_op
   else mk_con_equation_h(x,y)

 def mk_raw_con_equation_h (x : List[Expr], y : List[Expr]): Expr =
   { val carx = x.head
     val cary = y.head
     // Builds with the Eq and Con constructors directly instead of going through mkeq and mkcon.
     val firsteq = Eq (carx, cary)
     if (x.tail.isEmpty) firsteq
     else Con (firsteq, mk_raw_con_equation_h(x.tail, y.tail)) }

 def mk_raw_con_equation (x : List[Expr], y : List[Expr]): Expr = 
   if(x.isEmpty) true_op
   else mk_raw_con_equation_h(x,y)

 /**
  * Drops pairs that are already syntactically equal. Example: [a, b] and [a, c] give b = c, and
  * when every pair is equal the result is true_op.
  */
 def mk_t_f_con_equation(x: List[Expr], y: List[Expr]): Expr =
   if (x.isEmpty) true_op
   else if (x.head == y.head) mk_t_f_con_equation(x.tail, y.tail)
   else
     {val restcon = mk_t_f_con_equation(x.tail, y.tail)
      if(restcon == true_op) Eq(x.head, y.head)
      else Con(Eq(x.head, y.head), restcon)}

  def mkdis(obj: Expr, obj2: Expr): Expr = mkap(or_op, List(obj, obj2))

  def mkimp(obj: Expr, obj2: Expr): Expr = mkap(imp_op, List(obj, obj2))

  def mkequiv(obj: Expr, obj2: Expr): Expr = mkap(equiv_op, List(obj, obj2))

  def mkite(obj: Expr, obj2: Expr, obj3: Expr): Expr = mkap(ite_op(obj.typ), List(obj, obj2, obj3))

  def mkmodfun(obj: Expr, arglist: List[Expr], modval: Expr): Expr =
    // The argument order is the function, then the argument list, then the new value as the last
    // argument.
    mkap(mkmodfun_op(obj.typ), obj :: (arglist :+ modval))
  // builds the application directly, without mkap
  def mkrawmodfun(obj: Expr, arglist: List[Expr], modval: Expr): Expr =
    Ap(mkmodfun_op(obj.typ), obj :: (arglist :+ modval))

  def count_asgs_in_stm(stm: PExpr, no: Int): (Int, Boolean) =
    // Returns the updated count and whether counting may continue past this statement. A parallel
    // assignment whose Asg terms are all expressions adds every assignment and continues;
    // otherwise it adds one and stops.
    if (stm.parasgp()) ScalaExtensions.ListExtensions(stm.assignlist1).filterType[Asg].find(! _.term.exprp) match {
      case None => (no + stm.assignlist1.length, true)
      case _ => (no + 1, false)
    } else if (stm.ifp) {
      // assignments in the test are counted, but do not decide whether counting continues
      val (no0, _) = count_asgs_in_stm(stm.bxp, 0)
      val (no1, continue1) = count_asgs_in_stm(stm.prog1, no)
      // Counting in prog2 starts from the same count as prog1; the if counts on if either branch can
      // continue.
      val (no2, continue2) = count_asgs_in_stm(stm.prog2, no)
      (no0 + (no1 max no2), continue1 || continue2)
    } else if (stm.porp || stm.intparp && (stm.asInstanceOf[Prog].precedence eq PrecSame) || stm.sparp || stm.aparp()) {
      val (no1, continue1) = count_asgs_in_stm(stm.prog1, no)
      val (no2, continue2) = count_asgs_in_stm(stm.prog2, no1)
      (no1 max no2, continue1 || continue2)
    } else if (stm.atomicp || stm.awaitp || stm.breakp)
      // Atomic, await and break statements are counted through their body.
      count_asgs_in_stm(stm.prog, no)
    else if (! stm.compp)
      (no, false)
    else {
      // In a sequence, the second part is counted only if the first part allowed counting to
      // continue.
      val res = count_asgs_in_stm(stm.prog1, no)
      val newNo = res._1
      val continuep = res._2
      if (! continuep)
        res
      else
        count_asgs_in_stm(stm.prog2, newNo)
    }

  def count_leading_asgs(thefma0: PExpr): Int =
    if (thefma0.exprp) {
      val thefma = thefma0.asInstanceOf[Expr]
      if (thefma.diap() || thefma.boxp() || thefma.sdiap()) {
        // Example: ⟨x := 1; y := 2⟩ φ counts 2 and, because counting continues, adds the leading
        // assignments of φ.
        val (no, continuep) = count_asgs_in_stm(thefma.prog, 0)
        if (continuep)
          no + count_leading_asgs(thefma.fma)
        else
          no
      } else if (thefma.conp || thefma.disp || thefma.impp || thefma.equivp)
        // Binary connectives add the counts of both sides.
        count_leading_asgs(thefma.fma1) + count_leading_asgs(thefma.fma2)
      else if (thefma.itep)
        count_leading_asgs(thefma.fma1) +
      (count_leading_asgs(thefma.fma2) + count_leading_asgs(thefma.fma3))
      else if (thefma.exp() || thefma.allp() || thefma.negp)
        // Quantifiers and negation are counted through their single body.
        count_leading_asgs(thefma.fma)
      else
        0
    } else
      0

}
