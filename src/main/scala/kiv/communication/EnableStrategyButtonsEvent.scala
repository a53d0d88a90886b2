/*
 * Applied to a GUIinterface, forwards four button enable flags unchanged to enableStrategyButtons.
 */
package kiv.communication

case class EnableStrategyButtonsEvent(save : Boolean, close : Boolean, backtrack : Boolean, previousNext : Boolean) extends Event  {
  override def apply(GUI : GUIinterface) { GUI.enableStrategyButtons(save, close, backtrack, previousNext) }
}
