/*
 * Carries a unit's lemma base and specification lemma bases, plus its directory and development
 * graph, for the GUI to refresh.
 */
package kiv.communication

import java.io.File

import kiv.lemmabase.{Speclemmabase, Lemmabase}
import kiv.project.{Devgraph, Unitname}

case class UpdateLemmasEvent(unitname : Unitname, directory : File, devgraph : Devgraph,
                             base : Lemmabase, specbases : List[Speclemmabase]) extends Event {
  /**
   * The event does no work itself; all five fields go unchanged to updateLemmas.
   */
  override def apply(GUI : GUIinterface) = GUI.updateLemmas(unitname, directory, devgraph, base, specbases)
}
