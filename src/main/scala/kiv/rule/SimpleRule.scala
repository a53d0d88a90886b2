package kiv.rule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.proof.{Goalinfo, Goaltype, Seq, Text, TreeConstrs}

/**
 * A rule on one formula of one side (location) of the sequent: check tells which formulas it
 * applies to, modify gives for the formula (and the rest of the sequent) the new formulas, one
 * premise each, in which the new formula stands first on that side (as generic_update_fun, the
 * update of these rules, puts the formula's info first), whether or not rotateFirst is set.
 */
abstract class SimpleRule(val location: Fmaloc, val rotateFirst: Boolean, override val name: String, override val goalTypes: Set[Goaltype])
  extends Rule(name, goalTypes) {

  def check(e: Expr, devinfo: Devinfo): Boolean

  def modify(phi: Expr, restseq: Seq, devinfo: Devinfo): List[Expr]

  private def fmas(seq: Seq): List[Expr] = if (location.leftlocp) seq.ant else seq.suc

  final override def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    if (fmas(seq).exists(check(_, devinfo))) Oktestres else Notestres

  final override def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    args match {
      case Emptyarg if fmas(seq).nonEmpty && check(fmas(seq).head, devinfo) => Oktestres
      case Fmaposarg(Fmapos(loc, pos)) if loc == location && pos >= 1 && pos <= fmas(seq).length &&
                                          check(fmas(seq)(pos - 1), devinfo) => Oktestres
      case _ => Notestres
    }

  final override def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val pos = RuleIO.get_position(fmas(seq), name, check(_, devinfo))
    noninteractiveApply(seq, goalinfo, testres, devinfo, Fmaposarg(Fmapos(location, pos)))
  }

  final override def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult = {
    // Emptyarg stands for the first formula of the side.
    val fpos = if (args == Emptyarg) Fmapos(location, 1) else RuleGenerator.getFmaPos(location, args)
    val phi = seq.select_fpos(fpos)
    val restseq = seq.remove_fpos(fpos)
    val prems = modify(phi, restseq, devinfo).map(newphi =>
      if (location.leftlocp) Seq(newphi :: restseq.ant, restseq.suc) else Seq(restseq.ant, newphi :: restseq.suc))
    Ruleresult(name, TreeConstrs.mkvtree(seq, prems, Text(name)), Refineredtype, args, Fmaposrestarg(fpos), testres)
  }
}
