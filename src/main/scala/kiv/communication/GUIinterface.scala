/*
 * Declares, as abstract methods that return Unit, everything the windows can be made to do: open
 * windows, dialogs and popups, draw and annotate proof trees, update graphs, lemma and theorem
 * bases, and show status, goals and errors. Tree windows are named by an Int treeId. Graph changes
 * reach a view through the GraphListener passed with them.
 */
package kiv.communication

import java.io.File
import java.nio.file.Path
import scala.reflect.ClassTag

import kiv.kivstate.{Booloption, Devinfo}
import kiv.lemmabase.{Lemmabase, Lemmainfo0, Speclemmabase}
import kiv.proof.History
import kiv.project.{Devgraph, Devunit, Unitname}

/** What the events of the system do in the windows: each Event's apply calls one of these. */
trait GUIinterface {
  def changeHeuristics(active: Boolean, heuristicDescription: String): Unit
  /**
   * Shows the labelled values of T as a list. label gives the text for the chosen entry or for
   * none. validator checks the typed text against the chosen entry. The ClassTag keeps T's runtime
   * class available to the implementation.
   */
  def choiceDialog[T: ClassTag](items: List[(String, T)], label: Option[T] => String, title: String,
                                validator: InputValidator[T], buttons: List[String], oneline: Boolean,
                                defaultInput: Option[String]): Unit
  def close(): Unit
  def drawRectangle(treeId: Int, x: Int, y: Int, width: Int, height: Int): Unit
  /**
   * Opens an editor on initialValue: stringify turns the value into the text shown, and parse
   * turns the edited text back into a T.
   */
  def editSequentWindow[T: ClassTag](title: String, message: String, initialValue: T, parse: String => T,
                                     stringify: T => String): Unit
  def enableStrategyButtons(save: Boolean, close: Boolean, backtrack: Boolean, previousNext: Boolean): Unit
  def enableTheorembaseSavebutton(enable: Boolean): Unit
  def exit(): Unit
  def exportDevgraph(file: File): Unit
  def exportTree(treeId: Int, filename: String): Unit
  def focusTree(treeid: Int, curX: Int, curY: Int): Unit
  def goalPopupMenu(seqlist: List[String]): Unit
  /**
   * Takes the same arguments as GraphListener.hideNodes, plus the listener they go to.
   */
  def hideNodesInGraph[T](gl: GraphListener[T], nodesToHide: Set[Node[T]], file: Option[File]): Unit
  def MoreChoices(items: List[String], label: String, title: String, buttons: List[String],
                  initiallyselected: List[Int]): Unit
  def nodechoicelist(buttons: List[String], projectDevgraph: GraphListenable[Unitname]): Unit
  def OneChoice(items: List[String], label: String, title: String, buttons: List[String]): Unit
  def proofTree(treeData: TreeData): Unit
  def readConfirm(text: String, flag: Boolean): Unit
  def removeRectangle(treeId: Int): Unit
  def renameTree(treeId: Int, newTitle: String): Unit
  def selectOptions(options: List[Booloption]): Unit
  def setOpenUnits(units: List[Unitname]): Unit
  def setSystemState(state: SystemState): Unit
  def showNewsequent(label: String, treeId: Int, textColorName: String, seq: Sequent, comment: String,
                     goalID: Int, goalIDx: Int, goalIDy: Int): Unit
  /**
   * treeId is a boxed java.lang.Integer here, unlike the Int ids of the other tree methods, so it
   * can be null.
   */
  def showProofPopup(treeId: Integer): Unit
  def showTheoremPopup(sequentsPath: Path, provedstate: Boolean, simp: Boolean, rewritesimp: Boolean,
                       weaksimp: Boolean, forward: Boolean, cut: Boolean, elim: Boolean, tl: Boolean): Unit
  def showTreeSequent(label: String, treeId: Int, comment: String, seq: Sequent): Unit
  def switchUnit(unit: Devunit, hasProof: Boolean, directory: File, specText: String, sigentry: List[SigData],
                 used: List[Unitname], users: List[Unitname]): Unit
  def treeNodeInfo(treeId: Int, prune: Boolean, opthistory: Option[History], switch: Boolean, ginfo: Boolean,
                   valid: Boolean, collapsed: Boolean, collapseable: Boolean, hasComment: Boolean,
                   isEditableComment: Boolean): Unit
  def updateDevinfo(state: Devinfo): Unit
  /**
   * Carries the changes for one listener with the same order and types as GraphListener.update.
   */
  def updateGraph[T](gl: GraphListener[T], addNodes: List[Node[T]], removeNodes: List[T],
                     renameOrUpdateNodes: Map[T, Node[T]], addEdges: List[Edge[T]], removeEdges: List[Edge[T]]): Unit
  def updateLemmas(unitname: Unitname, directory: File, devgraph: Devgraph, base: Lemmabase,
                   specbases: List[Speclemmabase]): Unit
  def updateSuitableHeuristics(heus: List[(String, List[String])], heus_own_choice: List[String]): Unit
  def updateTheorembase(unit: Unitname, lemmas: List[Lemmainfo0]): Unit
  def updateUnitOwnHeuristicSet(heunames: List[String]): Unit
  def viewAxiomDependencies(nodes: List[AxiomGraphNode], edges: List[AxiomGraphEdge],
                            graph: GraphListenable[String]): Unit
  def windowKIV(): Unit
  def windowProject(projectname: String, projectDevgraph: GraphListenable[Unitname]): Unit
  def windowStrategy(projectname: String, specname: String, lemmaname: String): Unit
  def windowSubproof(projectname: String): Unit
  def windowUnit(projectname: String, projectDevgraph: GraphListenable[Unitname]): Unit
  def writeCommand(commands: List[String]): Unit
  def writeDisplay(title: String, message: String): Unit
  def writeError(errorMessage: String): Unit
  /**
   * The goal is either a Goal value or a plain string.
   */
  def writeGoal(goal: Either[Goal, String]): Unit
  def writeHeuristic(label: String, heuristics: List[String], selected: List[String]): Unit
  def writeStatus(status: String): Unit
}
