/*
 * Checks that the theorem-list renderer gives each row the colour and tooltip of its proof status.
 * An axiom, a proved lemma and an open lemma go into a unit's theorem base, which then serves as a
 * JTable model whose first-column cells are rendered one by one.
 */
package jkiv.gui.unitwindow

import javax.swing.{JComponent, JTable}

import jkiv.GlobalProperties
import jkiv.database.UnitData
import kiv.lemmabase.{Axiomlemma, Lemmainfo}
import kiv.project.Specname
import org.junit.Assert.assertEquals
import org.junit.Test

class TheoremStatusRendererTest {
  /** Each row of the theorem list has the colour and the words of its theorem's proof status. */
  @Test def rowsShowTheProofStatusOfTheirTheorem(): Unit = {
    val base = new UnitData(Specname("u"), false).theorembase
    val lemma = Lemmainfo.null_lemmainfo()
    // Each copy differs from the empty lemma info only in its name and the one field that sets its
    // status; the assertion expects the rows in the list's order.
    base.update(List(lemma.copy(lemmaname = "ax", lemmatype = Axiomlemma), lemma.copy(lemmaname = "done", provedp = true),
                     lemma.copy(lemmaname = "open")))
    val table = new JTable(base)
    val shown = (0 until 3).toList.map { row =>
      val c = new TheoremStatusRenderer().getTableCellRendererComponent(table, base.getValueAt(row, 0), false, false, row, 0)
                .asInstanceOf[JComponent]
      (base.getValueAt(row, 0), c.getBackground, c.getToolTipText)
    }
    assertEquals(List(("ax", GlobalProperties.getColor("ThmlistAxiom"), "An Axiom."),
                      ("done", GlobalProperties.getColor("ThmlistProved"), "Proven."),
                      ("open", GlobalProperties.getColor("ThmlistUnproved"), "Theorem, still to be done.")), shown)
  }
}
