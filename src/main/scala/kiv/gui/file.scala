/*
 * Wraps file-system work for the GUI so that most failures turn into a question to the user
 * instead of an abort. Most helpers try an operation once, catch the error and ask via
 * DialogFct.confirm or Basicfuns.print_confirm. A yes runs the operation again and a no throws
 * Basicfuns.fail. The retry call sits after the try block, never inside it, which keeps it in tail
 * position for @tailrec. The same pattern covers directory creation, file deletion, renaming and
 * writing, XML pages with an XSL header, the projects list file, and the proved-state info and
 * lock objects kept in the lemma subdirectory.
 */
package kiv.gui

import kiv.util._
import scala.annotation.tailrec
import kiv.printer.Prettyprint._
import kiv.fileio._
import kiv.project.Locks.ProvedStateLock
import kiv.latex.HtmlFct.xml_page_header
import java.io.File
import kiv.fileio.Directory.concdir

// depending on gui
object file {

  type ProvedStateInfo = List[String]
  type ProvedStateInfoForSpec = (String, ProvedStateInfo)

  /**
   * Path relative to a specification directory; the first ~A takes the lemma subdirectory prefix
   * and the second the file extension. The load, save and delete functions join it to dir.truename
   * with concdir.
   */
  val provedstateinfo_filename : String = lformat("~AProvedstateinfo.~A",
    GlobalFileDirNames.lemma_subdirectory,
    GlobalFileDirNames.intern_postfix)

  val provedstatelocks_filename : String = lformat("~AProvedstatelocks.~A", 
    GlobalFileDirNames.lemma_subdirectory,
    GlobalFileDirNames.intern_postfix)

  /**
   * Never returns normally; the message is wrapped as the single element of a Typeerror.
   */
  def fread_error(x : String) = {
    throw Typeerror(List(x))
  }

  /**
   * Produces an absolute directory name by changing into the directory, reading pwd and changing
   * back to the previous directory. An empty string yields the current directory unchanged. Any
   * failure, such as a directory that does not exist, is reported through print_error_anyfail and
   * rethrown.
   */
  def xxpand_dirname(str : String) : String = {
    if (str == "") kiv.fileio.file.pwd
    else try {
      val dir = kiv.fileio.file.expand_filename(str)
      val c_dir = kiv.fileio.file.pwd
      kiv.fileio.file.cd(dir)
      val res = kiv.fileio.file.pwd
      kiv.fileio.file.cd(c_dir)
      res
    }
    catch {case x : Throwable => throw Basicfuns.print_error_anyfail(lformat("xxpand-dirname: ~%~A", x))}
  }

  /**
   * Only the directory part is normalized through xxpand_dirname; the file name is appended as it
   * was split off.
   */
  def xxpand_filename(str : String) : String = {
    val str1 = kiv.fileio.file.expand_filename(str)
    val (dir, file1) = Directory.split_filename(str1)
    val xdir = xxpand_dirname(dir)
    Directory.concdir(xdir, file1)
  }

  /**
   * Rewrites a directory under the project root into "?/" form and strips trailing slashes.
   * Example: root "/w/proj/" and a_dir "/w/proj/spec/a/" give postfix "spec/a/", then "?/spec/a/",
   * then "?/spec/a". If the first block fails, orl yields the trimmed a_dir instead.
   */
  def adjust_projectdirectory(a_dir : String) : String =
    Basicfuns.orl({val project_dir = kiv.fileio.file.expand_filename("?/")

                   val rel_dir = MoreStringFct.string_postfix(a_dir, project_dir)

                   val x_dir = lformat("?/~A", rel_dir)

                   StringFct.string_right_trim("/", x_dir)},
                  StringFct.string_right_trim("/", a_dir))

  /**
   * Makes link_dir relative to current_dir by emitting one "../" per element of current_dir's
   * split path below the project root. The "?/" prefix of link_dir is then dropped. Example:
   * relative current dir "spec/a" splits into 2 parts, so "?/lib/x" becomes "../../lib/x". On
   * failure, link_dir is returned unchanged.
   */
  def adjust_linkdirectory(current_dir : String, link_dir : String) : String =
    Basicfuns.orl({val project_dir = kiv.fileio.file.expand_filename("?/")

                   val rel_curdir = MoreStringFct.string_postfix(current_dir, project_dir)

                   val rel_linkdir = MoreStringFct.string_postfix(link_dir, "?/")

                   val levels = (MoreStringFct.split_string(rel_curdir, "/")).length

                   val strs = Primitive.make_list(levels, "../")

                   lformat("~{~A~}~A", strs, rel_linkdir)},
      	      link_dir)

  /**
   * Does nothing when the directory exists or its name is "" or "/". Only Fileerror leads to the
   * retry prompt; other exceptions propagate.
   */
  @tailrec def create_dir_til_ok(dir : Directory) {
    val dir_name = dir.truename
    if (!kiv.fileio.file.file_existsp(dir_name) && (dir_name != "") && (dir_name != "/"))
    {
      val ok = try {
	kiv.fileio.file.mkdir(dir_name)
        true
      }
      catch {
        case x : Fileerror =>
          if (DialogFct.confirm
                (lformat("I can't create the directory~%~A~2%~A~2%Try again?", dir_name, x)))
             false
          else throw Basicfuns.fail}
      if (!ok) create_dir_til_ok(dir)
    }
  }

  def create_dirs_til_ok(dirs : List[Directory]) {
    dirs.foreach(create_dir_til_ok) }

  // Builds one Directory for each path prefix of dir, with a trailing slash added to each. After
  // the final reverse they are created in list order through create_dirs_til_ok, so existing
  // levels are skipped.
  def mkdirhier(dir: Directory) {
    val str = dir.truename
    val strs = MoreStringFct.split_string(str, "/")
    val strs1 = ListFct.maplist(StringFct.revconcat, strs.reverse)
    val dirs = (strs1.reverse).map(x => new Directory(lformat("~A/", x)))
    create_dirs_til_ok(dirs)
  }

  // An absent file counts as already deleted, so no prompt appears for it.
  @tailrec def delete_til_ok(file_name : String) {
    if (kiv.fileio.file.file_existsp(file_name)) {
      val ok = try {
          kiv.fileio.file.delete_file(file_name)
        true}
      catch {case x : 	Fileerror =>
              if (DialogFct.confirm
                    (lformat("I can't delete the file ~%~A~2%~A~2%Try again?", file_name, x)))
                 false
              else  throw Basicfuns.fail}
      if (!ok) delete_til_ok(file_name) 
    }
  }

  // Unlike delete_til_ok, there is no existence check, so a missing directory goes through
  // whatever delete_dir does with it.
  @tailrec def delete_dir_til_ok(dir : Directory) {
    val ok = try {
        kiv.fileio.file.delete_dir(dir.truename)
      true
      }
    catch {
      case x : Fileerror =>
        if (DialogFct.confirm
              (lformat("I can't delete the directory ~%~A~2%~A~2%Try again?", dir, x)))
          false else throw Basicfuns.fail}
    if (!ok) delete_dir_til_ok(dir) }

  @tailrec def rename_til_ok(old_file : String, new_file : String) {
   val ok =
      try {
        kiv.fileio.file.rename_file(old_file, new_file)
        true
      }
      catch {case x : Fileerror =>
              if (DialogFct.confirm
                    (lformat("I can't rename the file ~%~A~%to~%~A~2%~A~2%Try again?", old_file, new_file, x)))
               false
              else throw Basicfuns.fail}
    if (!ok) rename_til_ok(old_file, new_file) }

  // Searches upward from n for the first suffix where neither proof_file+n nor infos_file+n
  // exists, so both backups get the same number. Example: if "p1" exists, "p2"/"i2" are used. A
  // failure inside the renames, including the user declining, is absorbed by orl, which returns
  // unit.
  @tailrec def rename_proof_file_h(n : Int, proof_file : String, infos_file : String) {
    val file1 = lformat("~A~A", proof_file, n)
    val file2 = lformat("~A~A", infos_file, n)
    if (kiv.fileio.file.file_existsp(file1) || kiv.fileio.file.file_existsp(file2))
      rename_proof_file_h(n + 1, proof_file, infos_file)
    else Basicfuns.orl({ rename_til_ok(proof_file, file1)
                         rename_til_ok(infos_file, file2)},
                       ())
  }

  // Renames only when both files exist; if just one exists, neither is moved.
  def rename_proof_file(proof_file : String, infos_file : String) {
    if (kiv.fileio.file.file_existsp(proof_file) && kiv.fileio.file.file_existsp(infos_file))
      rename_proof_file_h(1, proof_file, infos_file) }

  // Replaces the file's contents. It prompts through print_confirm rather than the dialog used by
  // the directory helpers.
  @tailrec def overwrite_til_ok(str : String, file_name : String) {
    val ok =
      try {
        kiv.fileio.file.overwrite(str, file_name)
        true
      }
      catch { case x : Fileerror =>
              if (Basicfuns.print_confirm
                    (lformat("I wasn't able to create the file ~%~A~2%~A~2%Try again?", file_name, x)))
               false
              else throw Basicfuns.fail }
    if (!ok) overwrite_til_ok(str, file_name)
  }

  // Appends to the file. Only Fileerror is retried.
  @tailrec def write_til_ok(str : String, file_name : String) {
    val ok =
      try {
        kiv.fileio.file.write(str, file_name)
        true
      }
      catch { case x : Fileerror =>
              if (Basicfuns.print_confirm
                    (lformat("I wasn't able to append to file ~%~A~2%~A~2%Try again?", file_name, x))) 
                 false
              else throw Basicfuns.fail}
    if (!ok) write_til_ok(str, file_name)
  }

  // The header must be written first with overwrite, which truncates any old content. The body is
  // then appended, so reversing the two calls would lose the body. Parent directories are created
  // beforehand.
  def save_xml_fileand(xsl_file : String, body : String, file : File) {
    file.getParentFile.mkdirs
    val filename = file.getAbsolutePath
    overwrite_til_ok(xml_page_header(xsl_file), filename)
    write_til_ok(body, filename) }

  // The level picks how many "../" lead back to the xsl directory: 0 gives none, 1 gives three, 2
  // gives four, and any other value throws Usererror. Example: level 1 with "t.xml" yields the
  // stylesheet path "../../../xsl/t.xsl". The page itself is always written with a .xml extension.
  def save_xml_file(level : Int, body : String, xml_file : File) {
      val base_file = kiv.fileio.file.FileOperations(xml_file).replaceExtension(".xsl").getName
      val dir_level = level match {
	case 0 => 0
	case 1 => 3
	case 2 => 4
	case _ => throw Usererror(lformat("save-xml-file: illegal level ~A.", level))}
      val level_str = StringFct.concat(Primitive.make_list(dir_level, "../"))
      val xsl_file = level_str ++ "xsl/" ++ base_file

      save_xml_fileand(xsl_file, body, kiv.fileio.file.FileOperations(xml_file).replaceExtension(".xml"))
    }

  // Drops empty rows and rows whose first entry starts with ";". It warns about rows with fewer
  // than three entries and removes them. Duplicates are then removed, keeping the first
  // occurrence. Rows longer than three entries still pass here.
  def check_stringlists(strs : List[List[String]]) : List[List[String]] = {
    val strs1 = strs.filterNot(line => line.isEmpty || (MoreStringFct.string_begins_with(line.head, ";")))
    val bads = strs1.filter(x => x.length < 3)
    val goods = if (bads.isEmpty) strs1
    else {Basicfuns.print_info("Warning: The following entries in the project names are bogus:",
                               lformat("~{~S~2%~}", bads) )
          strs1.filterNot(x => x.length < 3) }
    goods.distinct
  }

  // Only rows of exactly three entries become Projects. A missing file asks whether to start with
  // an empty list, and a no throws fail. Errors are captured as Left so the retry call stays
  // outside the try.
  @tailrec def load_cosi_projects_file_til_ok(file : String) : List[Project] = {
    val result =
      try {
        val prs =
          if (kiv.fileio.file.file_existsp(file))
            check_stringlists(kiv.fileio.file.read_stringlists_from_file(file)).
            filter(y => y.length == 3).
            map(z => new Project(z(0), z(1), z(2)))
          else if (Basicfuns.print_confirm
             (lformat("Warning: A 'project' file named #~A# (without hash marks)~%~\n" +
                            "                                    which expands to #~A# (again without the hash marks)~%~\n" +
                            "                                    does not exist.~2%Perhaps you did not install any projects?~2%~\n" +
                            "                                    Start with an empty projects list?~%~\n" +
                            "                                    (Then you can create your own new project provided the path~%~\n" +
                            "                                    points to a valid directory. Otherwise abort.)",
                            file ,
                            kiv.fileio.file.expand_filename(file)))) Nil
          else throw Basicfuns.fail
        Right(prs)
      }
      catch {
        case x : Throwable => Left(x) }
    result match {
      case Right(ps) => ps
      case Left(x) =>
        // The Failure value is rethrown as is. Any other error is printed to stdout and then shown
        // again as a retry question.
        if (!(x == Failure)) {
          println(lformat("I can't load the project names from ~A:~2%~A~2%Try again?", file, x))
          if (Basicfuns.print_confirm
           (lformat("I can't load the project names from ~A:~2%~A~2%Try again?", file, x)))
             load_cosi_projects_file_til_ok(file)
          else throw Basicfuns.fail
        }
        else throw x }
  }

  // Appends when the file exists and creates it otherwise. Any Throwable, including a fail thrown
  // when the user declines inside write_til_ok or overwrite_til_ok, triggers a further prompt
  // here.
  @tailrec def add_to_cosi_projects_file_til_ok(str : String, file : String) {
    val retry =
      try {
        if (kiv.fileio.file.file_existsp(file)) write_til_ok(str, file)
          else overwrite_til_ok(str, file)
          false
        }
      catch {case x : Throwable => Basicfuns.print_confirm(
                       lformat("I can't add the new project to the 'projects' file ~A:~2%~A~2%Try again?", file, x))}
    if (retry) add_to_cosi_projects_file_til_ok(str, file) }


  // A missing file yields Nil. The loaded object is cast to List[String], and because of erasure
  // the element type is not checked at this point. Fileerror and Signatureerror offer a retry; any
  // other error is rethrown.
  @tailrec def load_provedstateinfo_til_ok(dir : Directory) : ProvedStateInfo = {
    val file1 = concdir(dir.truename, provedstateinfo_filename)
    val result =
      try {
        Right(if (kiv.fileio.file.file_existsp(file1)) kiv.fileio.file.load_obj(None, file1).asInstanceOf[List[String]]
         else Nil)
      }
      catch {
        case x : Throwable => Left(x) }
    result match {
      case Right(psi) => psi
      case Left(x) => x match {
        case x : Fileerror =>
          if (Basicfuns.print_confirm
               (lformat("There exists a provedstateinfo~%~A,~%" +
                               "but I cannot load it.~%Reason: ~A~%~\n" +
                               "                                   Try to load again?", file1, x))) load_provedstateinfo_til_ok(dir)
          else throw Basicfuns.fail
        case x : Signatureerror =>
          if (Basicfuns.print_confirm
               (lformat("There exists a provedstateinfo~%~A,~%" +
                               "but I cannot load it.~%Reason: ~A~%~\n" +
                               "                                   Try to load again?", file1, x))) load_provedstateinfo_til_ok(dir)
          else throw Basicfuns.fail
        case _ => throw x }}
  }

  // An empty list deletes the file instead of saving it. The loader returns Nil for a missing
  // file, so both states read back the same way.
  @tailrec def save_provedstateinfo_til_ok(psi : ProvedStateInfo, dir : Directory) {
    val file1 = concdir(dir.truename, provedstateinfo_filename)
    val ok =
      try {
        if (!psi.isEmpty) kiv.fileio.file.save_obj(psi, file1)
          else if (kiv.fileio.file.file_existsp(file1)) kiv.fileio.file.delete_file(file1)
          true
        }
      catch {
        case x : Fileerror =>
          if (Basicfuns.print_confirm
               (lformat("I cannot save the provedstateinfo to ~A.~%Try to save again?",
                               file1))) false
          else throw Basicfuns.fail }
    if (!ok) save_provedstateinfo_til_ok(psi, dir)
  }

  // A missing file is treated as success, so no prompt appears for it.
  @tailrec def delete_provedstateinfo_til_ok (dir : Directory) {
      val file1 = concdir(dir.truename, provedstateinfo_filename)
    val ok =
      try {
        if (kiv.fileio.file.file_existsp(file1)) kiv.fileio.file.delete_file(file1) 
          true
        }
      catch {
        case x : Fileerror =>
          if (Basicfuns.print_confirm
               (lformat("I cannot delete the provedstateinfo ~A.~%Try again?",
                               file1))) false
          else throw Basicfuns.fail }
    if (!ok) delete_provedstateinfo_til_ok(dir)
  }

  // Mirrors load_provedstateinfo_til_ok for the lock list, returning an empty list when the file
  // is absent. It retries only on Fileerror and Signatureerror.
  def load_provedstatelocks_til_ok(dir : Directory) : List[ProvedStateLock] = {
    val file1 = concdir(dir.truename, provedstatelocks_filename)
    val result =
      try { 
        Right( if (kiv.fileio.file.file_existsp(file1)) kiv.fileio.file.load_obj(None, file1).asInstanceOf[List[ProvedStateLock]]
         else List())
      }
      catch {
        case x : Throwable => Left(x) }
    result match {
      case Right(psl) => psl
      case Left(x) => x match {
        case x : Fileerror =>
          if (Basicfuns.print_confirm
               (lformat("There exists provedstatelocks in ~%~A,~%" +
                               "but I cannot load it.~%Reason: ~A~%~\n" +
                               "                                    Try again?", file1, x))) load_provedstatelocks_til_ok(dir)
          else throw Basicfuns.fail
        case x : Signatureerror =>
          if (Basicfuns.print_confirm
               (lformat("There exists provedstatelocks in ~%~A,~%" +
                               "but I cannot load it.~%Reason: ~A~%~\n" +
                               "                                    Try again?", file1, x))) load_provedstatelocks_til_ok(dir)
          else throw Basicfuns.fail
        case _ => throw x }}
  }

  // Like save_provedstateinfo_til_ok, an empty lock list removes the file rather than writing an
  // empty object.
  @tailrec def save_provedstatelocks_til_ok(psl : List[ProvedStateLock], dir : Directory) {
    val file1 = concdir(dir.truename, provedstatelocks_filename)
    val ok =
      try {
        if (!psl.isEmpty) kiv.fileio.file.save_obj(psl, file1)
          else if (kiv.fileio.file.file_existsp(file1)) kiv.fileio.file.delete_file(file1)
          true
      }
      catch {
        case x : Fileerror =>
          if (Basicfuns.print_confirm
               (lformat("I cannot save the provedstatelocks to~%~A.~%Try to save again?",
                               file1))) false
          else throw Basicfuns.fail }
    if (!ok) save_provedstatelocks_til_ok(psl, dir)
  }

}
