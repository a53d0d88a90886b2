package kiv.rule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.proof.Goalinfo
import kiv.proof.Goaltype
import kiv.proof.Seq
import kiv.proof.Text
import kiv.proof.Tree
import kiv.util.Basicfuns._
import kiv.util.KivType

import kiv.proof.TreeConstrs._

abstract class Anyrule extends KivType{
  def name : String
  def goalTypes : Set[Goaltype]
  def check(seq : Seq, goalinfo : Goalinfo, devinfo: Devinfo) : Testresult
  def checkArguments(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult
}

abstract class Rule(override val name : String, override val goalTypes: Set[Goaltype]) extends Anyrule {
  def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) : List[Goalinfo]
  def interactiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult
  def noninteractiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Ruleresult
}

/**
 * This is the old-style rule implementation for simple rules.
 * @param location Should this rule operate on antecedent or succedent?
 * @param rotateFirst Should antecedent/succedent be rotated so that that
 *                    interactive application is placed on the first formula?
 * @param name name of the rule
 * @param goalTypes Goaltypes of this rule
 */
abstract class SimpleRuleOld(val location: Fmaloc, val rotateFirst: Boolean, override val name: String, override val goalTypes: Set[Goaltype])
  extends Rule(name, goalTypes) {

  /**
   * This method checks if a rule can be applied to the given formula.
   * @param e Formula to be checked.
   * @return Return true if the rule can be applied, false otherwise.
   */
  def check(e: Expr, devinfo: Devinfo): Boolean

  /**
   * Modify a formula and return a rule application.
   * @param e Formula to be checked.
   * @return List of possible rule applications. Each rule application
   *         is represented by a list of replacements for the formula
   *         e. Typically, the result is List(List(f1, f2, ...)) for a
   *         single application yielding new formulas f1, f2, ..., or
   *         a longer list is the rule has several different rule
   *         applications.
   */
  def modify(e: Expr, devinfo: Devinfo): List[List[Expr]]

  // Implementation of predefined method for Rule class.
  final override def check(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo): Testresult =
    // Applicable if at least one formula on the rule's side passes the formula check.
    if (getAntSuc(seq).exists(check(_, devinfo)))
      Oktestres
    else Notestres

  final override def checkArguments(seq: Seq, goalinfo: Goalinfo, devinfo: Devinfo, args: Rulearg): Testresult =
    if (args match {
      case Emptyarg => getAntSuc(seq).nonEmpty &&
        check(getAntSuc(seq).head, devinfo)
      case Fmaposarg(p) =>
        // The position must be on this rule's side, and thepos is 1-based, so the valid range is 1
        // to size.
        p.theloc == location &&
          p.thepos > 0 && p.thepos <= getAntSuc(seq).size &&
          check(getAntSuc(seq)(p.thepos-1), devinfo)
      case _ => false
    })
      Oktestres
    else
      Notestres

  final override def interactiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    // The user picks among the formulas that pass the check. The choice is then applied like an
    // explicit position argument.
    val pos = RuleIO.get_position(getAntSuc(seq), name, check(_, devinfo))
    val arg = Fmaposarg(Fmapos(location, pos))
    noninteractiveApply(seq, goalinfo, testres, devinfo, arg)
  }

  final override def noninteractiveApply(seq: Seq, goalinfo: Goalinfo, testres: Testresult, devinfo: Devinfo, args: Rulearg): Ruleresult =
  {

    // Converts to a 0-based index. Emptyarg means the first formula, matching the head check in
    // checkArguments.
    val pos = args match {
      case Emptyarg => 0
      case Fmaposarg(p) => p.thepos - 1
      // Only Emptyarg and Fmaposarg are handled. checkArguments returns Notestres for every other
      // argument.
      case _ => fail
    }

    // rotate the formulas such that the one we apply the rule to is at the first position.
    // this makes returning the new formulas easier later.
    val (newSeq, newPos) =
      // After rotation the chosen formula is at index 0. For example, [a,b,c,d] at pos 2 becomes
      // [c,d,a,b], and the premise [f1] then yields [f1,d,a,b].
      if (rotateFirst)
        (rotate(seq, pos), 0)
      else
        (seq, pos)

    // The index must be valid. An out-of-range position, or an Emptyarg on an empty formula list,
    // throws here, and checkArguments rejects both cases.
    val formula = getAntSuc(newSeq)(newPos)

    val newFormulas: List[List[Expr]] = modify(formula, devinfo)

    // Each inner list from modify becomes one premise. An empty result from modify gives a tree
    // without premises.
    val newPremises = newFormulas map { premise =>
      // Splices the premise in place of the chosen formula. For example, [a,b,c,d] at newPos 2
      // with premise [f1,f2] gives [a,b,f1,f2,d]. An empty premise just drops the formula.
      updateAntSucWithFun(newSeq, fmas => fmas.slice(0, newPos) ::: premise ::: fmas.slice(newPos+1, fmas.size))
    }

    // The conclusion of the tree is the rotated sequent, not the one passed in.
    val tree = mkvtree(newSeq, newPremises, Text(name))

    // The rest argument records the position in the original, unrotated sequent, so with
    // rotateFirst it can differ from newPos. An Emptyarg is recorded as position 1.
    Ruleresult(name, tree, Refineredtype, args, Fmaposrestarg(Fmapos(location, pos + 1)), testres)
  }

  /**
   * Extract the formula list (antecedent or succedent) from a sequent.
   * @param seq Sequent to operate on.
   * @return Either antecedent or succedent of seq, based on the value of
   *         `location`.
   */
  private def getAntSuc(seq: Seq): List[Expr] = location match {
    case Leftloc => seq.ant
    case Rightloc => seq.suc
  }

  /**
   * Update either antecedent or succedent of a sequent.
   * @param seq Old sequent
   * @param f Function that takes the old antedcent/succedent and returns a new
   *          one.
   * @return New sequence where either antecedent or succedent (depending on
   *         `location` is the result of applying f to the old one from seq.
   */
  private def updateAntSucWithFun(seq: Seq, f: List[Expr] => List[Expr]): Seq = location match {
    case Leftloc => mkseq(f(seq.ant), seq.suc)
    case Rightloc => mkseq(seq.ant, f(seq.suc))
  }

  /**
   * Rotate a list of formulas (either ant or suc of a sequent). Example:
   * rotate([a,b,c,d], 2) = [c,d,a,b].
   * @param seq Sequent that contains the list to rotate, either in its
   *            antecedent or succedent.
   * @param count Number of positions to rotate
   * @return Sequent where the list (ant or suc) has been rotated.
   */
  private def rotate(seq: Seq, count: Int): Seq = updateAntSucWithFun(seq, fmas =>
    fmas.slice(count, fmas.size) ::: fmas.slice(0, count))
}

/**
 * Every Rule method delegates to the matching function field.
 */
case class RuleWrapper(Name : String, GoalTypes : Set[Goaltype],
                       ruletest : (Seq, Goalinfo, Devinfo) => Testresult,
                       ruleint : (Seq, Goalinfo, Testresult, Devinfo) => Ruleresult,
                       ruleargtest : (Seq, Goalinfo, Devinfo, Rulearg) => Testresult,
                       rulearg : (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Ruleresult,
                       ruleupdate : (Tree, Goalinfo, Rulerestarg) => List[Goalinfo])
  extends Rule(Name, GoalTypes) {

  override def check(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = ruletest(seq, goalinfo, devinfo)
  override def checkArguments(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult = ruleargtest(seq, goalinfo, devinfo, args)
  override def update(tree : Tree, goalinfo : Goalinfo, restargs : Rulerestarg) : List[Goalinfo] = ruleupdate(tree, goalinfo, restargs)
  override def interactiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Ruleresult = ruleint(seq, goalinfo, testres, devinfo)
  override def noninteractiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Ruleresult = rulearg(seq, goalinfo, testres, devinfo, args)

}

/**
 * Unlike RuleWrapper, the application result is a new Devinfo instead of a proof tree, and there
 * is no update step.
 */
case class DevinforuleWrapper(override val name : String, override val goalTypes : Set[Goaltype],
                       ruletest : (Seq, Goalinfo, Devinfo) => Testresult,
                       devinforuleint : (Seq, Goalinfo, Testresult, Devinfo) => Devinfo,
                       ruleargtest : (Seq, Goalinfo, Devinfo, Rulearg) => Testresult,
                       devinforulearg : (Seq, Goalinfo, Testresult, Devinfo, Rulearg) => Devinfo)
  extends Anyrule {

  override def check(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo) : Testresult = ruletest(seq, goalinfo, devinfo)
  override def checkArguments(seq : Seq, goalinfo : Goalinfo, devinfo : Devinfo, args : Rulearg) : Testresult = ruleargtest(seq, goalinfo, devinfo, args)
  def interactiveApply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo) : Devinfo = devinforuleint(seq, goalinfo, testres, devinfo)
  def apply(seq : Seq, goalinfo : Goalinfo, testres : Testresult, devinfo : Devinfo, args : Rulearg) : Devinfo = devinforulearg(seq, goalinfo, testres, devinfo, args)

}
