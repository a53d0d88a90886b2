package kiv.communication

import scala.reflect.ClassTag

/**
 * [[ChoiceDialogEvent]] allows to send a request to the GUI that a choice dialog
 * should be opened.
 * Use the apply method of the [[ChoiceDialogEvent]] object to generate a prefilled
 * instance.
 */
case class ChoiceDialogEvent[T: ClassTag](items: List[(String, T)], label: Option[T] => String, title: String,
                                          validator: InputValidator[T], buttons: List[String], oneline: Boolean, defaultInput: Option[String] = None)
  extends Event {
  override def apply(GUI: GUIinterface) { GUI.choiceDialog[T](items, label, title, validator, buttons, oneline, defaultInput) }
}

/**
 * These overloads take the label as a String. The generated case-class apply takes a function of
 * the selection, so the label's type picks the overload.
 */
object ChoiceDialogEvent {
  /**
   * Construct a new [[ChoiceDialogEvent]]. The label is a non-dynamic string.
   *
   * @param items A list tuples with (<Label>, <Return Value>).
   * @param label The label for the [[ChoiceDialogEvent]], independent of the selection.
   * @param title The windows title of the [[ChoiceDialogEvent]].
   * @param validator The validator used by the [[ChoiceDialogEvent]].
   * @param buttons A list of Strings used as buttons.
   * @param oneline true iff the list should fit in one line.
   * @return The prefilled [[ChoiceDialogEvent]].
   */
  def apply[T: ClassTag](items: List[(String, T)], label: String, title: String,
            validator: InputValidator[T], buttons: List[String], oneline: Boolean) = {
    // The fixed label becomes a function that ignores the current selection, so the same text
    // shows whatever is chosen. No default input is set.
    new ChoiceDialogEvent[T](items, _ => label, title, validator, buttons, oneline, None)
  }

  /**
   * Construct a new [[ChoiceDialogEvent]]. The label is a non-dynamic string.
   *
   * @param items A list tuples with (<Label>, <Return Value>).
   * @param label The label for the [[ChoiceDialogEvent]], independent of the selection.
   * @param title The windows title of the [[ChoiceDialogEvent]].
   * @param validator The validator used by the [[ChoiceDialogEvent]].
   * @param buttons A list of Strings used as buttons.
   * @param oneline true iff the list should fit in one line.
   * @param defaultInput Default input text.
   * @return The prefilled [[ChoiceDialogEvent]].
   */
  def apply[T: ClassTag] (items: List[(String, T)], label: String, title: String,
            validator: InputValidator[T], buttons: List[String], oneline: Boolean,
                          defaultInput: Option[String]) = {
    // Same as the overload above, but the default input text is passed through. None behaves like
    // the shorter overload.
    new ChoiceDialogEvent[T](items, _ => label, title, validator, buttons, oneline, defaultInput)
  }
}
