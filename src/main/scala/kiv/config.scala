package kiv

import java.io.File

/** This module contains all settings, both for hardcoded or in an
 *  environment variable */
object config {
  /** Settings to launch external programs */
  object environment {
    /** Environment variable for the KIV_HOME dir */
    val KIVHOME : String = "KIVHOME"

    /** Environment variable for the libz3java path */
    val KIV_LIBZ3JAVA_PATH : String = "KIV_LIBZ3JAVA_PATH"

    /** Environment variable for the libcvc4java path */
    val KIV_LIBCVC4JAVA_PATH : String = "KIV_LIBCVC4JAVA_PATH"

    /** Returns the given environment variable or None if it is not
     *  defined or empty */
    def apply(envvar : String) : Option[String] = {
      val value = System.getenv(envvar)
      // An empty value counts as unset, so callers fall back exactly as if the variable were not
      // defined.
      if (value != null && value != "") Some(value)
      else None
    }

    /** Returns the absolute name for the path (not the folder) of
     *  the given environment variable if it is defined and names an
     *  existing file */
    def getPath(envvar : String) : Option[File] = config.environment(envvar) match {
      case Some(s) => {
        val file = new File(s)
        // A variable naming a directory gives None here, so the callers below fall back to their
        // search instead of using the folder.
        if (file.exists && file.isFile) Some(file.getAbsoluteFile)
        else None
      }
      case None => None
    }

    /** looks through the $PATH variable to find the given binary
     *  Returns the path (not the folder) of the first existing
     *  match for the given binary. */
    def getPathFromPATH(binaryName : String) : Option[File] = {
      val path = System.getenv("PATH")
      val paths = path.split(File.pathSeparatorChar).toList.map(new File(_, binaryName))
      // Candidates keep the order of the PATH entries, so the earliest directory holding the name
      // wins. Only existence is checked.
      paths.find(_.exists)
    }

    /** looks in the JVM's library path to find the given library
     * Returns the path (not the folder) of the given library if it
     * exists. */
    def getPathFromLib(libraryName : String) : Option[File] = {
      val libraryPath = System.getProperty("java.library.path") match {
        // Used only when the JVM property is absent.
        case null => "/usr/lib"
        case s => s
      }
      val paths = libraryPath.split(File.pathSeparatorChar).toList.map(new File(_, libraryName))
      paths.find(_.exists)
    }

    /** Returns the full pathname for the given binary either from the
     *  $PATH or the provided environment variable. The second will
     *  override the first option. */
    def getBinaryPath(envvar : String, binaryName  : String) : Option[File] = {
      val path = getPath(envvar)
      // The variable takes precedence. PATH is searched only when the variable is unset, empty, or
      // does not name an existing file.
      if (path == None) getPathFromPATH(binaryName)
      else path
    }

    /** Returns the full pathname for the given library either from the
     *  libraries of the JVM or the provided environment variable. The
     *  second will override the first option. */
    def getLibraryPath(envvar : String, libraryName : String) : Option[File] = {
      val path = getPath(envvar)
      // Same precedence as getBinaryPath. The JVM library path is used only when the variable
      // yields no existing file.
      if (path == None) environment.getPathFromLib(libraryName)
      else path
    }
  }

  /** Returns the full pathname to libZ3Java. Either from an Environment
    * variable or the default library path */
  val LibZ3JavaPath = config.environment.getLibraryPath(config.environment.KIV_LIBZ3JAVA_PATH,
    System.mapLibraryName("z3java"))

  /** Returns the full pathname to libCVC4Java. Either from an Environment
    * variable or the default library path */
  val LibCVC4JavaPath = config.environment.getLibraryPath(config.environment.KIV_LIBCVC4JAVA_PATH,
    System.mapLibraryName("cvc4jni"))

  /** settings for the SMT solver backend */
  object smt {
    /** Whether to expand function equalities */
    val expandFunctionEquality : Boolean = true

    /** Whether to translate non-freely generated datatypes to freely
      * generated ones */
    val nonfreeToFreeDatatypes : Boolean = true

    /** Generate axioms that cut infinite models where datatypes
      * constructors are involved. */
    val generateConstructorCutAxioms : Boolean = false

    /** Whether functions that only define return values for inputs
      * matching some condition should be converted to total function on
      * uninterpreted arrays */
    val monadicFunctionToUnconstrainedArray : Boolean = true

    /** Whether boolean connectives (and, or, ..) should be turned to
      * equalities (=, distinct) in predicates. */
    val equalityPredicateConversion = false

    /** Whether to assume inductively proven lemmas to be true. */
    val inductivelyProvenCheck = false

    /** Whether a new datatype -> nat converter is used. */
    var useNewNatConverter : Boolean = false

    /** Whether integer variables are used */
    var useIntVars : Boolean = false

    /** Whether to run some tests locally */
    val arrayConverterTest = false

  }
  /** Configuration for the Kodkod backend. Does not read an environment
    * variable. */
  object kodkod {

    /** Timeout of kodkod to solve one problem (in ms)
      */
    def SOLVER_TIMEOUT_MS = 10000

    /** The minimal number of test cases that we want to check. */
    def MIN_SCOPE = 2

    /** The maximum number for the bound of all sets. Do not set too
      * high. */
    def MAX_SCOPE = 5

    /** The maximum number for the bound of integers. Do not set too
      * high. */
    def MAX_NUMINT = 64

    /** The maximum number of times that we try to solve the current
      * testing task. */
    def LOOP_COUNT = 3

    /** enable debugging information to be printed out in the context
      * of this session */
    var debug = true

    /** be able to decide formula of the form closure(x) -> boolean with
      * non-free x. */
    var nonfreeClosure = true
  }
}
