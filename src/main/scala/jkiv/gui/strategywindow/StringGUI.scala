package jkiv.gui.strategywindow

import java.beans.{PropertyChangeEvent, PropertyChangeListener}

import jkiv.gui.util.JKivLabel

/** A label "name: value" that shows each new value of the property it observes. */
class StringGUI(name: String, value: String) extends JKivLabel(name + ": " + value) with PropertyChangeListener {
  def setValue(v: String): Unit = setText(name + ": " + v)

  override def propertyChange(e: PropertyChangeEvent): Unit = setValue(String.valueOf(e.getNewValue))
}
