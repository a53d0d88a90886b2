package kiv.communication

/**
 * Checks the text of a dialog's input field. validate gives the value and a warning ("" when
 * there is none) or throws with the message to show; selected is the entry of the dialog's list
 * that is chosen, if any.
 */
trait InputValidator[T] {
  def validate(input: String, selected: Option[T]): (T, String)
  def stringify(t: T): String
}

/** A validator that does not depend on the chosen entry. */
trait SimpleInputValidator[T] extends InputValidator[T] {
  def validate(input: String): (T, String)
  override def validate(input: String, selected: Option[T]): (T, String) = validate(input)
}

/** A validator of plain text. */
trait StringInputValidator extends SimpleInputValidator[String] {
  override def stringify(t: String): String = t
}
