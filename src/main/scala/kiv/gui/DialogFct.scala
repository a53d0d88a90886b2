package kiv.gui

import java.io.File
import scala.reflect.ClassTag

import kiv.communication._
import kiv.kivstate.Options
import kiv.lemmabase.{Lemmabase, Lemmainfo0, Speclemmabase}
import kiv.proof.Goalinfo
import kiv.project.{Devgraph, DevgraphFct, Devunit, Unitname}
import kiv.util.Basicfuns.fail
import kiv.util.Stoperror

/**
 * The system's side of the windows: it sends events to them (TheEventQueue) and, for a dialog,
 * waits for the answer (TheCommandQueue.wait). A dialog that is cancelled fails.
 */
object DialogFct {
  /** The window that the system shows now; "" while it runs without windows. */
  var currentwindow: String = ""

  val ok_cancel_buttons: List[String] = List("OK", "Cancel")

  def send(event: Event): Unit = TheEventQueue.offer(event)

  def write_status(status: String): Unit = send(WriteStatusEvent(status))

  def display(title: String, message: String): Unit = send(WriteDisplayEvent(title, message))

  /** An error or warning: without windows it goes to the console, else the window waits for OK. */
  def warn(message: String): Unit =
    if (currentwindow == "") System.err.println(message)
    else {
      send(WriteErrorEvent(message))
      TheCommandQueue.wait[ErrorOkCommand]()
    }

  /** The stop button interrupts the main thread; the command that runs stops here. */
  def checkInterrupted(): Unit =
    if (Thread.interrupted()) throw Stoperror

  /** Called in the loops of the rewriter: a stop ends them (the JVM reports a stack overflow). */
  def check_stop_overflow(sym: Any): Unit = checkInterrupted()

  /**
   * The answer to a question: without windows (as warn) it is read on the console, where y is
   * yes, n no and any other answer cancel (no where the question cannot be cancelled); the end
   * of the input answers it so too.
   */
  private def read_confirm(text: String, cancelp: Boolean): ConfirmCommand =
    if (currentwindow == "") {
      println(text + (if (cancelp) " (y/n/c)" else " (y/n)"))
      Option(scala.io.StdIn.readLine()).getOrElse("").trim.toLowerCase.take(1) match {
        case "y" => ConfirmYesCommand()
        case "n" => ConfirmNoCommand()
        case _ => if (cancelp) ConfirmCancelCommand() else ConfirmNoCommand()
      }
    } else {
      send(ReadConfirmEvent(text, cancelp))
      TheCommandQueue.wait[ConfirmCommand]()
    }

  /** Yes or no. */
  def confirm(text: String): Boolean = read_confirm(text, false) match {
    case ConfirmYesCommand() => true
    case _ => false
  }

  /** Yes or no; cancel fails. */
  def confirm_or_cancel(text: String): Boolean = read_confirm(text, true) match {
    case ConfirmYesCommand() => true
    case ConfirmNoCommand() => false
    case _ => fail
  }

  private def read_choice[T: ClassTag](event: Event): T = {
    send(event)
    TheCommandQueue.wait[OwnchoiceDialogCommand[T]]().item match {
      case Some((value, _)) => value
      case None => fail
    }
  }

  /** One of the choices, or a value typed in and checked by the validator. */
  def select_elem[T: ClassTag](title: String, label: String, choices: List[(String, T)],
                               validator: InputValidator[T], oneline: Boolean): T =
    read_choice[T](ChoiceDialogEvent(choices, label, title, validator, ok_cancel_buttons, oneline))

  /** One of the choices, or any text typed in. */
  def select_elem(title: String, label: String, choices: List[(String, String)], oneline: Boolean): String =
    select_elem[String](title, label, choices, NullValidator, oneline)

  /** A value typed in (defaultInput is shown first) and checked by the validator. */
  def read_input_validate[T: ClassTag](title: String, label: String, oneline: Boolean,
                                       validator: InputValidator[T], defaultInput: Option[String]): T =
    read_choice[T](ChoiceDialogEvent(Nil, label, title, validator, ok_cancel_buttons, oneline, defaultInput))

  /** Some of the items, all of them chosen at first. */
  def select_set[T](title: String, label: String, items: List[(String, T)]): List[T] = {
    send(MoreChoicesEvent(items.map(_._1), label, title, ok_cancel_buttons, items.indices.toList))
    TheCommandQueue.wait[MoreChoicesDialogCommand]().items match {
      case Some((chosen, _)) => chosen.map { case (_, index) => items(index)._2 }
      case None => fail
    }
  }

  /** One entry of a popup menu of the items, less those in notoffered. */
  def display_popup_menu[T](items: List[T], notoffered: List[T]): T = {
    val offered = items.filterNot(notoffered.contains)
    send(GoalPopupMenuEvent(offered.map(_.toString)))
    TheCommandQueue.wait[GoalPopupResult]().index match {
      case Some(index) => offered(index)
      case None => fail
    }
  }

  def dialog_strategy_buttons(save: Boolean, close: Boolean, backtrack: Boolean, previousNext: Boolean): Unit =
    send(EnableStrategyButtonsEvent(save, close, backtrack, previousNext))

  def dialog_thmbase_savebutton(enable: Boolean): Unit = send(EnableTheorembaseSavebuttonEvent(enable))

  def dialog_send_open_units(units: List[Unitname]): Unit = send(OpenUnitsEvent(units))

  def dialog_send_heuristics(active: Boolean, heuristicDescription: String): Unit =
    send(ChangeHeuristicsEvent(active, heuristicDescription))

  /** The unit window shows unit: its summary, then its theorem base. */
  def dialog_switch_unit(unit: Devunit, hasProof: Boolean, directory: File, specText: String,
                         sigdatas: List[SigData], used: List[Devunit], users: List[Devunit],
                         devgraph: Devgraph, base: Lemmabase, specbases: List[Speclemmabase]): Unit = {
    send(SwitchUnitEvent(unit, hasProof, directory, specText, sigdatas, used.map(_.unitname), users.map(_.unitname)))
    send(UpdateLemmasEvent(unit.unitname, directory, devgraph, base, specbases))
  }

  def display_thmbase(unit: Unitname, lemmas: List[Lemmainfo0]): Unit = send(UpdateTheorembaseEvent(unit, lemmas))

  /* ------------------------------ windows ------------------------------ */

  /** The development graph of the project in the current directory, for the window of the project or a unit. */
  private def project_devgraph(statusfile: String): DevgraphListenable =
    new DevgraphListenable(DevgraphFct.load_devgraph_til_ok(), new File(statusfile))

  /**
   * Shows the window win: "WindowModule" or "WindowSpecification" (a unit, with the development
   * graph whose hidden units statusfile lists), "WindowModuleStrategy" or
   * "WindowSpecificationStrategy" (a proof of lemmaname in specname) or "WindowSubproof".
   */
  def window(win: String, projectname: String, statusfile: String, specname: String, lemmaname: String): Unit = {
    currentwindow = win
    win match {
      case "WindowModule" | "WindowSpecification" => send(WindowUnitEvent(projectname, project_devgraph(statusfile)))
      case "WindowModuleStrategy" | "WindowSpecificationStrategy" => send(WindowStrategyEvent(projectname, specname, lemmaname))
      case "WindowSubproof" => send(WindowSubproofEvent(projectname))
    }
  }

  def window(win: String, projectname: String, statusfile: String): Unit = window(win, projectname, statusfile, "", "")

  /** Shows the window of the project with its development graph. */
  def showDevgraph(projectname: String): Unit = {
    currentwindow = "WindowProject"
    val statusfile = new File(kiv.fileio.file.pwd, kiv.fileio.GlobalFileDirNames.devgraph_status_file_name).getPath
    send(WindowProjectEvent(projectname, project_devgraph(statusfile)))
  }

  /* ------------------------------ tree windows ------------------------------ */

  /**
   * Draws the tree in the tree window id (a new one if id is 0) and gives the window's id;
   * currentgoal is the number of the current premise (if currentp), ginfos are the goal infos of
   * the premises, options say how the tree is drawn.
   */
  def pptree(tree: PTTree, id: Int, title: String, currentp: Boolean, currentgoal: Int,
             ginfos: List[Goalinfo], options: Options): Int =
    PaintTree.pptree_no_options(tree, id, title, ginfos, currentp, options.tree_collapse_closed_branchesp, currentgoal,
                                options.tree_collapse_symbolic_executionp, options.tree_no_reusep, false)

  /** As pptree, but only while the window id exists; else gives 0 (no window). */
  def updatetree(tree: PTTree, id: Int, title: String, currentp: Boolean, currentgoal: Int,
                 ginfos: List[Goalinfo], options: Options): Int =
    if (PaintTree.get_treeinfo(id).isEmpty) 0
    else PaintTree.pptree_no_options(tree, id, title, ginfos, currentp, options.tree_collapse_closed_branchesp, currentgoal,
                                     options.tree_collapse_symbolic_executionp, options.tree_no_reusep, true)

  def open_treewin(id: Int): Unit = PaintTree.open_tree(id)

  def close_treewin(id: Int): Unit = PaintTree.close_tree(id, false)

  def hide_treewin(id: Int): Unit = PaintTree.close_tree(id, true)

  /** Shows the premise goalno in the tree window id. */
  def focus_proof_tree(id: Int, goalno: Int): Unit = PaintTree.focus_tree(id, goalno)

  def draw_text_right_to_node(id: Int, treepath: List[Int], text: String): Unit =
    PaintTree.draw_text_right_to_node(id, treepath, text)
}
