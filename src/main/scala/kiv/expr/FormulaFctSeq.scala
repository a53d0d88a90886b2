/*
 * Sequent operations mixed into Seq. They compare sequents modulo almost equality, turn a sequent
 * into one formula, and read, replace or remove formulas by Fmapos. A Fmapos gives a side (left is
 * ant, right is suc) and a 1-based position. Other methods collect and count atomic
 * subexpressions, enumerate the formulas that pass a test, and read main-goal parts, where an
 * induction hypothesis sits last in the antecedent.
 */
package kiv.expr

import kiv.printer.Prettyprint
import kiv.proof._
import kiv.rule._
import kiv.signature._
import kiv.spec.ComplexspecConstr
import kiv.util._

import Basicfuns._

trait FormulaFctSeq { this: Seq =>

  // this should hold for fmas in the same order and almost_equality modulo bound renaming
  def almost_equal_seq(seq2: Seq): Boolean =
    this == seq2 || {
      val (ant1, ant2) = (this.ant, seq2.ant)
      val (suc1, suc2) = (this.suc, seq2.suc)
      // Both sides are compared pairwise in order. For all in the antecedent and ex in the
      // succedent, the bound variable lists must be literally equal, so the outermost quantifier
      // is not renamed there.
      ant1.length == ant2.length && suc1.length == suc2.length &&
      Primitive.Forall2(
        (x: Expr, y: Expr) =>
          if (x.allp) y.allp && x.vl == y.vl && x.fma.almost_equal_fma(y.fma)
          else x almost_equal_fma y, this.ant, seq2.ant) &&
      Primitive.Forall2(
        (x: Expr, y: Expr) =>
          if (x.exp) y.exp && x.vl == y.vl && x.fma.almost_equal_fma(y.fma)
          else x almost_equal_fma y, this.suc, seq2.suc)
    }

  // every formula not literally contained in seq2 has an almost equal one on the same side of seq2
  def almost_equal_seq_equal(seq2: Seq): Boolean =
    // Only one direction is checked, so seq2 may hold extra formulas.
    if( this == seq2) true
    else{
      val (ant1,ant2) = (this.ant,seq2.ant)
      val (suc1,suc2) = (this.suc,seq2.suc)
      val xa1 = Primitive.detdifference(ant1,ant2)
      val xs1 = Primitive.detdifference(suc1,suc2) 
      FormulaFct.almost_equal_subset_fmalist(xa1,ant2) && FormulaFct.almost_equal_subset_fmalist(xs1,suc2) 
    }

  def seq_to_fma(fv : List[Xov]) = {
    // ant [a, b] and suc [c] give a & b -> c. An empty antecedent gives just the disjunction, and
    // a sequent with both sides empty gives false.
    val phi = FormulaFct.mk_t_f_imp(FormulaFct.mk_t_f_conjunction(ant),FormulaFct.mk_t_f_disjunction(suc))
    if(fv==Nil) phi else ExprConstrs.mkall(fv,phi) 
  }
  def seq_to_closedfma : Expr = seq_to_fma(this.free)

  // selects the formula at a given fmapos from the sequent
  def select_fpos(fpos : Fmapos) : Expr = {
    val loc = fpos.theloc
    val pos = fpos.thepos
    val fmas = if(loc.leftlocp) this.ant else this.suc
    // Position 0, negative positions and positions past the end fail.
    if(pos<1 || pos>fmas.length) fail else fmas(pos-1) }

  def select_fposses(fposses : List[Fmapos]) : List[Expr] =
    fposses.map( select_fpos(_) )
  def get_fma_from_fmapos(x1 : Fmapos) = select_fpos(x1)
  def get_fmas_from_fmaposses(x1 : List[Fmapos]) : List[Expr] = select_fposses(x1)

  def set_fpos(fpos : Fmapos, phi : Expr) : Seq = {
    val loc = fpos.theloc
    val pos = fpos.thepos
    val fmas = if(loc.leftlocp) this.ant else this.suc
    // Replaces the formula at the 1-based position in place, on the side given by the location.
    val list = fmas.take(pos-1)
    val new_fmas = (list ::: phi :: fmas.drop(pos)) 
    TreeConstrs.mkseq(if(loc.leftlocp) new_fmas else this.ant,if(loc.rightlocp) new_fmas else this.suc)}

  def repl(fpos : Fmapos, phi : Expr) : Seq = {
    val loc = fpos.theloc
    val pos = fpos.thepos
    val fmas = if(loc.leftlocp) this.ant else this.suc
    val list = fmas.take(pos-1)
    // Removes the formula at the position and puts phi at the front of the same side instead. For
    // example, ant [a, b, c] at left 2 gives [phi, a, c].
    val new_fmas = phi :: (list ::: fmas.drop(pos)) 
    TreeConstrs.mkseq(if(loc.leftlocp) new_fmas else this.ant,if(loc.rightlocp) new_fmas else this.suc)}

  def repl_and_rename(fpos : Fmapos, phi : Expr,
                      critvars : List[Xov], newvars : List[Xov]) : Seq = {
   // Like repl, but critvars are renamed to newvars in all other formulas on both sides; phi
   // itself is not renamed.
   val loc = fpos.theloc
   val pos = fpos.thepos
   if(loc.leftlocp){ val fmas = this.ant
                     val list = fmas.take(pos-1)
                     TreeConstrs.mkseq(phi :: SubstRepl.replace_exprs(list ::: fmas.drop(pos),
                                                    critvars,newvars,false),
                        SubstRepl.replace_exprs(this.suc,critvars,newvars,false))}
   else{ val fmas = this.suc
         val list0 = SubstRepl.replace_exprs(this.ant,critvars,newvars,false)
         val list = fmas.take(pos-1)
         TreeConstrs.mkseq(list0,phi :: SubstRepl.replace_exprs(list ::: fmas.drop(pos),
                                                    critvars,newvars,false))} }

  def remove_fpos(fpos : Fmapos) : Seq = {
   val loc = fpos.theloc
   val pos = fpos.thepos
   // ListFct.remove_element gets the 1-based position on the side chosen by the location.
   if(loc.leftlocp) TreeConstrs.mkseq(ListFct.remove_element(pos,this.ant),this.suc)
   else TreeConstrs.mkseq(this.ant,ListFct.remove_element(pos,this.suc))}

  // the formula at the fmapos of the argument, fails for other arguments
  def get_rulearg_fma(args : Rulearg) : Expr =
   // Only fmapos arguments are accepted; all other rule arguments fail.
   if(args.fmaposargp || args.fmaposargargp) select_fpos(args.thefmapos)
   else fail

  def ops_of_seq : List[Op] = {
    val csig = this.currentsig
    Primitive.detdifference_eq(csig.totaloplist,ComplexspecConstr.BoolSpec.specsignature.prdlist) ::: csig.partialoplist
  }
  def sorts_ops_of_seq : (List[TyCo],List[Op]) = {
    val csig = this.currentsig
    (Primitive.detdifference_eq(csig.sortlist,ComplexspecConstr.BoolSpec.specsignature.sortlist),
     Primitive.detdifference_eq(csig.totaloplist,ComplexspecConstr.BoolSpec.specsignature.prdlist) ::: csig.partialoplist) }

  def atexprs_of_seqandpath(indiasp : Boolean) : List[(Expr,List[Int])] = {
    val ant_fmas = this.ant
    val suc_fmas = this.suc
    // Antecedent formula i (0-based) starts at path List(0,0,i), succedent formula i at
    // List(1,0,i).
    val list0 = Primitive.FlatMap2((x : Expr,y : Int) => x.atexprs_of_exprandpath(indiasp,List(0,0,y)),ant_fmas,List.range(0,ant_fmas.length))
    val list1 = Primitive.FlatMap2((x : Expr,y : Int) => x.atexprs_of_exprandpath(indiasp,List(1,0,y)),suc_fmas,List.range(0,suc_fmas.length))
    list0 ::: list1
  }

  def atexprs_of_seq(indiasp : Boolean) : List[Expr] =
    Primitive.FlatMap((x : Expr) => x.atexprs_of_expr(indiasp),this.ant ::: this.suc)

  /* Counts how often each non-predefined subterm occurs below the boolean connectives
     of the formulas of the sequent; subterms at the top level of a formula are not counted. */
  def cutExprsOfSeq: collection.mutable.Map[Expr, Int] = {
    // The top flag passes through boolean connectives, so atoms right under them are not counted,
    // but their function and nested applications are. For example, p(f(x)) & q counts f(x) once
    // and p once, and not q. Binders, program formulas and temporal formulas are not entered.
    var ht = collection.mutable.Map[Expr, Int]()
    def pushXpr(e : Expr) = ht += e ->(ht.getOrElse(e, 0) + 1)
    def cutXprsOfExpr(e: Expr, top : Boolean = false) : Unit = e match {
      case InstOp(rawop, _) => if (GlobalSig.is_predef_op(rawop) || top) () else pushXpr(e)
      case Xov(_, _, _) => ()
      case Ap(fct, args) if GlobalSig.bool_ops.contains(fct) =>
        args.foreach(cutXprsOfExpr(_, top)); ()
      case Ap(fct, args) =>
        if (! top) pushXpr(e)
        cutXprsOfExpr(fct)
        args.foreach(cutXprsOfExpr(_))
      case _: Binder => ()
      case _: WPFma => ()
      case Prime(_) | Dprime(_) => ()
      case Laststep => ()
      case _: LastExc => ()
      case _: UnaryTLFma | _: BinaryTLFma => ()
      case _: RGFma => ()
      case Blocked => ()
      case Varprogexpr(_, _) => ()
      case Numexpr(_) | OldXov(_) => print_error_anyfail(Prettyprint.lformat("Unknown expr ~A in atexprs_expr", this))
    }
    ant.foreach( cutXprsOfExpr(_, true) )
    suc.foreach( cutXprsOfExpr(_, true) )
    ht
  }

  def enumerate_left_fmas(test_fun : Expr => Boolean) : List[(Expr,Fmapos)] = {
    val ant_fmas = this.ant
    val ant_nos = List.range(1,ant_fmas.length + 1)
    // The callback fails for formulas that don't pass the test, and ListFct.mapremove2 leaves
    // those out, so only passing formulas appear, with their 1-based positions.
    ListFct.mapremove2((x : Expr, y : Int) => if(test_fun(x)) (x, Fmapos(Leftloc, y)) else fail,ant_fmas,ant_nos) }

  def enumerate_right_fmas(test_fun : Expr => Boolean) : List[(Expr,Fmapos)] = {
    val suc_fmas = this.suc
    val suc_nos = List.range(1,suc_fmas.length + 1)
    ListFct.mapremove2((x : Expr, y : Int) => if(test_fun(x)) (x, Fmapos(Rightloc, y)) else fail,suc_fmas,suc_nos) }

  def enumerate_fmas(test_fun : Expr => Boolean) : List[(Expr,Fmapos)] = {
    val ant_fmas = this.ant
    val suc_fmas = this.suc
    val ant_nos = List.range(1,ant_fmas.length + 1)
    val suc_nos = List.range(1,suc_fmas.length + 1)
    // Antecedent results come before succedent results.
    ListFct.mapremove2((x : Expr, y : Int) => if(test_fun(x)) (x, Fmapos(Leftloc, y)) else fail,ant_fmas,ant_nos) :::
    ListFct.mapremove2((x : Expr, y : Int) => if(test_fun(x)) (x, Fmapos(Rightloc, y)) else fail,suc_fmas,suc_nos) }

  // -----------------------------------------------------------------------
  //                    stuff for the maingoals in sequents
  // -----------------------------------------------------------------------

  def maingoal_get_seq_without_indhyp(goalinfo : Goalinfo) : Seq =
    // In a main goal with an induction hypothesis, that hypothesis is the last antecedent formula,
    // and this drops it.
    if(goalinfo.goaltype==Maingoaltype && goalinfo.indhypp) new Seq(this.ant.init,this.suc) else this

  def maingoal_get_indhyp(goalinfo : Goalinfo) : Expr =
    // Returns that last antecedent formula, or true when the goal has no induction hypothesis.
    if(goalinfo.goaltype==Maingoaltype && goalinfo.indhypp) this.ant.last else GlobalSig.true_op

  def maingoal_get_antmains(goalinfo : Goalinfo) : List[Expr] =
    // The first antmainfmano formulas of the antecedent are the main formulas.
    this.ant.take(goalinfo.antmainfmano)

  def maingoal_get_sucmains[A](goalinfo : A) =
    this.suc

  /**
   * Side formulas are the antecedent formulas for which plfmap holds.
   */
  def maingoal_get_sides(goalinfo : Goalinfo) : List[Expr] = this.ant.filter(_.plfmap)
}
