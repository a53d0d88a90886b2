package kiv.util

/**
 * The basic string functions. Positions in strings count from 1, as in the rest of the system.
 * MoreStringFct holds the others.
 */
object StringFct {

  /** The characters of str from position from to position to, both counted from 1 and included. */
  def substring(str: String, from: Int, to: Int): String =
    if (to < from) "" else str.substring(from - 1, to)

  def mksym(str: String): Symbol = Symbol(str)

  /** str without the digits at its end, e.g. "x12" gives "x". */
  def trim_final_digits(str: String): String = {
    var end = str.length
    while (end > 0 && str(end - 1).isDigit) end -= 1
    str.substring(0, end)
  }

  def concat(strs: List[String]): String = strs.mkString

  /** The strings of strs in reverse order, concatenated. */
  def revconcat(strs: List[String]): String = strs.reverse.mkString

  def concat_with_newline(strs: List[String]): String = strs.mkString("\n")

  def charmember(c: Char, str: String): Boolean = str.indexOf(c) >= 0

  def countchar(c: Char, str: String): Int = str.count(_ == c)

  /** The characters of str that occur in chars, in order. */
  def keep_chars(str: String, chars: String): String = str.filter(charmember(_, chars))

  /** str without the characters of chars at its end. */
  def string_right_trim(chars: String, str: String): String = {
    var end = str.length
    while (end > 0 && charmember(str(end - 1), chars)) end -= 1
    str.substring(0, end)
  }

  /** str without the characters of chars at its beginning. */
  def string_left_trim(chars: String, str: String): String = str.dropWhile(charmember(_, chars))

  def sigalphacharp(c: Char): Boolean = MoreStringFct.sigalphacharp(c)

  def digitcharp(c: Char): Boolean = MoreStringFct.digitcharp(c)

  /** The number no with at least two digits, e.g. 7 gives "07". */
  private def zeronum(no: Int): String = if (no >= 0 && no < 10) "0" + no else no.toString

  /** prefix followed by no with at least two digits, e.g. ("lem-", 3) gives "lem-03". */
  def concat_prefix_zeronum(prefix: String, no: Int): String = prefix + zeronum(no)

  /** prefix, a minus and no with at least two digits, e.g. ("lem", 3) gives "lem-03". */
  def concat_prefix_minus_zeronum(prefix: String, no: Int): String = prefix + "-" + zeronum(no)

  /** A lemma name without the number that concat_prefix_minus_zeronum adds, e.g. "lem-03" gives "lem". */
  def trim_lemmaname(name: String): String = {
    val trimmed = trim_final_digits(name)
    if (trimmed.length < name.length && trimmed.nonEmpty && trimmed.last == '-') trimmed.init else name
  }

  /** Orders names alphabetically regardless of case; names that differ only in case by their characters. */
  def sigstringLess(str1: String, str2: String): Boolean = {
    val cmp = str1.compareToIgnoreCase(str2)
    if (cmp != 0) cmp < 0 else str1 < str2
  }

  /**
   * Orders labels by their text before the final number, then by that number, so that "l2" comes
   * before "l10".
   */
  def labelless(label1: String, label2: String): Boolean = {
    val pre1 = trim_final_digits(label1)
    val pre2 = trim_final_digits(label2)
    if (pre1 != pre2) pre1 < pre2
    else {
      val num1 = BigInt("0" + label1.substring(pre1.length))
      val num2 = BigInt("0" + label2.substring(pre2.length))
      if (num1 != num2) num1 < num2 else label1 < label2
    }
  }

  /** The current call stack, one frame a line. */
  def printstacktrace(): String =
    new Throwable().getStackTrace.toList.drop(1).map("  at " + _.toString).mkString("\n")
}
