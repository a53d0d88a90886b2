/*
 * Singleton system state whose Input method returns the object itself.
 */
package kiv.communication

object Input extends SystemState {
  def Input: SystemState = this
}
