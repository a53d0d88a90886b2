/*
 * A Theorem pairs a name, a sequent, used-for tags and a comment, and each setter builds a new
 * Theorem with one field replaced. Printing delegates to the Prepenv, and the contract tests look
 * at the sequent's succedent.
 */
package kiv.spec

import kiv.printer._
import kiv.latex._

import kiv.fileio._
import kiv.proof._
import kiv.expr._
import kiv.lemmabase.GenerateVariantsTheorem
import kiv.util._

case class Theorem(theoremname: String, theoremseq: Seq, theoremusedfors: List[String], theoremcomment: String) extends KivType with LatexSpecificationTheorem 
  with LoadFctTheorem
with GenerateVariantsTheorem{
  def setTheoremname(x: String): Theorem = new Theorem(x, theoremseq, theoremusedfors, theoremcomment)
  def setTheoremseq(x: Seq): Theorem = new Theorem(theoremname, x, theoremusedfors, theoremcomment)
  def setTheoremusedfors(x: List[String]): Theorem = new Theorem(theoremname, theoremseq, x, theoremcomment)
  def setTheoremcomment(x: String): Theorem = new Theorem(theoremname, theoremseq, theoremusedfors, x)

  override def prep(container: Any, pos : Int, pe : Prepenv): Prepobj = pe.prep_theorem(container, pos, this)
  def free_theorem: List[Xov] = theoremseq.free
  /**
   * Needs a dlseqp sequent whose succedent is exactly one formula with boxp, diap or sdiap; an
   * empty or longer succedent gives false.
   */
  def isDLContract : Boolean = theoremseq.dlseqp && (theoremseq.suc match {
    case (fma: Expr) :: Nil => fma.boxp || fma.diap || fma.sdiap
    case _ => false
  })
  /**
   * Unlike isDLContract, dlseqp is not checked here; only the single succedent formula's rgboxp or
   * rgdiap decides.
   */
  def isRGContract: Boolean = theoremseq.suc match {
    case (fma: Expr) :: Nil => fma.rgboxp || fma.rgdiap
    case _ => false
  }
}
