/*
 * Provides string helpers for joining, splitting and checking directory and file paths, and a
 * Directory wrapper around a path string whose lemmadir_dir joins it with the lemma subdirectory
 * name.
 */
package kiv.fileio

import kiv.util._
import kiv.printer.Prettyprint.lformat
import GlobalFileDirNames._

object Directory {
  def remove_special_dir_characters(str: String) : String =
  StringFct.keep_chars(str, ":-~?./\\_+=<>0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ")

// remove_special_dir_characters: String -> String

  def legal_dirname(str: String) : Boolean =
  {val s = remove_special_dir_characters(str)
  // A name is legal exactly when removing every character outside the allowed set leaves it
  // unchanged.
  str == s}

// legal_dirname : String -> bool

  def concdir(str1: String, str2: String): String =
    // A slash is inserted only when needed, e.g. ("a", "b") and ("a/", "b") both give "a/b"; an
    // empty first part returns the second as it is.
    if (str1 == "") str2 else
      if (MoreStringFct.string_ends_with(str1, "/")) StringFct.concat(List(str1, str2)) else
        StringFct.concat(List(str1, "/", str2))

// concdir : String X String -> String

  def dirfilename(dir: Directory) : String  =
    StringFct.string_right_trim("/", dir.truename)

  def split_filename(file_name: String) : (String,String) =
    {val res = MoreStringFct.split_string(file_name, "/")
      val base = StringFct.string_left_trim("/", res.last)
      if (1==res.length) ("", base) else
        (StringFct.concat(res.take(res.length-1)), base)}

  def file_name_directory(dir_file: String) : String =
    {val res = split_filename(dir_file)
      val dir = res._1
      // A non-empty directory part gets a trailing slash appended; an empty one is returned as it
      // is.
      if ("" == dir) dir else lformat("~A/", dir)}

  def file_name_nondirectory(dir_file: String) : String =
    {val res = split_filename(dir_file)
      res._2}

  def file_name_ending(file_name: String): String =
  //Returns the ending without the dot.
    MoreStringFct.split_string_at(file_name, ".").last

  val null_directory = Directory("")
}

case class Directory(truename:String) extends KivType {
  def lemmadir_dir : Directory = Directory(Directory.concdir(truename, lemma_subdirectory))
}
