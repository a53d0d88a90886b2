package kiv.util

import kiv.printer.Prettyprint.lformat
import Basicfuns._
import StringFct._

object LegalNames {
  /**LegalTheoremNameChars contains the characters allowed in theorem names.*/
  val legal_theoremnamechars = "-_+=0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

  // removes all characters that are not in legal_theoremnamechars
  def remove_special_characters(str: String) = keep_chars(str, legal_theoremnamechars)

  // a name is legal if all its characters are in legal_theoremnamechars
  def legal_name(str: String) = str.forall(c => legal_theoremnamechars contains c)

  //@check-name returns a string if the argumentstring (#~A#) isn't a legal name
   // otherwise it fails.
  def check_name(str : String, all_names : List[String]) : String =
    // The empty case is checked before the duplicate and character checks.
    if(str == "")
      lformat ("You can't use an empty string as a name.")
    else {
      // The match is exact and case-sensitive here; check_specname adds the case-insensitive
      // check.
      if(all_names contains str)
        lformat ("The name ~A already exists.", str)
      else if(!legal_name(str))
        lformat ("The name #~A# (between # and #) contains illegal characters - ~%" +
          "~legal characters are:~2%~~A~2%", str, legal_theoremnamechars)
      else fail
    }

  //@check-specname returns a string if the argumentstring (#~A#) isn't a legal specname
   // otherwise it fails. A specname must additionally differ from all names when
   // cases are ignored and must not be a special token.

  def check_specname(str : String, all_names : List[String]) : String =
    // The block runs only when check_name fails, that is, when str passed the basic checks.
    orl(check_name(str, all_names), {
      // Both checks below use the lowercased name, so "Enrich" is rejected like "enrich".
      val dstr = str.toLowerCase()
      if(all_names.exists(_.toLowerCase() == dstr))
        lformat ("The name ~A already exists if cases are ignored.~%~\n" +
               "                             This is not possible for specification names.", str)
      else if (List("enrich", "actualize", "rename", "instantiate", "specification", "parameter") contains dstr)
        lformat ("The name `~A' is a special token and cannot be used~%~\n" +
               "                             as a specification name.", dstr)
      else fail })
}
