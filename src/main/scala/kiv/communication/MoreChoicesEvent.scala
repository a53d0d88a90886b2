/*
 * Event whose apply passes all five fields unchanged, in declared order, to GUI.MoreChoices.
 */
package kiv.communication

case class MoreChoicesEvent(items: List[String], label: String, title: String,
                            buttons: List[String], initiallyselected: List[Int])
  extends Event { override def apply(GUI: GUIinterface) { GUI.MoreChoices(items, label, title, buttons, initiallyselected) } }
