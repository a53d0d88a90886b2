package kiv

package object communication {
  /**
   * What the commands of the windows are applied to while a project is open: the system state
   * itself. A CosiCommand calls one of its command methods and gets the next state, which
   * DialogDevinfo.execute_command hands on as the new Devinfo.
   */
  type KIVInterface = kiv.kivstate.Devinfo
}
