package kiv.fileio

/** This variable contains names of files and directories used by KIV.
* Note that directories always end with "/"; otherwise, they are files.
*
* Note that there is some hard-wiring of filenames -- it is assumed that
* theorems beseht like "filename-proof" while the user interface toolbox handles
* theorems of the form "proof-suffix"...
*/
object GlobalFileDirNames {
  val empty_name = ""
  val cosi_projects_file_name = "?/projects"
  val projects_file_name_file = "projectsfilename"
  val devgraph_file_name = "devgraph"
  val devgraph_status_file_name = "devgraph.hidden"
  val DevGraphHiddenNodesFileName = "devGraphHiddenNodes"
  val library_info_file_name = "libraries"

	/* The following variables set global filenames:
	 * Note the hard coded assumptions about proof filename and theorem names in kiv/fileio.
*/

  val module_file_name = "module.utf8"
	val patterns_file_name = "patterns.utf8"
  val config_file_name = "config"
  val parser_abbrevs_file_name = "abbreviations"

  val sequents_file_name = "sequents.utf8"
  val fmas_file_name = "formulas.utf8"
  val decls_file_name = "declarations"

  val intern_postfix = "ppl"
  val specification_file_name = "specification.utf8"   /* The specification is special. always intern. */


	/**
	 * Directory values keep the trailing "/" the header requires, which is how they differ from
	 * the plain file names here.
	 */
	val lemma_subdirectory = "proofs/"
	/**
	 * This has the same value as doc_directory, so changing only one makes the two point at
	 * different places.
	 */
	val proofs_subdirectory = "doc/"
	val export_subdirectory = "export/"
	val intern_subdirectory = ""

  val global_lemma_filename = "Base"
  val hidden_simp_rules_filename = "HiddenSimpRules"
	val proof_string = "-proof"
	/**
	 * This begins with proof_string, so a check that only looks for "-proof" also matches info
	 * files. Test this longer suffix first.
	 */
	val proof_info_string = "-proof-info"

	val directory_lock = "lock"

 /* additional dirs and files for LarchInterface */
  val default_specs_directory = "specs/"
  val config_lemmas_filename = "config-lemmas.txt"


//additional dirs and files for UMLInterface
  val default_module_directory = "mods/"
  val doc_directory = "doc/"
  val classdiagramdirectory = "classdiagram/"

}
