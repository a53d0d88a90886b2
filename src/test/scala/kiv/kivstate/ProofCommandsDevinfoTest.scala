package kiv.kivstate

import java.util.concurrent.LinkedBlockingQueue

import kiv.command.ProjectFixture
import kiv.communication.{Event, OnechoiceDialogCommand, SwitchGoalCommand, TheCommandQueue, TheEventQueue, WriteDisplayEvent}
import kiv.fileio.file
import kiv.gui.PaintTree
import kiv.util.Failure
import org.junit.Assert.{assertEquals, fail}
import org.junit.{After, Test}

class ProofCommandsDevinfoTest {
  private val oldpwd = file.pwd
  private val p1 = new ProjectFixture(
    "specification\n  sorts elem;\n  constants c : elem;\n  predicates p : elem;\n  variables x : elem;\nend specification\n",
    "lemmas\n  lem : p(x) or p(c) ⊦ p(c) or p(x);\n")

  private val p2 = new ProjectFixture(
    "specification\n  sorts elem;\n  constants c : elem;\n  functions f : elem → elem;\n  predicates p : elem;\n" +
    "  variables x : elem;\n  axioms\n    fc : f(c) = c;\nend specification\n", "lemmas\n  two : ⊦ p(f(c)) and p(x);\n")

  @After def back(): Unit = file.cd(oldpwd)

  /** The proof of two: the used theorem fc closes a premise of the first goal, two goals stay open. */
  private def withUsedTheorem: Devinfo =
    p2.open.AddLocalSimplifierRules(Some(List("fc"))).BeginProofExt("two", false, false, true)
      .ApplyRule("conjunction right").ApplyRule("simplifier")

  /** The texts that the command shows in display windows (also when it fails after them). */
  private def displayed(com: => Any): List[String] = {
    val events = new LinkedBlockingQueue[Event]
    TheEventQueue += events
    try com catch { case Failure => } finally TheEventQueue -= events
    events.toArray.toList.collect { case WriteDisplayEvent(_, message) => message }
  }

  @Test(timeout = 120000) def openGoalsAreTheMainGoalsNumberedAsInTheTree(): Unit = {
    val d = withUsedTheorem
    assertEquals(3, d.devinfoctree.prems.length)
    assertEquals(List("Goal 1:", "Goal 2:"), displayed(d.OpenGoals()).head.split("\n").toList.filter(_.startsWith("Goal")))
  }

  @Test(timeout = 120000) def goalInfoNumbersTheGoalAsTheTreeAndNeedsAGoal(): Unit = {
    val d = withUsedTheorem
    val last = d.devinfoctree.prems.length
    assertEquals("Goal 2", displayed(d.SwitchGoal(last).ShowGoalinfo).head.split("\n").head)
    val closed = p1.open.BeginProofExt("lem", false, false, true).ApplyRule("simplifier")
    assertEquals(List("Goal info\n\nThere is no current goal."), displayed(closed.ShowGoalinfo))
  }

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

  /** A proof kept in the theorem base (not saved) is continued where it was. */
  @Test(timeout = 120000) def keptProofIsContinued(): Unit = {
    val d1 = p1.open.BeginProofExt("lem", false, false, true).ApplyRule("disjunction right")
    assertEquals(d1.devinfoctree, d1.UpdateProof.CloseProof(false).ContinueProof("lem").devinfoctree)
  }

  /** Switch Goal in the tree window makes the open goal of the node selected current; another node is refused. */
  @Test(timeout = 120000) def switchGoalToTheNodeSelected(): Unit = {
    val d1 = p1.open.BeginProofExt("lem", false, false, true).ApplyRule("disjunction left")
    val id = d1.devinfosysinfo.treewindow
    def select(path: List[Int]): Unit = {
      val supp = PaintTree.get_treeinfo(id).get.support
      supp.lastpos = supp.poslist.find(_._3.treepos == path).get
    }
    select(List(2))
    assertEquals(2, SwitchGoalCommand(id)(d1).asInstanceOf[Devinfo].devinfosysinfo.currentgoal)
    select(Nil)
    try { SwitchGoalCommand(id)(d1); fail("the root was made the current goal") } catch { case Failure => }
  }
}
