/*
 * Builds sequents from two parsed formulas over the predefined nat signature and runs rule
 * functions on them, printing the formula each result holds. The current signature is set first,
 * and the nat unit's development info is loaded before any state is built from it. The second run
 * registers a "not lem" pattern before the wrapped rule uses it.
 */
package kiv.mvmatch

import kiv.parser.Parse.{parse_expr, parse_patexpr}
import kiv.printer.Prettyprint.lformat
import kiv.project.{Specname, WorkOnUnit}
import kiv.proof.TreeConstrs
import kiv.signature.{DefNewSig, GlobalSig}
import kiv.spec.PredefSpecs
import kiv.util.Basicfuns.orl
import kiv.tl.{Fol, Genrule, PropBasic, StrategyFct, Tlseq}

object Mymain{
  def main(args: Array[String]): Unit = {

    // Must come before both parse_expr calls, since each reads the signature through
    // GlobalSig.readcurrentsig.
    DefNewSig.setcurrentspecsig(PredefSpecs.get_nat_spec())

    val phi = parse_expr("""ex Boolvar. tl-dnf(true, true, last)""", List(), GlobalSig.readcurrentsig())
    kiv.fileio.file.cd("""?/lib/basic""")
    val devres = WorkOnUnit.workonunit(new Specname("""nat"""), false)
    println(lformat("""phi = ~A""", phi))
    // The sequent has an empty antecedent and phi as its only succedent, with the state's dnf flag
    // set to true.
    val tlst = Genrule.mktlstate_devinfo(devres, List(), TreeConstrs.mkseq(List(), List(phi))).setSt_dnfp(true)
    // if the rule fails, fall back to a state whose sequent is true
    val res = orl(Fol.fol_exx_last_fun(tlst), {System.err.println("failed"); tlst.setSt_obj(Tlseq(GlobalSig.true_op, GlobalSig.true_op))})
    // The cast holds on both paths, since the fallback state also carries a Tlseq.
    val phi0 = res.st_obj.asInstanceOf[Tlseq].tlseq_expr
    println(lformat("""phi0 = ~A""", phi0))

    val phi1 = parse_expr("""not not ex Boolvar. tl-dnf(true, true, last)""", List(), GlobalSig.readcurrentsig())
    val tlst1 = Genrule.mktlstate_devinfo(devres, List(), TreeConstrs.mkseq(List(), List(phi1))).setSt_dnfp(true)
    val parsedvalue_not_lem = parse_patexpr("""($Phi2 -> $Phi1) -> (not $Phi1 -> not $Phi2)""")
    StrategyFct.prims_lem("""not lem""", parsedvalue_not_lem)
    // Two prop_not_lem_fun layers wrap fol_exx_last_fun, and the composed function is applied to
    // tlst1.
    val res1 = orl(PropBasic.prop_not_lem_fun(PropBasic.prop_not_lem_fun(Fol.fol_exx_last_fun)).apply(tlst1), {System.err.println("failed"); tlst.setSt_obj(Tlseq(GlobalSig.true_op, GlobalSig.true_op))})
    val phi2 = res1.st_obj.asInstanceOf[Tlseq].tlseq_expr
    println(lformat("""phi2 = ~A""", phi2))

  }
}
