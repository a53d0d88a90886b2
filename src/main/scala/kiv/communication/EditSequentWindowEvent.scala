/*
 * Bundles what a sequent-editing window needs and hands it to the GUI's editSequentWindow when
 * applied.
 */
package kiv.communication

import scala.reflect.ClassTag

case class EditSequentWindowEvent[T: ClassTag](title: String,
                                               message: String,
                                               initialValue: T,
                                               parse: String => T,
                                               stringify: T => String) extends Event {
  /**
   * parse and stringify let the GUI convert between edited text and values of type T.
   */
  override def apply(GUI: GUIinterface): Unit =
    GUI.editSequentWindow(title, message, initialValue, parse, stringify)
}
