package jkiv.gui.util

import javax.swing.AbstractListModel
import javax.swing.event.{TableModelEvent, TableModelListener}

/** The column of a table model as a list; it follows the changes of the table. */
class TableList[T](table: ExtTableModel, column: Int) extends AbstractListModel[T] with ExtListModel with TableModelListener {
  table.addTableModelListener(this)

  override def getSize: Int = table.getRowCount
  override def getElementAt(index: Int): T = table.getValueAt(index, column).asInstanceOf[T]
  override def getDataBase: ExtTableModel = table.getDataBase
  override def convertRowIndexToBaseModel(row: Int): Int = table.convertRowIndexToBaseModel(row)

  override def tableChanged(e: TableModelEvent): Unit =
    fireContentsChanged(this, 0, math.max(0, getSize - 1))
}
