package kiv.communication

import java.util.concurrent.LinkedBlockingQueue

/**
 * The object which distributes events to different clients.
 */
object TheEventQueue
{ private var queues : List[LinkedBlockingQueue[Event]] = Nil
  /**
   * Registers a new client that wants to receive events.
   */
  def += (queue : LinkedBlockingQueue[Event]) = synchronized { queues = queue :: queues }
  /**
   * Deregisters a client such that it does not receive events anymore.
   * If the client is not registered, then it silently does nothing.
   */
  def -= (queue : LinkedBlockingQueue[Event]) = synchronized { queues = queues filterNot (q => q eq queue) }
  /**
   * Offers an event to all currently registered clients.  Does not block for
   * a long time.
   */
  def offer(ev : Event) = synchronized { queues foreach (_ offer ev) }
}
