package kiv.communication

/**
 * What the toplevel commands do while no project is open: select or create a project, or exit.
 */
trait KIVToplevelInterface {
  def CreateProject: KIVToplevelInterface
  def ExitKIV(): KIVToplevelInterface
  def SelectProject: KIVToplevelInterface
}
