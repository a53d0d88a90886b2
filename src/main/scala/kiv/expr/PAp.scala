/*
 * Represents an application of a function to program expressions and implements each generic
 * program-expression operation by treating the function and its arguments as one list of parts.
 * Transformations go through one rebuild helper that keeps the original object when no part
 * changed. Predicates require every part to hold, collectors concatenate or unite the parts'
 * results, and statement-level operations throw Typeerror, since a pseudo application has no
 * statements. Call collection goes through a shared collector that must be reset, filled and read
 * in order.
 */
package kiv.expr

import scala.collection.mutable.{HashSet, ListBuffer}

import kiv.util._
import kiv.prog._
import kiv.printer.{Prepenv, Prepobj}
import kiv.mvmatch.{PatProg, PatPExpr, PatPAp, Termmv}
import kiv.spec.{Morphism, AnyDefOp}
import kiv.util.ContextRewritePAp
import kiv.latex.LatexSequentPAp
import kiv.proofreuse.MakePolymorphicPAp
import kiv.rule.EquationPAp
import kiv.signature.CurrentsigPAp
import kiv.tl.SafePAp

/**
 * A pseudo application: a function applied to program expressions, where the function or an
 * argument is no expression. Its type is the result type of the function. The functions on
 * program expressions work on the function and the arguments in turn; an unchanged pseudo
 * application stays the same object.
 */
case class PAp(override val pfct : PExpr, override val ptermlist : List[PExpr]) extends PExpr
  with ContextRewritePAp with LatexSequentPAp with MakePolymorphicPAp with EquationPAp
  with CurrentsigPAp with SafePAp with FreePApOld {
  /**
   * With papp true, progp in PExpr is false, so a pseudo application never counts as a program.
   */
  override def papp = true
  def typ : Type = pfct.typ.typ
  /**
   * Both conversions throw, so the implicit pexpr_to_expr fails on a pseudo application.
   */
  def toExpr : Expr = throw Typeerror("Cannot convert PAp to Expr.")
  def toProg : Prog = throw Typeerror("Cannot convert PAp to Prog.")
  override def prep(container : Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_pap(container, pos, this)

  /**
   * Function first, then the arguments in order; the folds below depend on this order.
   */
  private def parts : List[PExpr] = pfct :: ptermlist

  /** rebuilds the pseudo application from the function and the arguments mapped by f */
  private def mappap(f : PExpr => PExpr) : PAp = {
    // Returns this only when f gives back the identical function and smapcar the identical
    // argument list; otherwise a fresh PAp.
    val rfct = f(pfct)
    val rargs = Primitive.smapcar(f, ptermlist)
    if ((rfct eq pfct) && (rargs eq ptermlist)) this else PAp(rfct, rargs)
  }

  def vrs(vars : List[Xov]) : List[Xov] =
    // The function's variables are gathered first from vars, then each argument's are added to
    // that list by adjoinmap.
    Primitive.adjoinmap((x : PExpr, l : List[Xov]) => x.vrs(l), ptermlist, pfct.vrs(vars))
  def allvrs(vars : List[Xov]) : List[Xov] =
    Primitive.adjoinmap((x : PExpr, l : List[Xov]) => x.allvrs(l), ptermlist, pfct.allvrs(vars))
  /**
   * Computed once per object from allvrs(Nil) and reversed with nreverse.
   */
  lazy val allvars : List[Xov] = Destrfuns.nreverse(allvrs(Nil))
  /**
   * The accumulator runs through the function first and then each argument left to right.
   */
  def dfops(dops : List[AnyDefOp]) : List[AnyDefOp] = ptermlist.foldLeft(pfct.dfops(dops))((d, p) => p.dfops(d))

  /**
   * Each part's buffer is appended to a fresh buffer, so duplicates across parts are kept.
   */
  def trans_prog_h : ListBuffer[Xov] = parts.foldLeft(ListBuffer[Xov]())((tr, p) => tr ++= p.trans_prog_h)
  /**
   * Pairs an empty set with the same list that trans_prog_h gives.
   */
  def cotr_prog_h : (HashSet[Xov], ListBuffer[Xov]) = (HashSet[Xov](), trans_prog_h)

  def subst_trm(cterm : Expr, sterm : Expr) : PAp = mappap(_.subst_trm(cterm, sterm))
  def ap_morphism(morphism : Morphism) : PAp = mappap(_.ap_morphism(morphism))
  def remnumexpr : PAp = mappap(_.remnumexpr)
  def tysubst(tysub : Map[TyOv, Type]) : PAp = mappap(_.tysubst(tysub))
  def calls_to_choose(ps : List[(Proc, Xov)]) : PAp = mappap(_.calls_to_choose(ps))
  def precall_to_call(call_li : List[Call], dataasmname : Option[String]) : PAp = mappap(_.precall_to_call(call_li, dataasmname))
  def tlinst(vs : List[Xov], subst : Map[Xov, Expr], tysubst : Map[TyOv, Type], selp : Boolean) : PAp =
    mappap(_.tlinst(vs, subst, tysubst, selp))
  def rmGhost(ghostvars : List[Xov], rmGhostProcTypes : Map[Proc, RmGhostProcType]) : PAp =
    mappap(_.rmGhost(ghostvars, rmGhostProcTypes))
  def repl(vl : List[Xov], nvl : List[Xov], trp : Boolean) : PAp = mappap(_.repl(vl, nvl, trp))

  /**
   * A pseudo application has no temporal program pattern, while the plain pattern form below is a
   * PatPAp of the mapped parts.
   */
  def mvtize_tlprog_h(ali : List[(Xov, Termmv)]) : PatProg = throw Typeerror("mvtize_tlprog_h called with PAp")
  def mvtize_h_pexpr(ali : List[(Xov, Termmv)]) : PatPExpr = PatPAp(pfct.mvtize_h_pexpr(ali), ptermlist.map(_.mvtize_h_pexpr(ali)))

  /**
   * True only if every part satisfies the predicate; the next three lines work the same way.
   */
  def DLp : Boolean = parts.forall(_.DLp)
  def TLp : Boolean = parts.forall(_.TLp)
  def seqprogp : Boolean = parts.forall(_.seqprogp)
  def isAtomic : Boolean = parts.forall(_.isAtomic)
  /**
   * Always false, so a pseudo application is never taken as an unprimed predicate logic
   * expression.
   */
  def unprimedplfmap : Boolean = false
  def negate : PExpr = FormulaFct.mk_t_f_anyneg(this)

  def terms_of_tlpexpr(prg : Prog, elimrulep : Boolean, elimheup : Boolean) : List[Expr] =
    // flatMap keeps duplicate terms, while subprograms, procedure names and precalled symbols are
    // combined with detunionmap.
    parts.flatMap(_.terms_of_tlpexpr(prg, elimrulep, elimheup))
  def subprograms : List[Prog] = Primitive.detunionmap((p : PExpr) => p.subprograms, parts)
  def get_procnames : List[Proc] = Primitive.detunionmap((p : PExpr) => p.get_procnames, parts)
  def get_calls : List[Prog] = parts.flatMap(_.get_calls)
  def precalled_procsyms : List[Symbol] = Primitive.detunionmap((p : PExpr) => p.precalled_procsyms, parts)
  def okGhost(rmGhostProcTypes : Map[Proc, RmGhostProcType]) : Unit = parts.foreach(_.okGhost(rmGhostProcTypes))
  def calledprcs() : Unit = parts.foreach(_.calledprcs())
  def clls() : Unit = parts.foreach(_.clls())

  /** the function and the arguments are evaluated one after the other */
  def functionalp(vars : Option[List[Xov]]) : (Option[List[Xov]], Option[List[Xov]]) =
    // Starts with no read result and an empty written list; each part is checked with vars
    // extended by what earlier parts write, reads are merged with det_bunion and writes with
    // det_tunion.
    parts.foldLeft((Option.empty[List[Xov]], Option(List[Xov]()))) { case ((r, w), p) =>
      val (pr, pw) = p.functionalp(Primitive.det_tunion(vars, w))
      (Funct.det_bunion(r, pr), Primitive.det_tunion(w, pw))
    }

  /**
   * A pseudo application has no return type, is never almost equal as a statement, and has no
   * leading assignments, so it is all rest.
   */
  def optreturntype : Option[Type] = None
  def almost_equal_stm(stm2 : PExpr) : Boolean = false
  def split_leading_asgs(vl : List[Xov]) : (Option[Prog], Option[PExpr]) = (None, Some(this))
  def LabprogToProg : Option[PExpr] = Some(this)
  def removeLabelsAndAssertions(proc : Proc) : PAp = mappap(_.removeLabelsAndAssertions(proc))
  def removeIrrelevantAssertions(specname : String, lemname : String, proc : Proc) : PAp =
    mappap(_.removeIrrelevantAssertions(specname, lemname, proc))
  def is_deterministic_on_regular_termination : Boolean = parts.forall(_.is_deterministic_on_regular_termination)
  def equal_mod_assertions(p : PExpr) : Boolean = p match {
    // Needs another PAp with the same number of arguments, e.g. f(a, b) against f(a) is false at
    // the length test before any argument is compared.
    case PAp(f, args) => pfct.equal_mod_assertions(f) && args.lengthCompare(ptermlist.length) == 0 &&
                         ptermlist.lazyZip(args).forall(_.equal_mod_assertions(_))
    case _ => false
  }

  def bound_calls_of_prog(kappa : Expr) : PExpr = {
    val (sfct, sargs) = (pfct.bound_calls_of_prog(kappa), ptermlist.map(_.bound_calls_of_prog(kappa)))
    // Unlike mappap, the arguments are rebuilt with map and compared element by element for
    // identity.
    if ((sfct eq pfct) && sargs.lazyZip(ptermlist).forall(_ eq _)) this else PAp(sfct, sargs)
  }
  def toplevel_callasg : Option[Asg] = None
  /**
   * resetcalls clears the shared collector, clls fills it from every part, and getcalls reads it,
   * so the order matters.
   */
  def calls : List[Call] = { Calledprocs.resetcalls; clls; Calledprocs.getcalls }
  def nothrow_op(ops : List[Op]) : Boolean = parts.forall(_.nothrow_op(ops))
  def has_no_exceptions : Boolean = parts.forall(_.has_no_exceptions)
  def trivially_terminates : Boolean = parts.forall(_.trivially_terminates)

  /**
   * Every statement-level function throws a Typeerror naming the class.
   */
  def leading_stm : Prog = throw Typeerror(List(simpleClassName + ".leading_stm undefined"))
  def leading_seq_stm : Prog = throw Typeerror(List(simpleClassName + ".leading_seq_stm undefined"))
  def flatten_comp : List[Prog] = throw Typeerror(List(simpleClassName + ".flatten_comp undefined"))
  def rm_leading_lab : List[Prog] = throw Typeerror(List(simpleClassName + ".rm_leading_lab undefined"))
  def por_to_list : List[Prog] = throw Typeerror(List(simpleClassName + ".por_to_list undefined"))
  def comp_to_list : List[Prog] = throw Typeerror(List(simpleClassName + ".comp_to_list undefined"))
  def repl_leading_stm_nostep(bagnew : Option[PExpr]) : PExpr = throw Typeerror(List(simpleClassName + ".repl_leading_stm_nostep undefined"))
  def repl_leading_stm_step(bagnew : Option[PExpr]) : (Expr, PExpr) = throw Typeerror(List(simpleClassName + ".repl_leading_stm_step undefined"))
  def repl_leading_blawait : (PExpr, Boolean) = throw Typeerror(List(simpleClassName + ".repl_leading_blawait undefined"))
}
