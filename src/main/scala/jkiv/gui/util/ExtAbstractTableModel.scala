package jkiv.gui.util

import javax.swing.table.AbstractTableModel

/** A table model that is its own base of data. */
abstract class ExtAbstractTableModel extends AbstractTableModel with ExtTableModel
