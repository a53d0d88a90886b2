package kiv.fileio

import kiv.gui.DialogFct
import java.io._
import java.nio.file.Files
import java.text.{DateFormat, SimpleDateFormat}
import java.util.{GregorianCalendar, Date, Calendar}

import kiv.util._
import kiv.printer.Prettyprint
import kiv.signature.Currentsig
import scala.io.Source

/* This file contains io-functions */

object file {

  // absolute paths stay, paths starting with ?/ are relative to the KIV projects directory,
  // all others are relative to the current working directory
  def resolveKIVPath(kivPath: String): File = {
    val file = new File(kivPath)
    if (file.isAbsolute) return file
    else if(kivPath.startsWith("?/") || kivPath.startsWith("?\\"))
      // substring(1) keeps the separator, so "?/foo" becomes the child "/foo" of the projects
      // directory.
      return new File(GlobalOptions.global_kiv_projects_directory, kivPath.substring(1)).getAbsoluteFile;
    else return new File(current_working_directory, kivPath).getAbsoluteFile
  }

  def resolveKIVPath(directory: Directory): File =
    resolveKIVPath(directory.truename)

  /**
   * This is a KIV-level working directory. cd changes only this field, never the JVM's user.dir. A
   * relative cd resolves against the previous value.
   */
  private var current_working_directory = new File(System.getProperty("user.dir")).getAbsoluteFile();

  def cd(kivPath: String): Unit ={
    current_working_directory = resolveKIVPath(kivPath)
  }

  def delete_file(fn: String) : Boolean =
  { val fi=resolveKIVPath(fn)
    // File.delete would also remove an empty directory, so directories are rejected here first.
    if(fi.isDirectory)
      throw new Fileerror(List(Prettyprint.lformat("Attempt to delete directory ~A as a file", fi.getPath)))
    val isDeleted = fi.delete()
    if(isDeleted == false) {
      println("Warning: Deleting failed for file " + fi.getPath())
    }
    isDeleted
  }

  def delete_dir(fn: String) : Unit =
  { val fi=resolveKIVPath(fn)
    if(fi.exists == false)
      throw new Fileerror(List(Prettyprint.lformat("Directory ~A does not exist", fi.getPath)))
    else if(fi.isDirectory == false)
      throw new Fileerror(List(Prettyprint.lformat("Attempt to delete file ~A as a directory", fi.getPath)))
    try
    { fi.deleteRecursively() }
    catch
    { case e: Exception =>
      throw new Fileerror(List(Prettyprint.lformat("Directory ~A could not be deleted", fi.getPath)), e) }
  }

  def openEditor(str: String) = {
    val truefname = true_filename(str)
    kiv.editor.EditorLauncher.openEditor(truefname)
  }

  def file_existsp(str: String) : Boolean =
    resolveKIVPath(str).exists

  def file_write_date(fn: String) = resolveKIVPath(fn).lastModified

  def rename_file(fn: String, newfn: String) : Boolean =
  { val fi = resolveKIVPath(fn)
    if (!fi.exists) throw Fileerror(List("File " + fn + " to rename does not exist!"))
    val newfi = resolveKIVPath(newfn)
    if (newfi.exists) throw Fileerror(List("File " + newfn + " to rename to already exists!"))
    return fi.renameTo(newfi)
  }

  def mkdir(name: String) = {
    val directory = resolveKIVPath(name)
    // Parent directories are not created, and an existing directory also makes mkdir fail.
    if(!directory.mkdir())
      throw Fileerror(List(Prettyprint.lformat("directory ~A could not be created.", directory.getPath)))
  }

  def list_directory(str: String): List[String] = {
    val listing = resolveKIVPath(str).list()
    // File.list gives null for non-directories and on I/O errors. Both become Nil.
    if (listing == null) Nil else listing.toList
  }

  def directory_p(str: String) : Boolean =
    resolveKIVPath(str).isDirectory

  def pwd: String = current_working_directory.getPath()

  def try_write(cont: String, truefname: String, append: Boolean) : Boolean =
  { val usedname = truefname
    try{
      val r = new BufferedWriter(new OutputStreamWriter(new java.io.FileOutputStream(usedname, append),
        "UTF-8"))
      try {
        r.write(cont, 0, cont.length())
        r.flush()
      } finally r.close()
      true
    }
    catch {case e: Throwable => throw Fileerror(List(e.toString())) }
  }

  def try_read(truefname: String) : String =
  { if(file_existsp(truefname))
  {
    val enc = "UTF-8"
    val source = Source.fromFile(truefname, enc)
    val str = try source.mkString finally source.close()
    // remove trailing 0 characters from the string
    StringFct.string_right_trim("\u0000", str)
  }
  else throw Fileerror(List(Prettyprint.lformat("File ~A does not exist", truefname)))
  }

  def write(cont: String, fname: String) : Boolean =
    try_write(cont, true_filename(fname), true)

  def overwrite(cont: String, fname: String) : Boolean =
    try_write(cont, true_filename(fname), false)

  def read_file_into_string(file: String) : String =
    try_read(true_filename(file))

  def read_stringlists_from_file(fname: String): List[List[String]] =
  { val str = read_file_into_string(fname)
    // zerlegt dieser_string in_mehrere zeilen und dann jede_zeile in ihre_woerter
    val lines = MoreStringFct.divide_string_into_lines(str)
    lines.map(s=>MoreStringFct.divide_line_into_tokens(s))
  }

  def filter_stringlists(strs : List[List[String]]): List[List[String]] = {
    val nonEmptyNonComments =
      strs.filterNot(line => line.isEmpty ||
        MoreStringFct.string_begins_with(line.head, ";"))
    // distinct keeps the first occurrence of duplicate lines in their original order.
    nonEmptyNonComments.distinct
  }

  def read_lines_from_file(fname: String): List[String] =
  {
    val str = read_file_into_string(fname)
    // zerlegt dieser_string in_mehrere zeilen
    MoreStringFct.divide_string_into_lines(str)
  }

  def write_lines_into_file(fname: String, lines: List[String], append: Boolean) : Boolean =
  {
    // Every line, including the last, ends with "\n". An empty list writes nothing, which
    // truncates the file when append is false.
    val cont = lines.foldLeft("")((c,l)=>(c + l + "\n"))
    try_write(cont, true_filename(fname), append)
  }

  def expand_filename(fname: String) : String =
    true_filename(fname)

  def sameContent(filena1: String, filena2: String): Boolean = {
    if(file_existsp(filena1) == false) return false
    if(file_existsp(filena2) == false) return false
    return sameContent(new File(true_filename(filena1)),new File(true_filename(filena2)))
  }

  def sameContent(file1: File, file2: File): Boolean = {

    // Files of different length are rejected before any byte is read.
    val size = file1.length
    if (size != file2.length)
      return false
    var is1: InputStream = null
    var is2: InputStream = null
    try {
      is1 = Files.newInputStream(file1.toPath)
      is2 = Files.newInputStream(file2.toPath)

      var data = is1.read()
      // Bytes are compared one by one. Reaching -1 on both streams together means identical
      // content. Any read error counts as "different".
      while(data == is2.read()) {
        if(data == -1)
          return true
        data = is1.read()
      }
      return false
    } catch {
      case e: Throwable => return false
    } finally {
      if (is1 != null) is1.close()
      if (is2 != null) is2.close()
    }
  }

  def copydir_rec(src: File, dest: File): Unit ={
    if (src.isDirectory) {

      //if directory not exists, create it
      if (!dest.exists)
        dest.mkdir

      //list all the directory contents
      val children = src.list

      for (child <- children)
        //construct the src and dest file structure
        copydir_rec(new File(src,child), new File(dest,child))

    } else
      copy_file(src, dest)
  }

  def copyfile(sourcefile: String, targetfile: String, guierror: Boolean) : Unit =
    if(file_existsp(sourcefile) == false)
      if(guierror) DialogFct.warn("Sourcefile does not exist: " + sourcefile) else System.err.println("Sourcefile does not exist: " + sourcefile)
    else  if(file_existsp(targetfile) == true)
      if(guierror) DialogFct.warn("Targetfile exists already: " + targetfile) else System.err.println("Targetfile exists already: " + targetfile)
    else copy_file(new File(true_filename(sourcefile)),new File(true_filename(targetfile)))

  def copy_file(src: File, dest: File): Unit = {
    // Without copy options this throws FileAlreadyExistsException if dest exists. That is an
    // IOException, so copydir returns false for it.
    Files.copy(src.toPath, dest.toPath)
  }

  def copydir(source: File, target: File): Boolean = {
    if(!source.isDirectory)
      throw new Fileerror(List("Cannot copydir non-directory " + source.getAbsolutePath))
    try {
      copydir_rec(source,target)
      true
    } catch {
      // Only IOExceptions become false. Other exceptions propagate to the caller.
      case e: java.io.IOException => false
    }
  }

  def copydir(str1: String, str2: String) : Boolean =
    copydir(new File(true_filename(str1)), new File(true_filename(str2)))

  def make_link(str1: String, str2: String) : Boolean =
    throw new Usererror(List("make-link not implemented"))

  def symbolic_link_p(str: String) : Boolean =
    throw new Usererror(List("symbolic-link-p not implemented"))

  def show_help(url: String, newwin: Boolean) : String =
    throw new Usererror(List("show_help not implemented"))

  def load_obj(optcsig: Option[Currentsig], filename: String): Any = {
    try {
      Load(true_filename(filename), optcsig)
    } catch {
      case e@Fileerror(li,x) => throw new Fileerror("Error while loading  " + filename :: li, e)
      case e@Signatureerror(li, loc, x, _) => throw new Signatureerror("Error while loading  " + filename :: li, loc, x)
      case e: Throwable => throw new Fileerror(List("Internal error trying to load file " + true_filename(filename)), e)
    }
  }

  def save_obj(obj: Any, filenam: String, share: Boolean = true): Unit =
  { val filename = true_filename(filenam)
    // The object is first written to filename plus ".tmp" and only then moved over the target. An
    // interrupted save leaves the old file in place. A tmp file that already exists stops the save
    // instead of being overwritten.
    val tmpname = ((filename concat "") concat ".tmp")
    val tmpfile = new File(tmpname)
    if(tmpfile.exists)
      throw new Fileerror(List("(I'm trying to save the file " + filename +
        " by creating the temporary file " + tmpname +"." + "\n" +
        "However, a file with this name already exists, perhaps from a " +
        "previous, and failed, save attempt." + "\n" + "Please check the" +
        " status of the file, remove " + tmpname + " manually (not " +
        filename + "), and try again." + "\n"));
    try {
      Save(obj, tmpname, share)
      val file = new File(filename)
      // The old file is removed before renameTo, so the temporary file can take over its name.
      if (file.exists) file.delete()
      if (!tmpfile.renameTo(file))
        throw new Fileerror(List("Could not rename " + tmpname + " to " + filename))
    }
    catch {
      case e@Fileerror(li,x) => throw new Fileerror("Error while saving  " + filename :: li, x)
      case e: Throwable  => throw new Fileerror(List("Internal error while saving " + filename), e)
    }
  }

  //todo: implement it
  def read(): Any = throw new Usererror(List("read not implemented"))

  /* reads a stringlist of the form (list "aa" "ab" ) */
  def fread_stringlist(fname: String): List[String] =
  { val str0 = read_file_into_string(fname)
    parse_stringlist(fname, str0) }

  def parse_stringlist(fname: String, str0: String): List[String] =
  {
    if(str0 == "(list )") return List[String]()

    val len = str0.length
    // The length of at least 8 keeps the "(list " prefix and " )" suffix from overlapping. For
    // example, "(list \"aa\" )" yields the inner string "\"aa\"". "(list )" is already handled
    // above.
    if(len >= 8 && str0.substring(0, 6) == "(list " && str0.substring(len - 2, len) == " )")
    {
      val str = str0.substring(6,len - 2)
      val res = MoreStringFct.stringsstring_to_stringlist(str)
      // A list with content that parses to nothing is treated as malformed, not as empty.
      if(res == List[String]()) throw Fileerror(List("File " + fname + " does not contain a proper stringlist."))
      res
    }
    else throw Fileerror(List("File " + fname + " does not contain a proper stringlist."))
  }

  //todo: implement it
  def get_run_time(): Int = throw new Usererror(List("get-run-time not implemented"))

  def current_date(): List[Int] =
  {
    val c = new GregorianCalendar()
    // Calendar.MONTH is zero-based, so in March the middle element is 2.
    List(c.get(Calendar.DAY_OF_MONTH),c.get(Calendar.MONTH),c.get(Calendar.YEAR))
  }

  def current_date_string(): String =
    // The list is joined with dots, day first, e.g. "5.2.<year>" in March.
    Prettyprint.lformat("~{~A~^.~}", current_date())

  /**
   * This is the offset in seconds from 1900-01-01 00:00, in the JVM's default time zone, to the
   * Unix epoch. The 1900 instant is negative in epoch millis, so negating it gives a positive
   * value of roughly 2.2e9.
   */
  private val secbetween1900and1970 = - (new GregorianCalendar(1900,0,1,0,0).getTime().getTime() / 1000)

  def current_time(): Long =
  { val c = new GregorianCalendar()
    val d = c.getTime()
    val millis = d.getTime()
    // The result counts seconds since 1900, not since 1970. At the Unix epoch it equals the offset
    // above.
    millis / 1000 + secbetween1900and1970 }

  def print_time[T](str: String, e: => T): T = {
    val startTime = System.currentTimeMillis
    val res = e /* Do calculation */
    val endTime = System.currentTimeMillis
    val diff = endTime - startTime

    println("Total time for " + str + ":" + diff + " ms\n")
    res
  }

  def result_with_time[T](e: => T): (T, Long) = {
    val startTime = System.currentTimeMillis
    val res = e /* Do calculation */
    val endTime = System.currentTimeMillis
    val diff = endTime - startTime
    return (res, diff)
  }

  def pp_universal_time(univtime:Long) : String =
  {
    // univtime is milliseconds since 1970, unlike current_time. It is formatted in the JVM's
    // default time zone.
    val jdate = new Date(univtime)
    var df: DateFormat = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss")
    df.format(jdate)
  }

  def current_user(): String =
  {
    if(System.getProperty("os.name").startsWith("Windows"))
      // System.getenv returns null when the variable is unset.
      System.getenv("USERNAME")
    else System.getenv("USER")
  }

  def user_home(): String =
  {
    if(System.getProperty("os.name").startsWith("Windows"))
      System.getenv("HOMEPATH")
    else System.getenv("HOME")
  }

  def true_filename(name: String): String = {
    return resolveKIVPath(name).getAbsolutePath
  }

  implicit class FileOperations(file: File) {

    def deleteRecursively(top: Boolean = true): Unit = {
      if (file.isDirectory) {
        // Only the outermost call checks this name. A top directory called "integration" is not
        // descended into. Files.delete throws if it is not empty, and delete_dir then reports a
        // Fileerror.
        if (top && file.getName == "integration") {
          Files.delete(file.toPath)
          return
        }
        else
          // Children go first because Files.delete refuses a non-empty directory.
          for (f <- file.listFiles()) f.deleteRecursively(top = false)
      }
      Files.delete(file.toPath)
    }

    def deleteIfRecursive(pred : (File => Boolean)): Unit = {
      if (file.isDirectory) {
        for (f <- file.listFiles())
          f.deleteIfRecursive(pred)
      }else if(pred(file)){
        file.delete();
      }
    }

    def / (path : String) = new File(file, path)

    /**
     * The suffix is appended to the full name, so "a.txt" + ".bak" gives "a.txt.bak".
     */
    def +(suffix : String) = new File(file.getParent, file.getName + suffix)

    def removeExtension: File = {
      val filename = file.getName
      val basename = if (!filename.contains(".")) filename
      else filename.take(filename.lastIndexOf("."))
      new File(file.getParentFile, basename)
    }

    def replaceExtension(extension: String): File = {
      val basefile = file.removeExtension
      // The extension is appended verbatim and should include its dot: "a.txt" with ".bak" gives
      // "a.bak".
      basefile + extension
    }
  }

}
