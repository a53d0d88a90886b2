package jkiv.gui.util

import javax.swing.event.TableModelEvent

import jkiv.database.UnitData
import kiv.lemmabase.Lemmainfo
import kiv.project.Specname
import org.junit.Assert.assertEquals
import org.junit.Test

class AbstractTableFilterTest {
  /** A theorem deleted from the base (the model has shrunk when the filter hears of it) leaves the filter's rows. */
  @Test def deletedTheoremLeavesTheFilteredRows(): Unit = {
    val base = new UnitData(Specname("u"), false).theorembase
    val filter = new AbstractTableFilter(base) {
      protected def filterRow(model: ExtTableModel, row: Int) = true
    }
    val lemma = Lemmainfo.null_lemmainfo()
    base.update(List(lemma.copy(lemmaname = "a"), lemma.copy(lemmaname = "a-copy")))
    base.update(List(lemma.copy(lemmaname = "a")))
    assertEquals(List("a"), (0 until filter.getRowCount).map(filter.getValueAt(_, 0)).toList)
  }

  /** A theorem that comes into the filter is reported once, as the row inserted. */
  @Test def newTheoremIsReportedOnceAsInserted(): Unit = {
    val base = new UnitData(Specname("u"), false).theorembase
    val filter = new AbstractTableFilter(base) {
      protected def filterRow(model: ExtTableModel, row: Int) = true
    }
    val lemma = Lemmainfo.null_lemmainfo()
    base.update(List(lemma.copy(lemmaname = "a")))
    var events: List[(Int, Int, Int)] = Nil
    filter.addTableModelListener(e => events :+= ((e.getType, e.getFirstRow, e.getLastRow)))
    base.update(List(lemma.copy(lemmaname = "a"), lemma.copy(lemmaname = "b")))
    assertEquals(List((TableModelEvent.INSERT, 1, 1)), events)
  }
}
