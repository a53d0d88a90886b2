package jkiv.util

/** Text for the one-line views of the windows. */
object StringUtilities {
  /** Each run of white space (line breaks too) becomes one blank; none at the ends. */
  def normalizeWhiteSpaces(s: String): String = if (s == null) "" else s.trim.replaceAll("\\s+", " ")
}
