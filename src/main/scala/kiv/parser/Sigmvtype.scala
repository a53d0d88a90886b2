package kiv.parser

//Hack: Sometimes we want to recognize only explicitly declared variables and not
//the downcases ones.
object Sigmvtype {
  /**
   * When true, sigtype counts a name as a variable only if its entry's flag is set.
   */
  var onlytopvars = false
}
