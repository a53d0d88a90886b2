/*
 * Converts a project directory's saved files in place. It first loads the devgraph file to collect
 * the project's specifications, then walks the directory tree. Specification and sequents text
 * files are re-parsed and rewritten, and other files are loaded as saved objects and saved again
 * with version 27. Objects are read through Load with a conversion entry for TyCo that drops the
 * first character of each type constructor name. Shared mutable state controls the run: doconvert
 * gates every write, specs is filled by the devgraph load before convertrec reads it, and
 * Save.current_version is switched around each save.
 */
package kiv.fileio

import kiv.expr.TyCo
import kiv.util.{Fileerror, _}
import java.io._

import kiv.parser.{GeneratedParser, Parse}
import kiv.signature.GlobalSig
import kiv.spec.Spec
import kiv.util.GlobalOptions

object convert2627 {

  /**
   * Drops exactly the first character, so "Xnat" becomes "nat"; an empty name makes substring
   * throw.
   */
  def converttyconame(name: String): String = name.substring(1)

  /**
   * Pairs the field count 2 with a builder; once registered in Load.convtable, the stored fields
   * (symbol, arity) are rebuilt into a TyCo with the shortened name.
   */
  def convertTyCo(): (Int, Array[Any] => Any) =
    (2,
     (fields: Array[Any]) => {
       val tycosym = fields(0).asInstanceOf[Symbol];
       val arity = fields(1).asInstanceOf[Int];
       val newtycosym = Symbol(converttyconame(tycosym.name));
       TyCo(newtycosym, arity);
     })

  /**
   * When false, files are still loaded or parsed, but nothing is overwritten or saved.
   */
  var doconvert = true; //set to false if there are problems saving/loading
  var convert2627 = false;
  val project_to_convert = "C:/projects/lib/postfixtest"; //name of the project directory to be converted;
  /**
   * Deleted in the save failure handler only when doconvert is false.
   */
  val dummyfile = project_to_convert + "/" + "dummzyfile-delete";

  /**
   * Filled by the devgraph load in convertfile and turned into a map by spec name, which is used
   * to find the signature for each sequents file.
   */
  var specs: List[(String, Spec)] = List();

  def main(args: Array[String]) {
    this.doconvert = true;
    Load.convertpop = true;
    if (GlobalOptions.kivv11) {
      Save.current_version = 27;
      Save.minimal_version = 26; //can still save in both versions 2.6 and 2.7.
    }

    //load devgraph file
    convertfile(project_to_convert + "/devgraph", Map(), true)

    // Registered only after the devgraph load, so the devgraph itself is read without renaming
    // type constructors; the plain constructor entry for the same class name is removed alongside.
    Load.convtable.put("kiv.expr.TyCo", convertTyCo);
    Load.constrtable.remove("kiv.expr.TyCo")

    convert2627 = true;
    // A depth of 10 allows ten levels of subdirectories below the project directory; in toMap a
    // later duplicate spec name wins.
    convertrec(project_to_convert, 10, specs.toMap)
    convert2627 = false;
    System.out.println("Finished successfully")
  }

  /**
   * Converts the files in dir before descending into subdirectories. At depth 0 the files are
   * still converted, but subdirectories are skipped with a warning. okdir and okfile receive bare
   * names, not paths.
   */
  def convertrec(dir: String, depth: Int, specmap: Map[String, Spec]) {
    val content = file.list_directory(dir);
    val (dirs, files) = content.partition(x => file.directory_p(dir + "/" + x));
    val okdirs = dirs.filter(okdir)
    val okfiles = files.filter(okfile)
    val fullfiles = okfiles.map(dir + "/" + _)
    val subdirs = okdirs.map(dir + "/" + _)
    if (depth == 0 && !subdirs.isEmpty) {
      System.err.println("*****************************************************************");
      System.err.println("*****************************************************************");
      System.err.println("  Hitting maxdepth for directory " + dir);
      System.err.println("*****************************************************************");
      System.err.println("*****************************************************************");
    }
    fullfiles.foreach((x) => convertfile(x, specmap))
    if (depth != 0)
      subdirs.foreach((x) => {
                        System.out.println("Converting directory " + x);
                        convertrec(x, depth - 1, specmap)
                      })
  }

  def convertfile(filename: String, specmap: Map[String, Spec], devgraph: Boolean = false) {
    if (devgraph) System.out.println("Loading file " + filename)
    else System.out.println("Converting file " + filename);
    if (MoreStringFct.string_ends_with(filename, "specification.utf8")) {
      //load specification the normal way and save it in the new format
      val parserstring = file.read_file_into_string(filename);
      // Specification files are parsed against an empty parser signature, and parseConvert returns
      // the text that is written back.
      val pa = new Parse(null, List(), specmap, GlobalSig.empty_parsersig, None, None);
      val newparserstring =
        pa.parseConvert(GeneratedParser.AltGoals.goal_specification_file, parserstring);
      if (doconvert) file.overwrite(newparserstring, filename)
      else ()
      return;
    } else if (MoreStringFct.string_ends_with(filename, "sequents.utf8") && !GlobalOptions.kivv11) {
      //get sig from specmap... then: parse & unparse
      val parentfile = (new File(file.true_filename(filename))).getParentFile;
      if (parentfile == null) {
        throw Fileerror(List("sequents-file without a parent directory"));
      };
      val specname = parentfile.getName;
      if (!specmap.isDefinedAt(specname)) {
        throw Fileerror(List("sequents-file in non-specification directory " + specname));
      };
      val csig = specmap(specname).specsignature.toCurrentsigWithKeep;
      val parserstring = file.read_file_into_string(filename);
      val pa = new Parse(null, List(), specmap, csig.toParsersig(List()), None, None);
      val newparserstring =
        pa.parseConvert(GeneratedParser.AltGoals.goal_sequents_file, parserstring);
      if (doconvert) file.overwrite(newparserstring, filename)
      else ()
      return;
    }

    // Load failures skip the file instead of stopping. The last entry of the error list decides
    // the case: non-object and empty files are skipped silently, and an invalid version prints the
    // third entry.
    val content =
      try {
        file.load_obj(None, filename)
      }
      catch {
        case e: Fileerror => {
          val li = e.errorstringlist;
          if (li.length > 1 && li.last == "not a saved object") {
            return;
          };
          if (li.length > 1 && li.last == "Empty file") {
            return;
          };
          if (li.length > 2 && li.last == "invalid version") {
            System.err.println("Loading " + filename + " not possible, version = " + li(2));
            return;
          };
          System.err.println("Loading " + filename + " crashed with Fileerror: " + li);
          return;
        }
        // Catches any other throwable, so one broken file never halts the walk.
        case _ => {
          System.err.println("Loading " + filename + " crashed.");
          return;
        }
      }
    if (content != null) {
      if (devgraph)
        content match {
          // In devgraph mode the object must be a Devgraph, and its specs feed the later sequents
          // conversion.
          case devgraph: kiv.project.Devgraph => specs = devgraph.getokdevspecs("");
          case _ => {
            throw Fileerror(
              List("Toplevel devgraph file does not contain a devgraph. Aborting"))
          }
        }
      else if (doconvert) {
        try {
          // The version is raised to 27 only for this save and is reset to 26 on both success and
          // failure, so it is 26 after every file whatever main set.
          Save.current_version = 27;
          Save.apply(content, filename, true);
          Save.current_version = 26;
        } catch {
          // Unlike load failures, a save failure is rethrown and ends the run.
          case x => {
            Save.current_version = 26;
            System.err.println("Saving converted " + filename + " did not work.");
            if (!doconvert) file.delete_file(dummyfile)
            else ();
            throw x
          }
        }
      } else ()
    }
  }

  /**
   * Excludes these directories by exact name only.
   */
  def okdir(dirname: String): Boolean = {
    !List("src-c", "src-c-reference", "src-scala", "src-scala-reference").contains(dirname)

  }

  /**
   * Order matters: specification.utf8 and sequents.utf8 are accepted before the generic .utf8
   * rejection. The exact-name checks work because the bare file name is passed.
   */
  def okfile(filename: String): Boolean = {
    if (MoreStringFct.string_ends_with(filename, "specification.utf8")) return true
    else if (MoreStringFct.string_ends_with(filename, "sequents.utf8")) return true
    else if (MoreStringFct.string_ends_with(filename, "replay-some-log")) return false
    else if (MoreStringFct.string_ends_with(filename, ".utf8")) return false
    else if (MoreStringFct.string_ends_with(filename, ".utf8~")) return false
    else if (MoreStringFct.string_ends_with(filename, ".xml")) return false
    else if (MoreStringFct.string_ends_with(filename, ".xsl")) return false
    else if (MoreStringFct.string_ends_with(filename, ".tex")) return false
    else if (MoreStringFct.string_ends_with(filename, ".tex~")) return false
    else if (MoreStringFct.string_ends_with(filename, ".pdf")) return false
    else if (MoreStringFct.string_ends_with(filename, ".out")) return false
    else if (MoreStringFct.string_ends_with(filename, ".ps")) return false
    else if (MoreStringFct.string_ends_with(filename, ".tex")) return false
    else if (MoreStringFct.string_ends_with(filename, ".aux")) return false
    else if (MoreStringFct.string_ends_with(filename, ".log")) return false
    else if (MoreStringFct.string_ends_with(filename, ".sty")) return false
    else if (MoreStringFct.string_ends_with(filename, ".cls")) return false
    else if (MoreStringFct.string_ends_with(filename, ".png")) return false
    else if (MoreStringFct.string_ends_with(filename, ".txt")) return false
    else if (MoreStringFct.string_ends_with(filename, ".smt")) return false
    else if (MoreStringFct.string_ends_with(filename, ".smt~")) return false
    else if (filename == "config") return false
    else if (filename == "config~") return false
    else if (filename == "devgraph.status") return false
    else if (filename == "devgraph.hidden") return false
    else if (filename == "declarations") return false
    else if (filename == "devGraphHiddenNodes") return false
    else if (filename == "HiddenSimpRules") return false
    else if (filename == "libraries") return false
    else if (filename == "libraries~") return false
    else if (filename == "libraries.bak") return false
    else if (filename == "heuristics") return false

    // Anything unmatched is accepted and later treated as a saved object.
    true;
  }

}
