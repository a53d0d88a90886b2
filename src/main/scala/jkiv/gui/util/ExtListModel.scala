package jkiv.gui.util

/** A list model shown from a table model: its base of data and the base's row of each entry. */
trait ExtListModel {
  def getDataBase: ExtTableModel
  def convertRowIndexToBaseModel(row: Int): Int
}
