package kiv.expr

import scala.collection.mutable.ListBuffer

import kiv.util._
import kiv.prog.{Prog, Anydeclaration, Call, Proc, Funct, RmGhostProcType}
import kiv.signature.{GlobalSig, CurrentsigExpr}
import kiv.simplifier.{Csimprule, PLSimplifierExpr}
import kiv.util.ContextRewriteExpr
import kiv.spec.ApplyMorphismExpr
import kiv.instantiation.{SubstitutionsExpr, FindSubstitutionsExpr, FindInstsExpr, UnifyExpr, FindInstsBasicExpr}
import kiv.prog.{CallstoChooseExpr, DLTLprogpExpr}
import kiv.heuristic.PredlogicExpr
import kiv.rewrite.MtermFctExpr
import kiv.rule.{RewriteLemmaExpr, ConstructorCutFctExpr, ElimFctExpr, LoopRulesExpr, QuantsExpr}
import kiv.proofreuse.MakePolymorphicExpr

/**
 * An expression: a variable, an operation, an application, a binder, a program formula, a
 * temporal formula ... Every kind predicate is false here and each case class sets its own; an
 * accessor that a case class does not have throws Typeerror.
 */
abstract class Expr extends PExpr
  with ExprorPatExpr
  with kiv.spec.ApplyMappingExpr
  with MappingApplyExpr
  with ContextRewriteExpr
  with ApplyMorphismExpr
  with SubstitutionsExpr
  with FindSubstitutionsExpr
  with FindInstsExpr
  with UnifyExpr
  with FindInstsBasicExpr
  with CallstoChooseExpr
  with DLTLprogpExpr
  with PredlogicExpr
  with CurrentsigExpr
  with MtermFctExpr
  with VarsExpr
  with AllvarsExpr
  with FreeExprOld
  with TransExprOld
  with FreeExpr
  with InstExpr
  with RemnumexprExpr
  with ExprfunsExpr
  with SubstTermExpr
  with VariablesExpr
  with NormalFormExpr
  with AccessformExpr
  with DefOpArgsExpr
  with FormulaFctExpr
  with BoundExpr
  with RewriteLemmaExpr
  with ConstructorCutFctExpr
  with ElimFctExpr
  with LoopRulesExpr
  with QuantsExpr
  with MakePolymorphicExpr
  with PLSimplifierExpr
  with TypeSubstExpr
  with SubstReplExpr
  with DeltaEpsilonExpr
  with PrimeExpr
  with AcmatchExpr
  with EqualmodACExpr
  with kiv.tl.TLFctExpr
  with kiv.tl.HasStepsExpr
  with kiv.simplifier.RewriteFctExpr with kiv.rule.EquationExpr
{
  def typ : Type

  override def exprp : Boolean = true
  def toExpr : Expr = this
  def toProg : Prog = throw Typeerror("Cannot convert Expr to Prog.")

  /** an expression in a program position is not printed as a statement */
  def latex_stm(asmp : Boolean, begin_endp : Boolean) : String = ""
  def pp_latex_stm(asmp : Boolean, offset : Int, prefix : String,
                   fitp : Boolean, dont_indentp : Boolean, begin_endp : Boolean, text_width : Int) : (Int, String, String) = (0, "", "")
  /** an expression calls no procedure and is deterministic, so it is safe and uses no declaration */
  def tl_safep_prg_h(vlvars : List[Xov], decls : List[Anydeclaration], infnondetallowedp : Boolean) : Option[List[Anydeclaration]] =
    Some(Nil)

  // As a part of a program, an expression reads its free variables, calls no procedure, and is
  // evaluated in one step.

  def precall_to_call(call_li : List[Call], dataasmname : Option[String]) : Expr = this
  def subprograms : List[Prog] = Nil
  def bound_calls_of_prog(kappa : Expr) : Expr = this
  def calls : List[Call] = Nil
  def toplevel_callasg : Option[kiv.prog.Asg] = None
  def nothrow_op(ops : List[Op]) : Boolean = true
  def has_no_exceptions : Boolean = true
  def trivially_terminates : Boolean = true
  def get_procnames : List[Proc] = Nil
  def get_calls : List[Prog] = Nil
  def functionalp(vars : Option[List[Xov]]) : (Option[List[Xov]], Option[List[Xov]]) =
    (Funct.tsubsetpdiff(free, vars), Some(Nil))
  def optreturntype : Option[Type] = None
  def rmGhost(ghostvars : List[Xov], rmGhostProcTypes : Map[Proc, RmGhostProcType]) : Expr = this
  def okGhost(rmGhostProcTypes : Map[Proc, RmGhostProcType]) : Unit = ()
  def calledprcs() : Unit = ()
  def clls() : Unit = ()
  def precalled_procsyms : List[Symbol] = Nil
  def isAtomic : Boolean = true
  def almost_equal_stm(stm2 : PExpr) : Boolean = false
  def split_leading_asgs(vl : List[Xov]) : (Option[Prog], Option[PExpr]) = (None, Some(this))
  def LabprogToProg : Option[PExpr] = Some(this)
  def removeLabelsAndAssertions(proc : Proc) : Expr = this
  def removeIrrelevantAssertions(specname : String, lemname : String, proc : Proc) : Expr = this
  override def deltaEpsilon() : (Expr, List[(Op, Expr)]) = deltaEpsilon_expr
  def is_deterministic_on_regular_termination : Boolean = true
  def equal_mod_assertions(p : PExpr) : Boolean = this == p

  def leading_stm : Prog = throw Typeerror(List(simpleClassName + ".leading_stm undefined"))
  def leading_seq_stm : Prog = throw Typeerror(List(simpleClassName + ".leading_seq_stm undefined"))
  def flatten_comp : List[Prog] = throw Typeerror(List(simpleClassName + ".flatten_comp undefined"))
  def rm_leading_lab : List[Prog] = throw Typeerror(List(simpleClassName + ".rm_leading_lab undefined"))
  def por_to_list : List[Prog] = throw Typeerror(List(simpleClassName + ".por_to_list undefined"))
  def comp_to_list : List[Prog] = throw Typeerror(List(simpleClassName + ".comp_to_list undefined"))
  def repl_leading_stm_nostep(bagnew : Option[PExpr]) : PExpr = throw Typeerror(List(simpleClassName + ".repl_leading_stm_nostep undefined"))
  def repl_leading_stm_step(bagnew : Option[PExpr]) : (Expr, PExpr) = throw Typeerror(List(simpleClassName + ".repl_leading_stm_step undefined"))
  def repl_leading_blawait : (PExpr, Boolean) = throw Typeerror(List(simpleClassName + ".repl_leading_blawait undefined"))

  // Kinds

  def instopp : Boolean = false
  def alwp : Boolean = false
  def evp : Boolean = false
  def starp : Boolean = false
  def untilp : Boolean = false
  def unlessp : Boolean = false
  def sustainsp : Boolean = false
  def snxp : Boolean = false
  def wnxp : Boolean = false
  def tlprefixp : Boolean = false
  def pallp : Boolean = false
  def pexp : Boolean = false
  def lastp : Boolean = false
  def lastexcp : Boolean = false
  def blockedp : Boolean = false
  def primep : Boolean = false
  def dprimep : Boolean = false
  def oldxovp : Boolean = false
  def numexprp : Boolean = false
  def varprogexprp : Boolean = false

  /** a quantifier or a lambda */
  def binderp : Boolean = allp || exp || lambdap
  /** a box, diamond or strong diamond */
  def WPFmap() : Boolean = boxp || diap || sdiap
  /** a rely-guarantee box or diamond */
  def RGFmap : Boolean = rgboxp || rgdiap
  def unaryTLfmap : Boolean = alwp || evp || starp || snxp || wnxp || pallp || pexp
  def binaryTLfmap : Boolean = untilp || unlessp || sustainsp || tlprefixp

  /** a number or string literal */
  def numeralp : Boolean = numintp || numstringp

  /** a formula of predicate logic */
  def is_pl_fma : Boolean = plfmap

  /** a program formula whose leading statement is a call */
  def is_call : Boolean = WPFmap && prog.leading_stm.callp

  /** a diamond whose program starts with a call and whose postcondition is true */
  def is_restriction_fma : Boolean = (diap || sdiap) && fma.truep && is_call

  /** true, an equation, or a conjunction of these */
  def is_con_eq : Boolean = truep || equp || (conp && fma1.is_con_eq && fma2.is_con_eq)

  /** an application of an induction hypothesis variable (see OpXovConstrs.mk_current_xov) */
  def vdindhypp : Boolean = app && fct.xovp && fct.xovsym.name.startsWith("INDHYP-")
  def is_ind_hyp_lazy : Boolean = vdindhypp

  /** an atomic formula or its negation */
  def xliteralp : Boolean = if (negp) fma.atfmap else atfmap

  /** the predicate of an atomic formula: the function of an application, or the constant */
  def prd : Expr =
    if (app) fct
    else if (instopp) this
    else throw Typeerror(List(simpleClassName + ".prd undefined"))

  /**
   * For an equation between a variable and a term without it, the variable and the term; with
   * Some(vars) only a variable in vars is taken.
   */
  def select_var_term_easy(optvars : Option[List[Xov]]) : Option[(Xov, Expr)] =
    if (!eqp || !app) None
    else {
      def ok(x : Expr, t : Expr) = x.xovp && optvars.forall(vs => Primitive.contains_eq(vs, x)) && !Primitive.contains_eq(t.free, x)
      if (ok(term1, term2)) Some((term1.asInstanceOf[Xov], term2))
      else if (ok(term2, term1)) Some((term2.asInstanceOf[Xov], term1))
      else None
    }

  /** the transient variables of an expression are its free variables, see FreeExpr */
  def trans_h(vars : ListBuffer[Xov]) : ListBuffer[Xov] = free_h(vars)
  def trans : List[Xov] = free

  override def statxovp : Boolean = xovp && !flexiblep
  def dynxovp : Boolean = xovp && flexiblep
  def fmap : Boolean = typ eq GlobalSig.bool_type

  def tupp : Boolean = false
  def anytupp : Boolean = false

  // Properties of operations; an InstOp takes them from its raw operation

  def totalopp : Boolean = false
  def partialopp : Boolean = false
  def numintp : Boolean = false
  def numstringp : Boolean = false
  def eqopp : Boolean = false
  def is_assocp : Option[Csimprule] = None
  def is_commp : Option[Csimprule] = None
  def has_lidp : Option[(NumOp, Csimprule)] = None
  def has_ridp : Option[(NumOp, Csimprule)] = None
  def has_idp : Option[(NumOp, Csimprule)] = None

  // Components

  /** the function and its arguments of an application */
  def apexprs : List[Expr] = fct :: termlist
  def fma3 : Expr = throw Typeerror(List(simpleClassName + ".fma3 undefined"))
  def optrun : Option[Expr] = throw Typeerror(List(simpleClassName + ".optrun undefined"))
  def optop : Option[Op] = throw Typeerror(List(simpleClassName + ".optop undefined"))
  def vari : Xov = throw Typeerror(List(simpleClassName + ".vari undefined"))
  def numexpr : Expr = throw Typeerror(List(simpleClassName + ".numexpr undefined"))
  def xovsym : Symbol = throw Typeerror(List(simpleClassName + ".xovsym undefined"))
  def numint : BigInt = throw Typeerror(List(simpleClassName + ".numint undefined"))
  def numstring : String = throw Typeerror(List(simpleClassName + ".numstring undefined"))
  def optdomain : Option[Expr] = throw Typeerror(List(simpleClassName + ".optdomain undefined"))
}
