package kiv.gui

import java.util.concurrent.LinkedBlockingQueue

import kiv.command.ProjectFixture
import kiv.communication.{Event, TheEventQueue, UpdateLemmasEvent, UpdateSuitableHeuristicsEvent}
import kiv.fileio.file
import org.junit.Assert.assertEquals
import org.junit.{After, Test}

class DialogDevinfoTest {
  private val oldpwd = file.pwd
  private val p1 = new ProjectFixture(
    "specification\n  sorts elem;\n  predicates p : elem;\n  variables x : elem;\nend specification\n",
    "lemmas\n  lem : p(x) ⊦ p(x);\n")

  @After def back(): Unit = file.cd(oldpwd)

  /** The lemmas that proofs use (the Proof tab's list) follow a change of the theorem base. */
  @Test(timeout = 120000) def lemmaListFollowsARenamedTheorem(): Unit = {
    val d = p1.open
    val events = new LinkedBlockingQueue[Event]
    TheEventQueue += events
    try d.renameTheorem("lem", "lem2") finally TheEventQueue -= events
    val lemmas = events.toArray.toList.collect { case e: UpdateLemmasEvent => e.base.thelemmas.map(_.lemmaname) }
    assertEquals(List(List("lem2")), lemmas)
  }

  /** The heuristics chosen are offered in the heuristics panel (to use again or save for the unit). */
  @Test(timeout = 120000) def chosenHeuristicsReachTheHeuristicsPanel(): Unit = {
    val d = p1.open
    val events = new LinkedBlockingQueue[Event]
    TheEventQueue += events
    try d.SelectHeuristics(Some((Some(true), List("unwind", "omega")))) finally TheEventQueue -= events
    assertEquals(List(UpdateSuitableHeuristicsEvent(Nil, List("unwind", "omega"))),
                 events.toArray.toList.collect { case e: UpdateSuitableHeuristicsEvent => e })
  }
}
