/*
 * Returns this spec unchanged when its unit is already created, otherwise a copy with status
 * Unitinstalled.
 */
package kiv.project

trait SpecsDevspec {
  this: Devspec =>

  def devspec_normal =  if (specstatus.unitcreatedp) this else copy(specstatus = Unitinstalled)

}
