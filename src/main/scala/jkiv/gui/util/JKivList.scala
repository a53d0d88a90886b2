/*
 * Named font and colour settings for a Swing list, each resolved through GlobalProperties and
 * passed on to the matching inherited setter.
 */
package jkiv.gui.util

import javax.swing.{DefaultListModel, JList, ListModel}

import jkiv.GlobalProperties

/** A list whose font and colours are named as in GlobalProperties. */
class JKivList[T](model: ListModel[T]) extends JList[T](model) {
  /**
   * With no model given, the list starts on an empty DefaultListModel.
   */
  def this() = this(new DefaultListModel[T]())

  /**
   * These overloads take a String, so they sit beside the inherited Font and Color setters instead
   * of overriding them.
   */
  def setFont(name: String): Unit = setFont(GlobalProperties.getFont(name))
  def setForeground(name: String): Unit = setForeground(GlobalProperties.getColor(name))
  def setBackground(name: String): Unit = setBackground(GlobalProperties.getColor(name))
  def setSelectionForeground(name: String): Unit = setSelectionForeground(GlobalProperties.getColor(name))
  def setSelectionBackground(name: String): Unit = setSelectionBackground(GlobalProperties.getColor(name))
}
