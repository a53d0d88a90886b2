/*
 * Stateless singleton event; applying it only calls windowKIV on the given GUI.
 */
package kiv.communication

case object WindowKIVEvent extends Event {
  override def apply(GUI: GUIinterface): Unit = GUI.windowKIV()
}
