package kiv.gui

import kiv.expr.{Expr, Op}
import kiv.kivstate.{Options, Systeminfo}
import kiv.lemmabase.{Instlemmabase, Lemmabase, Lemmagoal, Lemmainfo0, Speclemmabase}
import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.lformat
import kiv.project.Locks.ProvedStateLock
import kiv.project.Unitname
import kiv.proof.{Goalinfo, Seq}
import kiv.rule.{Fmapos, Leftloc, Rightloc}
import kiv.util.Basicfuns.print_error_anyfail

/** The texts and dialogs about theorems, theorem bases and units. */
object IOFunctions {

  /* ------------------------------ texts ------------------------------ */

  /** The strings, n a line (all in one line if n is not positive), separated by commas. */
  def format_stringlist(n: Int, strs: List[String]): String =
    (if (n <= 0) List(strs) else strs.grouped(n).toList).map(_.mkString(", ")).mkString(",\n")

  def format_names(n: Int, names: List[String]): String = format_stringlist(n, names)

  /** The text, then the names, five a line. */
  def format_names_plus(text: String, names: List[String]): String = text + format_stringlist(5, names)

  /** The expressions as the buttons of a dialog show them. */
  def format_buttons(exprs: List[Expr]): List[String] = exprs.map(e => Prettyprint.xpp(e))

  /** An operation with its type. */
  def format_op(op: Op): String = lformat("~A : ~A", op, op.typ)

  /** The first lines of the sequent; the lines after the first are indented by indent blanks. */
  def format_seq_trunc(indent: Int, seq: Seq): String =
    Prettyprint.xpp_truncated(seq, 0, 3, false).split("\n").mkString("\n" + " " * indent)

  private def format_goal(goal: Lemmagoal): String =
    Prettyprint.xpp_truncated(if (goal.seqgoalp) goal.goalseq else goal, 0, 3, false)

  /**
   * The entries of theorems (name, goal, comment) in a list: in a specification with the goal,
   * in a module (whose goals are long programs) with the comment.
   */
  def format_lemmatriples(tris: List[(String, Lemmagoal, String)], specp: Boolean): List[String] =
    tris.map { case (name, goal, comment) =>
      if (specp) name + ":\n" + format_goal(goal)
      else if (comment == null || comment == "") name
      else name + "   " + comment
    }

  def pp_short_unitname(unitname: Unitname): String = unitname.name

  /** a group of units that entered the proved state together */
  def pp_unitnames(unitnames: List[Unitname]): String = unitnames.map(_.pp_unitname).mkString(" ")

  private def status_text(linfo: Lemmainfo0): String =
    if (linfo.is_axiom) "axiom"
    else if (!linfo.strongvalidp) "invalid"
    else if (linfo.provedp) "proved"
    else if (linfo.proofexistsp) "partially proved"
    else "unproved"

  /** What is known of the theorem name of base. */
  def print_one_linfo_string(name: String, locks: List[ProvedStateLock], specp: Boolean, base: Lemmabase): String = {
    val linfo = base.thelemmas.find(_.lemmaname == name).getOrElse(print_error_anyfail("There is no theorem " + name + "."))
    val goal = if (specp || linfo.lemmagoal.seqgoalp) Prettyprint.xpp(if (linfo.lemmagoal.seqgoalp) linfo.lemmagoal.goalseq else linfo.lemmagoal)
               else format_goal(linfo.lemmagoal)
    val users = base.users_of(name).map(_.lemmaname)
    val lockedby = locks.filter(_._1 == name).flatMap(_._2)
    List(Some("Theorem " + name + " (" + status_text(linfo) + ")"),
         Some(goal),
         if (linfo.lemmacomment == null || linfo.lemmacomment == "") None else Some("Comment: " + linfo.lemmacomment),
         if (linfo.simpfeatures.isEmpty) None else Some("Used for: " + linfo.simpfeatures.mkString(", ")),
         Some(lformat("Proof: ~A steps, ~A interactions", linfo.proofsteps, linfo.useractions)),
         if (linfo.usedlemmas.isEmpty) None else Some(format_names_plus("Uses: ", linfo.usedlemmas)),
         if (users.isEmpty) None else Some(format_names_plus("Used by: ", users)),
         if (lockedby.isEmpty) None else Some("Used in proofs of units in proved state: " + lockedby.map(pp_unitnames).mkString(", "))
    ).flatten.mkString("\n")
  }

  def display_some_linfos(names: List[String], locks: List[ProvedStateLock], specp: Boolean, options: Options,
                          base: Lemmabase): Unit =
    DialogFct.display("Theorems", names.map(print_one_linfo_string(_, locks, specp, base)).mkString("\n\n"))

  /** The theorems of the base of the unit, with their state. */
  def print_lemmabase(unitname: Unitname, base: Lemmabase, provedp: Boolean): Unit = {
    val linfos = base.thelemmas.sortBy(_.lemmaname)
    val head = "Theorem base of " + unitname.pp_unitname + (if (provedp) " (in proved state)" else "")
    val lines = linfos.map(linfo => lformat("~A (~A)", linfo.lemmaname, status_text(linfo)))
    DialogFct.display("Theorem base", (head :: "" :: lines).mkString("\n"))
  }

  /** The lines of a long text under a header, shown with the label as title. */
  def print_long_info(label: String, header: String, strs: List[String]): Unit =
    DialogFct.display(label, header + strs.mkString("\n"))

  /** Writes the sequent theorems of the base to the file, in the form of a sequents file. */
  def print_lemmas_readable(file: String, locks: List[ProvedStateLock], specp: Boolean, base: Lemmabase): Unit = {
    // the ; of a theorem comes before its comment, which runs to the end of the line
    val theorems = base.theseqlemmas.sortBy(_.lemmaname).map(_.linfo_To_theorem).map(th =>
      Prettyprint.xpp(th.copy(theoremcomment = "")) + ";" +
        (if (th.theoremcomment == null || th.theoremcomment.isEmpty) "" else " ;; " + th.theoremcomment))
    if (!kiv.fileio.file.overwrite("lemmas\n\n" + theorems.mkString("\n\n") + "\n", file))
      print_error_anyfail("Could not write " + file + ".")
  }

  /* ------------------------------ dialogs ------------------------------ */

  /** One of the theorems (name, goal, comment): its number (counted from 1) and name. */
  def read_lemmaname(label: String, tris: List[(String, Lemmagoal, String)], specp: Boolean): (Int, String) = {
    val (no, _) = OutputFunctions.print_buttonlist("Theorem", label, format_lemmatriples(tris, specp))
    (no, tris(no - 1)._1)
  }

  private def read_lemmanames(label: String, prefs: List[(String, List[String], Boolean)], allselectedp: Boolean,
                              tris: List[(String, Lemmagoal, String)], specp: Boolean, again: Boolean): List[String] = {
    val items = prefs.map(_._1) ::: format_lemmatriples(tris, specp)
    val chosen = OutputFunctions.read_multichoice("Theorems", label, items,
                                                  if (allselectedp) (prefs.length until items.length).toList else Nil)
    val names = chosen.flatMap { no =>
      if (no < prefs.length) {
        val (text, prefnames, somep) = prefs(no)
        if (again && somep && prefnames.nonEmpty) DialogFct.select_set(text, label, prefnames.map(n => (n, n)))
        else prefnames
      } else List(tris(no - prefs.length)._1)
    }
    names.distinct
  }

  /**
   * Some theorems: chosen one by one among tris, or all the names of an entry of prefs (its
   * text, the names, and whether only some of them are meant).
   */
  def read_lemmanames_pre(label: String, prefs: List[(String, List[String], Boolean)], allselectedp: Boolean,
                          tris: List[(String, Lemmagoal, String)], specp: Boolean): List[String] =
    read_lemmanames(label, prefs, allselectedp, tris, specp, false)

  /** As read_lemmanames_pre; for an entry of prefs that means only some names, these are asked again. */
  def read_lemmanames_pre_again(label: String, prefs: List[(String, List[String], Boolean)], allselectedp: Boolean,
                                tris: List[(String, Lemmagoal, String)], specp: Boolean): List[String] =
    read_lemmanames(label, prefs, allselectedp, tris, specp, true)

  /** Some formulas of the sequent: their positions. */
  def select_fmas(label: String, seq: Seq, goalinfo: Goalinfo): List[Fmapos] = {
    val posses = seq.ant.indices.map(i => Fmapos(Leftloc, i + 1)).toList ::: seq.suc.indices.map(i => Fmapos(Rightloc, i + 1)).toList
    val items = posses.map(pos => lformat("~A ~A: ~A", if (pos.theloc.leftlocp) "left" else "right", pos.thepos,
                                          Prettyprint.xpp(seq.get_fma_from_fmapos(pos))))
    OutputFunctions.print_multichoice_list(label, items)._1.map(no => posses(no - 1))
  }

  /** One of the specifications of the bases, each with its number of theorems (by lemmas) if countp. */
  def select_speclemmabase_name(bases: List[Speclemmabase], title: String, lemmas: Instlemmabase => List[Lemmainfo0],
                                countp: Boolean): (Int, String) = {
    val items = bases.map(b => if (countp) lformat("~A (~A theorems)", b.speclbname, b.speclbbases.map(lemmas(_).length).sum)
                               else b.speclbname)
    val (no, _) = OutputFunctions.print_buttonlist(title, "Select the specification.", items)
    (no, bases(no - 1).speclbname)
  }

  /** The base of the lemma to apply: the unit's own (with empty names) or an instance of a used specification. */
  def select_apply_lemma_lemmabase(base: Lemmabase, specbases: List[Speclemmabase]): (String, String, Lemmabase) = {
    val choices = ("", "", base) :: specbases.flatMap(sb => sb.speclbbases.map(ib => (sb.speclbname, ib.instlbname, ib.instlbbase)))
    if (choices.length == 1) choices.head
    else OutputFunctions.print_buttonlist_2("Lemma", "Apply a theorem of which specification?",
                                            choices.map(c => (if (c._1 == "") "this unit" else if (c._2 == "") c._1 else c._1 + " (" + c._2 + ")", c)))
  }

  /** The lemma to apply. */
  def select_apply_lemma_lemma(linfos: List[Lemmainfo0]): Lemmainfo0 = {
    if (linfos.isEmpty) print_error_anyfail("There is no theorem to apply.")
    val sorted = linfos.sortBy(_.lemmaname)
    sorted(read_lemmaname("Apply which theorem?", sorted.map(l => (l.lemmaname, l.lemmagoal, l.lemmacomment)), true)._1 - 1)
  }

  /**
   * The lemma to apply for an induction, among the theorems of the base and of the used
   * specifications that can be used for induction, with the names of its specification and instance.
   */
  def select_apply_induction_lemma_lemma(base: Lemmabase, specbases: List[Speclemmabase],
                                         sysinfo: Systeminfo): (Lemmainfo0, String, String) = {
    val indlemp = (l: Lemmainfo0) => l.lemmagoal.seqgoalp && l.lemmagoal.goalseq.indlem_content.nonEmpty
    val choices = base.theseqlemmas.filter(indlemp).sortBy(_.lemmaname).map(l => (l, "", "")) :::
      specbases.flatMap(sb => sb.speclbbases.flatMap(ib =>
        ib.instlbbase.theseqlemmas.filter(indlemp).sortBy(_.lemmaname).map(l => (l, sb.speclbname, ib.instlbname))))
    if (choices.isEmpty) print_error_anyfail("There is no theorem for an induction.")
    val tris = choices.map { case (l, spec, inst) =>
      (if (spec == "") l.lemmaname else if (inst == "") spec + ": " + l.lemmaname else spec + " (" + inst + "): " + l.lemmaname,
       l.lemmagoal, l.lemmacomment) }
    choices(read_lemmaname("Apply which theorem for induction?", tris, sysinfo.is_specpt)._1 - 1)
  }
}
