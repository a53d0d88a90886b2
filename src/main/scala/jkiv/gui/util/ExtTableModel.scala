package jkiv.gui.util

import javax.swing.table.TableModel

/**
 * A table model over a base of data: a view of another model (a filter) gives that model's base
 * and maps its rows to the base's rows.
 */
trait ExtTableModel extends TableModel {
  def getDataBase: ExtTableModel = this
  def convertRowIndexToBaseModel(row: Int): Int = row
}
