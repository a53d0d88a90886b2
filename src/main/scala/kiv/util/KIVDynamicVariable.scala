package kiv.util

import java.lang.{String, InheritableThreadLocal}

object KIVDynamicVariable {
  /**
   * The thread that first touches this object counts as main until setMainThread is called.
   */
  var kivThread = Thread.currentThread()
  def setMainThread() {
    kivThread = Thread.currentThread()
  }

  def kivThreadp: Boolean = {
    kivThread eq Thread.currentThread()
  }
}

/**Class KIVDynamicVariable offers a read, write, and with, similar to Common Lisp's
 * dynamics.  Values established in the main KIV thread (see setMainThread) are kept
 * separately and are seen only there.  Values established in any other thread
 * are visible in that thread and any child threads that are generated, and the
 * value does not affect the main thread. */
class KIVDynamicVariable[T](init: T) {
  /**
   * The main thread's value lives in a plain field and never in tl, so threads it spawns inherit
   * init rather than its current value.
   */
  private[this] var main_tl : T = init
  private[this] val tl = new InheritableThreadLocal[T] { override def initialValue() = init }

  /**Value reads the current value.*/
  def value: T = if (KIVDynamicVariable.kivThreadp) main_tl else tl.get()

  /**WithValue establishes a new value for the time of executing the thunk.*/
  def withValue[S](newval : T)(thunk: => S): S = {
    // The finally restores the old value even if the thunk throws, so nested withValue calls
    // unwind in order.
    if (KIVDynamicVariable.kivThreadp) {
      val oldval = main_tl
      main_tl = newval
      try { thunk }
      finally { main_tl = oldval }
    }
    else {
      val oldval = tl.get()
      tl.set(newval)
      try { thunk }
      finally { tl.set(oldval) }
    }
  }

  /**Value_= sets a new value.*/
  def value_= (newval: T): Unit = if (KIVDynamicVariable.kivThreadp) main_tl = newval else tl.set(newval)

  override def toString(): String =
          "KIVDynamicVariable(" + value + ")"
}
