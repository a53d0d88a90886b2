package kiv.rule

import kiv.communication.{InstlistValidator, SimpleInputValidator, SubstlistValidator}
import kiv.expr.{Expr, Xov}
import kiv.gui.DialogFct
import kiv.instantiation.{Instlist, Substlist}
import kiv.printer.Prettyprint.{lformat, xpp}
import kiv.proof.Seq
import kiv.signature.Currentsig
import kiv.util.Basicfuns.fail
import kiv.util.Parsererror

/** The dialogs of the rules: choosing a formula, entering instances for a lemma. */
object RuleIO {

  /**
   * The 1-based position of a formula of fmas that satisfies pred: the only one, or the one the
   * user picks if several do. Fails if none does.
   */
  def get_position(fmas: List[Expr], rulename: String, pred: Expr => Boolean): Int = {
    val good = fmas.zipWithIndex.filter(x => pred(x._1)).map(_._2 + 1)
    good match {
      case Nil => fail
      case List(pos) => pos
      case _ =>
        DialogFct.select_elem[Int](rulename, lformat("Apply ~A to which formula?", rulename),
          good.map(pos => (xpp(fmas(pos - 1)), pos)), new PositionValidator(good), true)
    }
  }

  /** The position of a quantified formula for the rule "all right" ("all left" if leftp), other than excluded. */
  def get_all_position(fmas: List[Expr], excluded: Expr, leftp: Boolean): Int =
    get_position(fmas, if (leftp) "all left" else "all right", phi => (phi.allp || phi.pallp) && phi != excluded)

  /** The position of an equation between functions (or its negation) for the rule "expand". */
  def get_expand_position(fmas: List[Expr], sorts: List[kiv.expr.Type], leftp: Boolean): Int =
    get_position(fmas, if (leftp) "expand left" else "expand right",
      phi => (phi.eqp && phi.term1.typ.funtypep) || (phi.negp && phi.fma.eqp && phi.fma.term1.typ.funtypep))

  /**
   * The instances the user gives for the quantified variables of phi (one of the substitutions
   * found, or entered), and whether the quantified formula is then dropped.
   */
  def get_quant_input(phi: Expr, devinfo: kiv.kivstate.Devinfo, vars: List[Xov], substs: List[Substlist],
                      usedsubsts: List[List[Expr]], seqvars: List[Xov], abortedp: Boolean, csig: Currentsig): Quantinput = {
    val label = lformat("Enter instances for the variables ~A of~%~A~%", vars, phi) +
      (if (abortedp) lformat("(The search for instances was aborted.)~%") else "") +
      (if (usedsubsts.isEmpty) "" else lformat("Instances used before:~%~{~A~%~}", usedsubsts))
    val sl = DialogFct.select_elem[Substlist]("Quantifier instances", label,
      substs.map(sl => (print_substlist_plus(sl, vars), sl)), new SubstlistValidator(vars, seqvars, csig), false)
    val terms = vars.map(v => { val i = sl.suvarlist.indexOf(v); if (i >= 0) sl.sutermlist(i) else v })
    Extquanttermlist(terms, abortedp, DialogFct.confirm("Drop the quantified formula?"), false)
  }

  /** Accepts the number of one of the good positions. */
  private class PositionValidator(good: List[Int]) extends SimpleInputValidator[Int] {
    def validate(input: String): (Int, String) = {
      val pos = input.trim.toIntOption.getOrElse(0)
      if (!good.contains(pos)) throw new Parsererror(List("Enter one of the positions " + good.mkString(", ")))
      (pos, "")
    }
    def stringify(pos: Int): String = pos.toString
  }

  /** The variables a substitution is entered for: those of the original, then the others of the selection. */
  def sortedSubstitutionVariables(originalvars: List[Xov], selected: Option[Substlist]): List[Xov] =
    originalvars ++ selected.map(_.suvarlist.filterNot(originalvars.contains)).getOrElse(Nil)

  /** The variables an instance is entered for: those of the original, then the others of the selection. */
  def sortedInstanceVariables(originalvars: List[Xov], selected: Option[Instlist]): List[Xov] =
    originalvars ++ selected.map(_.subst.keys.toList.filterNot(originalvars.contains).sortBy(_.toString)).getOrElse(Nil)

  /**
   * The instances of input (terms, or x := t for variables x) as parse reads them from
   * "[ input ]"; a syntax error's place is the one in input.
   */
  def parse_instances(input: String)(parse: String => List[Expr]): List[Expr] =
    try parse("[ " + input + " ]")
    catch {
      case Parsererror(errs, Some(loc), _, _) if loc.line == 0 =>
        val inputloc = Some(loc.copy(column = loc.column - 2, position = loc.position - 2))
        throw Parsererror(errs, inputloc, "", Parsererror(errs, inputloc))
    }

  /** The substitution for vars as "x1 := t1, ...". */
  def print_substlist_plus(sl: Substlist, vars: List[Xov]): String =
    vars.map(v => {
      val i = sl.suvarlist.indexOf(v)
      lformat("~A := ~A", v, if (i >= 0) sl.sutermlist(i) else v)
    }).mkString(", ")

  private def lemma_label(lemmaname: String, vars: List[Xov], lemmaseq: Seq, usedsubsts: List[List[Expr]]): String =
    lformat("Enter instances for the variables ~A of lemma ~A~%~A~%", vars, lemmaname, lemmaseq) +
      (if (usedsubsts.isEmpty) "" else lformat("Instances used before:~%~{~A~%~}", usedsubsts))

  /** The user's choice among the matching substitutions for the free variables of a lemma, or one typed in. */
  def get_match_lemma_input_print_used_substs(lemmaname: String, vars: List[Xov], substs: List[Substlist], lemmaseq: Seq,
                                              indlemp: Option[_], seqvars: List[Xov], usedsubsts: List[List[Expr]],
                                              csig: Currentsig): Substlist =
    DialogFct.select_elem[Substlist]("Apply lemma " + lemmaname, lemma_label(lemmaname, vars, lemmaseq, usedsubsts),
      substs.map(sl => (print_substlist_plus(sl, vars), sl)), new SubstlistValidator(vars, seqvars, csig), false)

  /** As get_match_lemma_input_print_used_substs, with instances (which may also instantiate types). */
  def get_instmatch_lemma_input_print_used_substs(lemmaname: String, vars: List[Xov], insts: List[Instlist], lemmaseq: Seq,
                                                  indlemp: Option[_], seqvars: List[Xov], usedsubsts: List[List[Expr]],
                                                  csig: Currentsig): Instlist =
    DialogFct.select_elem[Instlist]("Apply lemma " + lemmaname, lemma_label(lemmaname, vars, lemmaseq, usedsubsts),
      insts.map(il => (vars.map(v => lformat("~A := ~A", v, il.subst.getOrElse(v, v))).mkString(", "), il)),
      new InstlistValidator(vars, seqvars, csig), false)
}
