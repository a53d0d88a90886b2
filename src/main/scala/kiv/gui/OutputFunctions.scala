package kiv.gui

import kiv.communication._
import kiv.expr.Expr
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.proof.Seq
import kiv.rule.Fmapos
import kiv.util.Basicfuns.fail

/** The choice dialogs of the rules and commands, and the status line without a unit. */
object OutputFunctions {

  /**
   * One of the items, chosen in a list of buttons: its number (counted from 1) and the item.
   * Cancel fails.
   */
  def print_buttonlist(title: String, label: String, items: List[String]): (Int, String) = {
    DialogFct.send(OneChoiceDialogEvent(items, label, title, DialogFct.ok_cancel_buttons))
    TheCommandQueue.wait[OnechoiceDialogCommand]().itemPosition match {
      case Some(((item, index), _)) => (index + 1, item)
      case None => fail
    }
  }

  /** One of the items, given with the value that it stands for. */
  def print_buttonlist_2[T](title: String, label: String, items: List[(String, T)]): T =
    items(print_buttonlist(title, label, items.map(_._1))._1 - 1)._2

  /**
   * As print_buttonlist, and whether the equation chosen is dropped afterwards: the number and
   * the item with that answer.
   */
  def print_buttonlist_opt(title: String, label: String, items: List[String]): (Int, (String, Boolean)) = {
    val (no, item) = print_buttonlist(title, label, items)
    (no, (item, DialogFct.confirm_or_cancel("Discard the equation after it is used?")))
  }

  /** The numbers (counted from 0) of the items chosen; the items numbered initially are chosen at first. */
  def read_multichoice(title: String, label: String, items: List[String], initially: List[Int]): List[Int] = {
    DialogFct.send(MoreChoicesEvent(items, label, title, DialogFct.ok_cancel_buttons, initially))
    TheCommandQueue.wait[MoreChoicesDialogCommand]().items match {
      case Some((chosen, _)) => chosen.map(_._2).distinct.sorted
      case None => fail
    }
  }

  /**
   * Some of the items: their numbers (counted from 1) and the items, in the order of the list.
   * Cancel fails.
   */
  def print_multichoice_list(label: String, items: List[String]): (List[Int], List[String]) = {
    val nos = read_multichoice("Select", label, items, Nil)
    (nos.map(_ + 1), nos.map(items(_)))
  }

  /** The formulas (or other expressions) as the buttons of a dialog show them. */
  def format_fmas(fmas: List[Expr]): List[String] = fmas.map(fma => Prettyprint.xpp(fma))

  /** One of the pairs of formula positions of seq that the rule can execute; cancel fails. */
  def read_execute_fmas(rulename: String, seq: Seq, posses: List[(Fmapos, Fmapos)]): (Fmapos, Fmapos) =
    print_buttonlist_2(rulename, "Apply " + rulename + " on which formulas?",
                       posses.map(pp => (Prettyprint.xformat("~A~%~A", seq.get_fma_from_fmapos(pp._1),
                                                             seq.get_fma_from_fmapos(pp._2)), pp)))

  /**
   * Reads the commands of the windows until one for which test holds, or the tree window id is
   * quit, and gives that command; the others are dropped.
   */
  @scala.annotation.tailrec
  def read_tree_command_until(id: Int, test: Command => Boolean): Command =
    TheCommandQueue.recv match {
      case com if test(com) => com
      case com @ TreeQuitCommand(qid) if qid == id =>
        DialogFct.close_treewin(id)
        com
      case _ => read_tree_command_until(id, test)
    }

  /** The directory of the project. */
  def get_projectdir: String = kiv.fileio.file.pwd

  /** The status line while no unit is open: the project and its directory. */
  def write_projectdir_plus(devinfo: Devinfo): Unit =
    DialogFct.write_status(Prettyprint.lformat("Project ~A in ~A", devinfo.projectname, get_projectdir))
}
