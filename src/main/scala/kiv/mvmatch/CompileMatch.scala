/*
 * Dispatches generic pattern operations to the concrete pattern classes: matching a value against
 * a Pat to fill an MVMatch, and instantiating a Pat from an MVMatch. The direct functions
 * (gen_patmatch, gen_apply_patmatch) walk the pattern on every call. The compiled ones
 * (gen_comp_patmatch, gen_comp_apply_patmatch) do the case split once and return reusable
 * closures. patmatch and compile_patmatch chain both steps, so a value can be rewritten from one
 * pattern into another; pattern kinds with no case raise a Typeerror.
 */
package kiv.mvmatch

import kiv.expr.Op
import kiv.mvmatch.Mv._
import kiv.prog.Prog
import kiv.tl._
import kiv.expr.Expr
import kiv.expr.ExceptionSpecification
import kiv.prog.Vdecl

import scala.reflect.ClassTag
import kiv.printer.Prettyprint.lformat
import kiv.util.Typeerror

object CompileMatch {

  /**
   * Matches x against y starting from an empty match, then substitutes the resulting bindings into
   * z, so z can reuse parts of x that y captured.
   */
  def patmatch[T1, T2: ClassTag](x: T1, y: Pat[T1], z: Pat[T2]): T2 = {
    val matcher = gen_patmatch(y, x)
    gen_apply_patmatch(z, matcher)
  }

  /**
   * Both functions are built once here, so the returned closure only runs the matcher on each
   * input, beginning with newMVMatch each time, and then the substitution.
   */
  def compile_patmatch[T1: ClassTag, T2: ClassTag](x: Pat[T1], y: Pat[T2]): T1 => T2 = {
    val matchfun = gen_comp_patmatch(x)
    val applysubstfun = gen_comp_apply_patmatch(y)
    cx: T1 => applysubstfun(matchfun(cx, newMVMatch))
  }

  def gen_comp_apply_patmatch[T: ClassTag](x0: Pat[T]): MVMatch => T = {
    x0 match {
      case y:PatExpr => y.comp_apply_patmatch
      case y:PatSeq => y.comp_apply_patmatch
      case y:PatFl => y.comp_apply_patmatch
      case y:PatProg => y.comp_apply_patmatch
      case y:PatVl => y.comp_apply_patmatch
      case y:PatVdl => y.comp_apply_patmatch
      case y:PatList[T] => y.comp_apply_patmatch
      case y:PatPair[_, _] => y.comp_apply_patmatch
      case y:PatTlseq => y.comp_apply_patmatch
      case y:PatEhl => y.comp_apply_patmatch
      case y:PatOp => y.comp_apply_patmatch
      case y:PatEsl => y.comp_apply_patmatch
      case _ => throw Typeerror(List(lformat("gen_comp_apply_patmatch not implemented for ~A", x0)))
    }
  }

  /**
   * Substitutes mt into the pattern directly on each call; its case list is not the compiled
   * one's, since it accepts PatTree and has no PatSeq case.
   */
  def gen_apply_patmatch[T: ClassTag](x0: Pat[T], mt: MVMatch): T = {
    x0 match {
      case y:PatExpr => y.apply_patmatch(mt)
      case y:PatTree => y.apply_patmatch(mt)
      case y:PatFl => y.apply_patmatch(mt)
      case y:PatProg => y.apply_patmatch(mt)
      case y:PatVl => y.apply_patmatch(mt)
      case y:PatVdl => y.apply_patmatch(mt)
      case y:PatList[T] => y.apply_patmatch(mt)
      case y:PatPair[_, _] => y.apply_patmatch(mt)
      case y:PatTlseq => y.apply_patmatch(mt)
      case y:PatEhl => y.apply_patmatch(mt)
      case y:PatOp => y.apply_patmatch(mt)
      case y:PatEsl => y.apply_patmatch(mt)
      case _ => throw Typeerror(List(lformat("gen_comp_apply_patmatch not implemented for ~A", x0)))
    }
  }

  /**
   * The returned matcher takes the value and the match built so far and returns the extended
   * match, which lets matchers be chained by threading one MVMatch through them.
   */
  def gen_comp_patmatch[T](x0: Pat[T]) : (T, MVMatch) => MVMatch = {
    x0 match {
      case y:PatExpr => y.comp_patmatch
      case y:PatSeq => y.comp_patmatch
      case y:PatProg => y.comp_patmatch
      case y:PatFl => y.comp_patmatch
      case y:PatVdl => y.comp_patmatch
      case y:PatVl => y.comp_patmatch
      case y:PatList[T] => y.comp_patmatch
      case y:PatPair[_, _] => y.comp_patmatch
      case y:PatTlseq => y.comp_patmatch
      case y:PatEhl => y.comp_patmatch
      case y:PatOp => y.comp_patmatch
      case y:PatEsl => y.comp_patmatch
      case _ => throw Typeerror(List(lformat("gen_compile_match_not_implemented for ~A", x0)))
    }
  }

  def gen_patmatch[T](x: Pat[T], y: T): MVMatch =
    gen_patmatch(x, y, newMVMatch)

  /**
   * Each value is cast to the type its pattern class expects; for List and tuple targets erasure
   * means only the outer class is checked here, so wrong element types surface later inside the
   * subpattern's match.
   */
  def gen_patmatch[T](x0: Pat[T], y: T, mt: MVMatch): MVMatch = {
    x0 match {
      case z: PatExpr => z.patmatch(y.asInstanceOf[Expr], mt)
      case z: PatSeq => z.patmatch(y.asInstanceOf[kiv.proof.Seq], mt)
      case z: PatProg => z.patmatch(y.asInstanceOf[Prog], mt)
      case z: PatFl => z.patmatch(y.asInstanceOf[List[Expr]], mt)
      case z: PatVdl => z.patmatch(y.asInstanceOf[List[Vdecl]], mt)
      case z: PatVl => z.patmatch(y.asInstanceOf[List[kiv.expr.Xov]], mt)
      case z: PatList[T] => z.patmatch(y.asInstanceOf[List[T]], mt)
      case z: PatPair[a, b] => z.patmatch(y.asInstanceOf[(a, b)], mt)
      case z: PatTlseq => z.patmatch(y.asInstanceOf[Tlseq], mt)
      case z: PatEhl => z.patmatch(y.asInstanceOf[List[kiv.prog.ExceptionHandler]], mt)
      case z: PatOp => z.patmatch(y.asInstanceOf[Op], mt)
      case z: PatEsl => z.patmatch(y.asInstanceOf[List[ExceptionSpecification]], mt)
      case _ => throw Typeerror(List(lformat("gen__patmatch_not_implemented for ~A", x0)))
    }
  }
}
