/*
 * Walks a project directory tree and rewrites every saved object file at a newer save format
 * version. main first loads the top-level devgraph file only to collect its specs and modules into
 * the shared specs and mods lists. It then installs a converter so stored TyCo objects are rebuilt
 * with renamed symbols, and recurses from the project root. Everything runs through shared mutable
 * state: the flags here, the Save version fields and the Load lookup tables, so the devgraph must
 * be loaded before the converter is installed and before the recursion reads specs and mods.
 */
package kiv.fileio

import kiv.module.Module
import kiv.spec.Spec
import kiv.util.Fileerror
import kiv.util.GlobalOptions
import kiv.util.MoreStringFct.string_ends_with
import kiv.project.Devgraph
import kiv.expr.TyCo

object convert2526 {
  /**
   * When false, convertfile still loads each file but never saves it back.
   */
  var doconvert = true
  /**
   * Set to true only for the length of the recursive pass in main.
   */
  var convert2526 = false
  /**
   * "-store" is replaced before "store" so the hyphen is removed too, e.g. "array-store" becomes
   * "arrayMap" and then "ArrayMap", not "array-Map".
   */
  def converttyconame(name : String) = name.replace("-store", "Map").replace("store", "Map").capitalize
  // converter for stored TyCo objects: fields are the old symbol and the arity, the symbol gets renamed
  def convertTyCo() : (Int, Array[AnyRef] => AnyRef) = {
                  (2, (fields : Array[AnyRef]) => {
                     val tycosym = fields(0).asInstanceOf[Symbol]
                     val arity = fields(1).asInstanceOf[Int]
                     // For example, a stored symbol named "store" with arity 1 becomes a TyCo
                     // named "Map" with the same arity.
                     val newtycosym = Symbol(converttyconame(tycosym.name))
                     new TyCo(newtycosym, arity) })
  }
  
  val project_to_convert = "/home/someuser/kiv-projects/project1"

  val dummyfile = project_to_convert + "/dummzyfile-delete"
    
   def main(args: Array[String]) = {
     doconvert = true
     Load.convertpop = true
     // The version pair Save accepts depends on the kivv11 option: 27/26 if it is set, otherwise
     // 26/25.
     if (GlobalOptions.kivv11) {
      Save.current_version = 27
      Save.minimal_version = 26
    }
     else {
      Save.current_version = 26
      Save.minimal_version = 25
    }
     convertfile(project_to_convert + "/devgraph", Map(), Map(), true)
     
     // Installed only after the devgraph load, so the devgraph is read with the unchanged TyCo
     // constructor and only the recursive pass renames type constructors.
     Load.convtable.put("kiv.expr.TyCo", convertTyCo())
     Load.constrtable.remove("kiv.expr.TyCo")
     convert2526 = true
     // A depth of 10 reaches directories up to ten levels below the project root; deeper ones are
     // only reported.
     convertrec(project_to_convert, 10, specs.toMap, mods.toMap)
     convert2526 = false
     System.out.println("Finished successfully")
   }
   
  /**
   * Converts the files of dir before descending into its subdirectories, one level of depth per
   * call. At depth 0 it prints a warning if subdirectories remain and does not enter them.
   */
  def convertrec(dir : String, depth : Int, specmap : Map[String, Spec], modmap : Map[String, Module]) : Unit = {
    val content = file.list_directory(dir)
    val (dirs, files) = content.partition(x => file.directory_p(dir + "/" + x))
    val okdirs = dirs.filter(okdir)
    val okfiles = files.filter(okfile)
    val fullfiles = okfiles.map(x => dir + "/" + x)
    val subdirs = okdirs.map(x => dir + "/" + x)
    if (depth == 0 && subdirs.nonEmpty) {
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
      System.err.println("  Hitting maxdepth for directory " + dir)
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
    }

    fullfiles.foreach(file => convertfile(file, specmap, modmap))
    if (depth != 0) {
      for (subdir <- subdirs) {
        System.out.println("Converting directory " + subdir)
        convertrec(subdir, depth - 1, specmap, modmap)
      }
    }
  }

  var specs : List[(String, Spec)] = Nil
  var mods : List[(String, Module)] = Nil
  
  /**
   * Any load failure is turned into null, so that file is skipped. "not a saved object" and "Empty
   * file" are skipped silently, while other errors are printed. In devgraph mode the loaded object
   * only fills specs and mods. Otherwise it is re-saved in place at version 26. A failed save
   * resets the version and rethrows, which stops the whole run.
   */
  def convertfile(filename : String, specmap : Map[String, Spec], modmap : Map[String, Module], devgraph : Boolean = false) : Unit = {
    if (devgraph) System.out.println("Loading file " + filename) else System.out.println("Converting file " + filename)
    // okfile accepts these names, so they reach this point and are skipped after the message.
    if (string_ends_with(filename, "specification.utf8")) return ();
    if (string_ends_with(filename, "sequents.utf8")) return ();
    val content : Any =try file.load_obj(None, filename)
                catch { case x : Fileerror if x.errorstringlist.length > 1 && x.errorstringlist.last == "not a saved object" => null
                case x : Fileerror if x.errorstringlist.length > 1 && x.errorstringlist.last == "Empty file" => null
                case x : Fileerror if x.errorstringlist.length > 2 && x.errorstringlist.last == "invalid version" =>
                   System.err.println("Loading " + filename + " not possible, version = " + x.errorstringlist(2))
                   null
                case x:Fileerror => System.err.println("Loading " + filename + " crashed with Fileerror: " + x.errorstringlist); null
                case x : Throwable => System.err.println("Loading " + filename + " crashed."); null
                }
    if (content != null) {
    if (devgraph) {
      content match {
        case p : Devgraph => specs = p.getokdevspecs("")
        							 mods = p.getokdevmods("")
        case _ => throw Fileerror(List("Toplevel devgraph file does not contain a devgraph. Aborting"))
      }
    }
    else {
    	if (doconvert)
	     try {
    	   Save.current_version = 26
	       Save(content, filename, true)
    	   Save.current_version = 25
	     } catch {
	       case x : Throwable => Save.current_version = 25
	       System.err.println("Saving converted " + filename + " did not work.")
	       if (!doconvert) file.delete_file(dummyfile)
	       throw x
	     }
    }
    }
	  
  }
  
  /**
   * Excludes the generated and reference source directories from the recursion.
   */
  def okdir(dirname : String) = {
    !(dirname == "src-c" || dirname == "src-c-reference" || dirname == "src-scala" || dirname == "src-scala-reference")
  }
  
  /**
   * The first matching test decides, so "specification.utf8" and "sequents.utf8" are accepted
   * before the general ".utf8" rejection. Any name not listed is treated as a saved object and
   * gets loaded.
   */
  def okfile(filename : String) = {
    if (string_ends_with(filename, "specification.utf8")) true
    else if (string_ends_with(filename, "sequents.utf8")) true
    else if (string_ends_with(filename, "replay-some-log")) false
    else if (string_ends_with(filename, ".utf8")) false
    else if (string_ends_with(filename, ".utf8~")) false
    else if (string_ends_with(filename, ".xml")) false
    else if (string_ends_with(filename, ".xsl")) false
    else if (string_ends_with(filename, ".tex")) false
    else if (string_ends_with(filename, ".tex~")) false
    else if (string_ends_with(filename, ".pdf")) false
    else if (string_ends_with(filename, ".out")) false
    else if (string_ends_with(filename, ".ps")) false
    else if (string_ends_with(filename, ".tex")) false
    else if (string_ends_with(filename, ".aux")) false
    else if (string_ends_with(filename, ".log")) false
    else if (string_ends_with(filename, ".sty")) false
    else if (string_ends_with(filename, ".cls")) false
    else if (string_ends_with(filename, ".png")) false
    else if (string_ends_with(filename, ".txt")) false
    else if (string_ends_with(filename, ".smt")) false
    else if (string_ends_with(filename, ".smt~")) false
    else if (filename == "config") false
    else if (filename == "config~") false
    else if (filename == "devgraph.status") false
    else if (filename == "devgraph.hidden") false
    else if (filename == "declarations") false
    else if (filename == "devGraphHiddenNodes") false
    else if (filename == "HiddenSimpRules") false
    else if (filename == "libraries") false
    else if (filename == "libraries~") false
    else if (filename == "libraries.bak") false
    else if (filename == "heuristics") false
    else true
  }
}
