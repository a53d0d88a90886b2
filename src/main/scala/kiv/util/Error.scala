package kiv.util

import kiv.parser.{SourceLocation, Location}

/*
 General definition of an kiv error. Holds the cause (typically a java exception) of the error
 and a list of error strings.
*/
abstract class KIVError(cause: Throwable = null) extends java.lang.RuntimeException(cause) {
   val errorstringlist: List[String] = Nil

   /**
    * Casts to Product, so only case classes get their name from this. Any other subclass, such as
    * the singleton objects below, must override it or it throws ClassCastException.
    */
   def typeOfError = this.asInstanceOf[Product].productPrefix

   override def toString = {
      val stacktracestring = stackTraceToString(getStackTrace())
      val causeString = causeToString(cause)
      typeOfError + ": " + errorstringlist + "\nStacktrace:\n" + stacktracestring + causeString
   }

   /*
   Function for recursive cause extraction.
   */
   private def causeToString(cause: Throwable) : String = {
      // Ends the recursion. Otherwise each cause appends its own message and frames, then those of
      // its cause, until the chain reaches null.
      if (cause == null)
        return ""
      val stacktracestring = stackTraceToString(cause.getStackTrace())
      "\ncaused by:\n\n" + cause.toString + "\nStacktrace:\n" + stacktracestring + causeToString(cause.getCause())
   }

   private def stackTraceToString(stackTrace: Array[StackTraceElement]) : String = {
      val ignore_org_packages = true
      var stacktracestring = ""

      for (ste <- stackTrace) {
         // Frames whose class name starts with "org." are always left out, because the flag above
         // is fixed to true.
         if ( !ignore_org_packages || !(ste.getClassName().startsWith("org.")) ) {
            val ste_string = ste.getMethodName() + " (" + ste.getFileName() + ":" + ste.getLineNumber() + ")"
            stacktracestring = stacktracestring +  "  " + ste_string + "\n"
         }
      }
      return stacktracestring
   }
}

 // Error in the construction of the problem data type.
  // To be used for syntax and type errors.
  // TODO: Locations should be mandatory
  case class Typeerror(errors: List[(String, Option[Location])], errorLine: String = "", cause: Throwable = null) extends KIVError(cause) with SourceLocation {
     /**
      * Only the messages are kept here; the locations paired with them do not appear in the error
      * strings.
      */
     override val errorstringlist = for ((s, _) <- errors) yield s
     override def locations = errors.flatMap(_._2)

     override def toString = typeOfError + ": " + (errorLine :: errorstringlist).mkString("\n")
  }
  object Typeerror {
    def apply(error: String) = new Typeerror(List((error, None)))
    /**
     * The same location is attached to every message in the list.
     */
    def apply(errors: List[String], loc: Location) = new Typeerror(for (x <- errors) yield (x, Some(loc)))
    def apply(error: String, loc: Location) = new Typeerror(List((error, Some(loc))))
    def apply(error: String, loc: Option[Location]) = new Typeerror(List((error, loc)))
    def apply(errors: List[String], loc: Option[Location]) = new Typeerror(for (x <- errors) yield (x, loc))
    def apply(errors: List[String]) = new Typeerror(for (x <- errors) yield (x, None))
  }

  /*Error that can occur during parsing.
    The "errorLine" parameter, if not empty, is shown in front of the error strings.
  */
  case class Parsererror(override val errorstringlist: List[String], loc: Option[Location] = None, errorLine: String = "", cause: Throwable = null)
    extends KIVError(cause) with SourceLocation {

    override def locations = loc.toList

   override def toString = {
      // A non-empty errorLine takes precedence, and the location is then not printed.
      if (errorLine != "")
        typeOfError + ": " + (errorLine :: errorstringlist).mkString("\n")
      else if (loc.isEmpty)
        typeOfError + ": " + (errorLine :: errorstringlist).mkString("\n")
      else
        typeOfError + " + at line " + (loc.get.line + 1) + ", column " + (loc.get.column + 1) + ": " + errorstringlist.mkString("\n")
   }

   /**
    * Same result as the companion's apply(error, loc), for use with new.
    */
   def this(error: String, loc: Location) = this(List(error), Some(loc))
  }

  object Parsererror {
     def apply(error: String) = new Parsererror(List(error))
     def apply(error: String, e: scala.Exception) = new Parsererror(List(error), None, "", e)
     def apply(errors: List[String], loc: Location) = new Parsererror(errors, Some(loc))
     def apply(error: String, loc: Location) = new Parsererror(List(error), Some(loc))

     def apply(error: String, loc: Option[Location]) = new Parsererror(List(error), loc)
  }

  /*Error that can occur during signature check. The "errorLine" is used as in case of Parsererror
  */
  case class Signatureerror(override val errorstringlist: List[String], loc: Option[Location] = None, errorLine: String = "", cause: Throwable = null)
    extends KIVError(cause) with SourceLocation {

    override def locations = loc.toList

    override def toString = {
      if (errorLine != "")
        typeOfError + ": " + (errorLine :: errorstringlist).mkString("\n")
      else if (loc.isEmpty)
        typeOfError + ": " + errorstringlist.mkString("\n")
      else
        typeOfError + " + at line " + (loc.get.line + 1) + ", column " + (loc.get.column + 1) + ": " + errorstringlist.mkString("\n")
    }
  }

  // Error that can occur during input/output
  case class Ioerror(override val errorstringlist: List[String], cause: Throwable = null)
    extends KIVError(cause)

  // Error that can occur by program cancellation
  case class Cancelerror(override val errorstringlist: List[String], cause: Throwable = null)
    extends KIVError(cause)

  // Error that can occur by accessing a file
  case class Fileerror(override val errorstringlist: List[String], cause: Throwable = null)
    extends KIVError(cause)

  // Error that can occur by performing operations cancelled by the user
  case class Usererror(override val errorstringlist: List[String] = List(""), cause: Throwable = null) extends KIVError(cause) {}
  object Usererror {
    def apply(s: String) = new Usererror(List(s))
    def apply(s: String, e: scala.Exception) = new Usererror(List(s), e)
    def apply(s1: String, s2: String) = new Usererror(List(s1, s2))
  }

  // Error that can occur by Java errors
  case class Javaerror(override val errorstringlist: List[String], cause: Throwable = null)
    extends KIVError(cause)

  // Error that can occur by stopping a proof
  object Stoperror extends KIVError {
    override def typeOfError = "Stoperror"
    /**
     * With an empty trace, the inherited toString prints the header with no frames.
     */
    override def getStackTrace() = Array[StackTraceElement]()
  }

  /**
   * Being a case class, this inherits typeOfError from Product and needs no override.
   */
  case class Brancherror() extends KIVError

  object Exiterror extends KIVError {
    override def typeOfError = "Exiterror"
    override def getStackTrace() = Array[StackTraceElement]()
  }

  object Failure extends KIVError {
    /**
     * Prints only the name, without the error list, stack trace or cause chain.
     */
    override def toString = "Failure"
    override def typeOfError = "Failure"
    override def getStackTrace() = Array[StackTraceElement]()
  }

  object SimpOverflow extends KIVError {
    override def toString = "SimpOverflow"
    override def typeOfError = "SimpOverflow"
    override def getStackTrace() = Array[StackTraceElement]()
  }
