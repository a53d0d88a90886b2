package jkiv.gui.unitwindow

import jkiv.database.UnitData
import kiv.project.{Devspec, Specname, Unitproved}
import org.junit.Assert.assertEquals
import org.junit.Test

class UnitSummaryPanelTest {
  /** The summary shows the unit's status, its proof and the units it uses and that use it, as the system sent them. */
  @Test def summaryShowsTheUnitAsSent(): Unit = {
    val data = new UnitData(Specname("natlem"), false)
    data.handleunitsummary(true, List(Specname("nat")), Nil)
    val panel = new UnitSummaryPanel
    panel.switchUnit(Devspec("natlem", List("nat"), Unitproved, None, ""), false, data)
    assertEquals(List("Specification natlem", "Status: proved state", "No proof is open."),
                 List(panel.nameLabel, panel.statusLabel, panel.proofLabel).map(_.getText))
    assertEquals(List(Specname("nat")), (0 until panel.usedList.getModel.getSize).map(panel.usedList.getModel.getElementAt).toList)
  }
}
