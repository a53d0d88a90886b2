package jkiv.gui.unitwindow

import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

import jkiv.GlobalProperties
import jkiv.database.TheoremBase

/**
 * The cells of the theorem list (a table over a TheoremBase): each theorem's row in the colour of
 * its proof status (TheoremView.colorName), with the status in words as tool tip.
 */
class TheoremStatusRenderer extends DefaultTableCellRenderer {
  override def getTableCellRendererComponent(table: JTable, value: AnyRef, isSelected: Boolean, hasFocus: Boolean,
                                             row: Int, column: Int): Component = {
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
    val theorem = table.getModel.asInstanceOf[TheoremBase].getTheorem(table.convertRowIndexToModel(row))
    if (theorem != null) {
      if (!isSelected) setBackground(GlobalProperties.getColor(theorem.colorName))
      setToolTipText(theorem.getProofStatusVerbose())
    }
    this
  }
}
