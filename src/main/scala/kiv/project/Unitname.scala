package kiv.project

import kiv.fileio.{Directory, GlobalFileDirNames}
import kiv.util.KivType

/** The name of a unit of the development graph: a specification or a module. */
sealed abstract class Unitname extends KivType {
  def name: String
  def specnamep: Boolean = false
  def modulenamep: Boolean = false
  def pp_unitname: String
  /** The folder of the unit in its project: specs/NAME/ or mods/NAME/. */
  def localunitdir: Directory =
    Directory((if (modulenamep) GlobalFileDirNames.default_module_directory
               else GlobalFileDirNames.default_specs_directory) + name + "/")
}

/** The name of a specification. */
case class Specname(name: String) extends Unitname {
  override def specnamep = true
  def pp_unitname: String = name
}

/** The name of a module. */
case class Modulename(name: String) extends Unitname {
  override def modulenamep = true
  def pp_unitname: String = "module " + name
}
