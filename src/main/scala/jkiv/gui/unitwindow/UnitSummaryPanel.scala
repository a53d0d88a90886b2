/*
 * Shows one unit's name, status and whether a proof is open in three labels above two side-by-side
 * lists of unit names. The widgets are built once; switchUnit only rewrites the label texts and
 * swaps in the list models from UnitData, so it can be called again on each change of unit.
 */
package jkiv.gui.unitwindow

import java.awt.{BorderLayout, Component, GridLayout}
import javax.swing.{BorderFactory, DefaultListCellRenderer, JList, JPanel}

import jkiv.database.UnitData
import jkiv.gui.util.{JKivLabel, JKivList, JKivPanel, JKivScrollPane}
import kiv.project.{Devunit, Unitname}

/**
 * The summary of the unit worked on (File > Project Overview): its name, status and proof, the
 * units it uses and those that use it (the lists of its UnitData).
 */
class UnitSummaryPanel extends JKivPanel {
  /**
   * A single space keeps each label one line high before the first switchUnit.
   */
  private[unitwindow] val nameLabel = new JKivLabel(" ")
  private[unitwindow] val statusLabel = new JKivLabel(" ")
  private[unitwindow] val proofLabel = new JKivLabel(" ")
  private[unitwindow] val usedList = new JKivList[Unitname]()
  private[unitwindow] val usersList = new JKivList[Unitname]()

  setLayout(new BorderLayout(4, 4))
  setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8))
  private val head = new JPanel(new GridLayout(0, 1))
  head.setOpaque(false)
  List(nameLabel, statusLabel, proofLabel).foreach(head.add)
  add(head, BorderLayout.NORTH)
  private val lists = new JPanel(new GridLayout(1, 2, 8, 0))
  lists.setOpaque(false)
  for ((title, list) <- List(("Uses", usedList), ("Used by", usersList))) {
    list.setFont("KIV")
    list.setCellRenderer(new DefaultListCellRenderer {
      // Shows each entry by pp_unitname rather than toString; the cast expects every list value to
      // be a Unitname.
      override def getListCellRendererComponent(l: JList[_], value: Any, index: Int, isSelected: Boolean,
                                                cellHasFocus: Boolean): Component =
        super.getListCellRendererComponent(l, value.asInstanceOf[Unitname].pp_unitname, index, isSelected, cellHasFocus)
    })
    val pane = new JKivScrollPane(list)
    pane.setBorder(BorderFactory.createTitledBorder(title))
    lists.add(pane)
  }
  add(lists, BorderLayout.CENTER)

  /** Shows the summary of unit (whose lists data holds); hasProof: a proof of it is open. */
  def switchUnit(unit: Devunit, hasProof: Boolean, data: UnitData): Unit = {
    val st = unit.unitstatus
    nameLabel.setText((if (unit.unitname.modulenamep) "Module " + unit.unitname.name else "Specification " + unit.unitname.name) +
                      (if (unit.libp) " (library)" else ""))
    // The first true test wins in this order: a unit both locked and invalid shows "locked", and
    // one with none of these flags shows "created".
    statusLabel.setText("Status: " + (if (st.unitprovedp) "proved state" else if (st.unitlockedp) "locked"
                                      else if (st.unitinvalidp) "invalid" else if (st.unitinstalledp) "installed" else "created"))
    proofLabel.setText(if (hasProof) "A proof is open." else "No proof is open.")
    usedList.setModel(data.getUsedUnits)
    usersList.setModel(data.getUsersOfUnit)
  }
}
