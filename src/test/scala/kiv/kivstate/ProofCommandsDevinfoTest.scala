package kiv.kivstate

import kiv.command.ProjectFixture
import kiv.communication.{OnechoiceDialogCommand, TheCommandQueue}
import kiv.fileio.file
import kiv.gui.PaintTree
import org.junit.Assert.assertEquals
import org.junit.{After, Test}

class ProofCommandsDevinfoTest {
  private val oldpwd = file.pwd
  private val p1 = new ProjectFixture(
    "specification\n  sorts elem;\n  constants c : elem;\n  predicates p : elem;\n  variables x : elem;\nend specification\n",
    "lemmas\n  lem : p(x) or p(c) ⊦ p(c) or p(x);\n")

  @After def back(): Unit = file.cd(oldpwd)

  /** The open tree window of the proof is drawn again after a rule, with the rule's step. */
  @Test(timeout = 120000) def treeWindowShowsTheStepOfEachRule(): Unit = {
    val d0 = p1.open.BeginProofExt("lem", false, false, true)
    val d1 = d0.ApplyRule("disjunction right")
    assertEquals(d1.devinfoctree, PaintTree.get_treeinfo(d0.devinfosysinfo.treewindow).get.tree)
  }

  /** So too after a rule chosen in the goal's context menu. */
  @Test(timeout = 120000) def treeWindowShowsTheStepOfTheContextMenu(): Unit = {
    val d0 = p1.open.BeginProofExt("lem", false, false, true)
    TheCommandQueue.send(OnechoiceDialogCommand(Some((("weakening", 0), "OK"))))
    val d1 = d0.openGoalPopup(false, List(1, 0, 0))
    assertEquals(d1.devinfoctree, PaintTree.get_treeinfo(d0.devinfosysinfo.treewindow).get.tree)
  }
}
