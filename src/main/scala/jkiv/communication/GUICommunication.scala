package jkiv.communication

import javax.swing.SwingUtilities

import jkiv.database.UnitData
import kiv.communication.{Busy, SystemState}
import kiv.kivstate.Devinfo

/**
 * A value of the windows that others follow: each listener added with += gets every new value
 * (on the Swing thread) until it is removed with -=.
 */
class GUIValue[T](private var value: T) {
  private var listeners: List[T => Unit] = Nil

  def getValue: T = value

  def setValue(v: T): Unit = {
    value = v
    val ls = synchronized(listeners)
    if (SwingUtilities.isEventDispatchThread) ls.reverse.foreach(_(v))
    else SwingUtilities.invokeLater(() => ls.reverse.foreach(_(v)))
  }

  def +=(l: T => Unit): Unit = synchronized { listeners = l :: listeners }
  def -=(l: T => Unit): Unit = synchronized { listeners = listeners.filterNot(_ eq l) }
}

/** What the windows know of the system: set from its events, read by the panels. */
object GUICommunication {
  /** Busy, Idle or waiting for Input. */
  val systemState = new GUIValue[SystemState](Busy)
  /** The unit shown in the unit window. */
  val currentUnit = new GUIValue[UnitData](UnitData.dummyUnit)
  /** Whether the heuristics are on, and the name of the heuristics chosen. */
  val currentHeuristics = new GUIValue[(Boolean, String)]((false, ""))
  /** The state of the system after its last command; null before the first. */
  val devinfo = new GUIValue[Devinfo](null)
}
