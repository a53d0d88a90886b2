package jkiv.gui.strategywindow

import java.awt.{BorderLayout, FlowLayout}
import java.awt.event.{MouseAdapter, MouseEvent}
import javax.swing.{DefaultListModel, JButton, JPanel, ListSelectionModel}

import jkiv.KIVSystem
import jkiv.gui.util.{JKivLabel, JKivList, JKivPanel, JKivScrollPane}
import kiv.communication.{SelectHeuristicsCommand, WriteHeuristicsFileCommand}

/**
 * The sets of heuristics that suit the current goal, and the unit's own set: choosing one (double
 * click or "Use") switches the heuristics on with its members; "Configure" asks for a set.
 */
class HeuristicPanel extends JKivPanel {
  private var sets: List[(String, List[String])] = Nil
  private val model = new DefaultListModel[String]()
  private val choiceList = new JKivList[String](model)
  choiceList.setFont("KIV")
  choiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
  private val members = new JKivLabel(" ")
  private val useButton = new JButton("Use")
  private val configureButton = new JButton("Configure")

  setLayout(new BorderLayout(2, 2))
  add(new JKivScrollPane(choiceList), BorderLayout.CENTER)
  private val south = new JPanel(new BorderLayout)
  south.setOpaque(false)
  south.add(members, BorderLayout.NORTH)
  private val buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT))
  buttons.setOpaque(false)
  buttons.add(useButton)
  buttons.add(configureButton)
  private val saveButton = new JButton("Save for Unit")
  buttons.add(saveButton)
  south.add(buttons, BorderLayout.SOUTH)
  add(south, BorderLayout.SOUTH)

  private def selected: Option[(String, List[String])] =
    Option(choiceList.getSelectedIndex).filter(i => i >= 0 && i < sets.length).map(sets(_))

  private def use(): Unit = selected.foreach(s => KIVSystem.sendKIV(SelectHeuristicsCommand(Some((Some(false), s._2)))))

  choiceList.addListSelectionListener(_ =>
    members.setText(selected.map(s => "<html>" + s._2.mkString(", ") + "</html>").getOrElse(" ")))
  choiceList.addMouseListener(new MouseAdapter {
    override def mouseClicked(e: MouseEvent): Unit = if (e.getClickCount == 2) use()
  })
  useButton.addActionListener(_ => use())
  configureButton.addActionListener(_ => KIVSystem.sendKIV(new SelectHeuristicsCommand()))
  // the chosen set becomes the unit's heuristics file
  saveButton.addActionListener(_ => selected.foreach(s => KIVSystem.sendKIV(WriteHeuristicsFileCommand(s._2))))

  /** The sets that suit the goal, with the user's own choice first (the unit's set stays last). */
  def setHeuristics(heus: List[(String, List[String])], ownChoice: List[String]): Unit = {
    sets = (if (ownChoice.isEmpty) Nil else List(("own choice", ownChoice))) ::: heus ::: sets.filter(_._1 == "unit")
    model.clear()
    sets.foreach(s => model.addElement(s._1))
  }

  /** The set of heuristics of the unit. */
  def setUnitHeuristics(heus: List[String]): Unit = {
    sets = sets.filterNot(_._1 == "unit") ::: (if (heus.isEmpty) Nil else List(("unit", heus)))
    model.clear()
    sets.foreach(s => model.addElement(s._1))
  }
}
