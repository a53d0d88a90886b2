/*
 * Carries a sequents path and eight flags to the GUI's theorem popup when applied.
 */
package kiv.communication

import java.nio.file.Path

case class ShowTheoremPopupEvent(sequentsPath: Path, provedstate: Boolean, simp: Boolean, rewritesimp: Boolean,
                                 weaksimp: Boolean, forward: Boolean, cut: Boolean, elim: Boolean, tl: Boolean) extends Event {
  /**
   * The flags are passed unchanged, in declaration order, so reordering parameters must match
   * showTheoremPopup.
   */
  override def apply(GUI: GUIinterface): Unit = GUI.showTheoremPopup(sequentsPath, provedstate, simp, rewritesimp, weaksimp, forward, cut, elim, tl)
}
