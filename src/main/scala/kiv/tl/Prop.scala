package kiv.tl

import kiv.parser.Parse
import kiv.tl.Genrule.{primrule_to_rule, primrule_to_rulefun, r_cnfp, r_dnfp, r_set_name, rfun_cnfp, rfun_dnfp}
import kiv.tl.OperatorFct.{primr_mlem, r_or2, rfun_or2}

/**
 * Propositional rules that the temporal-logic laws use after they have introduced a conditional
 * or a disjunction.
 */
object Prop {

  // A conditional splits into its positive and its negative case: as a disjunction in dnf, as a
  // conjunction of implications in cnf.
  private val parsedvalue_ite_dnf = Parse.parse_patexpr("($phi :: $Phi1; $Phi2) <-> $phi and $Phi1 or not $phi and $Phi2")
  private val parsedvalue_ite_cnf = Parse.parse_patexpr("($phi :: $Phi1; $Phi2) <-> ($phi -> $Phi1) and (not $phi -> $Phi2)")

  val prop_ite_pos_dnf0 = primr_mlem("ite posneg dnf", parsedvalue_ite_dnf)
  val prop_ite_pos_cnf0 = primr_mlem("ite posneg cnf", parsedvalue_ite_cnf)

  val prop_ite_posneg: Tlrule[Tlseq, Tlseq] =
    r_set_name("ite posneg", r_or2(r_dnfp(primrule_to_rule(prop_ite_pos_dnf0)),
                                   r_cnfp(primrule_to_rule(prop_ite_pos_cnf0))))

  def prop_ite_posneg_fun(state: Tlstate[Tlseq]): Tlstate[Tlseq] =
    rfun_or2(rfun_dnfp(primrule_to_rulefun(prop_ite_pos_dnf0)),
             rfun_cnfp(primrule_to_rulefun(prop_ite_pos_cnf0)))(state)

  // One disjunct becomes false, which strengthens the formula: the first disjunct in
  // prop_weaken_dis_false_1, the second in prop_weaken_dis_false_2.
  private val parsedvalue_dis_false_1 = Parse.parse_patexpr("false or $Phi2 -> $Phi1 or $Phi2")
  private val parsedvalue_dis_false_2 = Parse.parse_patexpr("$Phi1 or false -> $Phi1 or $Phi2")

  val prop_weaken_dis_false_1: Tlrule[Tlseq, Tlseq] =
    primrule_to_rule(primr_mlem("weaken dis false 1", parsedvalue_dis_false_1))
  val prop_weaken_dis_false_2: Tlrule[Tlseq, Tlseq] =
    primrule_to_rule(primr_mlem("weaken dis false 2", parsedvalue_dis_false_2))
}
