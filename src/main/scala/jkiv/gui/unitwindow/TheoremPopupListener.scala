package jkiv.gui.unitwindow

import java.awt.Component
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.{JMenuItem, JPopupMenu}

import jkiv.KIVSystem
import jkiv.database.TheoremView
import jkiv.gui.util.PopupListener
import kiv.communication.ShowTheoremPopupCommand

/**
 * The popup menu of a theorem (or of several selected theorems) in a list of the unit window. A
 * press asks the system what the theorem is good for (ShowTheoremPopupCommand); its answer
 * (GUIinterface.showTheoremPopup) shows the menu with showPopup.
 */
abstract class TheoremPopupListener extends PopupListener {
  /** The theorem under the pointer (null: none); several selected ones are named with getSelectedNames. */
  def getSelectedTheorem(e: MouseEvent): TheoremView

  override protected def createPopupMenu(e: MouseEvent): JPopupMenu = {
    TheoremPopupListener.setRulePanelSelected(false)
    TheoremPopupListener.setMultSelected(false)
    TheoremPopupListener.getSelectedNames(Nil)
    val theorem = getSelectedTheorem(e)
    if (theorem != null) {
      TheoremPopupListener.pending = Some((theorem, e.getComponent, e.getX, e.getY))
      KIVSystem.sendKIV(ShowTheoremPopupCommand(theorem.name))
    }
    null
  }
}

object TheoremPopupListener {
  private var rulePanelSelected = false
  private var multSelected = false
  private var selectedNames: List[String] = Nil
  /** The theorem whose menu the system is asked for, and where to show it. */
  private var pending: Option[(TheoremView, Component, Int, Int)] = None

  def setRulePanelSelected(b: Boolean): Unit = rulePanelSelected = b
  def setMultSelected(b: Boolean): Unit = multSelected = b
  /** Keeps the names of the theorems selected together. */
  def getSelectedNames(names: List[String]): Unit = selectedNames = names

  /** Shows the menu of the theorem asked for, with the entries that the system's answer allows. */
  def showPopup(sequentsPath: Path, provedstate: Boolean, simp: Boolean, rewritesimp: Boolean, weaksimp: Boolean,
                forward: Boolean, cut: Boolean, elim: Boolean, tl: Boolean): Unit = pending match {
    case None =>
    case Some((thm, comp, x, y)) =>
      pending = None
      val popup = new JPopupMenu()
      def add(items: JMenuItem*): Unit = items.filter(_ != null).foreach(popup.add)
      if (multSelected && selectedNames.length > 1) {
        add(thm.getActionReplaySomeProofs(selectedNames), thm.getActionDeleteSomeProofs(selectedNames),
            thm.getActionInvalidateSomeProofs(selectedNames))
        popup.addSeparator()
        add(thm.getActionMultSimp(simp, selectedNames), thm.getActionMultLocalSimp(simp, selectedNames),
            thm.getActionBothSimp(simp, selectedNames))
        popup.add(jkiv.gui.menu.UnitMenus.theoremRules(selectedNames))
      } else {
        add(thm.getActionView, thm.getActionEdit(sequentsPath), thm.getActionViewDepGraph, thm.getActionInsert,
            thm.getActionRenameTheorem, thm.getActionCopyTheorem, thm.getActionDelete)
        if (thm.isUnlabeledDecllemma) add(thm.getActionAddLabels)
        popup.addSeparator()
        add(thm.getActionBeginProof, thm.getActionLoadProof, thm.getActionDeleteProof, thm.getActionInvalidateProof,
            thm.getActionReplayProof, thm.getActionViewProof, thm.getActionViewProofInfo)
        popup.addSeparator()
        if (rulePanelSelected) add(thm.getActionBothSimp(simp))
        add(thm.getActionSimp(simp), thm.getActionLocalSimp(simp),
            thm.getActionDetailedsimplifier(simp, weaksimp, rewritesimp),
            thm.getActionForward(forward), thm.getActionLocalForward(forward), thm.getActionCut(cut),
            thm.getActionLocalCut(cut), thm.getActionElim(elim), thm.getActionVarElim(elim), thm.getActionTl(tl),
            thm.getActionNoRW, thm.getActionSMT, thm.getActionNoSMT, thm.getActionGenerateVariants)
      }
      if (comp.isShowing) popup.show(comp, x, y)
  }
}
