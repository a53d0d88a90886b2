/*
 * Singleton system state whose Idle method returns the object itself.
 */
package kiv.communication

object Idle extends SystemState {
  def Idle: SystemState = this
}
