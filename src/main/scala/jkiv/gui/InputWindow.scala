package jkiv.gui

import java.awt.{BorderLayout, FlowLayout}
import java.awt.event.{MouseAdapter, MouseEvent, WindowAdapter, WindowEvent}
import javax.swing._

import jkiv.GlobalProperties
import jkiv.gui.util.{JKivLabel, JKivList, JKivPanel, JKivScrollPane, JKivTextField}
import kiv.communication.InputValidator
import kiv.util.MoreStringFct

/**
 * A dialog that asks for one of the items, several of them (initiallySelected is Some: those
 * chosen at first) or a text of the user's own (editable; one line or several). A button ends it:
 * "Cancel" calls cancel, the others call multipleChoices, singleChoice or ownChoice (a text that the
 * validator accepts; its value is kept in validated). The dialog shows itself when it is made.
 */
abstract class InputWindow(parent: JFrame, label: Option[Any] => String, initiallySelected: Option[List[Int]],
                           editable: Boolean, title: String, items: List[(String, Any)],
                           validator: InputValidator[_], buttons: List[String], oneline: Boolean,
                           defaultInput: Option[String]) extends KivDialog(title) {
  def cancel: Unit
  def multipleChoices(items: List[(String, Int)], buttonname: String): Unit
  def singleChoice(item: String, index: Int, buttonname: String): Unit
  def ownChoice(item: String, buttonname: String): Unit

  /** The value of the text that ownChoice got, as the validator reads it. */
  var validated: Any = null

  private val multiple = initiallySelected.isDefined
  private var answered = false
  private val model = new DefaultListModel[String]()
  // an empty item (as a specification's own instance) is shown as a row of full height
  items.foreach(i => model.addElement(if (i._1.isEmpty) " " else i._1))
  private val choiceList = new JKivList[String](model)
  choiceList.setFont("KIV")
  choiceList.setSelectionMode(if (multiple) ListSelectionModel.MULTIPLE_INTERVAL_SELECTION else ListSelectionModel.SINGLE_SELECTION)
  initiallySelected.foreach(sel => choiceList.setSelectedIndices(sel.toArray))
  choiceList.setVisibleRowCount(math.min(15, math.max(3, items.length)))

  private val textField = new JKivTextField(defaultInput.getOrElse(""))
  private val textArea = new JTextArea(defaultInput.getOrElse(""), 8, 60)
  textArea.setFont(GlobalProperties.getFont("KIV"))
  private def text: String = if (oneline) textField.getText else textArea.getText

  private def selectedValue: Option[Any] = {
    val i = choiceList.getSelectedIndex
    if (i >= 0) Some(items(i)._2) else None
  }
  /** A label shows a plain text in one line: a text of several lines is shown line by line, as written. */
  private def labelText(text: String): String =
    if (text.contains('\n') && !text.trim.toLowerCase.startsWith("<html")) "<html><pre>" + MoreStringFct.escape_lsgt(text) + "</pre></html>"
    else text
  private val infoLabel = new JKivLabel(labelText(label(None)))

  choiceList.addListSelectionListener(_ => {
    infoLabel.setText(labelText(label(selectedValue)))
    if (!multiple && editable && choiceList.getSelectedIndex >= 0) {
      textField.setText(items(choiceList.getSelectedIndex)._1)
      textArea.setText(items(choiceList.getSelectedIndex)._1)
    }
  })

  private def finish(button: String): Unit =
    if (button == "Cancel") { answered = true; dispose(); cancel }
    else if (multiple) {
      answered = true; dispose()
      multipleChoices(choiceList.getSelectedIndices.toList.map(i => (items(i)._1, i)), button)
    } else if (choiceList.getSelectedIndex >= 0 && (!editable || items(choiceList.getSelectedIndex)._1 == text)) {
      answered = true; dispose()
      singleChoice(items(choiceList.getSelectedIndex)._1, choiceList.getSelectedIndex, button)
    } else if (editable && text.nonEmpty) {
      val accepted =
        if (validator == null) { validated = text; true }
        else try {
          val v = validator.asInstanceOf[InputValidator[Any]]
          val (value, warning) = v.validate(text, items.find(_._1 == text).map(_._2))
          validated = value
          warning == "" || JOptionPane.showConfirmDialog(this, warning + "\nContinue?", title,
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
        } catch {
          case e: Throwable =>
            JOptionPane.showMessageDialog(this, String.valueOf(e.getMessage), title, JOptionPane.ERROR_MESSAGE)
            false
        }
      if (accepted) { answered = true; dispose(); ownChoice(text, button) }
    } else getToolkit.beep()

  private val panel = new JKivPanel
  panel.setLayout(new BorderLayout(5, 5))
  panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8))
  panel.add(infoLabel, BorderLayout.NORTH)
  if (items.nonEmpty) panel.add(new JKivScrollPane(choiceList), BorderLayout.CENTER)
  if (editable)
    panel.add(if (oneline) textField else new JKivScrollPane(textArea), if (items.nonEmpty) BorderLayout.SOUTH else BorderLayout.CENTER)
  private val buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT))
  for (b <- buttons) {
    val button = new JButton(b)
    button.addActionListener(_ => finish(b))
    buttonPanel.add(button)
  }
  if (!buttons.contains("Cancel")) {
    val button = new JButton("Cancel")
    button.addActionListener(_ => finish("Cancel"))
    buttonPanel.add(button)
  }
  if (oneline) textField.addActionListener(_ => finish(buttons.headOption.getOrElse("OK")))
  choiceList.addMouseListener(new MouseAdapter {
    override def mouseClicked(e: MouseEvent): Unit =
      if (e.getClickCount == 2 && !multiple) finish(buttons.headOption.getOrElse("OK"))
  })
  getContentPane.setLayout(new BorderLayout)
  getContentPane.add(panel, BorderLayout.CENTER)
  getContentPane.add(buttonPanel, BorderLayout.SOUTH)
  setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
  addWindowListener(new WindowAdapter {
    override def windowClosed(e: WindowEvent): Unit = if (!answered) { answered = true; cancel }
  })
  pack()
  setLocationRelativeTo(parent)
  SwingUtilities.invokeLater(() => setVisible(true))
}
