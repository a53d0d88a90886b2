package kiv.communication

/**
 * A message from the windows to the system; TheCommandQueue carries it. Its class name names it in
 * error messages (DialogDevinfo.execute_command).
 */
trait Command extends kiv.util.KivType

/** A command on the open project: it is applied to the system and gives the next interface. */
trait CosiCommand extends Command {
  def apply(kiv: KIVInterface): KIVInterface
}

/** A command that may also be given in the window of a subproof. */
trait SubproofCommand

/** An answer that the system waits for with TheCommandQueue.wait. */
trait WaitableCommand extends Command

/** The answer to a confirm dialog. */
trait ConfirmCommand extends WaitableCommand

/** A command while no project is open: select or create one, or exit. */
trait ToplevelCommand extends Command {
  def apply(kiv: KIVToplevelInterface): KIVToplevelInterface
}
