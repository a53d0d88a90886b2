/*
 * Walks a project directory tree, loading each saved object file and saving it again, so stored
 * data passes through the loader's conversion hooks. main first loads the project's devgraph. It
 * then clears Load's constructor table, registers convertOp's rebuilder for kiv.expr.Op and sets
 * Load.convertpop before the walk starts. convertrec picks directories with okdir and files with
 * okfile, and converts a directory's files before descending into its subdirectories. convertfile
 * saves each loaded object, reloads the saved copy with convertingload cleared, and reports when
 * the reloaded value differs from the original.
 */
package kiv.fileio

import kiv.printer.Prettyprint
import kiv.util.Fileerror
import kiv.expr.Funtype
import kiv.prog.ProcType
import kiv.expr.Type
import kiv.expr.OpXovConstrs

object convertoutfixtooutasg {

  /**
   * Both predicates accept everything: they ignore their argument and return true.
   */
  def notypetest (ty : Type) : Boolean = true
  def nomodetest (mo : ProcType) : Boolean = true

  //***************************************************************************************
  //******************************** Config ***********************************************
  //***************************************************************************************

  var convertingload : Boolean = true
  /**
   * When true, convertfile overwrites each original file. When false, it writes to dummyfile
   * instead. main sets it to true before converting.
   */
  var doconvert : Boolean = false
  val project_to_convert = "/home/kiv/v10/projects/tl/CASE-STUDIES/NORECMEM"
  val dummyfile = "/home/jdoe/mp"

  def main(args:Array[String]):Unit = {
    doconvert = true
    // This load happens before convtable gets the Op entry, so it does not use RButtransform.
    file.load_obj(None, project_to_convert + "/devgraph")
    Load.constrtable.clear
    // The registered pair gives the number of saved fields (4) and the function that rebuilds an
    // Op from them.
    Load.convtable.put("kiv.expr.Op", convertOp())
    Load.convertpop = true
    // Depth 10 allows descent through ten directory levels below the project root.
    convertrec(project_to_convert, 10);
    System.out.println("Finished successfully")
  }


  def convertOp() : (Int, Array[AnyRef] => AnyRef) = {
    // Rebuilds an Op from its 4 saved fields; ] operators get priority -2
    // when a matching selector operation exists
    def RButtransform(fields : Array[AnyRef]) : AnyRef = {
      val opsym = fields(0).asInstanceOf[Symbol]
      val ty = fields(1).asInstanceOf[Type]
      val prio = fields(2).asInstanceOf[Int]
      val optdom = fields(3).asInstanceOf[Option[kiv.expr.Expr]]

      // Symbols outside the seven ] variants keep their priority. For a ] symbol, only priority 2
      // with a function type whose typelist has more than two entries is examined; every other
      // case keeps prio.
      val newprio =
      if (opsym != Symbol("]") && opsym != Symbol("]r") && opsym != Symbol("]c") && opsym != Symbol("]__") &&
          opsym != Symbol("]xy") && opsym != Symbol("]xz") && opsym != Symbol("]yz")) prio
      else if (prio == 2 && ty.funtypep && ty.typelist.length > 2) {
        // The last argument type becomes the selector's result. For example, argument types (A, B,
        // C) give the selector type (A, B) → C.
        val Funtype(argtys :+ selresty, resty) = ty
        val selty = Type.mkfuntype(argtys, selresty)
        // Without a cached operation of that symbol at the selector type, the priority stays 2.
        val selopopt = OpXovConstrs.makecachedop_opt(opsym, selty)
        if (!selopopt.isDefined) {
          // A plain notice is printed when the first argument type differs from ty.typ; otherwise
          // the missing selector is reported as a warning.
          if (!(argtys.head == ty.typ))
            System.out.println("Not converting ] : " + Prettyprint.xpp(ty))
          else
            System.err.println("Warning: Could not find selector for ] : " + Prettyprint.xpp(ty))
          2
        } else {
          System.out.println("Converting ] : " + Prettyprint.xpp(ty))
          -2
        }
      } else prio

      new kiv.expr.Op(opsym, ty, newprio, optdom)
    }

    return (4, RButtransform)
  }

  def convertrec(dir: String, depth:Int) {
    val content = file.list_directory(dir)
    // Each entry is classified by testing its full path, not its bare name.
    val (dirs, files) = content.partition(x => file.directory_p(dir + "/" + x))
    val okdirs = dirs.filter(okdir)
    val okfiles = files.filter(okfile)
    val fullfiles = okfiles.map(x => dir + "/" + x)
    val subdirs = okdirs.map(x => dir + "/" + x)
    // At depth zero, subdirectories are skipped and only this banner marks them. Files at this
    // level are still converted.
    if (depth == 0 && !subdirs.isEmpty) {
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
      System.err.println("  Hitting maxdepth for directory " + dir)
      System.err.println("*****************************************************************")
      System.err.println("*****************************************************************")
    }
    fullfiles foreach convertfile
    if (depth != 0)
      subdirs.foreach({subdir =>
                System.out.println("Converting directory " + subdir);
                convertrec(subdir, depth - 1)})
  }


  def convertfile(filename: String) {
    System.out.println("Converting file " + filename)

    // Each load failure yields null, and the file is skipped. "not a saved object" and "Empty
    // file" are silent. An invalid version prints the version found. Other errors print a message.
    val content = try {
        file.load_obj(None, filename)
      } catch {
        case f:Fileerror =>
          val li = f.errorstringlist
          if (li.length > 1 && li(1) == "not a saved object") {
            null}
          else if (li.length > 1 && li(1) == "Empty file") {
            null}
          else if (li.length > 2 && li(1) == "invalid version") {
            System.err.println("Loading " + filename + " not possible, version = " + li(2)); null}
          else {
            System.err.println("Loading " + filename + " crashed with Fileerror: " + li); null}
        case e => System.err.println("Loading " + filename + " crashed."); null}

    if (content != null) {
      // Save file to dummy or overwrite original file if doconvert is on
      val targetfile = if (doconvert) filename else dummyfile
      // A save failure is reported and rethrown, which ends the whole walk.
      try {
        Save(content, targetfile, true)
      } catch {
        case x => System.err.println("Saving converted " + filename + " did not work."); throw x;
      }
      val oksave = true
      if (oksave) {
        val content2 = try {
          // convertingload is cleared only around this reload and is restored on both success and
          // failure.
          convertingload = false
          val res = Load(targetfile, None)
          convertingload = true
          res.asInstanceOf[AnyRef]
        } catch {
          case x => convertingload = true;
            System.err.println("Loading converted " + filename + " did not work."); throw x;
        }
        // A mismatch is only reported; the file already written stays in place.
        if (!(content == content2)) {
          System.err.println("Converting " + filename + " failed")
        }}}}

  /**
   * Excluded directory names are matched against the bare entry name.
   */
  def okdir(dirname: String) : Boolean = {
    !(List("BubbleSort", "Bubblesort-col", "Bubblesort-row", "Bubblesort-row-rev",
         "matrix-revops").contains(dirname))
  }

  /**
   * Rejects document, image, log and editor-backup suffixes, plus exact project file names. Every
   * other file is passed to convertfile.
   */
  def okfile(filename: String) : Boolean = {
  import kiv.util.MoreStringFct._;
    if (string_ends_with(filename, ".utf8")) false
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
    else if (filename == "config") false
    else if (filename == "config~") false
    else if (filename == "devgraph.status") false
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
