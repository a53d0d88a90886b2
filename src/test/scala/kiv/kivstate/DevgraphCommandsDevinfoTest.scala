package kiv.kivstate

import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue

import kiv.command.ProjectFixture
import kiv.communication.{Event, OpenUnitsEvent, SwitchUnitEvent, TheEventQueue}
import kiv.fileio.file
import kiv.project.Specname
import kiv.util.Failure
import org.junit.Assert.{assertEquals, fail}
import org.junit.{After, Test}

class DevgraphCommandsDevinfoTest {
  private val oldpwd = file.pwd
  private val p1 = new ProjectFixture(
    "specification\n  sorts elem;\n  predicates p : elem;\n  variables x : elem;\nend specification\n",
    "lemmas\n  lem : p(x) ⊦ p(x);\n")

  @After def back(): Unit = file.cd(oldpwd)

  /** The full reload of the unit worked on opens it again, in the windows too (the Units menu). */
  @Test(timeout = 120000) def fullReloadReopensTheCurrentUnit(): Unit = {
    val d0 = p1.open.SaveUnit
    val events = new LinkedBlockingQueue[Event]
    TheEventQueue += events
    val d1 = try d0.ReloadUnitFull(None) finally TheEventQueue -= events
    assertEquals(Some(Specname("elem")), d1.currentUnit)
    assertEquals(List(Specname("elem")), events.toArray.toList.collect { case OpenUnitsEvent(units) => units }.last)
  }

  /** A file that can't be read fails the reload before the unit is closed: the windows keep it open. */
  @Test(timeout = 120000) def unreadableFileLeavesTheUnitOpen(): Unit = {
    val d0 = p1.open.SaveUnit
    Files.writeString(p1.home.resolve("projects/p1/specs/elem/specification.utf8"), "specification sorts")
    val events = new LinkedBlockingQueue[Event]
    TheEventQueue += events
    try { d0.ReloadUnitFull(None); fail() } catch { case Failure => } finally TheEventQueue -= events
    assertEquals(Nil, events.toArray.toList.collect { case OpenUnitsEvent(units) => units })
  }

  /** Lock Unit in the unit window shows the unit's summary (Summary tab, toolbar) again, with its new status. */
  @Test(timeout = 120000) def lockUnitShowsTheNewStatus(): Unit = {
    val d0 = p1.open
    val events = new LinkedBlockingQueue[Event]
    TheEventQueue += events
    try d0.EnterLockedStateCurrent() finally TheEventQueue -= events
    assertEquals(List(true), events.toArray.toList.collect { case e: SwitchUnitEvent => e.unit.unitstatus.unitlockedp })
  }
}
