package kiv.command

import java.nio.file.{Files, Path}

import kiv.fileio.file
import kiv.kivstate.Devinfo
import kiv.project.{Devgraph, Devspec, Specname, Unitcreated}
import kiv.util.GlobalOptions

/** A project p1 in a new KIV home with one specification elem and its theorems, opened as the
 *  windows would (no dialog comes up on this way). */
class ProjectFixture(specification: String, sequents: String) {
  val home: Path = Files.createTempDirectory("kivhome")

  def read(name: String): String = new String(Files.readAllBytes(home.resolve("projects/p1/" + name)), "UTF-8")

  private def write(name: String, text: String): Unit = {
    val f = home.resolve("projects/" + name)
    Files.createDirectories(f.getParent)
    Files.writeString(f, text)
  }

  def open: Devinfo = {
    GlobalOptions.set_kiv_projects_directory(home + "/projects")
    write("projects", "p1 ?/p1 user\n")
    write("p1/specs/elem/specification.utf8", specification)
    write("p1/specs/elem/sequents.utf8", sequents)
    file.cd("?/p1")
    Devgraph("p1", List(Devspec("elem", Nil, Unitcreated, None, "")), Nil).save_devgraph_til_ok()
    Devinfo.current_project_devinfo.InstallUnit(Specname("elem")).WorkOnUnit(Some(Specname("elem"))).LoadNewTheorems
  }
}
