/*
 * Holds side conditions in four lists: antecedent equations and predicates, and succedent
 * equations and predicates. The companion builds them from flat condition lists or from structured
 * sequents. For flat lists, a negated formula goes to the succedent without its negation, and any
 * other formula goes to the antecedent. Combining, mapping and printing keep the four-way split.
 */
package kiv.rewrite

import kiv.expr._
import kiv.util._
import kiv.printer.Prettyprint
import kiv.simplifier.{Structseq, StructseqWithFmainfos}

case class SideConds(anteq: List[Expr] = Nil, antpred: List[Expr] = Nil, suceq: List[Expr] = Nil, sucpred: List[Expr] = Nil) extends KivType
{
  /**
   * Puts each of prefix's lists in front of the matching list here.
   */
  def :::(prefix: SideConds) = SideConds(prefix.anteq ::: anteq, prefix.antpred::: antpred, prefix.suceq ::: suceq, prefix.sucpred ::: sucpred)
  /**
   * Merges the variables of all four lists with detunion_eq.
   */
  def vars : List[Xov] = Primitive.detunion_eq(Primitive.detunion_eq(Vars.vars_exprlist(anteq),Vars.vars_exprlist(antpred)),Primitive.detunion_eq(Vars.vars_exprlist(suceq),Vars.vars_exprlist(sucpred)))
  def map(fun: Expr => Expr) = SideConds(anteq.map(fun), antpred.map(fun), suceq.map(fun), sucpred.map(fun))
  /**
   * Prints each list comma-separated, with a semicolon between equations and predicates and |-
   * between antecedent and succedent.
   */
  def zpp = Prettyprint.lformat("~{~A~^,~};~{~A~^,~} |- ~{~A~^,~};~{~A~^,~}", anteq, antpred, suceq, sucpred)
  override def toString = zpp
}

object SideConds
{
  def fromConds(exprs: List[Expr]): SideConds =
  {
    // Example: [a = b, ¬p(x)] gives anteq [a = b] and sucpred [p(x)].
    val (sucexprs, antexprs) = ListFct.PartitionMap((phi: Expr) => if (phi.negp) Some(phi.fma) else None, exprs)
    // Everything that is not an equation lands in the predicate list.
    val (anteq, antpred) = antexprs.partition(_.equp)
    val (suceq, sucpred) = sucexprs.partition(_.equp)
		SideConds(anteq, antpred, suceq, sucpred)
  }
  def from(exprs: List[Expr]) =
  {
    val condlistposp = exprs.filterNot(_.negp)
    // Removing the positives leaves the negated formulas, and .fma strips their negation.
    val condlistnegp = Primitive.detdifference(exprs,condlistposp).map(_.fma)
		// Formulas that are neither equp nor predp are dropped here, unlike in fromConds.
		SideConds(condlistposp.filter(_.equp), condlistposp.filter(_.predp), condlistnegp.filter(_.equp), condlistnegp.filter(_.predp))
  }
  def from(s: Structseq) = SideConds(s.anteqs, s.antpreds, s.suceqs, s.sucpreds)
  /**
   * Keeps only the formulas and drops the paired infos.
   */
  def from(s: StructseqWithFmainfos) = SideConds(s.anteqs.map(_._1), s.antpreds.map(_._1), s.suceqs.map(_._1), s.sucpreds.map(_._1))
}
