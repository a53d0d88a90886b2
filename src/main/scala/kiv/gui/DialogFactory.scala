package kiv.gui

import kiv.communication.{Event, TheEventQueue}

/** Hands the events of the proof tree view and the theorem base view to the windows. */
class DialogFactory private () {
  def jkiv_send_scala(event: Event): Unit = TheEventQueue.offer(event)
}

object DialogFactory {
  private val instance = new DialogFactory

  def getInstance(): DialogFactory = instance
}
