package kiv.expr

import kiv.util.{Basicfuns, Primitive}
import kiv.instantiation.Instlist
import kiv.prog.{Apl, Assign, ExceptionHandler, MatchCase, Prog}
import kiv.rewrite.ACIList
import kiv.simplifier.{Csimprule, SimpUsedEnv}
import kiv.rewrite.SideConds

/**
 * Matching modulo associativity and commutativity. A pattern is an expression whose free
 * variables may be instantiated; matching it against an expression yields the substitution for
 * them and for the type variables of its types. An operation is associative or commutative when
 * the simplifier has installed the rule for it (NumOp.is_assocp, is_commp); the rules used while
 * matching are recorded here, between init_acmatch and get_acmatch_usedrules.
 */
object Acmatch {

  private var usedrules : List[Csimprule] = Nil
  private var usedrulno : Int = 0

  def init_acmatch(rules : List[Csimprule], rulno : Int) : Unit = { usedrules = rules; usedrulno = rulno }

  def get_acmatch_usedrules : (List[Csimprule], Int) = (usedrules, usedrulno)

  /** records the use of an associativity or commutativity rule */
  def use_rule(optrule : Option[Csimprule]) : Unit = optrule.foreach { rule =>
    if (!Primitive.contains_eq(usedrules, rule)) { usedrules = rule :: usedrules; usedrulno += 1 }
  }

  /** the instance of the type variables of the patterns that gives the types */
  def match_typelist(pats : List[Type], tys : List[Type]) : Option[Map[TyOv, Type]] =
    mtch_typelist(pats, tys, Map())

  /** like match_typelist, extending the substitution tysubst */
  def mtch_typelist(pats : List[Type], tys : List[Type], tysubst : Map[TyOv, Type]) : Option[Map[TyOv, Type]] =
    if (pats.lengthCompare(tys.length) != 0) None
    else pats.lazyZip(tys).foldLeft(Option(tysubst))((optsub, pt) => optsub.flatMap(sub => pt._1.mtch_type(pt._2, sub)))

  /** matches the patterns against the expressions one after the other */
  def acmatch_exprlist(pats : List[Expr], es : List[Expr], subst : Map[Xov, Expr], tysubst : Map[TyOv, Type]) : Option[(Map[Xov, Expr], Map[TyOv, Type])] =
    acimatch_list(pats, es, ACImatch(subst, tysubst), Nil).headOption.map(m => (m.matcher, m.tymatcher))

  /** all matches of the patterns against the expressions, bound variables paired in bound */
  def acimatch_list(pats : List[Expr], es : List[Expr], m : ACImatch, bound : List[(Xov, Xov)]) : ACIStream =
    if (pats.lengthCompare(es.length) != 0) LazyList()
    else pats.lazyZip(es).foldLeft(LazyList(m))((ms, pe) => ms.flatMap(m1 => pe._1.acimatches(pe._2, m1, bound)))

  /**
   * Matches the parts of a pattern against the parts of an object of the same kind: expressions
   * and programs as patterns, types with their type variables, lists element by element, and the
   * fields of programs and their components (case classes of the same class) one after the other;
   * anything else must be equal.
   */
  def acimatch_any(pat : Any, obj : Any, m : ACImatch, bound : List[(Xov, Xov)]) : ACIStream = (pat, obj) match {
    case (pe : Expr, oe : Expr) => pe.acimatches(oe, m, bound)
    case (_ : Expr, _) | (_, _ : Expr) => ACIStream.empty
    case (pt : Type, ot : Type) => pt.mtch_type(ot, m.tymatcher) match {
      case None => ACIStream.empty
      case Some(tysub) => ACIStream.single(ACImatch(m.matcher, tysub))
    }
    case (pl : List[_], ol : List[_]) =>
      if (pl.lengthCompare(ol.length) != 0) ACIStream.empty
      else pl.lazyZip(ol).foldLeft(ACIStream.single(m))((ms, po) => ms.flatMap(m1 => acimatch_any(po._1, po._2, m1, bound)))
    case (Some(p), Some(o)) => acimatch_any(p, o, m, bound)
    case (pp : Product, op : Product) if (pp.getClass eq op.getClass) && pp.productArity > 0 && !(pp.isInstanceOf[NumOp]) =>
      pp.productIterator.zip(op.productIterator).foldLeft(ACIStream.single(m))((ms, po) => ms.flatMap(m1 => acimatch_any(po._1, po._2, m1, bound)))
    case _ => if (pat == obj) ACIStream.single(m) else ACIStream.empty
  }

  /** the arguments of nested applications of the associative operation f, left to right */
  def aflatten(f : Expr, e : Expr) : List[Expr] = e match {
    case Ap(g, List(a, b)) if g == f => aflatten(f, a) ::: aflatten(f, b)
    case _ => List(e)
  }
}

/**
 * A match: the substitution for the variables and the one for the type variables of a pattern.
 */
case class ACImatch(matcher : Map[Xov, Expr], tymatcher : Map[TyOv, Type])

/**
 * The matches of a pattern, computed as far as they are asked for.
 */
object ACIStream {
  val empty : ACIStream = LazyList()
  def single(m : ACImatch) : ACIStream = LazyList(m)
}

/**
 * Matching with this expression as the pattern; acmatch_expr, opt_acmatch_expr and
 * acmatch_progfma_old match the pattern they are given against this expression.
 */
trait AcmatchExpr {
  this: Expr =>

  /**
   * All matches of this pattern against cobj that extend m; bound pairs the variables bound in
   * the pattern with the ones bound at the same place in cobj.
   */
  def acimatches(cobj : Expr, m : ACImatch, bound : List[(Xov, Xov)]) : ACIStream = this match {
    case x : Xov => x.acimtch_xov(cobj, m, bound)
    case iop : InstOp => iop.acimtch_instop(cobj, m)
    case Ap(f, args) if f.instopp && f.is_assocp.nonEmpty && args.lengthCompare(2) == 0 && cobj.app && cobj.fct == f =>
      val pats = Acmatch.aflatten(f, this)
      val objs = Acmatch.aflatten(f, cobj)
      if (pats.lengthCompare(objs.length) == 0 && f.is_commp.isEmpty) {
        Acmatch.use_rule(f.is_assocp)
        Acmatch.acimatch_list(pats, objs, m, bound)
      } else if (pats.lengthCompare(objs.length) == 0) {
        Acmatch.use_rule(f.is_assocp); Acmatch.use_rule(f.is_commp)
        objs.permutations.to(LazyList).flatMap(perm => Acmatch.acimatch_list(pats, perm, m, bound))
      } else Acmatch.acimatch_list(args, cobj.termlist, m, bound)
    case Ap(f, List(a, b)) if f.instopp && f.is_commp.nonEmpty && cobj.app && cobj.termlist.lengthCompare(2) == 0 =>
      val ms = f.acimatches(cobj.fct, m, bound)
      ms.flatMap(m1 => Acmatch.acimatch_list(List(a, b), cobj.termlist, m1, bound)) #:::
        { Acmatch.use_rule(f.is_commp); ms.flatMap(m1 => Acmatch.acimatch_list(List(a, b), cobj.termlist.reverse, m1, bound)) }
    case Ap(f, args) =>
      if (!cobj.app) ACIStream.empty
      else f.acimatches(cobj.fct, m, bound).flatMap(m1 => Acmatch.acimatch_list(args, cobj.termlist, m1, bound))
    case b : Binder =>
      if (b.allp != cobj.allp || b.exp != cobj.exp || b.lambdap != cobj.lambdap || b.vl.lengthCompare(cobj.vl.length) != 0) ACIStream.empty
      else Acmatch.mtch_typelist(b.vl.map(_.typ), cobj.vl.map(_.typ), m.tymatcher) match {
        case None => ACIStream.empty
        case Some(tysub) =>
          val cbody = if (cobj.lambdap) cobj.lambdaexpr else cobj.fma
          b.body.acimatches(cbody, ACImatch(m.matcher, tysub), b.vl.zip(cobj.vl) ::: bound)
      }
    case Prime(x) => if (cobj.primep) x.acimatches(cobj.vari, m, bound) else ACIStream.empty
    case Dprime(x) => if (cobj.dprimep) x.acimatches(cobj.vari, m, bound) else ACIStream.empty
    case OldXov(x) => if (cobj.oldxovp) x.acimatches(cobj.vari, m, bound) else ACIStream.empty
    case Numexpr(e) => if (cobj.numexprp) e.acimatches(cobj.numexpr, m, bound) else ACIStream.empty
    case u : UnaryTLFma =>
      if (cobj.getClass eq u.getClass) u.fma.acimatches(cobj.fma, m, bound) else ACIStream.empty
    case b : BinaryTLFma =>
      if (cobj.getClass eq b.getClass) Acmatch.acimatch_list(List(b.fma1, b.fma2), List(cobj.fma1, cobj.fma2), m, bound)
      else ACIStream.empty
    case wp : WPFma =>
      if (cobj.getClass ne wp.getClass) ACIStream.empty
      else Acmatch.acimatch_any(wp.prog, cobj.prog, m, bound)
             .flatMap(m1 => wp.fma.acimatches(cobj.fma, m1, bound))
             .flatMap(m2 => AcmatchExceptionSpecification.acimatch_exceptions(wp.exceptions, cobj.exceptions, m2, bound))
    // rely-guarantee formulas, program runs, last exception: part by part
    case _ : RGFma | _ : Varprogexpr | _ : LastExc =>
      if (cobj.getClass ne getClass) ACIStream.empty
      else Acmatch.acimatch_any(this.asInstanceOf[Product].productIterator.toList,
                                cobj.asInstanceOf[Product].productIterator.toList, m, bound)
    case _ => if (this == cobj) ACIStream.single(m) else ACIStream.empty
  }

  /** the first match of this pattern against cobj that extends subst and tysubst */
  def acmtch_expr(cobj : Expr, subst : Map[Xov, Expr], tysubst : Map[TyOv, Type]) : Option[(Map[Xov, Expr], Map[TyOv, Type])] =
    acimatches(cobj, ACImatch(subst, tysubst), Nil).headOption.map(m => (m.matcher, m.tymatcher))

  /**
   * Matches the pattern pat against this expression; the result is the instantiation and the
   * rules used for associativity and commutativity. Fails (Basicfuns.fail) if there is no match.
   */
  def acmatch_expr(pat : Expr, acilist : ACIList) : (Instlist, List[Csimprule]) = {
    val (oldrules, oldrulno) = Acmatch.get_acmatch_usedrules
    Acmatch.init_acmatch(Nil, 0)
    val res = pat.acmtch_expr(this, Map(), Map())
    val used = Acmatch.get_acmatch_usedrules._1
    Acmatch.init_acmatch(oldrules, oldrulno)
    res match {
      case None => throw Basicfuns.fail
      case Some((sub, tysub)) => (Instlist(sub, tysub), used)
    }
  }

  /** matches this pattern against obj (the other way round than acmatch_expr): the variables with their terms */
  def acmatch_expr_old(obj : Expr, acilist : ACIList) : ((List[Xov], List[Expr]), List[Csimprule]) = {
    val (inst, used) = obj.acmatch_expr(this, acilist)
    val pairs = inst.subst.toList
    ((pairs.map(_._1), pairs.map(_._2)), used)
  }

  /**
   * Matches the program formula pat as a pattern against this one: the instantiated variables
   * with their terms, and the rules used.
   */
  def acmatch_progfma_old(pat : Expr, acilist : ACIList, trp : Boolean) : ((List[Xov], List[Expr]), List[Csimprule]) = {
    val (inst, used) = acmatch_expr(pat, acilist)
    val pairs = inst.subst.toList
    ((pairs.map(_._1), pairs.map(_._2)), used)
  }

  /** matches the pattern pat against this expression, extending subst and tysubst */
  def opt_acmatch_expr(pat : Expr, subst : Map[Xov, Expr], tysubst : Map[TyOv, Type] = Map()) : Option[Instlist] =
    pat.acmtch_expr(this, subst, tysubst).map { case (sub, tysub) => Instlist(sub, tysub) }

  /**
   * Finds the side conditions in the environment: each equation and predicate of sideconds, as a
   * pattern extending subst and tysubst (its extra variables extravars are instantiated by the
   * match), must match a formula of the same kind and side of env_sideconds; an equation may match
   * either way round. The first match for which test holds gives this condition instantiated, the
   * instances of extravars, and the match. The associativity and commutativity rules used are
   * added to usedenv. The rule is the one whose conditions are tested.
   */
  def acmatchrec(usedenv : SimpUsedEnv, subst : Map[Xov, Expr], tysubst : Map[TyOv, Type], sideconds : SideConds,
                 extravars : List[Xov], env_sideconds : SideConds, rule : kiv.proof.Seq,
                 test : (Expr, ACImatch) => Boolean) : Option[(Expr, List[Expr], ACImatch)] = {
    Acmatch.init_acmatch(usedenv.usedrules, usedenv.usedrulno)
    val pats = List((sideconds.anteq, env_sideconds.anteq, true), (sideconds.antpred, env_sideconds.antpred, false),
                    (sideconds.suceq, env_sideconds.suceq, true), (sideconds.sucpred, env_sideconds.sucpred, false))
      .flatMap { case (ps, es, eqs) => ps.map(p => (p, es, eqs)) }
    def findall(rest : List[(Expr, List[Expr], Boolean)], m : ACImatch) : ACIStream = rest match {
      case Nil => ACIStream.single(m)
      case (p, es, eqs) :: more =>
        es.to(LazyList).flatMap(e =>
          p.acimatches(e, m, Nil) #::: (if (eqs && e.eqp) p.acimatches(e.rotatedEq, m, Nil) else ACIStream.empty))
          .flatMap(m1 => findall(more, m1))
    }
    val res = findall(pats, ACImatch(subst, tysubst))
      .map(m => (inst_expr(m.matcher, m.tymatcher, true, false), m))
      .find { case (condit, m) => test(condit, m) }
    res.map { case (condit, m) =>
      val (us, ur) = Acmatch.get_acmatch_usedrules
      usedenv.usedrules = us
      usedenv.usedrulno = ur
      (condit, extravars.map(x => m.matcher.getOrElse(x, x)), m)
    }
  }

  /** the matches of this pattern against cobj, each handed on to cont */
  def acimtch_expr(cobj : Expr, trp : Boolean, acimatch : ACImatch, cont : ACImatch => ACIStream) : ACIStream =
    acimatches(cobj, acimatch, Nil).flatMap(cont)
}

/**
 * A pattern variable matches any expression of a fitting type; bound variables match the
 * variable bound at the same place, a free one no expression in which such a variable is free,
 * and a variable bound before matches the same expression (modulo associativity and
 * commutativity) again.
 */
trait AcmatchXov {
  this: Xov =>

  def acimtch_xov(cobj : Expr, m : ACImatch, bound : List[(Xov, Xov)]) : ACIStream =
    bound.find(_._1 eq this) match {
      case Some((_, cx)) => if (cx eq cobj) ACIStream.single(m) else ACIStream.empty
      case None =>
        if (bound.exists(b => Primitive.contains_eq(cobj.free, b._2))) ACIStream.empty
        else m.matcher.get(this) match {
          case Some(t) => if (t.eql_mod_ac(cobj)) ACIStream.single(m) else ACIStream.empty
          case None =>
            if (flexiblep && !cobj.unprimedplfmap) ACIStream.empty
            else typ.mtch_type(cobj.typ, m.tymatcher) match {
              case None => ACIStream.empty
              case Some(tysub) => ACIStream.single(ACImatch(m.matcher + (this -> cobj), tysub))
            }
        }
    }
}

/** an operation matches the same operation at an instance of its type */
trait AcmatchInstOp {
  this: InstOp =>

  def acimtch_instop(cobj : Expr, m : ACImatch) : ACIStream =
    if (!cobj.instopp || !rawop.acmatch_numop(cobj.rawop)) ACIStream.empty
    else typ.mtch_type(cobj.typ, m.tymatcher) match {
      case None => ACIStream.empty
      case Some(tysub) => ACIStream.single(ACImatch(m.matcher, tysub))
    }
}

trait AcmatchNumOp {
  this: NumOp =>

  /** operations are the same object, numerals the same number or string */
  def acmatch_numop(op2 : NumOp) : Boolean =
    (this eq op2) || (numintp && op2.numintp && numint == op2.numint && (typ eq op2.typ)) ||
      (numstringp && op2.numstringp && numstring == op2.numstring && (typ eq op2.typ))
}

/**
 * This trait adds no members; its self-type only limits which type may mix it in.
 */
trait AcmatchProg {
  self: Prog =>

}

/** a program in a pattern matches a program of the same kind part by part (see Acmatch.acimatch_any), handed on to cont */
trait ACImatchProg {
  this: Prog =>

  def acimtch_prog(cobj : PExpr, trp : Boolean, acimatch : ACImatch, cont : ACImatch => ACIStream) : ACIStream =
    if (cobj.getClass ne getClass) ACIStream.empty
    else Acmatch.acimatch_any(this, cobj, acimatch, Nil).flatMap(cont)
}

/**
 * These traits add no members; each self-type only limits which type may mix it in.
 */
trait ACImatchXov {
  self: Xov =>

}

trait ACImatchInstOp {
  self: InstOp =>

}

trait ACImatchExceptionSpecification {
  self: ExceptionSpecification =>

}

/** the formula of an exception specification of a pattern matches the one for the same exception */
trait AcmatchExceptionSpecification {
  this: ExceptionSpecification =>

  def acimatch_exception(cexc : ExceptionSpecification, m : ACImatch, bound : List[(Xov, Xov)]) : ACIStream =
    (this, cexc) match {
      case (OpExceptionSpecification(op1, f1), OpExceptionSpecification(op2, f2)) =>
        if (op1 eq op2) f1.acimatches(f2, m, bound) else ACIStream.empty
      case (DefaultExceptionSpecification(f1), DefaultExceptionSpecification(f2)) => f1.acimatches(f2, m, bound)
      case _ => ACIStream.empty
    }
}

object AcmatchExceptionSpecification {
  def acimatch_exceptions(pats : List[ExceptionSpecification], excs : List[ExceptionSpecification], m : ACImatch, bound : List[(Xov, Xov)]) : ACIStream =
    if (pats.lengthCompare(excs.length) != 0) ACIStream.empty
    else pats.lazyZip(excs).foldLeft(ACIStream.single(m))((ms, pe) => ms.flatMap(m1 => pe._1.acimatch_exception(pe._2, m1, bound)))
}

/**
 * The parts of programs: Acmatch.acimatch_any matches them part by part inside their program, so
 * these traits add no members.
 */
trait ACImatchApl { self: Apl => }
trait AcmatchApl { self: Apl => }
trait ACImatchAssign { self: Assign => }
trait AcmatchAssign { self: Assign => }
trait ACImatchExceptionHandler { self: ExceptionHandler => }
trait AcmatchExceptionHandler { self: ExceptionHandler => }
trait AcmatchMatchCase { self: MatchCase => }
