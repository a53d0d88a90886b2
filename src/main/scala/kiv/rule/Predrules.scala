/*
 * Sequent calculus rules for propositional connectives, plus closing rules for axioms, false on
 * the left, true on the right and reflexive equations. Every connective comes as four functions: a
 * test and a rule, each with and without a Rulearg. These are wired into the generic builders
 * imported from RuleGenerator. A premise builder named any_*_rule maps the principal formula to a
 * list of (antecedent formulas, succedent formulas) pairs, with one pair per premise. The test and
 * rule of one connective pass the same selector predicate, so they pick the same kind of formula.
 */
package kiv.rule

import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.proof.Goalinfo
import kiv.proof.Seq
import kiv.proof.TreeConstrs.mkvtree
import kiv.util.Primitive.disjoint
import RuleGenerator._


/**
 * Holds no state; every member is a function of its arguments and the imported builders.
 */
object PredRules {

  // closes the goal if some formula occurs both in the antecedent and the succedent
  def axiom_test(seq : Seq,goalinfo : Goalinfo,devinfo : Devinfo) : Testresult =
    {val ants = seq.ant
     val sucs = seq.suc
     if(!disjoint(ants,sucs)) Oktestres else Notestres}

  /**
   * The argument is ignored, so the arg form accepts any Rulearg and behaves like the plain test.
   */
  def axiom_test_arg(seq : Seq,goalinfo : Goalinfo,devinfo : Devinfo,arg : Rulearg ) = axiom_test(seq,goalinfo,devinfo)

  /**
   * Builds a proof tree node for seq with an empty subgoal list, labelled "axiom", and passes the
   * incoming test result through unchanged; arg is not used.
   */
  def axiom_rule_arg(seq : Seq,goalinfo : Goalinfo,testres : Testresult,devinfo : Devinfo,arg : Rulearg ) =
  Ruleresult("axiom",mkvtree(seq,Nil,new kiv.proof.Text("axiom")),Refineredtype,Emptyarg,Emptyrestarg,testres)
                         
  /**
   * Delegates with Emptyarg, which axiom_rule_arg ignores anyway.
   */
  def axiom_rule(seq : Seq,goalinfo : Goalinfo,testres : Testresult,devinfo : Devinfo)
  = axiom_rule_arg(seq,goalinfo,testres,devinfo,Emptyarg)

  // no premises: the rule closes the goal
  def any_axiom_rule(phi : Expr) : List[(List[Expr],List[Expr])] = Nil


  /**
   * Selects antecedent formulas satisfying falsep; paired with any_axiom_rule below, so a false
   * assumption yields no premises.
   */
  def false_left_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =
    gany_left_test({phi : Expr => phi.falsep}) (x0,x1,x2)

  def false_left_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_left_rule("false left",{phi : Expr => phi.falsep},any_axiom_rule)(x0,x1,x2,x3)

  def false_left_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =
    gany_left_test_arg({phi : Expr => phi.falsep}) (x0,x1,x2,x3)

  /**
   * Unlike the non-arg rule, gany_rule_arg receives no selector predicate, only the rule name and
   * premise builder.
   */
  def false_left_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("false left",any_axiom_rule)(x0,x1,x2,x3,x4)

  /**
   * Mirror of false left: a true formula in the succedent closes the goal through any_axiom_rule.
   */
  def true_right_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =
    gany_right_test({phi : Expr => phi.truep}) (x0,x1,x2)

  def true_right_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_right_rule("true right",{phi : Expr => phi.truep},any_axiom_rule)(x0,x1,x2,x3)

  def true_right_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =
    gany_right_test_arg({phi : Expr => phi.truep}) (x0,x1,x2,x3)

  def true_right_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("true right",any_axiom_rule)(x0,x1,x2,x3,x4)

  /**
   * Accepts only equations whose two sides compare equal with ==, e.g. x = x qualifies but x = y
   * does not, even if provable.
   */
  def reflp(phi : Expr) = phi.eqp && phi.term1 == phi.term2

  /**
   * Looks only at the succedent, so a reflexive equation in the antecedent does not trigger this
   * rule.
   */
  def refl_right_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =
    gany_right_test(reflp) (x0,x1,x2)

  def refl_right_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_right_rule("reflexivity right",reflp,any_axiom_rule)(x0,x1,x2,x3)

  def refl_right_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =
    gany_right_test_arg(reflp) (x0,x1,x2,x3)

  def refl_right_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("reflexivity right",any_axiom_rule)(x0,x1,x2,x3,x4)

  /**
   * One premise whose antecedent receives both conjuncts, e.g. a ∧ b on the left gives a single
   * premise with a and b as assumptions.
   */
  def any_con_left_rule(phi : Expr) : List[(List[Expr],List[Expr])] = List( (List(phi.fma1,phi.fma2),Nil) )

  def con_left_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =
    gany_left_test({phi : Expr => phi.conp}) (x0,x1,x2)

  def con_left_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_left_rule("conjunction left",{phi : Expr => phi.conp},any_con_left_rule)(x0,x1,x2,x3)


  def con_left_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =
    gany_left_test_arg({phi : Expr => phi.conp}) (x0,x1,x2,x3)

  def con_left_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("conjunction left",any_con_left_rule)(x0,x1,x2,x3,x4)

  /**
   * Two premises, one assuming each disjunct, so a ∨ b on the left splits the goal into one case
   * with a and one with b.
   */
  def any_dis_left_rule(phi : Expr) : List[(List[Expr],List[Expr])] = List( (List(phi.fma1),Nil), (List(phi.fma2),Nil) )

  def dis_left_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =      
  gany_left_test({phi : Expr => phi.disp}) (x0,x1,x2)

  def dis_left_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_left_rule("disjunction left",{phi : Expr => phi.disp},any_dis_left_rule)(x0,x1,x2,x3)

  def dis_left_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =
    gany_left_test_arg({phi : Expr => phi.disp}) (x0,x1,x2,x3)

  def dis_left_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("disjunction left",any_dis_left_rule)(x0,x1,x2,x3,x4)

  /**
   * For a → b on the left, the first premise must prove a (succedent) and the second may assume b
   * (antecedent); the order of the list fixes the order of the premises.
   */
  def any_imp_left_rule(phi : Expr) = List( (Nil,List(phi.fma1)), (List(phi.fma2),Nil) )

  def imp_left_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =      
  gany_left_test({phi : Expr => phi.impp}) (x0,x1,x2)

  def imp_left_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
gany_left_rule("implication left",{phi : Expr => phi.impp},any_imp_left_rule)(x0,x1,x2,x3)

  def imp_left_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =
    gany_left_test_arg({phi : Expr => phi.impp}) (x0,x1,x2,x3)

  def imp_left_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("implication left",any_imp_left_rule)(x0,x1,x2,x3,x4)

  // For a ↔ b on the left, the first premise assumes both sides and the second has both in the
  // succedent, covering the case where both are true and the case where both are false.
  def any_equiv_left_rule(phi : Expr) = List( (List(phi.fma1,phi.fma2),Nil), (Nil,List(phi.fma1,phi.fma2)) )

  def equiv_left_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =      
  gany_left_test({phi : Expr => phi.equivp}) (x0,x1,x2)

  def equiv_left_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_left_rule("equivalence left",{phi : Expr => phi.equivp},any_equiv_left_rule)(x0,x1,x2,x3)

  def equiv_left_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =      
  gany_left_test_arg({phi : Expr => phi.equivp}) (x0,x1,x2,x3)

  def equiv_left_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("equivalence left",any_equiv_left_rule)(x0,x1,x2,x3,x4)

  // Negation on the left moves the negated formula to the succedent: ¬a as an assumption gives one
  // premise that must show a.
  def any_neg_left_rule(phi : Expr) : List[(List[Expr],List[Expr])] = List( (Nil,List(phi.fma)) )

  def neg_left_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =      
  gany_left_test({phi : Expr => phi.negp}) (x0,x1,x2)

  def neg_left_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_left_rule("negation left",{phi : Expr => phi.negp},any_neg_left_rule)(x0,x1,x2,x3)

  def neg_left_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =      
  gany_left_test_arg({phi : Expr => phi.negp}) (x0,x1,x2,x3)

  def neg_left_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("negation left",any_neg_left_rule)(x0,x1,x2,x3,x4)

  // Conjunction on the right needs two premises: a ∧ b to prove becomes one goal for a and one for
  // b.
  def any_con_right_rule(phi : Expr) : List[(List[Expr],List[Expr])] = List( (Nil,List(phi.fma1)), (Nil,List(phi.fma2)) )

  def con_right_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =      
  gany_right_test({phi : Expr => phi.conp}) (x0,x1,x2)

  def con_right_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_right_rule("conjunction right",{phi : Expr => phi.conp},any_con_right_rule)(x0,x1,x2,x3)

  def con_right_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =      
  gany_right_test_arg({phi : Expr => phi.conp}) (x0,x1,x2,x3)

  def con_right_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("conjunction right",any_con_right_rule)(x0,x1,x2,x3,x4)

  // A single premise with both disjuncts in the succedent, so proving either one suffices.
  def any_dis_right_rule(phi : Expr) : List[(List[Expr],List[Expr])] = List( (Nil,List(phi.fma1,phi.fma2)) )

  def dis_right_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =      
  gany_right_test({phi : Expr => phi.disp}) (x0,x1,x2)

  def dis_right_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_right_rule("disjunction right",{phi : Expr => phi.disp},any_dis_right_rule)(x0,x1,x2,x3)

  def dis_right_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =
    gany_right_test_arg({phi : Expr => phi.disp}) (x0,x1,x2,x3)

  def dis_right_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("disjunction right",any_dis_right_rule)(x0,x1,x2,x3,x4)

  // For a → b to prove, one premise assumes a and must show b.
  def any_imp_right_rule(phi : Expr) = List( (List(phi.fma1),List(phi.fma2)) )

  def imp_right_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =      
  gany_right_test({phi : Expr => phi.impp}) (x0,x1,x2)

  def imp_right_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_right_rule("implication right",{phi : Expr => phi.impp},any_imp_right_rule)(x0,x1,x2,x3)

  def imp_right_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =
    gany_right_test_arg({phi : Expr => phi.impp}) (x0,x1,x2,x3)

  def imp_right_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("implication right",any_imp_right_rule)(x0,x1,x2,x3,x4)

  // For a ↔ b to prove, two premises: a ⊢ b and b ⊢ a, in that order.
  def any_equiv_right_rule(phi : Expr) = List( (List(phi.fma1),List(phi.fma2)), (List(phi.fma2),List(phi.fma1)) )

  def equiv_right_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =      
  gany_right_test({phi : Expr => phi.equivp}) (x0,x1,x2)

  def equiv_right_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_right_rule("equivalence right",{phi : Expr => phi.equivp},any_equiv_right_rule)(x0,x1,x2,x3)

  def equiv_right_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =      
  gany_right_test_arg({phi : Expr => phi.equivp}) (x0,x1,x2,x3)

  def equiv_right_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
    gany_rule_arg("equivalence right",any_equiv_right_rule)(x0,x1,x2,x3,x4)

  // Negation on the right moves the formula to the antecedent: proving ¬a becomes assuming a.
  def any_neg_right_rule(phi : Expr) : List[(List[Expr],List[Expr])] = List( (List(phi.fma),Nil) )

  def neg_right_test(x0 : Seq,x1 : Goalinfo,x2 : Devinfo) =      
  gany_right_test({phi : Expr => phi.negp}) (x0,x1,x2)

  def neg_right_rule(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo) =
    gany_right_rule("negation right",{phi : Expr => phi.negp},any_neg_right_rule)(x0,x1,x2,x3)

  def neg_right_test_arg(x0 : Seq,x1 : Goalinfo,x2 : Devinfo,x3 : Rulearg) =      
  gany_right_test_arg({phi : Expr => phi.negp}) (x0,x1,x2,x3)

  def neg_right_rule_arg(x0 : Seq,x1 : Goalinfo,x2 : Testresult,x3 : Devinfo,x4 : Rulearg) =
  // The last of the arg variants; like the others it passes only the name and premise builder to
  // gany_rule_arg.
  gany_rule_arg("negation right",any_neg_right_rule)(x0,x1,x2,x3,x4)

}
