package kiv.rule

import kiv.expr.{All, Ap, Expr, Type, Xov}
import kiv.expr.FormulaPattern.{Con, Imp}
import kiv.gui.OutputFunctions
import kiv.kivstate.Devinfo
import kiv.lemmabase.SpeclemmabaseList
import kiv.module.GenerateConditions.generate_induction_axiom
import kiv.printer.Prettyprint
import kiv.proof._
import kiv.simplifier.Csimpgen
import kiv.spec.Gen
import kiv.util.Basicfuns.{fail, orl}
import kiv.util.Usererror

/**
 * Structural induction on a variable n of a generated sort: the induction axiom of its
 * generated-by clause, with the predicate λ n. ∀ y. (∧ Γ → ∨ Δ) for the goal Γ ⊦ Δ (y: the other
 * free variables), gives one premise for each constructor of n's sort; its hypotheses for the
 * arguments of that sort are induction hypotheses in the antecedent.
 */
object StructuralInduction {

  private def gens_of(devinfo: Devinfo): List[Gen] =
    SpeclemmabaseList.toSpeclemmabaseList(devinfo.devinfosysinfo.sysdatas.speclemmabases).get_all_gens_from_specbases :::
      devinfo.devinfobase.get_all_gens_from_base

  private def gens_for(ty: Type, gens: List[Gen]): List[Gen] =
    gens.filter(_.gensortlist.exists(_.match_type(ty).nonEmpty))

  /** The free variables of the goal with a generated sort, best candidates first. */
  private def induction_vars(seq: Seq, devinfo: Devinfo): List[Xov] = {
    val gens = gens_of(devinfo)
    orl(devinfo.devinfosysinfo.sysdatas.dataspec.structural_induction_vars_from_bases(
          seq, devinfo.devinfobase, devinfo.devinfosysinfo.sysdatas.speclemmabases), Nil)
      .filter(v => gens_for(v.typ, gens).nonEmpty)
  }

  def structural_induction_test(seq: Seq, info: Goalinfo, devinfo: Devinfo): Testresult =
    if (induction_vars(seq, devinfo).isEmpty) Notestres else Oktestres

  def structural_induction_test_arg(seq: Seq, info: Goalinfo, devinfo: Devinfo, arg: Rulearg): Testresult = arg match {
    case Vararg(v) if induction_vars(seq, devinfo).contains(v) => Oktestres
    case TermGenarg(v: Xov, gen) if induction_vars(seq, devinfo).contains(v) && gens_for(v.typ, gens_of(devinfo)).contains(gen) =>
      Oktestres
    case _ => Notestres
  }

  /** Asks for the variable (and the generated-by clause where several generate its sort). */
  def structural_induction_rule(seq: Seq, info: Goalinfo, testres: Testresult, devinfo: Devinfo): Ruleresult = {
    val vars = induction_vars(seq, devinfo)
    val v = if (vars.tail.isEmpty) vars.head
            else vars(OutputFunctions.print_buttonlist("Structural induction", "Induction on which variable?",
                                                        vars.map(Prettyprint.xpp(_)))._1 - 1)
    val gens = gens_for(v.typ, gens_of(devinfo))
    val arg = if (gens.tail.isEmpty) Vararg(v)
              else TermGenarg(v, gens(OutputFunctions.print_buttonlist("Structural induction",
                                        "Select the induction principle", gens.map(Prettyprint.pp(_)))._1 - 1))
    structural_induction_rule_arg(seq, info, testres, devinfo, arg)
  }

  private def conjuncts(e: Expr): List[Expr] = e match {
    case Con(a, b) => conjuncts(a) ::: conjuncts(b)
    case _ => List(e)
  }

  def structural_induction_rule_arg(seq: Seq, info: Goalinfo, testres: Testresult, devinfo: Devinfo, arg: Rulearg): Ruleresult = {
    val (v, gen) = arg match {
      case Vararg(v) => (v, gens_for(v.typ, gens_of(devinfo)).headOption.getOrElse(fail))
      case TermGenarg(v: Xov, gen) => (v, gen)
      case _ => throw Usererror("Internal error in structural induction: unexpected rule argument")
    }
    val tysub = gen.gensortlist.flatMap(_.match_type(v.typ)).head
    val axiom = generate_induction_axiom(gen, seq.vars).suc.head.tysubst(tysub)
    val hyp = seq.seq_to_fma(seq.free.filterNot(_ == v))
    // the argument t of the predicate of n's sort in P(t); the predicates of other sorts stand for true
    def arg_of(e: Expr): Option[Expr] = e match {
      case Ap(_: Xov, List(t)) if t.typ == v.typ => Some(t)
      case _ => None
    }
    val cases = axiom match { case Imp(cs, _) => conjuncts(cs); case _ => Nil }
    val prems = cases.flatMap(c => {
      val (xs, body) = c match { case All(xs, b) => (xs, b); case _ => (Nil, c) }
      val (hyps, concl) = body match { case Imp(h, cl) => (conjuncts(h), cl); case _ => (Nil, body) }
      // the first new variable of n's sort is named n
      val (from, to) = xs.find(_.typ == v.typ).map(x => (List(x), List(v))).getOrElse((Nil, Nil))
      arg_of(concl).map(t => {
        val t1 = t.subst(from, to, false, false)
        val ihs = hyps.flatMap(arg_of).map(x => hyp.subst(List(v), List(x.subst(from, to, false, false)), false, false))
        Seq(seq.ant.map(_.subst(List(v), List(t1), false, false)) ::: ihs, seq.suc.map(_.subst(List(v), List(t1), false, false)))
      }).toList
    })
    val tree = TreeConstrs.mkvtree(seq, prems, Text("structural induction"))
    Ruleresult("structural induction", tree, Refineredtype, arg, Emptyrestarg, Simplifierresult(List(new Csimpgen(gen))))
  }
}
