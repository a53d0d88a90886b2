/*
 * Represents the entries of a symbol mapping, with one case class each for sorts, operations,
 * procedures and variables. Each variant overrides its own kind predicate and the accessors it
 * stores, and inherits the rest, which throw Typeerror, so callers test sortmapp, opmapp, procmapp
 * or varmapp before reading them. Every variant offers toPair, giving the source symbol with its
 * image, prep, which dispatches to the matching Prepenv method, and isidmap, which tells whether
 * the entry maps a symbol to itself.
 */
package kiv.spec

import kiv.expr._
import kiv.module.{Isexpr, Exprorproc}
import kiv.printer.{Prepenv, Prepobj}
import kiv.prog.Proc
import kiv.signature.GlobalSig
import kiv.util.{KivType, Typeerror}
import kiv.latex.LatexSpecificationSymmap

sealed abstract class Symmap extends KivType with LatexSpecificationSymmap {
  def symmapp = true
  def sortmapp = false
  def opmapp = false
  def procmapp = false
  def varmapp = false

  /**
   * The error message carries the concrete class name, so a wrong accessor call shows which
   * variant was asked.
   */
  def polysort : Type = throw Typeerror(List(simpleClassName + ".polysort undefined"))
  def sort : TyCo = throw Typeerror(List(simpleClassName + ".sort undefined"))
  def maptypelist : List[Type] = throw Typeerror(List(simpleClassName + ".maptypelist undefined"))
  def restrexpr : Expr = throw Typeerror(List(simpleClassName + ".restrexpr undefined"))
  def eqexpr : Expr = throw Typeerror(List(simpleClassName + ".eqexpr undefined"))

  def op : Op = throw Typeerror(List(simpleClassName + ".op undefined"))
  def mapexprorproclist : List[Exprorproc] = throw Typeerror(List(simpleClassName + ".mapexprorproclist undefined"))

  def proc : Proc = throw Typeerror(List(simpleClassName + ".proc undefined"))
  def mapproc : Proc = throw Typeerror(List(simpleClassName + ".mapproc undefined"))

  def vari : Xov = throw Typeerror(List(simpleClassName + ".vari undefined"))
  def mapvarlist : List[Xov] = throw Typeerror(List(simpleClassName + ".mapvarlist undefined"))

  def mapcomment : String = throw Typeerror(List(simpleClassName + ".mapcomment undefined"))

  def isidmap: Boolean
}

/**
 * MappedSort contains the range information for a sort image. It consists of
 * a type argument order typevars, a list of type expressions, a restriction
 * and an equality formula.
 */
case class MappedSort(typevars : List[TyOv], maptypelist : List[Type], restrexpr : Expr, eqexpr : Expr) {
  /**
   * True when both the restriction and the equality are the true operation, compared by structural
   * equality.
   */
  def isSimple = restrexpr == GlobalSig.true_op && eqexpr == GlobalSig.true_op
}
case class Sortmap(override val polysort : Type, override val maptypelist : List[Type],
                   override val restrexpr : Expr, override val eqexpr : Expr,
                   override val mapcomment : String) extends Symmap {
  /**
   * Keys the pair by the type constructor of polysort and moves its sort variables into typevars.
   */
  def toPair = (polysort.tyco, MappedSort(polysort.polysortvars, maptypelist, restrexpr, eqexpr))
  /**
   * Yields the type constructor only when polysort is a sort; any other type raises Typeerror.
   */
  override def sort : TyCo = if (polysort.polysortp) polysort.tyco else throw Typeerror(List("Illegal non-sort in Sortmap"))
  override def sortmapp = true
  override def prep(container : Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_sortmap(container, pos, this)
  /**
   * Identity only when the image list is exactly the one source type; an empty or two-element list
   * never counts.
   */
  override def isidmap = List(polysort) == maptypelist
}

case class Opmap(override val op : Op, override val mapexprorproclist : List[Exprorproc],
                 override val mapcomment : String)
     extends Symmap {
  def toPair = (op, mapexprorproclist)
  override def opmapp = true
  override def prep(container : Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_opmap(container, pos, this)
  /**
   * Identity in two cases: the image is exactly Isexpr of the instantiated op, or it is one
   * expression that is an op with the same opsym, even if it is a different instance.
   */
  override def isidmap = List(Isexpr(op.toInstOp)) == mapexprorproclist ||
                (op.opp && mapexprorproclist.length == 1 && mapexprorproclist.head.isexprp &&
                        mapexprorproclist.head.expr.opp && op.opsym == mapexprorproclist.head.expr.opsym)
}

case class Procmap(override val proc : Proc, override val mapproc : Proc,
                 override val mapcomment : String)
     extends Symmap {
  def toPair = (proc, mapproc)
  override def procmapp = true
  override def prep(container : Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_procmap(container, pos, this)
  /**
   * Compares only procedure symbols.
   */
  override def isidmap = proc.procsym == mapproc.procsym
}

case class Varmap(override val vari : Xov, override val mapvarlist : List[Xov],
                 override val mapcomment : String)
     extends Symmap {
  def toPair = (vari, mapvarlist)
  override def varmapp = true
  override def prep(container : Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_varmap(container, pos, this)
  /**
   * Requires exactly one target variable with the same symbol, so an empty list is never identity.
   */
  override def isidmap = (mapvarlist.length == 1) && vari.xovsym == mapvarlist.head.xovsym
}
