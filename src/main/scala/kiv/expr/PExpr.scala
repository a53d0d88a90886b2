package kiv.expr

import scala.collection.mutable.{HashSet, ListBuffer}

import kiv.util._
import kiv.prog._
import kiv.mvmatch.{PatProg, PatPExpr, Termmv}
import kiv.spec.{Morphism, AnyDefOp}
import kiv.instantiation.{FindInstsPExpr, FindSubstitutionsPExpr, FindInstsBasicPExpr}
import kiv.latex.LatexSequentPExpr
import kiv.tl.SafePExpr
import kiv.signature.CurrentsigPExpr
import kiv.rule.EquationPExpr
import kiv.proofreuse.MakePolymorphicPExpr
import kiv.simplifier.{SimplifyAuxPExpr, RewriteFctPExpr, Csimprule}
import kiv.rewrite.ACIList

/**
 * A program expression: an expression (Expr), a program (Prog), or a pseudo application (PAp) of a
 * function to program expressions. Every kind predicate is false here and each case class sets
 * its own; the accessors throw Typeerror unless a subclass overrides them. The functions that
 * walk programs are declared here, so that they can be called on the parts of a program, and are
 * defined for each of the three kinds.
 */
abstract class PExpr extends KivType
  with PExprorPatPExpr
  with kiv.spec.ApplyMappingPExpr
  with MappingApplyPExpr
  with ContextRewritePExpr
  with LatexSequentPExpr
  with FindInstsPExpr
  with FindSubstitutionsPExpr
  with FindInstsBasicPExpr
  with SafePExpr
  with CurrentsigPExpr
  with FreePExprOld
  with EquationPExpr
  with MakePolymorphicPExpr
  with SimplifyAuxPExpr
  with RewriteFctPExpr
  with ExprfunsPExpr
  with VarsPExpr
  with kiv.prog.AsgvPExpr
  with kiv.tl.HasStepsPExpr
{
  def typ : Type
  def toExpr : Expr
  def toProg : Prog

  // Kinds

  def exprp : Boolean = false
  /** a program: neither an expression nor a pseudo application */
  def progp : Boolean = !exprp && !papp
  def papp : Boolean = false

  def app : Boolean = false
  def allp() : Boolean = false
  def exp() : Boolean = false
  def lambdap : Boolean = false
  def boxp() : Boolean = false
  def diap() : Boolean = false
  def sdiap() : Boolean = false
  def rgboxp : Boolean = false
  def rgdiap : Boolean = false
  def modfunopp : Boolean = false

  def skipp : Boolean = false
  def abortp : Boolean = false
  def parasgp() : Boolean = false
  def compp : Boolean = false
  def ifp : Boolean = false
  def whilep : Boolean = false
  def loopp : Boolean = false
  def porp : Boolean = false
  def itlporp : Boolean = false
  def intparp : Boolean = false
  def sparp : Boolean = false
  def aparp() : Boolean = false
  def awaitp : Boolean = false
  def atomicp : Boolean = false
  def breakp : Boolean = false
  def callp : Boolean = false
  def bcallp : Boolean = false
  def exprprogp : Boolean = false
  def annotatedp : Boolean = false
  def pstarp : Boolean = false
  def statxovp : Boolean = false
  /** a call with or without a context expression */
  def anycallp : Boolean = callp || bcallp

  // Parts

  def prog : PExpr = throw Typeerror(List(simpleClassName + ".prog undefined"))
  def pfct : PExpr = throw Typeerror(List(simpleClassName + ".pfct undefined"))
  def ptermlist : List[PExpr] = throw Typeerror(List(simpleClassName + ".ptermlist undefined"))

  def fct : Expr = throw Typeerror(List(simpleClassName + ".fct undefined"))
  def termlist : List[Expr] = throw Typeerror(List(simpleClassName + ".termlist undefined"))
  def vl : List[Xov] = throw Typeerror(List(simpleClassName + ".vl undefined"))
  def fma : Expr = throw Typeerror(List(simpleClassName + ".fma undefined"))
  def fma1 : Expr = throw Typeerror(List(simpleClassName + ".fma1 undefined"))
  def fma2 : Expr = throw Typeerror(List(simpleClassName + ".fma2 undefined"))
  def lambdaexpr : Expr = throw Typeerror(List(simpleClassName + ".lambdaexpr undefined"))
  def exceptions : List[ExceptionSpecification] = throw Typeerror(List(simpleClassName + ".exceptions undefined"))
  def rely : Expr = throw Typeerror(List(simpleClassName + ".rely undefined"))
  def guar : Expr = throw Typeerror(List(simpleClassName + ".guar undefined"))
  def inv : Expr = throw Typeerror(List(simpleClassName + ".inv undefined"))
  def run : Expr = throw Typeerror(List(simpleClassName + ".run undefined"))
  def rawop : NumOp = throw Typeerror(List(simpleClassName + ".rawop undefined"))

  def prog1 : PExpr = throw Typeerror(List(simpleClassName + ".prog1 undefined"))
  def prog2 : PExpr = throw Typeerror(List(simpleClassName + ".prog2 undefined"))
  def optprog2 : Option[PExpr] = throw Typeerror(List(simpleClassName + ".optprog2 undefined"))
  def bxp : PExpr = throw Typeerror(List(simpleClassName + ".bxp undefined"))
  def simplebxp : Expr = throw Typeerror(List(simpleClassName + ".simplebxp undefined"))
  def vdl : List[Vdecl] = throw Typeerror(List(simpleClassName + ".vdl undefined"))
  def choosevl : List[Xov] = throw Typeerror(List(simpleClassName + ".choosevl undefined"))
  def lbl1 : Expr = throw Typeerror(List(simpleClassName + ".lbl1 undefined"))
  def lbl2 : Expr = throw Typeerror(List(simpleClassName + ".lbl2 undefined"))
  def assignlist1 : List[Assign] = throw Typeerror(List(simpleClassName + ".assignlist1 undefined"))
  def proc : Proc = throw Typeerror(List(simpleClassName + ".proc undefined"))
  def apl : Apl = throw Typeerror(List(simpleClassName + ".apl undefined"))
  def cxp : Expr = throw Typeerror(List(simpleClassName + ".cxp undefined"))

  // Functions defined for expressions, programs and pseudo applications

  def mvtize_tlprog_h(ali : List[(Xov, Termmv)]) : PatProg
  def mvtize_h_pexpr(ali : List[(Xov, Termmv)]) : PatPExpr
  def dfops(dops : List[AnyDefOp]) : List[AnyDefOp]
  def subst_trm(cterm : Expr, sterm : Expr) : PExpr
  def ap_morphism(morphism : Morphism) : PExpr
  def remnumexpr : PExpr
  def cotr_prog_h : (HashSet[Xov], ListBuffer[Xov])
  def trans_prog_h : ListBuffer[Xov]
  def tysubst(tysub : Map[TyOv, Type]) : PExpr
  def calls_to_choose(ps : List[(Proc, Xov)]) : PExpr
  def precall_to_call(call_li : List[Call], dataasmname : Option[String]) : PExpr
  def allvrs(vars : List[Xov]) : List[Xov]
  def allvars : List[Xov]
  def DLp : Boolean
  def TLp : Boolean
  def seqprogp : Boolean
  def tlinst(vs : List[Xov], subst : Map[Xov, Expr], tysubst : Map[TyOv, Type], selp : Boolean) : PExpr
  def terms_of_tlpexpr(prg : Prog, elimrulep : Boolean, elimheup : Boolean) : List[Expr]
  def subprograms : List[Prog]
  /** every call of the program bounded by kappa */
  def bound_calls_of_prog(kappa : Expr) : PExpr
  /** the calls of the program, each once */
  def calls : List[Call]
  /** the leading assignment of the program when its term is a program (a call) */
  def toplevel_callasg : Option[Asg]
  /** the program throws none of the exceptions ops */
  def nothrow_op(ops : List[Op]) : Boolean
  def has_no_exceptions : Boolean
  /** the program terminates whatever its state: no loop, no call, no abort or blocking */
  def trivially_terminates : Boolean
  def get_procnames : List[Proc]
  def get_calls : List[Prog]
  def functionalp(vars : Option[List[Xov]]) : (Option[List[Xov]], Option[List[Xov]])
  def optreturntype : Option[Type]
  def rmGhost(ghostvars : List[Xov], rmGhostProcTypes : Map[Proc, RmGhostProcType]) : PExpr
  def okGhost(rmGhostProcTypes : Map[Proc, RmGhostProcType]) : Unit
  def calledprcs() : Unit
  def clls() : Unit
  def precalled_procsyms : List[Symbol]
  def isAtomic : Boolean
  def almost_equal_stm(stm2 : PExpr) : Boolean
  def split_leading_asgs(vl : List[Xov]) : (Option[Prog], Option[PExpr])
  def LabprogToProg : Option[PExpr]
  def repl(vl : List[Xov], nvl : List[Xov], trp : Boolean) : PExpr
  def is_deterministic_on_regular_termination : Boolean
  def unprimedplfmap : Boolean
  def negate : PExpr
  def equal_mod_assertions(p : PExpr) : Boolean

  // Functions on the statements of a program; an expression or pseudo application has none

  def leading_stm : Prog
  def leading_seq_stm : Prog
  def flatten_comp : List[Prog]
  def rm_leading_lab : List[Prog]
  def por_to_list : List[Prog]
  def comp_to_list : List[Prog]
  def removeLabelsAndAssertions(proc : Proc) : PExpr
  def removeIrrelevantAssertions(specname : String, lemname : String, proc : Proc) : PExpr
  def repl_leading_stm_nostep(bagnew : Option[PExpr]) : PExpr
  def repl_leading_stm_step(bagnew : Option[PExpr]) : (Expr, PExpr)
  def repl_leading_blawait : (PExpr, Boolean)

  /**
   * The definedness of a test and the conditions under which its evaluation throws an exception
   * (see DeltaEpsilonExpr).
   */
  def deltaEpsilon() : (Expr, List[(Op, Expr)]) = throw Typeerror(List(simpleClassName + ".deltaEpsilon undefined"))

  // Functions that take the kind apart

  /** renames the variables vl to nvl in an expression or program */
  def replace_prog(vl : List[Xov], nvl : List[Xov], trp : Boolean) : PExpr = repl(vl, nvl, trp)

  /** substitutes tl for vl; identity pairs are dropped, and nothing to do returns this */
  def subst_pexpr_reduce(vl : List[Xov], tl : List[Expr], trp : Boolean, substeqp : Boolean) : PExpr = this match {
    case e : Expr => e.subst_expr_reduce(vl, tl, trp, substeqp)
    case p : Prog =>
      val sub = vl.zip(tl).filter(xt => xt._1 ne xt._2).toMap
      if (sub.isEmpty) p else p.tlinst(Nil, sub, Map(), false)
    case pap : PAp =>
      val rfct = pap.pfct.subst_pexpr_reduce(vl, tl, trp, substeqp)
      val rargs = Primitive.smapcar((x : PExpr) => x.subst_pexpr_reduce(vl, tl, trp, substeqp), pap.ptermlist)
      if ((rfct eq pap.pfct) && (rargs eq pap.ptermlist)) pap else PAp(rfct, rargs)
  }

  /** substitutes tl for vl in a temporal program over the variables vs (see tlinst) */
  def tlsubst_pexpr(vs : List[Xov], vl : List[Xov], tl : List[Expr], selp : Boolean) : PExpr =
    tlinst(vs, vl.zip(tl).toMap, Map(), selp)

  /** the program as one step of a temporal program, if it runs as one indivisible step */
  def transformPExprToStep : Option[PExpr] = this match {
    case p : Prog if p.isAtomic => Some(p)
    case _ => None
  }

  /** type (bound) checking of expressions and programs, see BoundExpr and BoundProg */
  def bound_pexpr(cx : Expr) : PExpr = this match {
    case e : Expr => e.bound_expr(cx)
    case p : Prog => p.bound_prog(cx)
    case pap : PAp => PAp(pap.pfct.bound_pexpr(cx), pap.ptermlist.map(_.bound_pexpr(cx)))
  }

  /** the terms that occur in an expression or program, see VariablesExpr and VariablesProg */
  def terms_of_pexpr(elimrulep : Boolean, elimheup : Boolean) : List[Expr] = this match {
    case e : Expr => e.terms_of_expr(elimrulep, elimheup)
    case p : Prog => p.terms_of_prog(elimrulep, elimheup)
    case pap : PAp => (pap.pfct :: pap.ptermlist).flatMap(_.terms_of_pexpr(elimrulep, elimheup))
  }

  /** the atomic formulas of an expression or program, see FormulaFctExpr and FormulaFctProg */
  def atexprs_of_pexpr(indiasp : Boolean) : List[Expr] = this match {
    case e : Expr => e.atexprs_of_expr(indiasp)
    case p : Prog => p.atexprs_of_prog
    case pap : PAp => (pap.pfct :: pap.ptermlist).flatMap(_.atexprs_of_pexpr(indiasp))
  }

  /** like atexprs_of_pexpr, each with its path below p */
  def atexprs_of_pexprandpath(indiasp : Boolean, p : List[Int]) : List[(Expr, List[Int])] = this match {
    case e : Expr => e.atexprs_of_exprandpath(indiasp, p)
    case pr : Prog => pr.atexprs_of_progandpath(p)
    case pap : PAp => (pap.pfct :: pap.ptermlist).zipWithIndex.flatMap { case (x, i) => x.atexprs_of_pexprandpath(indiasp, p :+ i) }
  }

  /** the matches of this pattern against cobj, each handed on to cont (see AcmatchExpr) */
  def acimtch_pexpr(cobj : PExpr, trp : Boolean, acimatch : ACImatch, cont : ACImatch => ACIStream) : ACIStream = this match {
    case e : Expr => if (cobj.exprp) e.acimtch_expr(cobj.toExpr, trp, acimatch, cont) else ACIStream.empty
    case p : Prog => p.acimtch_prog(cobj, trp, acimatch, cont)
    case pap : PAp => cobj match {
      case PAp(f, args) if args.lengthCompare(pap.ptermlist.length) == 0 =>
        (pap.pfct :: pap.ptermlist).zip(f :: args).foldRight(cont)((pc, k) => (m : ACImatch) => pc._1.acimtch_pexpr(pc._2, trp, m, k))(acimatch)
      case _ => ACIStream.empty
    }
  }

  /**
   * The match of this pattern against cobj, extending subst: the instantiated variables with their
   * terms, and the instance of the type variables.
   */
  def opt_acmatch_pexpr(cobj : PExpr, subst : Map[Xov, Expr]) : Option[((List[Xov], List[Expr]), Map[TyOv, Type])] =
    acimtch_pexpr(cobj, false, ACImatch(subst, Map()), m => ACIStream.single(m)).headOption.map { m =>
      val pairs = m.matcher.toList
      ((pairs.map(_._1), pairs.map(_._2)), m.tymatcher)
    }

  /**
   * The renaming of the free variables (the variables and their new names) that makes this
   * expression or program equal to e2, extending the renaming initren, with the rules used for
   * associativity and commutativity.
   */
  def equal_mod_renaming(e2 : PExpr, acilist : ACIList, initren : List[(Xov, Xov)] = Nil) : Option[((List[Xov], List[Xov]), List[Csimprule])] = {
    val (oldrules, oldrulno) = Acmatch.get_acmatch_usedrules
    Acmatch.init_acmatch(Nil, 0)
    val res = acimtch_pexpr(e2, false, ACImatch(initren.toMap, Map()), m => {
      val ren = m.matcher.toList
      val vs = ren.map(_._2)
      if (m.tymatcher.forall(p => p._1 eq p._2) && vs.forall(_.xovp) && Primitive.distinct_eq(vs).lengthCompare(vs.length) == 0)
        ACIStream.single(m)
      else ACIStream.empty
    }).headOption
    val used = Acmatch.get_acmatch_usedrules._1
    Acmatch.init_acmatch(oldrules, oldrulno)
    res.map { m =>
      val ren = m.matcher.toList
      ((ren.map(_._1), ren.map(_._2.asInstanceOf[Xov])), used)
    }
  }

  def equal_mod_renaming_test(e2 : PExpr) : Boolean = equal_mod_renaming(e2, null).isDefined

  /** the nondeterministically assigned variables, added to nondetvars (see DetermProg) */
  def get_nondetvars(nondetvars : List[Xov]) : List[Xov] = this match {
    case p : Prog => p.get_nondetvars_nprog(nondetvars)
    case _ : Expr => nondetvars
    case pap : PAp => (pap.pfct :: pap.ptermlist).foldLeft(nondetvars)((nd, x) => x.get_nondetvars(nd))
  }

  /** whether evaluation is deterministic (see DetermProg); an expression is */
  def determp : Boolean = this match {
    case p : Prog => p.determp_prog
    case _ : Expr => true
    case pap : PAp => (pap.pfct :: pap.ptermlist).forall(_.determp)
  }

  /**
   * A program is legal if its tests are unprimed predicate logic formulas (see LegalpProg); an
   * expression is legal if it is such a formula or term.
   */
  def leglp : Boolean = this match {
    case e : Expr =>
      if (e.unprimedplfmap) true
      else { Legalp.reason = e + " is not an unprimed PL expression"; false }
    case p : Prog => p.leglp_prog
    case _ => Legalp.reason = this + " is a pseudo application"; false
  }
}

object PExpr {
  import scala.language.implicitConversions

  /**
   * A program expression where an expression is expected: a test or term of a program is an
   * expression (see PExpr.toExpr, which throws Typeerror for a program or pseudo application).
   */
  implicit def pexpr_to_expr(p : PExpr) : Expr = p.toExpr
}
