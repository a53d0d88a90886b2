package kiv.util

class KivChar(val number: Char, val latexname: String, val unicode: Char, val unicodeName: String, val typ: Int, val names : List[String]) {
  def this(newNumber: Char, newDescription: String, newUniCode: Char, newUniCodeName: String) = {
    this(newNumber, newDescription, newUniCode, newUniCodeName, 0, Nil)
  }

  /**
   * The trailing names are collected into the names list.
   */
  def this(newNumber: Char, newDescription: String, newUniCode: Char, newUniCodeName: String, typ: Int, newNames: String*) = {
    this(newNumber, newDescription, newUniCode, newUniCodeName, typ, newNames.toList)
  }
  
  override def toString(): String = {
    // names is Nil when built by the four-argument constructor, so fall back to unicodeName.
    unicode.toString + " - " + names.headOption.getOrElse(unicodeName)
  }
}
