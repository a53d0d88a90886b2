/*
 * Opens files of the current development in an external editor and then calls fail. Each path
 * comes from one of three sources: unitfile for a named unit, the current unit's module directory
 * joined with a fixed file name, or a resolved KIV path for the sequents file of a named unit. The
 * ask variants first let the user pick a specification or module name from a button list and then
 * go through the unit-file path.
 */
package kiv.gui
import kiv.fileio.GlobalFileDirNames
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint.lformat
import kiv.project.{Modulename, Specname, Unitname}
import kiv.util.Basicfuns.{fail, print_error_anyfail, print_error_fail}
import kiv.util.ListFct
import kiv.util.Usererror
import kiv.fileio.file
import kiv.fileio.file.FileOperations


/**
 * The Devinfo self-type gives these methods access to devinfodvg, unitfile, get_unitinfo and
 * devinfoprojects.
 */
trait EditDevinfo {
  this: Devinfo =>

  /**
   * Both ask methods send the chosen name here, so the editor opens that unit's file.
   */
  def edit_unit_dvg(unit_name: Unitname) = {kiv.fileio.file.openEditor(unitfile(unit_name))
  fail}

   def devinput_edit_unit_arg(unit_name: Unitname) =
     {file.openEditor(unitfile(unit_name))
     fail}

   // The choices are the sorted devcreatedspecs, followed by whatever ListFct.remove_elems returns
   // for the two sorted lists. An empty list reports an error instead of showing the button list.
   def devedit_specification_ask = {
     val dvg = devinfodvg
     val ex_specs = ListFct.sort_strings(dvg.devspecnames)
     val goo_specs = ListFct.sort_strings(dvg.devcreatedspecs)
     val rest_specs = ListFct.remove_elems(goo_specs,ex_specs)
     val all_specs =  goo_specs ::: rest_specs
     if (all_specs == Nil)
       print_error_anyfail("No specifications found.")
     else {
       // The second element of the button list result is taken as the chosen name.
       val res = OutputFunctions.print_buttonlist("Edit Specification","Edit which specification?",all_specs)._2
       val unit_name = Specname(res)
       edit_unit_dvg(unit_name)
    }
   }

   // Builds its choices the same way as the specification version, but from module names, and
   // wraps the chosen name as a Modulename.
   def devedit_module_ask = {
     val dvg = devinfodvg
     val ex_mods = ListFct.sort_strings(dvg.devmodnames)
     val goo_mods = ListFct.sort_strings(dvg.devcreatedmods)
     val rest_mods = ListFct.remove_elems(goo_mods,ex_mods)
     val all_mods =  goo_mods ::: rest_mods
     if (all_mods == Nil)
       print_error_fail("No modules found.")
     val res = OutputFunctions.print_buttonlist("Edit Module","Edit which module? (Remember the restriction!)",all_mods)._2
     val unit_name = Modulename(res)
     edit_unit_dvg(unit_name)
   }


  def devinput_edit_specification_ask = devedit_specification_ask

  def devinput_edit_module_ask = devedit_module_ask

  /**
   * lformat "~A~A" joins the module directory's truename and the file name with nothing in
   * between.
   */
  def devinput_edit_module =
  {file.openEditor(lformat("~A~A",get_unitinfo.unitinfosysinfo.sysdatas.moduledirectory.truename,GlobalFileDirNames.module_file_name))
  fail}

  def devinput_edit_this_unit =
     {file.openEditor(unitfile(get_unitinfo.unitinfoname))
     fail}

   def devinput_edit_patterns =
     {file.openEditor(lformat("~A~A",get_unitinfo.unitinfosysinfo.sysdatas.moduledirectory.truename,GlobalFileDirNames.patterns_file_name))
      fail}

  /**
   * With None, this falls back to the current unit's sequents file. Otherwise specnamep chooses
   * between the specification and module lists. A non-library unit resolves to default directory /
   * name / sequents file, and a library unit puts its project's path in front of that. An unknown
   * unit or library raises Usererror.
   */
  def devinput_edit_sequents_arg(unitname : Option[Unitname]) =
     if(unitname.isEmpty)
       devinput_edit_sequents
     else {
       val dvg = devinfodvg
       val file1 = 
         if(unitname.get.specnamep){
           val spname = unitname.get.name
           val optdevspec = dvg.devspeclist.find(x => x.specname == spname)
           if(optdevspec.isEmpty)
             throw Usererror(List("Could not find the specification \""+spname+"\""))
           val dev_spec = optdevspec.get
           if(!dev_spec.libp)
             kiv.fileio.file.resolveKIVPath(GlobalFileDirNames.default_specs_directory) / spname / GlobalFileDirNames.sequents_file_name   
           else {
             // library units are resolved relative to their project's path
             val project = devinfoprojects.find(x => x.name == dev_spec.libname)
             if(project.isEmpty)
               throw Usererror(List("Could not find the library \""+dev_spec.libname+"\""))
             kiv.fileio.file.resolveKIVPath(project.get.path) / GlobalFileDirNames.default_specs_directory / spname / GlobalFileDirNames.sequents_file_name
           }
         }
         else {//modname
           val modname = unitname.get.name
           val optdevmod = dvg.devmodlist.find(x => x.modname == modname)
           if(optdevmod.isEmpty)
             throw Usererror(List("Could not find the module \""+modname+"\""))
           val dev_mod = optdevmod.get
           if(!dev_mod.libp)
             kiv.fileio.file.resolveKIVPath(GlobalFileDirNames.default_module_directory) / modname / GlobalFileDirNames.sequents_file_name   
           else {
             val project = devinfoprojects.find(x => x.name == dev_mod.libname)
             if(project.isEmpty)
               throw Usererror(List("Could not find the library \""+dev_mod.libname+"\""))
             kiv.fileio.file.resolveKIVPath(project.get.path) / GlobalFileDirNames.default_module_directory / modname / GlobalFileDirNames.sequents_file_name
           }
         }
       // Converts the composed path to a string for openEditor.
       file.openEditor(file1.toString)
       fail
     }

  def devinput_edit_sequents =
     {file.openEditor(lformat("~A~A",get_unitinfo.unitinfosysinfo.sysdatas.moduledirectory.truename,GlobalFileDirNames.sequents_file_name))
      fail}
   // Works like devinput_edit_sequents, but opens the fmas_file_name file.
   def devinput_edit_fmas =
     {file.openEditor(lformat("~A~A",get_unitinfo.unitinfosysinfo.sysdatas.moduledirectory.truename,GlobalFileDirNames.fmas_file_name))
      fail}

}
