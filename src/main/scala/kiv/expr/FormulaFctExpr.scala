/*
 * Adds formula methods to Expr through a self-typed trait. They select and replace the leading
 * statement of program formulas, push negations inward, and compare formulas modulo reordering of
 * conjunctions and disjunctions and renaming of bound variables. Other methods split connectives
 * into lists and collect atomic boolean subexpressions, with or without their paths. Most methods
 * recurse over the expression's structure, and many call fail or throw Usererror when given a
 * formula of the wrong kind.
 */
package kiv.expr

import scala.annotation.tailrec

import kiv.mvmatch.{PatExpr, Termmv}
import kiv.printer.Prettyprint
import kiv.prog._
import kiv.signature._
import kiv.spec.ComplexspecConstr
import kiv.util._

import Basicfuns._
import Exprfuns._

import FormulaPattern.{Con, Dis, Ite, Neg, True, False, Eq, Nat}


trait FormulaFctExpr {this: Expr =>
  // selects the leading stm of a first-order formulas (boxes or diamonds)
  def leading_stm_phi : Prog = if(!WPFmap && !tlprogfmap) fail else{
       prog.leading_stm }

  /**
   * Restricted to WP formulas; all other formulas fail.
   */
  def leading_stm_dlphi : Prog = if(WPFmap) prog.leading_stm else fail

  /**
   * Restricted to temporal program formulas; all other formulas fail.
   */
  def leading_stm_tlphi : Prog = if(tlprogfmap) prog.leading_stm else fail

  /**
   * Like leading_stm_phi, but returns prog.leading_seq_stm.
   */
  def leading_seq_stm_phi : Prog = if(!WPFmap && !tlprogfmap) fail else{
       prog.leading_seq_stm }

  // replaces the leading stm of a varprogexpr or rely-guarantee formula
  def repl_leading_stm_phi(bagnew : Option[PExpr], keepilvp : Boolean) : Expr = this match {
    // With keepilvp the statement is replaced without taking a step. Otherwise
    // repl_leading_stm_step also returns a label formula, the new formula is wrapped in mksnx, and
    // the label is conjoined in front unless it is true. The rely-guarantee cases below follow the
    // same scheme.
    case Varprogexpr(vl, prog) =>
      if(keepilvp){
        val rprg = prog.repl_leading_stm_nostep(bagnew)
        ExprConstrs.mkvarprogexpr(vl,rprg) }
      else {
        val (sclbl,prg) = prog.repl_leading_stm_step(bagnew)
        val vpe = ExprConstrs.mkvarprogexpr(vl,prg)
        if(sclbl.truep) ExprConstrs.mksnx(vpe) else mkcon(sclbl,ExprConstrs.mksnx(vpe)) }
    case Rgbox0(vl, rely, guar, inv, prog, fma, exceptions) =>
      if(keepilvp){
        val rprg = prog.repl_leading_stm_nostep(bagnew)
        ExprConstrs.mkrgbox(vl,rely,guar,inv,rprg,fma,exceptions) }
      else {
        val (sclbl,prg) = prog.repl_leading_stm_step(bagnew)
        val rg = ExprConstrs.mkrgbox(vl,rely,guar,inv,prg,fma,exceptions)
        if(sclbl.truep) ExprConstrs.mksnx(rg) else mkcon(sclbl,ExprConstrs.mksnx(rg)) }
    case Rgdia0(vl, rely, guar, inv, run, prog, fma, exceptions) =>
      if(keepilvp){
        val rprg = prog.repl_leading_stm_nostep(bagnew)
        ExprConstrs.mkrgdia(vl,rely,guar,inv,run,rprg,fma,exceptions) }
      else {
        val (sclbl,prg) = prog.repl_leading_stm_step(bagnew)
        val rg = ExprConstrs.mkrgdia(vl,rely,guar,inv,run,prg,fma,exceptions)
        if(sclbl.truep) ExprConstrs.mksnx(rg) else mkcon(sclbl,ExprConstrs.mksnx(rg)) }
    // Only variable program expressions and rely-guarantee boxes and diamonds are handled.
    case _ => throw Usererror(List("unexpected formula in repl-leading-stm-phi")) }

  /**
   * Replaces the leading blocking await through Prog.repl_leading_blawait, rebuilding the same
   * kind of formula. If this fails, orl returns (false, true).
   */
  def repl_leading_blawait_phi : (Expr,Boolean) = orl({
    this match {
      case Varprogexpr(vl, prog) =>
        val (prg,block) = prog.repl_leading_blawait
        val newphi = ExprConstrs.mkvarprogexpr(vl,prg) 
        (newphi,block)
      case Rgbox0(vl, rely, guar, inv, prog, fma, excs) =>
        val (prg,block) = prog.repl_leading_blawait
        val newphi = ExprConstrs.mkrgbox(vl,rely,guar,inv,prg,fma,excs)
        (newphi,block)
      case Rgdia0(vl, rely, guar, inv, run, prog, fma, excs) =>
        val (prg,block) = prog.repl_leading_blawait
        val newphi = ExprConstrs.mkrgdia(vl,rely,guar,inv,run,prg,fma,excs)
        (newphi,block)
      case _ => throw Usererror(List("unexpected formula in repl-leading-blawait-phi")) }},
    (GlobalSig.false_op,true))

  /**
   * Exchanges only the variable list (frame); program, formulas and exceptions are kept.
   */
  def repl_frame(new_vl : List[Xov]) = this match {
    case Varprogexpr(_, prog) => ExprConstrs.mkvarprogexpr(new_vl,prog)
    case Rgbox0(_, rely, guar, inv, prog, fma, excs) => ExprConstrs.mkrgbox(new_vl,rely,guar,inv,prog,fma,excs)
    case Rgdia0(_, rely, guar, inv, run, prog, fma, excs) => ExprConstrs.mkrgdia(new_vl,rely,guar,inv,run,prog,fma,excs)
    case _ => throw Usererror(List("unexpected formula in repl-frame"))
  }

  /**
   * A leading statement that is annotated or labeled is replaced by lstm.optProg. Formulas that
   * are not WP formulas are returned unchanged.
   */
  def remove_leadingannotations = this match {
     case fma:WPFma =>
       val lstm = fma.prog.leading_seq_stm
       if(!lstm.annotatedp && !lstm.labeledp) this else fma.repl_leading_stm_wpfma(lstm.optProg)
     case _ => this
  }

  /**
   * Reassociates (p1;p2);p3 to p1;(p2;p3) until the first part is no longer a composition, then
   * splits one modality into two. For example, <(a;b);c>phi gives <a><b;c>phi. Both levels keep
   * the same exception list.
   */
  def split_leadingstm : Expr = this match {
     case Diae(Comp(Comp(p1,p2),p3),fma,exceptions) => Diae(Comp(p1,Comp(p2,p3)),fma,exceptions).split_leadingstm
     case Sdiae(Comp(Comp(p1,p2),p3),fma,exceptions) => Sdiae(Comp(p1,Comp(p2,p3)),fma,exceptions).split_leadingstm
     case Boxe(Comp(Comp(p1,p2),p3),fma,exceptions) => Boxe(Comp(p1,Comp(p2,p3)),fma,exceptions).split_leadingstm
     case Diae(Comp(p1,p2),fma,exceptions) => Diae(p1,Diae(p2,fma,exceptions),exceptions)
     case Sdiae(Comp(p1,p2),fma,exceptions) => Sdiae(p1,Sdiae(p2,fma,exceptions),exceptions)
     case Boxe(Comp(p1,p2),fma,exceptions) => Boxe(p1,Boxe(p2,fma,exceptions),exceptions)
     case fma => fma
  }

  // literal predicates
  def literalp =  eqp || predp || (negp && (fma.eqp || fma.predp) )
  def equ_literalp =  equp || predp || (negp && (fma.equp || fma.predp) )

  /**
   * Negation through mk_t_f_neg: constants flip and a double negation is removed.
   */
  def negate : Expr = FormulaFct.mk_t_f_neg(this)
  // pushes the negation inwards through the logical operators
  def neg_fma : Expr = this match {
    // A quantifier over a WP formula is negated as a whole, not pushed through.
    case All(_,fma) if fma.WPFmap => mkneg(this)
    case Ex(vl,fma) if fma.WPFmap => mkneg(this)
    // Quantifiers flip and the body is negated with mkneg, not pushed further inward.
    case All(vl,fma) => Ex(vl,mkneg(fma))
    case Ex(vl,fma) => All(vl,mkneg(fma))
    case Con(fma1,fma2) => Dis(fma1.neg_fma,fma2.neg_fma)
    case Dis(fma1,fma2) => Con(fma1.neg_fma,fma2.neg_fma)
    // The test of the ite is kept and both branches are negated.
    case Ite(fma1,_,_) => Ite(fma1,fma2.neg_fma,fma3.neg_fma)
    case Neg(fma) => fma
    case Alw(fma) => Ev(fma.neg_fma)
    case Ev(fma) => Alw(fma.neg_fma)
    case Pall(fma) => Pex(fma.neg_fma)
    case Pex(fma) => Pall(fma.neg_fma)
    case Snx(fma) => Wnx(fma.neg_fma)
    case Wnx(fma) => Snx(fma.neg_fma)
    case False() => GlobalSig.true_op
    case True() => GlobalSig.false_op
    case _ => Neg(this) }

  // almost-equality modulo reordering of conjunctions/disjunctions and renaming of bound variables
  def almost_equal_fma_h(phi2: Expr): Boolean = {
    // Exception lists must have the same length and match pairwise in order. Op specifications
    // also need the same op by reference.
    def exceptions_almost_equal_fma_h(exceptions1: List[ExceptionSpecification], 
                                      exceptions2: List[ExceptionSpecification]): Boolean = 
      if (exceptions1.length != exceptions2.length) false else 
        (exceptions1 zip exceptions2) forall {
          case (e1: OpExceptionSpecification, e2: OpExceptionSpecification) => 
            (e1.op eq e2.op) && e1.fma.almost_equal_fma_h(e2.fma)
          case (e1: DefaultExceptionSpecification, e2: DefaultExceptionSpecification) => 
            e1.fma.almost_equal_fma_h(e2.fma)
          case _ => false}

    this match {
    case Laststep => phi2.lastp
    case _: LastExc => phi2 == this
    // Needs the same number of conjuncts, and each conjunct of this must have an almost equal
    // conjunct somewhere in phi2. The matching need not be one-to-one, so a & a & b and a & b & b
    // pass.
    case tf@Ap(_, _) if tf.fct == GlobalSig.and_op =>
      val phi1s = split_conjunction
      val phi2s = phi2.split_conjunction
      @tailrec def almost_equal_fma_list_h(list1: List[Expr]): Boolean = list1 match {
        case Nil => true
        case (f1 :: list1s) =>
          @tailrec def exists_almost_equal_h(list2: List[Expr]): Boolean = list2 match {
            case Nil => false
            case p2 :: list2s =>
              if (f1.almost_equal_fma(p2)) true
              else exists_almost_equal_h(list2s)
          }
          if (exists_almost_equal_h(phi2s)) almost_equal_fma_list_h(list1s) else false
      }
      if (phi1s.length == phi2s.length) almost_equal_fma_list_h(phi1s) else false

    case ta@Ap(_, _) if ta.fct == GlobalSig.or_op =>
      val phi1s = split_disjunction
      val phi2s = phi2.split_disjunction
      @tailrec def almost_equal_fma_list_h(list1: List[Expr]): Boolean = list1 match {
        case Nil => true
        case (f1 :: list1s) =>
          @tailrec def exists_almost_equal_h(list2: List[Expr]): Boolean = list2 match {
            case Nil => false
            case p2 :: list2s =>
              if (f1.almost_equal_fma(p2)) true
              else exists_almost_equal_h(list2s)
          }
          if (exists_almost_equal_h(phi2s)) almost_equal_fma_list_h(list1s) else false
      }
      if (phi1s.length == phi2s.length) almost_equal_fma_list_h(phi1s) else false

    // Any other application needs the same function and pairwise almost equal arguments.
    case tf@Ap(_, _) => phi2.app && tf.fct == phi2.fct &&
      Primitive.Forall2((x: Expr, y: Expr) => x.almost_equal_fma_h(y), tf.termlist, phi2.termlist)

    // Programs are compared with almost_equal_stm, postconditions and exceptions recursively.
    case Diae(p1, f1, exceptions1) => phi2.diap && p1.almost_equal_stm(phi2.prog) && f1.almost_equal_fma_h(phi2.fma) && 
      exceptions_almost_equal_fma_h(exceptions1, phi2.exceptions)
    case Sdiae(p1, f1, exceptions1) => phi2.sdiap && p1.almost_equal_stm(phi2.prog) && f1.almost_equal_fma_h(phi2.fma) && 
      exceptions_almost_equal_fma_h(exceptions1, phi2.exceptions)
    case Boxe(p1, f1, exceptions1) => phi2.boxp && p1.almost_equal_stm(phi2.prog) && f1.almost_equal_fma_h(phi2.fma) && 
      exceptions_almost_equal_fma_h(exceptions1, phi2.exceptions)

    // Either the same bound variables as a set with almost equal bodies, or a renaming. That needs
    // equal length and the same flexibility and type pairwise, and no variable of vl outside v2
    // may occur in phi2's body; then v2 is replaced by vl there. Example: all x. p(x) and all y.
    // p(y): x does not occur in p(y), so p(x) is compared with p(x).
    case All(_, _) =>
      if (!phi2.allp) false
      else if (Primitive.set_equal_eq(vl, phi2.vl) && fma.almost_equal_fma_h(phi2.fma)) true else {
        val v2 = phi2 . vl
        vl.length == v2.length &&
            Primitive.Forall2((x: Xov, y: Xov) => x.flexiblep == y.flexiblep && (x.typ eq y.typ), vl, v2) &&
            Primitive.disjoint_eq(Primitive.detdifference_eq(vl, v2), phi2.fma.vars) &&
            fma.almost_equal_fma_h(phi2.fma.replace(v2, vl, true))
      }
    case Ex(_, _) =>
      if (!phi2.exp) false
      else if (Primitive.set_equal_eq(vl, phi2.vl) && fma.almost_equal_fma_h(phi2.fma)) true else {
        val v2 = phi2 . vl
        vl.length == v2.length &&
            Primitive.Forall2((x: Xov, y: Xov) => x.flexiblep == y.flexiblep && (x.typ eq y.typ), vl, v2) &&
            Primitive.disjoint_eq(Primitive.detdifference_eq(vl, v2), phi2.fma.vars) &&
            fma.almost_equal_fma_h(phi2.fma.replace(v2, vl, true))
      }
    // Same renaming test as for quantifiers, but without the flexibility check.
    case Lambda(_, _) =>
      if (!phi2.lambdap) false
      else if (Primitive.set_equal_eq(vl, phi2.vl) && lambdaexpr.almost_equal_fma_h(phi2.lambdaexpr)) true else {
        val v2 = phi2.vl
        vl.length == v2.length &&
            Primitive.Forall2((x: Xov, y: Xov) => x.typ eq y.typ, vl, v2) &&
            Primitive.disjoint_eq(Primitive.detdifference_eq(vl, v2), phi2.lambdaexpr.vars) &&
            lambdaexpr.almost_equal_fma_h(phi2.lambdaexpr.replace(v2, vl, true))
      }

    case Alw(f1) => phi2.alwp && f1.almost_equal_fma_h(phi2.fma)
    case Ev(f1) => phi2.evp && f1.almost_equal_fma_h(phi2.fma)
    case Snx(f1) => phi2.snxp && f1.almost_equal_fma_h(phi2.fma)
    case Wnx(f1) => phi2.wnxp && f1.almost_equal_fma_h(phi2.fma)
    case Pall(f1) => phi2.pallp && f1.almost_equal_fma_h(phi2.fma)
    case Pex(f1) => phi2.pexp && f1.almost_equal_fma_h(phi2.fma)
    case Star(f1) => phi2.starp && f1.almost_equal_fma_h(phi2.fma)
    case Unless(f1, f2) => phi2.unlessp && f1.almost_equal_fma_h(phi2.fma1) && f2.almost_equal_fma_h(phi2.fma2)
    case Sustains(f1, f2) => phi2.sustainsp && f1.almost_equal_fma_h(phi2.fma1) && f2.almost_equal_fma_h(phi2.fma2)
    case Until(f1, f2) => phi2.untilp && f1.almost_equal_fma_h(phi2.fma1) && f2.almost_equal_fma_h(phi2.fma2)
    case Tlprefix(f1, f2) => phi2.tlprefixp && f1.almost_equal_fma_h(phi2.fma1) && f2.almost_equal_fma_h(phi2.fma2)
    case Prime(v) => phi2.primep && v.almost_equal_fma_h(phi2.vari)
    case Dprime(v) => phi2.dprimep && v.almost_equal_fma_h(phi2.vari)
    case Blocked => phi2.blockedp

    // Variable program expressions only match when literally equal.
    case Varprogexpr(_, _) => phi2 == this
    // Variable list and program must match literally; the formulas are compared almost.
    case Rgbox0(vl, rely, guar, inv, prog, fma, exceptions) =>
      phi2.rgboxp && guar.almost_equal_fma_h(phi2.guar) && rely.almost_equal_fma_h(phi2.rely) &&
          inv.almost_equal_fma_h(phi2.inv) && fma.almost_equal_fma_h(phi2.fma) && Primitive.list_equals_eq(vl, phi2.vl) &&
          prog == phi2.prog && exceptions_almost_equal_fma_h(exceptions, phi2.exceptions)
    case Rgdia0(vl, rely, guar, inv, run, prog, fma, exceptions) =>
      phi2.rgdiap && guar.almost_equal_fma_h(phi2.guar) && rely.almost_equal_fma_h(phi2.rely) &&
          inv.almost_equal_fma_h(phi2.inv) && run.almost_equal_fma_h(phi2.run) && fma.almost_equal_fma_h(phi2.fma) &&
          Primitive.list_equals_eq(vl, phi2.vl) &&
          prog == phi2.prog && exceptions_almost_equal_fma_h(exceptions, phi2.exceptions)
          
    case InstOp(_, _) | Numexpr(_) | Xov(_, _, _) => this == phi2 // the leafs: e.g. true,false, number and Xovs
    // OldXov is reported through breakany.
    case OldXov(_) => breakany(Prettyprint.lformat("Unknown type of formula in almost-equal-fma-h: ~%~A", this))
    }
  }
  
  /**
   * Literal equality is tried first, before the structural comparison.
   */
  def almost_equal_fma(phi2: Expr): Boolean = this == phi2 || almost_equal_fma_h(phi2)

  /**
   * Each element of fmas is compared with this as its argument.
   */
  def almost_equal_member_fma(fmas: List[Expr]): Boolean = fmas exists (_ almost_equal_fma this)

  /**
   * Replaces just the given variables by fresh metavariables from newnicemvs, paired up by
   * position.
   */
  def mvtize_selected (vars:List[Xov]) : PatExpr = {
    val mmvs = Variables.newnicemvs(vars)
    val ali = Primitive.Map2((x: Xov, y: Termmv) => (x, y), vars, mmvs)
    this.mvtize_h(ali) }
  /**
   * Replaces all variables and also returns the variables with their metavariables, in matching
   * order.
   */
  def mvtize_plus : (PatExpr,(List[Xov],List[Termmv])) = {
    val vars = this.allvars
    val mmvs = Variables.newnicemvs(vars)
    val ali = Primitive.Map2((x: Xov, y: Termmv) => (x, y), vars, mmvs)
    (this.mvtize_h(ali),(vars,mmvs)) }
  def mvtize : PatExpr = mvtize_plus._1

  // the connectives
  def split_con_remtrue : List[Expr] =
    if(conp) fma1.split_con_remtrue ::: fma2.split_con_remtrue 
    else if(truep) Nil else List(this)

  def split_dis_h(acc: List[Expr]): List[Expr] =
    // The right part is split into acc first, so left-to-right order is kept: (a | b) | c gives
    // [a, b, c].
    if (disp) fma1.split_dis_h(fma2.split_dis_h(acc)) else this :: acc
  def split_disjunction: List[Expr] = split_dis_h(Nil)

  def split_con_h(acc: List[Expr]): List[Expr] =
    if (conp) fma1.split_con_h(fma2.split_con_h(acc)) else this :: acc
  def split_conjunction: List[Expr] = split_con_h(Nil)

  /** the arguments of nested applications of op (e.g. the conjuncts for and), before acc */
  def flatten_fct(op: Expr, acc: List[Expr]): List[Expr] =
    if (app && fct == op) termlist.foldRight(acc)((arg, res) => arg.flatten_fct(op, res))
    else this :: acc

  /**
   * Flattens nested disjunctions and drops false disjuncts.
   */
  def split_dis_remfalse : List[Expr] = 
    if(disp) fma1.split_dis_remfalse ::: fma2.split_dis_remfalse 
    else if(falsep) Nil else List(this)

  def ops_of_expr: List[Op] = {
    val sht = currentsig
    // Total operators of the current signature without the bool specification's predicates,
    // followed by the partial operators.
    Primitive.detdifference_eq(sht.totaloplist, ComplexspecConstr.BoolSpec.specsignature.prdlist) ::: sht.partialoplist
  }

  /**
   * Collects the atomic boolean subexpressions with their positions. An application's function is
   * at p :+ 0 and argument i at p ::: List(1, i). For example, f(a, b) at p gives (f(a,b), p),
   * then f at p :+ 0, a at p ::: List(1,0) and b at p ::: List(1,1). Results under a binder that
   * use its bound variables are dropped.
   */
  def atexprs_of_exprandpath(indiasp: Boolean, p: List[Int]): List[(Expr, List[Int])] = {
    // Exception specification i gets path p :+ (2+i), after the program at 0 and the postcondition
    // at 1. Results that use assigned variables are dropped.
    def exceptions_atexprs_of_exprandpath(vars: List[Xov], exceptions: List[ExceptionSpecification]): List[(Expr, List[Int])] = 
      (exceptions.zipWithIndex foldLeft Nil.asInstanceOf[List[(Expr, List[Int])]])({
        case (resl, (e: OpExceptionSpecification, i)) => resl ::: e.fma.atexprs_of_exprandpath(indiasp, p :+ (2+i)).filter(
            atfm => Primitive.disjoint_eq(atfm._1.vars, vars))
        case (resl, (e: DefaultExceptionSpecification, i)) => resl ::: e.fma.atexprs_of_exprandpath(indiasp, p :+ (2+i)).filter(
            atfm => Primitive.disjoint_eq(atfm._1.vars, vars))})
    val argAt: (Expr, Int) => List[(Expr, List[Int])] =
      (x, y) => x.atexprs_of_exprandpath(indiasp, p ::: List(1, y))
    this match {
      case InstOp(_, _) => List((this, p))
      case Xov(_, _, _) => Nil
      case Ap(fct, termlist) =>
        val l: List[(Expr, List[Int])] =
          // Equations and predicates are taken as atoms by the else branch; other boolean
          // applications are sorted out here.
          if ((this.typ eq GlobalSig.bool_type) && !this.eqp && !this.predp) {
            if (this.negp) {
              // The negated formula is searched at path p ::: List(1, 0), which skips the not.
              fma.atexprs_of_exprandpath(indiasp, p ::: List(1, 0))
            } else if (!(this.impp || this.equivp || this.conp || this.disp)) { // without these operators
              if (this.itep) {
                val list2 = this.fma1.atexprs_of_exprandpath(indiasp, p :+ 0)
                val list3 = this.fma2.atexprs_of_exprandpath(indiasp, p :+ 1)
                val list4 = this.fma3.atexprs_of_exprandpath(indiasp, p :+ 2)
                  list2 ::: list3 ::: list4
              }
              else {
                val tuple = (this, p)
                val list2 = fct.atexprs_of_exprandpath(indiasp, p :+ 0)
                val flat = Primitive.FlatMap2(argAt, termlist, List.range(0, termlist.length))
                tuple :: (list2 ::: flat)
              }
            }
            else{
              // For ->, <->, & and |, only the two operands are searched, at p ::: List(1,0) and p
              // ::: List(1,1).
              val list2 = this.fma1.atexprs_of_exprandpath(indiasp, p ::: List(1,0))
              val list3 = this.fma2.atexprs_of_exprandpath(indiasp, p ::: List(1,1))
              list2 ::: list3
      }}
          else {
            val tuple = (this, p)
            val list2 = fct.atexprs_of_exprandpath(indiasp, p :+ 0)
            val flat = Primitive.FlatMap2(argAt, termlist, List.range(0, termlist.length))
            tuple :: (list2 ::: flat)
          }
        l
      case binder: Binder =>
        binder.body.atexprs_of_exprandpath(indiasp, p :+ 0).filter(lit => Primitive.disjoint_eq(lit._1.free, binder.vl))
      case wpf: WPFma =>
        // Program formulas are only entered when indiasp is set; the program is searched at p :+ 0
        // and the postcondition at p :+ 1.
        if (indiasp) {
          val vars = wpf.prog.asgvars
          val list2 = wpf.prog.atexprs_of_pexprandpath(indiasp, p :+ 0)
          val list3 = wpf.fma.atexprs_of_exprandpath(indiasp, p :+ 1).filter(atfm => Primitive.disjoint_eq(atfm._1.vars, vars))
          val list4 = exceptions_atexprs_of_exprandpath(vars, wpf.exceptions)
          list2 ::: list3 ::: list4
          } else Nil
      case Prime(_) | Dprime(_) => Nil
      case Laststep => Nil
      case _: LastExc => Nil
      case u: UnaryTLFma => u.fma.atexprs_of_exprandpath(indiasp, p :+ 0)
      case b: BinaryTLFma =>
        val list2 = b.fma1.atexprs_of_exprandpath(indiasp, p :+ 0)
        val list3 = b.fma2.atexprs_of_exprandpath(indiasp, p :+ 1)
        list2 ::: list3
      case _: RGFma => Nil
      case Blocked => Nil
      case Varprogexpr(_, _) => Nil
      // Numexpr and OldXov end in print_error_anyfail.
      case Numexpr(_) | OldXov(_) =>
        print_error_anyfail(Prettyprint.lformat("Unknown expr ~A in atexprs_expr+path", this))
    }
  }

  /**
   * Same walk as atexprs_of_exprandpath but without paths. Here predefined operators are left out.
   * The ite branches, connective operands and binary temporal parts are merged with detunion,
   * which drops duplicates there; other application arguments are simply concatenated.
   */
  def atexprs_of_expr(indiasp: Boolean): List[Expr] = {
    def exceptions_atexprs_of_expr(vars: List[Xov], exceptions: List[ExceptionSpecification]): List[Expr] =
      (exceptions foldLeft Nil.asInstanceOf[List[Expr]])({
        case (resl, (e: OpExceptionSpecification)) => resl ::: e.fma.atexprs_of_expr(indiasp).filter(
            atfm => Primitive.disjoint_eq(atfm.vars, vars))
        case (resl, (e: DefaultExceptionSpecification)) => resl ::: e.fma.atexprs_of_expr(indiasp).filter(
            atfm => Primitive.disjoint_eq(atfm.vars, vars))})
    this match {
    case InstOp(rawop, _) => if (GlobalSig.is_predef_op(rawop)) Nil else List(this)
    case Xov(_, _, _) => Nil
    case Ap(fct, termlist) =>
        if ((this.typ eq GlobalSig.bool_type) && !this.eqp && !this.predp) {
          if (this.negp) {
            fma.atexprs_of_expr(indiasp)
          }
          else if (!(this.impp || this.equivp || this.conp || this.disp)) // without these operators
            if (this.itep) {
              val list2 = this.fma1.atexprs_of_expr(indiasp)
              val list3 = this.fma2.atexprs_of_expr(indiasp)
              val list4 = this.fma3.atexprs_of_expr(indiasp)
              Primitive.detunion(list2, Primitive.detunion(list3, list4))
            }
            else this :: (fct :: termlist).flatMap( _ atexprs_of_expr indiasp )
          else Primitive.detunion(
            this.fma1.atexprs_of_expr(indiasp),
            this.fma2.atexprs_of_expr(indiasp))
        }
        else this :: (fct :: termlist).flatMap( _ atexprs_of_expr indiasp )

    case binder: Binder =>
      binder.body.atexprs_of_expr(indiasp).filter(lit => Primitive.disjoint_eq(lit.vars, binder.vl))
    case wpf: WPFma =>
      if (indiasp){
        val vars = wpf.prog.asgvars
        val list2 = wpf.prog.atexprs_of_pexpr(indiasp)
        val list3 = wpf.fma.atexprs_of_expr(indiasp).filter(atfm => Primitive.disjoint_eq(atfm.vars, vars))
        val list4 = exceptions_atexprs_of_expr(vars, wpf.exceptions)
        list2 ::: list3 ::: list4
      } else Nil
    case Prime(_) | Dprime(_) => Nil
    case Laststep => Nil
    case _: LastExc => Nil
    case u: UnaryTLFma => u.fma.atexprs_of_expr(indiasp)
    case b: BinaryTLFma =>
      Primitive.detunion(b.fma1.atexprs_of_expr(indiasp), b.fma2.atexprs_of_expr(indiasp))
    case _: Rgdia0 => Nil
    case _: Rgbox0 => Nil
    case Blocked => Nil
    case Varprogexpr(_, _) => Nil
    case Numexpr(_) | OldXov(_) =>
      print_error_anyfail(Prettyprint.lformat("Unknown expr ~A in atexprs_expr", this))
    }
  }
  
/**
 * An ite yields its test and branches directly. Otherwise, for an application, Primitive.tryf
 * tries the recursive split on each element of apexprs, whose head is the function. The ite found
 * is lifted out: f(a, ite(c,x,y)) gives (c, f(a,x), f(a,y)). A non-application fails.
 */
def split_ite_h : (Expr,Expr,Expr) =
  if(itep) (fma1,fma2,fma3) else {
    if(!app) fail
    else{
      val terml = apexprs
      Primitive.tryf((x : Expr) => {
          val res = x.split_ite_h
          val test = res._1
          // indexOf finds the first element equal to x, and set takes 1-based positions, hence the
          // + 1.
          val then0 = set(terml.indexOf(x)+1, res._2, terml)
          val else0 = set(terml.indexOf(x)+1, res._3, terml)
          val thenval = ExprConstrs.mkap(then0.head,then0.tail)
          val elseval = ExprConstrs.mkap(else0.head,else0.tail)
          (test, thenval, elseval) }, terml) }}

  // True when this equals t2, is a weak subterm of one of t2's arguments, or has the same function
  // as t2 with argument lists that are pairwise weak subterms. For example, x is one for f(g(x)),
  // and so is f(x).
  def weak_subtermp(t2: Expr): Boolean =
    if (this == t2) true else {
      if (!t2.app) false else
      if (t2.termlist exists this.weak_subtermp) true else {
        if (app)
          fct == t2.fct &&
          Primitive.Forall2((x: Expr, y: Expr) => x.weak_subtermp(y), termlist, t2.termlist)
        else false
      }
  }

  // Literal equality, or equality after one rewrite at the top: sides of an equation swapped,
  // nat/int comparisons flipped, operands of & or | swapped, or an ite with negated test and
  // swapped branches. Negations compare their arguments recursively with sem_eq. For example, a <
  // b and b > a are sem_eq.
  def sem_eq(e2: Expr): Boolean = {
    this == e2 || {
      this match {
        case Eq(_, _) => e2 == this.rotatedEq
        case Neg(a) => e2.fct == GlobalSig.not_op && a.sem_eq(e2.fma)
        case Nat.Less(a, b)      => e2 == Nat.Greater(b, a)
        case Nat.Greater(a, b)   => e2 == Nat.Less(b, a)
        case Nat.LessEq(a, b)    => e2 == Nat.GreaterEq(b, a)
        case Nat.GreaterEq(a, b) => e2 == Nat.LessEq(b, a)
        case FormulaPattern.Int.Less(a, b)      => e2 == FormulaPattern.Int.Greater(b, a)
        case FormulaPattern.Int.Greater(a, b)   => e2 == FormulaPattern.Int.Less(b, a)
        case FormulaPattern.Int.LessEq(a, b)    => e2 == FormulaPattern.Int.GreaterEq(b, a)
        case FormulaPattern.Int.GreaterEq(a, b) => e2 == FormulaPattern.Int.LessEq(b, a)
        case Con(a, b) => e2 == Con(b, a)
        case Dis(a ,b) => e2 == Dis(b, a)
        case Ite(a, b, c) => e2 == Ite(Neg(a), c, b)
        case _ => false }}}

  // negation; comparisons on nat/int are flipped, everything else goes through neg_fma
  def sem_neg: Expr = this match {
    // For example, not(a < b) becomes b <= a.
    case Nat.Less(a, b) => Nat.LessEq(b,a)
    case Nat.Greater(a, b) => Nat.GreaterEq(b,a)
    case Nat.LessEq(a, b) => Nat.Less(b,a)
    case Nat.GreaterEq(a, b) => Nat.Greater(b,a)
    case FormulaPattern.Int.Less(a, b) => FormulaPattern.Int.LessEq(b,a)
    case FormulaPattern.Int.Greater(a, b) => FormulaPattern.Int.GreaterEq(b,a)
    case FormulaPattern.Int.LessEq(a, b) => FormulaPattern.Int.Less(b,a)
    case FormulaPattern.Int.GreaterEq(a, b) => FormulaPattern.Int.Greater(b,a)
    case f => f.neg_fma }

}
