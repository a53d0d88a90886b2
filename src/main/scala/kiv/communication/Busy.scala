/*
 * Singleton system state whose Busy method returns the object itself.
 */
package kiv.communication

object Busy extends SystemState {
  def Busy: SystemState = this
}
