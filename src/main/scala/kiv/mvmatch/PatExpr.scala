/*
 * Defines the shared interface of expression patterns, mixing in the matching, pattern-building,
 * rewriting and signature traits, with the matched type fixed as Expr. Most accessors throw a
 * Typeerror naming the concrete class, so a subtype overrides those that apply to it and callers
 * check a predicate such as patapp first. The concrete helpers read only patapp, patfct, patfma1
 * and patfma2. With these they recognise equivalences and implications and flatten nested
 * conjunctions or disjunctions into lists.
 */
package kiv.mvmatch

import kiv.command.PatternsPatExpr
import kiv.expr._
import kiv.signature.{CurrentsigPatExpr, GlobalSig}
import kiv.simplifier.RewriteFctPatExpr
import kiv.util.{KivType, Signatureerror, Typeerror}
import kiv.printer
import GlobalSig._

trait PatExpr
  extends KivType with PatPExpr with ExprorPatExpr with PatternsPatExpr with AccessformPatExpr with PatConstrsExpr
  with ApplyPatMatchPatExpr with PatMatchingPatExpr with CompApplyPatMatchPatExpr with CompPatMatchingPatExpr with CurrentsigPatExpr
  with RewriteFctPatExpr with Pat[Expr] {
  def toPatExpr : PatExpr = this
  override def patexprp = true
  def is_tl_patprog = false
  // symbol of a variable or of a variable/term/expression metavariable
  def xov_xmv_termmv_sym : Symbol = this match {
    case Xov(s, _, _) => s
    case Xmv(s, _, _, _) => s
    case Termmv(s, _, _, _) => s
    case Exprmv(s, t) => s
    case _ => throw Signatureerror(List(printer.Prettyprint.lformat("Cannot select symbol of expression ~A", this)))
  }

  /**
   * True only for an application whose function pattern equals equiv_op. patimpp does the same for
   * imp_op.
   */
  def patequivp : Boolean =
    if (patapp && (patfct == equiv_op)) true else false
  def patimpp : Boolean =
    if (patapp && (patfct == imp_op)) true else false
  def patconcreteexprp = false
  /**
   * Each default accessor throws a Typeerror carrying simpleClassName and an accessor name. A
   * caller sees this error if it reads a field that the concrete pattern does not have.
   */
  def patlambdaexpr : PatExpr = throw Typeerror(List(simpleClassName + ".patlambdaexpr undefined"))
  def patrely : PatExpr = throw Typeerror(List(simpleClassName + ".patrely undefined"))
  def patguar : PatExpr = throw Typeerror(List(simpleClassName + ".patguar undefined"))
  def patinv : PatExpr = throw Typeerror(List(simpleClassName + ".patinv undefined"))
  def patrun : PatExpr = throw Typeerror(List(simpleClassName + ".patrun undefined"))
  def patfma1 : PatExpr = throw Typeerror(List(simpleClassName + ".patfma1 undefined"))
  def patfma2 : PatExpr = throw Typeerror(List(simpleClassName + ".patfma2 undefined"))
  def patfma : PatExpr = throw Typeerror(List(simpleClassName + ".patfma undefined"))
  def patvari : Xov = throw Typeerror(List(simpleClassName + ".patfma undefined"))
  def patnumexpr : PatExpr = throw Typeerror(List(simpleClassName + ".patnumexpr undefined"))
  def patnumint : BigInt = throw Typeerror(List(simpleClassName + ".patnumint undefined"))
  def patnumtype : Type = throw Typeerror(List(simpleClassName + ".patnumtype undefined"))
  def patvl : PatVl  = throw Typeerror(List(simpleClassName + ".patvl undefined"))
  def patprog : PatPExpr  = throw Typeerror(List(simpleClassName + ".patprog undefined"))
  def patallvariables : List[Xov] = throw Typeerror(List(simpleClassName + ".patallvariables undefined"))
  def patxrenvariables : List[PatExpr] = throw Typeerror(List(simpleClassName + ".patxrenvariables undefined"))
  def patrenvariables : List[Xov] = throw Typeerror(List(simpleClassName + ".patrenvariables undefined"))
  def patinitialp : Boolean = throw Typeerror(List(simpleClassName + ".patinitialp undefined"))
  def pataptypelist : List[Type] = throw Typeerror(List(simpleClassName + ".pataptypelist undefined"))
  def patexceptions : PatEsl = throw Typeerror(List(simpleClassName + ".patexceptions undefined"))
  def patoptop : Option[PatOp] = throw Typeerror(List(simpleClassName + ".patoptop undefined"))

  /**
   * Flattens nested and_op applications onto acc. The right operand is flattened first, so left
   * operands end up in front: and(p, and(q, r)) and and(and(p, q), r) both give p :: q :: r ::
   * acc. Any other pattern, including a metavariable, is a leaf prepended whole.
   */
  def split_patcon_h(acc : List[PatExpr]): List[PatExpr] =
    if (patapp && (patfct == and_op))
      patfma1 split_patcon_h (patfma2 split_patcon_h acc)
    else this::acc
  def split_patconjunction : List[PatExpr] = split_patcon_h(Nil)

  /**
   * Same walk as split_patcon_h, but for or_op. A pattern with no or_op at its top gives a
   * one-element list.
   */
  def split_patdis_h(acc : List[PatExpr]): List[PatExpr] =
    if (patapp && (patfct == or_op))
      patfma1 split_patdis_h (patfma2 split_patdis_h acc)
    else this::acc
  def split_patdisjunction : List[PatExpr] = split_patdis_h(Nil)
}
