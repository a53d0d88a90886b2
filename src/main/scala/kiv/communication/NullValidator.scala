/*
 * Accepts any input unchanged and never warns.
 */
package kiv.communication

object NullValidator extends StringInputValidator {
  override def validate(input : String) : (String, String) = (input, "")
}
