/*
 * Builds the discrimination net by recursive descent: minsert starts mins on the first term, mins
 * dispatches on the term's shape, minsvp places variables in slots, mins_cont continues with the
 * remaining term stack and mins_tycont branches on type instances. Two replacement pairs travel
 * down the recursion, one from rule variables to slot variables and one from type variables to
 * fresh ones, so later occurrences in the same rule find the slot chosen earlier. The destr flag
 * reaches every set_ call and picks create_new_empty_mterm over empty_mterm for new subnets.
 */
package kiv.rewrite

import kiv.expr.{Ap, Expr, InstOp, Numexpr, Op, TyAp, TyOv, Type, Xov}
import kiv.signature.DefNewSig
import kiv.util.{Basicfuns, Primitive, Typeerror}

import scala.collection.immutable.LongMap

/**
 * Insertion of a rule into the discrimination net (Mterm), the converse of MtermFct's mdel
 * functions: an operation goes to the operation part (in function position branching on its type
 * instance), a variable to a slot of the variable part (the slot variable stands for it further
 * on; a slot is single if the variable occurs in no later term), an application to the part of
 * its arity, with its function in function position and its arguments pushed (not for an
 * associative function). At the end of the terms the rule is stored with its variables and their
 * slot variables.
 */
object MtermBasic {

  /**
   * Originals first, their replacements second, kept position-aligned; new pairs are prepended to
   * both, so an index found in the first list selects the replacement in the second.
   */
  type Repl[A] = (List[A], List[A])

  /**
   * With no terms left the rule ends here, otherwise an empty net waits for the next term.
   */
  private def newcont(destr: Boolean, termstack: List[Expr]): Cont =
    if (termstack.isEmpty) Simplcont(Nil)
    else Mtermcont(if (destr) MtermFct.create_new_empty_mterm() else MtermFct.empty_mterm)

  /**
   * termli must be non-empty, since head throws on Nil; insertion starts with empty replacements
   * and no AC arguments.
   */
  def minsert(destr: Boolean, mter: Mterm, termli: List[Expr], sim: Anysimpl, afcts: List[Op], functposp: Boolean): Mterm =
    mins(destr, mter, termli.head, termli.tail, sim, (Nil, Nil), (Nil, Nil), afcts, Nil, functposp)

  def mins(destr: Boolean, mter: Mterm, ter: Expr, termstack: List[Expr], sim: Anysimpl, mvrepl: Repl[Xov],
           tyvrepl: Repl[TyOv], afcts: List[Op], acargs: List[Expr], functposp: Boolean): Mterm =
    ter match {
      case op: InstOp =>
        val itys = if (functposp) op.inst._2 else Nil
        // A polymorphic operation in function position with no entry yet starts from an empty
        // Mtypecont, so its type instances are branched on before the remaining terms.
        val old = mter.oppart.getOrElse(op.rawop, if (itys.nonEmpty) Mtypecont(Map(), Nil) else newcont(destr, termstack))
        val cont =
          if (itys.isEmpty) mins_cont(destr, old, termstack, sim, mvrepl, tyvrepl, afcts, acargs, false)
          else if (old.mtypecontp) mins_tycont(destr, old.asInstanceOf[Mtypecont], itys, termstack, sim, mvrepl, tyvrepl, afcts, acargs, true)
          else throw Typeerror(List("minsert: non typecont for polymorphic operation"))
        mter.set_oppart(destr, mter.oppart + ((op.rawop, cont)))
      case xov: Xov =>
        mter.set_varpart(destr, minsvp(destr, xov, functposp, mter.varpart, termstack, sim, mvrepl, tyvrepl, afcts, acargs, false))
      // A numeral variable goes in with nump true, so Matcher binds that slot only to numerals.
      case Numexpr(numexpr) if numexpr.xovp =>
        mter.set_varpart(destr, minsvp(destr, numexpr.asInstanceOf[Xov], functposp, mter.varpart, termstack, sim, mvrepl, tyvrepl, afcts, acargs, true))
      case ae: Ap =>
        val n = ae.termlist.length.toLong
        val sub = mter.appart.getOrElse(n, if (destr) MtermFct.create_new_empty_mterm() else MtermFct.empty_mterm)
        // For a function listed in afcts the arguments are not pushed; the whole application goes
        // to acargs instead. For f(a, b) with f associative, the stack stays unchanged and f(a, b)
        // is appended.
        val assocp = ae.fct.instopp && afcts.contains(ae.fct.rawop)
        val stack = if (assocp) termstack else ae.termlist ::: termstack
        val newacargs = if (assocp) acargs :+ ae else acargs
        // The function is inserted with functposp true, so its type instance is branched on.
        val newsub = mins(destr, sub, ae.fct, stack, sim, mvrepl, tyvrepl, afcts, newacargs, true)
        mter.set_appart(destr, mter.appart + ((n, newsub)))
      case _ => throw Typeerror(List("minsert: unknown expression in a rule"))
    }

  private def minsvp(destr: Boolean, var1: Xov, functposp: Boolean, varpar: List[((Xov, (Boolean, Boolean)), Cont)],
                     termstack: List[Expr], sim: Anysimpl, mvrepl: Repl[Xov], tyvrepl: Repl[TyOv], afcts: List[Op],
                     acargs: List[Expr], nump: Boolean): List[((Xov, (Boolean, Boolean)), Cont)] = {
    val (fstmvrepl, sndmvrepl) = mvrepl
    // -1 means var1 has not occurred yet in this rule.
    val replpos = Primitive.indexOf_eq(fstmvrepl, var1)
    val (pos, mv1, singlep, newmvrepl) =
      if (replpos == -1) {
        // For the rule f(x, g(x)), g(x) is still on the stack at the first x, so that slot is not
        // single.
        val xsinglep = !termstack.exists(t => Primitive.contains_eq(t.vars, var1))
        // A slot is reused only with the same single and numeral flags, the identical type and no
        // other variable of this rule already mapped to it; this lets rules share net prefixes.
        val pos = varpar.indexWhere(x => xsinglep == x._1._2._1 && nump == x._1._2._2 && (x._1._1.typ eq var1.typ) &&
                                         !Primitive.contains_eq(sndmvrepl, x._1._1))
        // Without a reusable slot the variable is its own slot, unless this rule already uses it
        // as one, in which case newxov makes a fresh variable avoiding all used slots.
        val mv1 = if (pos >= 0) varpar(pos)._1._1
                  else if (!Primitive.contains_eq(sndmvrepl, var1)) var1
                  else DefNewSig.newxov(var1.xovsym.name, var1.typ, var1.flexiblep, Nil, sndmvrepl, false)
        (pos, mv1, xsinglep, (var1 :: fstmvrepl, mv1 :: sndmvrepl))
      } else {
        // A repeated occurrence reuses the earlier slot in a non-single entry; Matcher then
        // compares the term with the binding rather than binding anew.
        val mv1 = sndmvrepl(replpos)
        (varpar.indexWhere(x => !x._1._2._1 && x._1._2._2 == nump && (x._1._1 eq mv1)), mv1, false, mvrepl)
      }
    // A variable in function position gets a type continuation, filled below with its own type.
    val thecont = if (pos >= 0) varpar(pos)._2 else if (functposp) Mtypecont(Map(), Nil) else newcont(destr, termstack)
    val cont =
      if (functposp) mins_tycont(destr, thecont.asInstanceOf[Mtypecont], List(var1.typ), termstack, sim, newmvrepl, tyvrepl, afcts, acargs, true)
      else mins_cont(destr, thecont, termstack, sim, newmvrepl, tyvrepl, afcts, acargs, false)
    val entry = ((mv1, (singlep, nump)), cont)
    // An existing slot keeps its place and new slots are appended, so Matcher tries older slots
    // first.
    if (pos >= 0) varpar.updated(pos, entry) else varpar :+ entry
  }

  /** The continuation with the rule inserted for the remaining terms (at their end the rule itself). */
  def mins_cont(destr: Boolean, cont: Cont, termstack: List[Expr], sim: Anysimpl, mvrepl: Repl[Xov],
                tyvrepl: Repl[TyOv], afcts: List[Op], acargs: List[Expr], functposp: Boolean): Cont = {
    // lazy, because the rule is only built when the term stack ends here.
    lazy val leaf = sim.setNetinfo(mvrepl._1, mvrepl._2, acargs)
    def emptym = if (destr) MtermFct.create_new_empty_mterm() else MtermFct.empty_mterm
    termstack match {
      case Nil => cont match {
        // Appending keeps insertion order, and Matcher applies the first stored rule that gives a
        // result.
        case Simplcont(l) => Simplcont(l :+ leaf)
        case Bothcont(l, m) => Bothcont(l :+ leaf, m)
        case Mtermcont(m) => Bothcont(List(leaf), m)
        case _ => throw Typeerror(List("mins_cont: unexpected typecont"))
      }
      case t :: rest => cont match {
        case Mtermcont(m) => Mtermcont(mins(destr, m, t, rest, sim, mvrepl, tyvrepl, afcts, acargs, false))
        case Bothcont(l, m) => Bothcont(l, mins(destr, m, t, rest, sim, mvrepl, tyvrepl, afcts, acargs, false))
        // A node that held only rules becomes a Bothcont when a longer rule passes through it.
        case Simplcont(l) => Bothcont(l, mins(destr, emptym, t, rest, sim, mvrepl, tyvrepl, afcts, acargs, false))
        case _ => throw Typeerror(List("mins_cont: unexpected typecont"))
      }
    }
  }

  /** The type continuation with the rule inserted for the type instances, then the remaining terms. */
  def mins_tycont(destr: Boolean, tycont: Mtypecont, itys: List[Type], termstack: List[Expr], sim: Anysimpl,
                  mvrepl: Repl[Xov], tyvrepl: Repl[TyOv], afcts: List[Op], acargs: List[Expr], functposp: Boolean): Cont = {
    val restinsts = itys.tail
    itys.head match {
      case ov: TyOv =>
        val replpos = Primitive.indexOf_eq(tyvrepl._1, ov)
        val (repltyv, firstoccp) =
          // The first occurrence gets a fresh type variable avoiding earlier replacements and the
          // flag true; Matcher binds it there and only compares at later occurrences.
          if (replpos != -1) (tyvrepl._2(replpos), false) else (DefNewSig.newtyov(ov, tyvrepl._2), true)
        val newtyvrepl = if (firstoccp) (ov :: tyvrepl._1, repltyv :: tyvrepl._2) else tyvrepl
        // An entry matches only on both the identical replacement variable and the same flag.
        val pos = tycont.tyovpart.indexWhere(x => (x._1._1 eq repltyv) && x._1._2 == firstoccp)
        val restcont = if (pos >= 0) tycont.tyovpart(pos)._2
                       else if (restinsts.isEmpty) newcont(destr, termstack) else Mtypecont(Map(), Nil)
        val cont =
          if (restinsts.isEmpty) mins_cont(destr, restcont, termstack, sim, mvrepl, newtyvrepl, afcts, acargs, false)
          else mins_tycont(destr, restcont.asInstanceOf[Mtypecont], restinsts, termstack, sim, mvrepl, newtyvrepl, afcts, acargs, functposp)
        val entry = ((repltyv, firstoccp), cont)
        Mtypecont(tycont.tycopart, if (pos >= 0) tycont.tyovpart.updated(pos, entry) else tycont.tyovpart :+ entry)
      case TyAp(tyco, typeargs) =>
        // The constructor's arguments come before the remaining instances: TyAp(c, List(t1, t2))
        // followed by u continues with t1, t2, u.
        val newinsts = typeargs ::: restinsts
        val restcont = tycont.tycopart.getOrElse(tyco, if (newinsts.isEmpty) newcont(destr, termstack) else Mtypecont(Map(), Nil))
        val cont =
          if (newinsts.isEmpty) mins_cont(destr, restcont, termstack, sim, mvrepl, tyvrepl, afcts, acargs, false)
          else mins_tycont(destr, restcont.asInstanceOf[Mtypecont], newinsts, termstack, sim, mvrepl, tyvrepl, afcts, acargs, functposp)
        Mtypecont(tycont.tycopart + ((tyco, cont)), tycont.tyovpart)
      case _ => throw Typeerror(List("mins_tycont: unexpected type"))
    }
  }
}
