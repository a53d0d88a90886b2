package jkiv.gui.menu

import javax.swing.{JMenu, JMenuItem}
import javax.swing.event.{MenuEvent, MenuListener}

import jkiv.KivAction
import jkiv.communication.GUICommunication
import kiv.communication._

/** The menus of the proof window's menu bar, shown while that window is up; each entry sends its
 *  command through a jkiv.KivAction. */
object ProofMenus {
  /** The LaTeX protocol of the current proof in the unit's proof directory (as LatexProofProtocol
   *  names it); null without a proof. */
  private def currentProtocolFile: String = {
    val devinfo = GUICommunication.devinfo.getValue
    if (devinfo == null || !devinfo.devinfocurrentunitp || !devinfo.devinfosysinfo.current_proofp) null
    else devinfo.devinfosysinfo.sysdatas.proofdirectory.truename + devinfo.devinfosysinfo.proofname + "-protocol.tex"
  }

  def menus: List[JMenu] = {
    val proof = JKivMenu("Proof",
      ("Continue with the Heuristics", ContinueCommand()),
      ("Statistic of the Proof", ViewStatisticCommand()),
      ("Simplifier Rules of the Proof", viewSimprulesProofCommand()),
      ("Simplifier Rules of the Saved Proof", viewUsedSimprulesCommand()),
      null,
      ("Export the Proof Tree as PNG", ExportProofCommand(None)),
      ("LaTeX Proof Protocol", LatexProofProtocolCommand()),
      ("LaTeX Replay Information", LatexReplayCommand()),
      null,
      ("Switch Windows Automatically On/Off", SwitchWindowsFlagCommand()))
    // the entry that opens the editor on the proof protocol names its file when the menu opens
    val pos = proof.getItemCount - 2
    proof.addMenuListener(new MenuListener {
      private var edit: JMenuItem = null
      def menuSelected(e: MenuEvent): Unit = {
        if (edit != null) proof.remove(edit)
        val file = currentProtocolFile
        edit = new JMenuItem(new KivAction("Edit the LaTeX Proof Protocol", ChangeProofCommand(file)))
        edit.setEnabled(file != null)
        proof.insert(edit, pos)
      }
      def menuDeselected(e: MenuEvent): Unit = ()
      def menuCanceled(e: MenuEvent): Unit = ()
    })
    List(
      JKivMenu("Goals",
        ("Open Goals", OpenGoalsCommand()),
        ("Goal Info", ShowGoalinfoCommand()),
        ("Make the Goal a Theorem", MakeCurrentLemmaCommand())),
      proof)
  }

  /** The entries of the unit's menu bar that begin a proof, asking for the theorem. */
  def beginMenus: List[JMenu] = List(
    JKivMenu("Proofs",
      ("Begin a Proof...", BeginProofAskCommand()),
      ("Continue a Proof...", ContinueProofAskCommand())))
}
