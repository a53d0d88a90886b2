/*
 * Applying this event opens the GUI strategy window for one lemma, named by project, specification
 * and lemma.
 */
package kiv.communication

case class WindowStrategyEvent(projectname: String,
                               specname: String,
                               lemmaname: String) extends Event {
  override def apply(GUI: GUIinterface) = GUI.windowStrategy(projectname, specname, lemmaname)
}
