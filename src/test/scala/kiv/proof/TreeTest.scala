/*
 * Checks proof trees built by applying rules to goals through TestGoal. twosteps splits a
 * disjunction on the left, then switches to goal 2 and splits its conjunction on the right, which
 * gives three premises. Tree paths, subtree selection, plugging a tree into a premise, trees
 * validated by a function, and the rule and heuristic statistics are checked against that shape.
 */
package kiv.proof

import kiv.printer.Prettyprint.xpp
import kiv.rule.Fmaposarg
import kiv.rule.TestGoal._
import kiv.util.{Failure, Typeerror}
import org.junit.Assert._
import org.junit.Test

class TreeTest {

  /** A proof whose first step splits the goal in two, the second goal split again. */
  private def twosteps = {
    val devinfo1 = apply(goal("n = m ∨ n = zero ⊦ m = n ∧ n = n"), "disjunction left", Fmaposarg(L(1)))
    (devinfo1, apply(devinfo1.devinfo_switch_goal(2), "conjunction right", Fmaposarg(R(1))))
  }

  @Test def rulesRefineTheGoalsOfTheTree(): Unit = {
    val (devinfo1, devinfo2) = twosteps
    val tree = devinfo2.devinfoctree
    // Goal 1 still holds the conjunction; the conjunction of goal 2 was split into goals 2 and 3.
    assertEquals(List("n = m ⊦ m = n and n = n", "n = zero ⊦ m = n", "n = zero ⊦ n = n"), prems(devinfo2))
    assertEquals(3, tree.premno)
    // Two rule applications give two inner nodes.
    assertEquals(2, tree.nodecount)
    assertEquals(List(1, 2, 3), devinfo2.get_unitinfo.unitinfoseqinfo.map(_.goalno))
    // Premise 3 is reached by taking the second branch at both nodes.
    assertEquals(Treepath(List(2, 2)), tree.treepath_to_prem(3))
    assertEquals("n = zero ⊦ m = n and n = n", xpp(tree.tree_select(Treepath(List(2))).concl_2))
    val (sub, infos) = tree.tree_select_plus(Treepath(List(2)), devinfo2.get_unitinfo.unitinfoseqinfo)
    assertEquals(2, sub.premno)
    assertEquals(List(2, 3), infos.map(_.goalno))
    // the conclusion of the step is the first tree's premise 2; premise 1 is not it
    assertEquals(tree, devinfo1.devinfoctree.combine(2, tree.tree_select(Treepath(List(2)))))
    try { devinfo1.devinfoctree.combine(1, tree.tree_select(Treepath(List(2)))); fail() } catch { case Failure => () }
    // The root has only two branches, so path [3] does not exist, and this raises Typeerror rather
    // than Failure.
    try { tree.tree_select(Treepath(List(3))); fail() } catch { case _: Typeerror => () }
  }

  /** A tree built with a validation function is checked by that function. */
  @Test def functionValidatedTreeKeepsItsValidation(): Unit = {
    val seq = TreeConstrs.mkseq(Nil, Nil)
    val tree = TreeConstrs.mkftree(seq, Nil, (_, prems) => prems.isEmpty, Text("f"))
    // The validation function accepts only an empty premise list.
    assertTrue(tree.btreep && tree.valbtree(seq, Nil) && !tree.valbtree(seq, List(seq)))
  }

  @Test def stepsAreRecordedWithRuleAndHeuristic(): Unit = {
    val tree = twosteps._2.devinfoctree
    assertEquals(List(("disjunction left", 1), ("conjunction right", 1)), tree.rulescount)
    // Both steps were recorded under the heuristic name test, once each.
    assertEquals(List(("test", 2)), tree.heuscount)
    assertEquals(List(tree), tree.get_tree_rule("disjunction left"))
    val hist = tree.comment.comhist
    assertEquals(("test", "disjunction left", 2), (hist.histheuname, hist.histrulename, hist.histpremno))
  }
}
