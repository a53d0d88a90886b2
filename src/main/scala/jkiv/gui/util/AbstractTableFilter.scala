package jkiv.gui.util

import javax.swing.event.{TableModelEvent, TableModelListener}

/**
 * The rows of a table model for which filterRow holds, sorted by their first column; it follows
 * the changes of the model, and setModel puts it on another.
 */
abstract class AbstractTableFilter(private var model: ExtTableModel) extends ExtAbstractTableModel with TableModelListener {
  private var rows: Array[Int] = Array()
  // the first column of the rows, read when they were filtered (the model may have shrunk since)
  private var keys: Set[AnyRef] = Set()

  protected def filterRow(model: ExtTableModel, row: Int): Boolean

  model.addTableModelListener(this)
  refilter()

  private def refilter(): Unit = {
    rows = (0 until model.getRowCount).filter(filterRow(model, _)).toArray
      .sortBy(r => String.valueOf(model.getValueAt(r, 0)))
    keys = rows.map(model.getValueAt(_, 0)).toSet
  }

  def setModel(m: ExtTableModel): Unit = {
    if (m ne model) {
      model.removeTableModelListener(this)
      model = m
      model.addTableModelListener(this)
    }
    refilter()
    fireTableDataChanged()
  }

  /** Sorts the rows again after base changed. */
  def sort(base: ExtTableModel): Unit =
    if (base eq model) rows = rows.filter(_ < model.getRowCount).sortBy(r => String.valueOf(model.getValueAt(r, 0)))

  override def tableChanged(e: TableModelEvent): Unit = {
    val old = keys
    refilter()
    // rows that have just come in are reported as inserted when they form one block; otherwise all data changed
    val added = rows.indices.filter(i => !old.contains(model.getValueAt(rows(i), 0)))
    if (added.nonEmpty && added.size == added.max - added.min + 1 && rows.length == old.size + added.size)
      fireTableRowsInserted(added.min, added.max)
    else fireTableDataChanged()
  }

  override def getDataBase: ExtTableModel = model.getDataBase
  override def convertRowIndexToBaseModel(row: Int): Int = model.convertRowIndexToBaseModel(rows(row))
  override def getRowCount: Int = rows.length
  override def getColumnCount: Int = model.getColumnCount
  override def getColumnName(col: Int): String = model.getColumnName(col)
  override def getColumnClass(col: Int): Class[_] = model.getColumnClass(col)
  override def getValueAt(row: Int, col: Int): AnyRef = model.getValueAt(rows(row), col)
}
