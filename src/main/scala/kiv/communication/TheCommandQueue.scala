package kiv.communication

import java.util.concurrent.LinkedBlockingQueue
import scala.reflect._

/**
 * The queue to put commands in to be processed by communication server.
 */
object TheCommandQueue
{ private val queue = new LinkedBlockingQueue[Command]
  /**
   * Put a command in the queue.  Does not block for long.
   * Throws a NullPointerException if cmd == null.
   */
  def send(cmd : Command) : Unit = queue offer cmd
  /**
   * Retrieves a command from the server.
   * Blocks forever until it has received a command.
   */
  def recv : Command =
    queue.take
 /**
  * Waits until a command with the specified class is received. Discards all
  * other commands. 
  */
  @scala.annotation.tailrec
  def wait[T <: WaitableCommand]()(implicit t : ClassTag[T]) : T =
  { val command = recv
    // The implicit ClassTag lets `_ : T` check the runtime class despite erasure.
    command match
    { case _ : T => command.asInstanceOf[T]
      // Skipped commands are dropped for good; tail recursion keeps the stack flat.
      case _ => wait[T]()
    }
  }
}
