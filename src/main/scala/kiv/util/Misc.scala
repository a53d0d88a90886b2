/*
 * Utility functions for goal selection in proof trees, lemma and heuristic lookup, and mapping
 * library units to project directories. Goal selection works on a 1-based goal number over a
 * Goalinfo list and returns 0 when no goal qualifies. Library entries are lists whose head is the
 * unit name, whose second element is "spec" or "module" and whose third element is the project
 * name. The project name is turned into a directory through project_directory.
 */
package kiv.util

import kiv.proof._
import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint._
import kiv.fileio.Directory
import kiv.fileio.{Project}
import kiv.fileio.file
import kiv.project.Unitname
import kiv.util.Primitive._
import kiv.fileio.GlobalFileDirNames

object Misc {

  /**
   * A goal counts as good only if it is a main goal and is not flagged donotconsiderp.
   */
  def is_good_goal(goal: Goalinfo): Boolean = !goal.donotconsiderp && goal.goaltype == Maingoaltype

  /* Search cyclically from start for a good goal satisfying testfun;
     returns 0 when stop_at is reached. */
  @annotation.tailrec
  def select_goal_h(stop_at: Int, maxlen: Int, start: Int, testfun: Goalinfo => Boolean, ginfo: List[Goalinfo]): Int = {
    // Reaching stop_at again means the whole cycle was searched, so the goal at stop_at itself is
    // never retested here.
    if (stop_at == start) 0
    else if (start > maxlen) select_goal_h(stop_at, maxlen, 1, testfun, ginfo)
    else {
      // ginfo is 0-based, so goal number start is at index start - 1.
      val goal = ginfo(start - 1)
      if (is_good_goal(goal) && testfun(goal)) start
      else select_goal_h(stop_at, maxlen, start + 1, testfun, ginfo)
    }
  }

  /* Goal number (1-based) to work on: goal no if it is good, otherwise the
     next good goal after it; 0 if there is none. */
  def select_goal_if(no: Int, testfun: Goalinfo => Boolean, ginfos: List[Goalinfo]): Int = {
    val maxlen = ginfos.length
    if (maxlen == 0) 0
    else if (no == 0 || no > maxlen) {
      val goal = ginfos.head
      if (is_good_goal(goal) && testfun(goal)) 1
      else select_goal_h(1, maxlen, 2, testfun, ginfos)
    }
    else {
      val goal = ginfos(no - 1)
      if (is_good_goal(goal) && testfun(goal)) no
      else select_goal_h(no, maxlen, no + 1, testfun, ginfos)
    }
  }

  /**
   * Same selection with no extra test, so only is_good_goal decides.
   */
  def select_goal(no: Int, ginfos: List[Goalinfo]): Int = select_goal_if(no, _ => true, ginfos)

  /**
   * Sequent nodes never count. Text comments always count. Otherwise the step counts only if its
   * cosi comment history names the system heuristic.
   */
  def is_normalize_step(tree: Tree): Boolean =
    if (tree.seqp) false
    else if (!tree.comment.textp) tree.comment.cosicommentp && GoalinfoFct.system_heu == tree.comment.comhist.histheuname
    else true

  @annotation.tailrec
  def get_tree_lemma_names_h(infos: List[Goalinfo], result: List[String]): List[String] = {
    if (infos.isEmpty) result else {
      val g = infos.head
      // Proof-lemma goal types are skipped, and names already collected are not added again.
      // Because names are prepended, the result lists each name once in reverse order of first
      // use.
      if (g.goaltype == Lemmagoaltype && !g.goaltypeinfo.prooflemmagoaltypeinfop && !(result contains g.goaltypeinfo.thelemmagtinfo))
        get_tree_lemma_names_h(infos.tail, g.goaltypeinfo.thelemmagtinfo::result)
      else get_tree_lemma_names_h(infos.tail, result)
    }
  }
  
  /*1get-tree-lemma-names. Gather names of lemmas used
   somewhere in the tree.*/

  def get_tree_lemma_names(infos: List[Goalinfo]): List[String] = get_tree_lemma_names_h(infos, Nil)

  /*1find-heuristics. Find an assoc-list of strings and get the associate objects.*/

  def find_heuristics[B, C] (names: List[String], heu_list: List[(String, B, C)]): List[(String, B, C)] =
    // The result follows the order of names. A name with no entry is dropped, and only the first
    // entry with a given name is used.
    filterMap(names, (x : String) => heu_list.find((y: (String, B, C)) => y._1 == x))

  /*1project-directory. Find project directory of a given project.*/

  def project_directory(pro_name: String, pros: List[Project], errorp: Boolean): String =
    pros.find(_.name == pro_name) match {
      case Some(dir) => file.expand_filename(dir.path)
      // With errorp the failure goes through print_error_anyfail. Otherwise a warning is printed
      // and the empty string is returned, which relativecurrentdir treats as "use the working
      // directory".
      case None => if (errorp) Basicfuns.print_error_anyfail(xformat("project-directory: Can't find project ~A in ~%" +
                                                                     "~A~%called from ~A", pro_name, pros, StringFct.printstacktrace))
                   else {
                     println(xformat("project-directory: Can't find project ~A.~%~\n" +
                                     "                             Continuing with an empty project directory.",
                                     pro_name))
                     ""
                   }
    }

  /*1get-specs-in-libs. Given libnames get all spec libs.*/

  def get_specs_in_libs(libs: List[List[String]]) : List[String] =
    // Only entries with exactly three elements are accepted, and the unit name is returned.
    filterMap(libs, (x: List[String]) => if (3 == x.length && "spec" == x(1)) Some(x.head) else None)

  /*1get-mods-in-libs. Given libnames get all module libs.*/

  def get_mods_in_libs(libs: List[List[String]]) : List[String] =
    filterMap(libs, (x: List[String]) => if (3 == x.length && "module" == x(1)) Some(x.head) else None)

  def is_lib_in_libs(unit_name : Unitname, libs : List[List[String]]) : Boolean = {
    val ty = if (unit_name.modulenamep) "module" else "spec"
    val str = unit_name.name
    // Both the name and the kind (module or spec) must match.
    libs.exists((e: List[String]) => e.length > 1 && e.head == str && e(1) == ty)
  }

  def get_lib_in_libs_project(unit_name : Unitname, libs : List[List[String]]) : String = {
    val ty = if (unit_name.modulenamep) "module" else "spec"
    val str = unit_name.name
    // The third element of the first matching entry is the library's project name.
    find((e: List[String]) => e.length > 1 && e.head == str && e(1) == ty, libs)(2)
  }

  def get_lib_in_libs_dir(unit_name : Unitname, libs : List[List[String]], devinfo : Devinfo) : Directory = {
    val ty = if (unit_name.modulenamep) "module" else "spec"
    var str = unit_name.name
    val pro = find((e: List[String]) => e.length > 1 && e.head == str && e(1) == ty, libs)(2)

    val lib_dir = project_directory(pro, devinfo.devinfoprojects, true)
    // Builds lib_dir/<module or specs directory>/<unit name>/ with a trailing slash. The project
    // lookup fails loudly because errorp is true.
    str = lformat("~A/", Directory.concdir(lib_dir, Directory.concdir(if(unit_name.modulenamep) GlobalFileDirNames.default_module_directory else GlobalFileDirNames.default_specs_directory, unit_name.name)))
    new Directory(str)
  }
}
