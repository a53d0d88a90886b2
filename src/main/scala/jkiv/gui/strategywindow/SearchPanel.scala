/*
 * Adds a search bar, hidden at first, that highlights the typed text in a goal SequentArea. Each
 * key release reapplies the highlight for the field's current text. toggleVisible shows the bar
 * and reapplies its kept text, or hides it and clears the highlight by passing an empty string.
 */
package jkiv.gui.strategywindow

import java.awt.BorderLayout
import java.awt.event.{KeyListener, KeyEvent}

import jkiv.GlobalProperties
import jkiv.gui.util.{JKivLabel, JKivTextField, JKivPanel, SequentArea}
import javax.swing.BorderFactory

class SearchPanel(val goalArea: SequentArea) extends JKivPanel {

  private val searchField = new JKivTextField()
  private val searchLabel = new JKivLabel("Search: ")
  searchLabel.setFont("Label")

  setLayout(new BorderLayout())
  setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5))
  add(searchLabel, BorderLayout.WEST)
  add(searchField, BorderLayout.CENTER)
  setBackground(GlobalProperties.getColor("StrategyFrame.Goal.BG"))
  setVisible(false)

  var txt: String = ""

  searchField.addKeyListener(new KeyListener {
    override def keyTyped(e: KeyEvent): Unit = {}
    // Uses keyReleased so that getText already contains the typed character.
    override def keyReleased(e: KeyEvent): Unit = {
      goalArea.applyStringHighlight(searchField.getText)
    }
    override def keyPressed(e: KeyEvent): Unit = {}
  })

  /**
   * Toggles the visibility of the search field.
   * Disables the highlighting of found strings in the goal area
   * if the field is closed.
   */
  def toggleVisible(): Unit = {
    setVisible(!isVisible)
    // isVisible here is the value just set, so showing the bar restores the old search highlight.
    if(isVisible) {
      searchField.requestFocus()
      goalArea.applyStringHighlight(searchField.getText)
    }
    else {
      goalArea.applyStringHighlight("")
    }
  }

}
