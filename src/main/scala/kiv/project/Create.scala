package kiv.project

import scala.annotation.tailrec

import kiv.fileio.{Directory, GlobalFileDirNames, LoadFct, file}
import kiv.fileio.Directory.concdir
import kiv.module.Module
import kiv.parser.{Parse, PreRenamedSpec, PreSpec}
import kiv.printer.Prettyprint.lformat
import kiv.spec.Spec
import kiv.util.{KIVError, Misc}

object Create {

  /** A unit to read: its name, the text of its file and the library it comes from ("" if none). */
  private case class Unitsource(name : String, text : String, lib : String)

  private def read_units(kind : String, subdir : String, file_name : String,
                         libs : List[List[String]], libdir : String => String) : List[Unitsource] = {
    val own = file.list_directory(subdir).sorted
      .filter(name => file.file_existsp(concdir(concdir(subdir, name), file_name)))
      .map(name => Unitsource(name, file.read_file_into_string(concdir(concdir(subdir, name), file_name)), ""))
    val inlibs = libs.filter(e => e.length == 3 && e(1) == kind && !own.exists(_.name == e.head)).map { e =>
      val dir = concdir(concdir(libdir(e(2)), subdir), e.head)
      Unitsource(e.head, file.read_file_into_string(concdir(dir, file_name)), e(2))
    }
    own ::: inlibs
  }

  private def errortext(x : Throwable) : String = x match {
    case e : KIVError => e.errorstringlist.mkString("\n")
    case e => e.toString
  }

  /** The names of the specifications that a specification uses: those it names, a renaming's the one it renames. */
  def used_specnames(prespec : PreSpec) : List[String] = (prespec match {
    case ren : PreRenamedSpec => List(ren.obj.specname)
    case _ => prespec.specifications.map(_.strloc.str)
  }).distinct

  /**
   * The development graph of the project in the current directory, named after projectdir: the
   * specifications of its folders specs/NAME/ and the modules of mods/NAME/, with those of the
   * libraries that the file libraries names, all parsed and installed. A specification is parsed
   * once those that it uses are, so the units are read in the order of their use. Gives false if
   * a unit could not be read (its errors are printed); the graph then holds the others.
   */
  def create_devgraph(projectdir : String) : (Boolean, Devgraph) = {
    val projectname = projectdir.split("/").filter(_ != "").lastOption.getOrElse(projectdir)
    val libs = if (file.file_existsp(GlobalFileDirNames.library_info_file_name))
                 file.read_stringlists_from_file(GlobalFileDirNames.library_info_file_name) else Nil
    lazy val projects = kiv.gui.file.load_cosi_projects_file_til_ok(
      LoadFct.load_projects_file_name_file_if_exists(Directory("./")).getOrElse(GlobalFileDirNames.cosi_projects_file_name))
    def libdir(lib : String) : String = Misc.project_directory(lib, projects, true)
    val specsources = read_units("spec", GlobalFileDirNames.default_specs_directory,
                                 GlobalFileDirNames.specification_file_name, libs, libdir)
    val modsources = read_units("module", GlobalFileDirNames.default_module_directory,
                                GlobalFileDirNames.module_file_name, libs, libdir)

    // rounds over the specifications not read yet, until a round reads none
    @tailrec def read_specs(done : List[Devunit], todo : List[Unitsource], errors : Map[String, String]) : (List[Devunit], Map[String, String]) = {
      val okspecs = done.map(du => (du.specname, du.specspec.get))
      val results = todo.map { src =>
        try {
          val (prespec, tospec) = Parse.parse_prespec(src.text, okspecs)
          val spec : Spec = tospec(src.name)
          Right(Devspec(src.name, used_specnames(prespec), Unitinstalled, Some(spec), src.lib))
        } catch { case x : KIVError => Left((src, errortext(x))) }
      }
      val newdone = results.collect { case Right(du) => du }
      val failed = results.collect { case Left(err) => err }
      val newerrors = errors ++ failed.map { case (src, err) => (src.name, err) }
      if (newdone.isEmpty) (done, newerrors)
      else read_specs(done ::: newdone, failed.map(_._1), newerrors -- newdone.map(_.specname))
    }
    val (specs, specerrors) = read_specs(Nil, specsources, Map())
    val okspecs = specs.map(du => (du.specname, du.specspec.get))

    val modresults : List[Either[(String, String), Devunit]] = modsources.map { src =>
      try {
        val module : Module = Parse.parse_module(src.text, okspecs)
        Right[(String, String), Devunit](Devmod(src.name, module.exportspec.specname, module.importspec.specname, Unitinstalled, Some(module), src.lib))
      } catch { case x : KIVError => Left((src.name, errortext(x))) }
    }
    val mods = modresults.collect { case Right(du) => du }
    val errors = specerrors.toList.sorted ::: modresults.collect { case Left(err) => err }
    for ((name, err) <- errors) System.err.println(lformat("Could not read unit ~A:~%~A", name, err))
    (errors.isEmpty, Devgraph(projectname, specs, mods))
  }
}
