/*
 * Classifies a sequent by the kind of lemma rule it can serve as: forward, cut, elimination,
 * simplifier or temporal-logic. Mixed into Seq through the self type, each test reads only ant and
 * suc and is independent of the others.
 */
package kiv.lemmabase
import kiv.expr._
import kiv.proof.Seq
import kiv.signature.GlobalSig
import kiv.util.Primitive._
import kiv.util.Basicfuns.orl
import FormulaPattern.{ Eq, Equiv, Oplit }

/******* Elim/Fw/Simp/Cut-Regeln *************/
trait SimpElimFwCutSeq {
  self: Seq =>

  /**
   * Every antecedent formula must be an equ literal. The single succedent must be an implication
   * with an oplit as its first premise conjunct and equ literals after it. Its conclusion must be
   * a plfma whose free variables all occur free in the premise.
   */
  def good_as_forward_rule: Boolean = {
    /* fma_1 & ... & fma_n -> fma_{n+1} mit fma_i = lit_i , erlaubt fuer fma_{n+1}
     * nur literale und plfmas */
    ant.forall(_.equ_literalp) && 1 == suc.length && {
      val phi = suc.head
      phi.impp && {
        val phis = phi.fma1.split_conjunction
        phis.tail.forall(_.equ_literalp) && phis.head.oplitp && phi.fma2.plfmap &&
        subsetp_eq(phi.fma2.free, phi.fma1.free)
      }
    }
  }
  /**
   * Only the first succedent is inspected. For an implication, the first premise conjunct is the
   * literal to cut, and the conclusion must be a literal or an equivalence with a literal on the
   * left.
   */
  def good_as_cut_rule: Boolean = suc.nonEmpty && {
    val phi = suc.head
    if (phi.impp) {
      val fmas = phi.fma1.split_conjunction
      val fmatocut = fmas.head
      val condfma = phi.fma2
      (condfma.literalp || (condfma.equivp && condfma.fma1.literalp)) && fmatocut.literalp &&
      subsetp_eq(fmatocut.vars, (if (condfma.eqp) Eq(condfma.term1, condfma.term1)
      else if (condfma.equivp) condfma.fma1 else condfma).vars)
    } else if (phi.equivp && phi.fma1.literalp) {
      val suc1 = phi.fma1
      val suc2 = phi.fma2
      // a conjunction or disjunction of literals, whose first literal uses only variables of the left side
      suc2.conp && {
        val fmas = suc2.split_conjunction
        fmas.forall(_.literalp) && subsetp_eq(fmas.head.vars, suc1.vars)
      } || suc2.disp && {
        val fmas = suc2.split_disjunction
        fmas.forall(_.literalp) && subsetp_eq(fmas.head.vars, suc1.vars)
      }
    } else false
  }
  /**
   * Flexible variables may not appear anywhere in the antecedent or the single succedent. The elim
   * equivalence is checked against the antecedent's variables, plus the premise's variables when
   * the succedent is an implication of literals.
   */
  def good_as_elim_rule: Boolean =
    orl(suc.length == 1 && {
      val phi = suc.head
      val antallvars = Allvars.allvars_exprlist(ant)
      val antvars = Vars.vars_exprlist(ant)
      val seqvars = detunion_eq(antallvars, phi.allvars)
      !seqvars.exists(_.flexiblep) &&
      (phi.impp && phi.fma1.split_conjunction.forall(_.literalp) &&
       phi.fma2.is_elim_equiv(detunion_eq(phi.fma1.vars, antvars)) ||
       phi.is_elim_equiv(antvars))
    }, false)
  /**
   * Returns (usable as simp rule, is an equation, right side of the equivalence is a con/dis
   * junction, variables left uncovered). The sequent's free variables must all be free in the left
   * side or the premise conditions. For example, free {x, y}, left side {x} and conditions {y}
   * gives true, while without conditions it reports List(y).
   */
  def good_as_simp_rule
      : (Boolean,
         Boolean,
         Boolean,
         List[Xov]) /* simp?,eq?,conp/disp?, dann ist ziel der term ohne xov*/ = {
    val condli = ant
    (if (suc.length == 1 && !condli.exists(!_.xliteralp)) {
      val phi = suc.head
      val vars = free
      val (phis, phisfree) = if (phi.impp) (phi.fma1.split_conjunction, phi.fma1.free)
      else (Nil, Nil)
      if (phis.exists(p => !p.equ_literalp)) return (false, false, false, Nil)
      val psi = if (phi.impp) phi.fma2 else phi
      psi match {
        case Equiv(psi1, psi2)
            if subsetp_eq(vars, detunion_eq(psi1.free, phisfree)) && psi1.oppredp && psi2 == psi2.remnumexpr && psi2.unprimedplfmap =>
          (true, false, psi2.conp || psi2.disp, Nil)
        case Equiv(psi1, psi2) if psi1.oppredp && psi2 == psi2.remnumexpr && psi2.unprimedplfmap =>
          (false, false, false, detdifference_eq(vars, detunion_eq(psi1.free, phisfree)))
        case Equiv(psi1, psi2) =>
          (false, false, false, Nil)
        case Eq(psi1, psi2)
            // An applied operation on the left is allowed only when the sequent has no conditions
            // at all.
            if psi1.optermp && (!psi1.opp || condli.isEmpty && phis.isEmpty) &&
            subsetp_eq(vars, detunion_eq(psi1.free, phisfree)) && (psi1.typ ne GlobalSig.bool_type) && psi2 == psi2.remnumexpr =>
          (true, true, false, Nil)
        case Eq(psi1, psi2)
            if psi1.optermp && (!psi1.opp || condli.isEmpty && phis.isEmpty) &&
            (psi1.typ ne GlobalSig.bool_type) && psi2 == psi2.remnumexpr =>
          (false, false, false, detdifference_eq(vars, detunion_eq(psi1.free, phisfree)))
        case Eq(psi1, psi2) => (false, false, false, Nil)
        case Oplit() =>
          if (subsetp_eq(vars, phi.vars)) (true, false, false, Nil)
          else (false, false, false, detdifference_eq(vars, phi.vars))
        case _ => (false, false, false, Nil)
      }
    } else (false, false, false, Nil))
  }
  def good_as_tl_rule: Boolean = ant.exists(_.varprogexprp) || suc.exists(phi => phi.rgboxp || phi.rgdiap)
}
