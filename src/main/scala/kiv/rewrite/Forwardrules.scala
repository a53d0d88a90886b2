package kiv.rewrite

import kiv.expr.{Expr, Op}
import kiv.proof.Seq
import kiv.simplifier.Csimpforward
import kiv.util.{Basicfuns, KivType, Primitive}

/**
 * The forward rules, by the predicate that triggers them: fpredant for a trigger in the
 * antecedent, fpredsuc for one in the succedent (a negated trigger).
 */
case class Forwardrules(fpredant: Map[Op, Cont], fpredsuc: Map[Op, Cont]) extends KivType {
  /** Installs the forward functions of the predicates (unless they are already those of these rules). */
  def maybe_install_forward_functions(): Unit = InstallCode.maybe_install_forward_functions(this)
}

object Forwardrules {
  val empty: Forwardrules = Forwardrules(Map(), Map())

  /**
   * The forward rules of the lemmas phi_1, ..., phi_n |- psi: the first antecedent literal (a
   * predicate, or a negated one) triggers the rule, the other antecedent formulas are its side
   * conditions, and psi (the disjunction of the succedent) is added. Lemmas of another form are
   * left out.
   */
  def generate(seqs: List[Seq], afcts: List[Op]): Forwardrules =
    seqs.foldLeft(empty)((fw, seq) => Basicfuns.orl(add_forwardrule(fw, seq, afcts), fw))

  private def add_forwardrule(fw: Forwardrules, seq: Seq, afcts: List[Op]): Forwardrules = {
    if (seq.ant.isEmpty) Basicfuns.fail
    val trigger = seq.ant.head
    val (antp, prdfma) = if (trigger.negp) (false, trigger.fma) else (true, trigger)
    if (!prdfma.predp) Basicfuns.fail
    val fwfma = kiv.expr.FormulaFct.mk_disjunction(seq.suc)
    val conds = seq.ant.tail
    val extravars = Primitive.detdifference_eq(Primitive.detunion_eq(fwfma.free, kiv.expr.Vars.vars_exprlist(conds).filter(v => seq.free.contains(v))), prdfma.free)
    val simp = Forwardsimplrule(SideConds.fromConds(conds), Nil, fwfma, Csimpforward(seq), extravars)
    if (antp) fw.copy(fpredant = MtermFct.insertpred(false, prdfma, simp, fw.fpredant, afcts))
    else fw.copy(fpredsuc = MtermFct.insertpred(false, prdfma, simp, fw.fpredsuc, afcts))
  }
}
