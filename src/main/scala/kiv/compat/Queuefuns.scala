package kiv.compat

import scala.collection.mutable.Queue

/** Appends all elements of iter, in order, to the end of q.
  */

object Queuefuns {
  /**
   * An empty iter leaves q unchanged; q is modified in place.
   */
  def enqueueAll[T](q: Queue[T], iter: Iterable[T]): Unit =
    q.enqueueAll(iter)

}
