package kiv.latex

import kiv.gui.{DialogFct, file}
import kiv.kivstate.Devinfo
import kiv.lemmabase.Lemmainfo0
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Goalinfo, Maingoaltype, Tree}

/**
 * The LaTeX outputs of the menus: theorems, specifications, symbol table, proof protocol and
 * used properties, each a document written into the proof directory of the current unit (or,
 * for all specifications and modules, into the project directory).
 */
trait LatexDevinfo {
  self: Devinfo =>

  private def unit_file(name: String): String =
    get_unitinfo.unitinfosysinfo.sysdatas.proofdirectory.truename + name

  private def project_file(name: String): String = kiv.fileio.file.true_filename("./" + name)

  private def write_document(body: String, filename: String): Devinfo = {
    file.overwrite_til_ok(LatexPrint.latex_default_header_plus(",multicol,supertabular", ""), filename)
    file.write_til_ok(body, filename)
    file.write_til_ok(LatexPrint.latex_default_trailor, filename)
    DialogFct.write_status(lformat("LaTeX written to ~A.", filename))
    self
  }

  private def latex_section(title: String, obj: Any): String =
    lformat("\\section*{~A}~2%~A~2%", LatexSym.latex(title), LatexBasic.latex_obj(obj, LatexBasic.param_latex_text))

  /** Every lemma of the current unit with its goal, proof state and dependencies. */
  def LatexTheorems: Devinfo = {
    val unitinfo = get_unitinfo
    val sysinfo = unitinfo.unitinfosysinfo
    val lemmas = unitinfo.unitinfobase.thelemmas
    val filename = unit_file("theorems.tex")
    file.overwrite_til_ok(LatexPrint.latex_default_header_plus(",multicol,supertabular", ""), filename)
    lemmas.foreach(_.latex_one_lemma(lemmas, sysinfo.sysdatas.provedstatelocks, sysinfo.is_specpt, filename))
    file.write_til_ok(LatexPrint.latex_default_trailor, filename)
    DialogFct.write_status(lformat("LaTeX written to ~A.", filename))
    self
  }

  /** The lemmas (not the axioms) of the current unit, briefly. */
  def latexPrintShortLemmaInfos: Devinfo = {
    val unitinfo = get_unitinfo
    val sysinfo = unitinfo.unitinfosysinfo
    val lemmas = unitinfo.unitinfobase.thelemmas
    val filename = unit_file("short-lemma-infos.tex")
    file.overwrite_til_ok(LatexPrint.latex_default_header_plus(",multicol,supertabular", ""), filename)
    lemmas.filterNot((l: Lemmainfo0) => l.is_axiom).foreach(
      _.latex_one_lemma_veryshort(lemmas, sysinfo.sysdatas.provedstatelocks, sysinfo.is_specpt, filename))
    file.write_til_ok(LatexPrint.latex_default_trailor, filename)
    DialogFct.write_status(lformat("LaTeX written to ~A.", filename))
    self
  }

  /** The specification of the current unit. */
  def LatexSpecification: Devinfo = {
    val spec = get_unitinfo.unitinfosysinfo.sysdatas.dataspec
    write_document(latex_section("Specification " + spec.specname, spec), unit_file("specification.tex"))
  }

  /** The sorts, operations and procedures of the current unit's specification with their types. */
  def latexPrintSymbolTable: Devinfo = {
    val sig = get_unitinfo.unitinfosysinfo.sysdatas.dataspec.specsignature
    def row(name: String, ty: Any): String = lformat("~A & ~A \\\\", LatexSym.latex(name), LatexSym.latex(kiv.printer.Prettyprint.xpp(ty)))
    val rows = sig.sortlist.map(s => row(s.tycosym.name, "sort")) :::
      (sig.oplist ::: sig.poplist).map(op => row(op.opsym.name, op.typ)) :::
      sig.proclist.map(p => row(p.procsym.name, p.proctype))
    write_document(lformat("\\begin{supertabular}{l|l}~%symbol & type \\\\ \\hline~%~{~A~%~}\\end{supertabular}~%", rows),
                   unit_file("symbol-table.tex"))
  }

  /** The steps of a proof tree, root first: each with its place (the numbers of the premises on
   *  the way to it), its rule and its conclusion; an open goal (by its goal info, one per premise
   *  in order) is marked as such, a premise closed by an applied theorem as closed. */
  private def latex_steps(tree: Tree, place: String, infos: List[Goalinfo]): List[String] =
    if (tree.seqp) List(lformat("\\noindent ~A ~A: ~A\\par~%", place,
                                if (infos.head.goaltype == Maingoaltype) "open goal" else "closed premise",
                                LatexBasic.latex_obj(tree, LatexBasic.param_latex_text)))
    else lformat("\\noindent ~A ~A: ~A\\par~%", place,
                 LatexSym.latex(if (tree.comment.cosicommentp) tree.comment.comhist.histrulename else ""),
                 LatexBasic.latex_obj(tree.concl, LatexBasic.param_latex_text)) ::
      tree.subtr.zipWithIndex.flatMap { case (sub, i) =>
        latex_steps(sub, place + "." + (i + 1), infos.drop(tree.subtr.take(i).map(_.prems.length).sum)) }

  /** The proof tree of the current proof, step by step. */
  def LatexProofProtocol: Devinfo = {
    val unitinfo = get_unitinfo
    val proofname = unitinfo.unitinfosysinfo.proofname
    write_document(lformat("\\section*{~A}~2%~{~A~%~}", LatexSym.latex("Proof of " + proofname),
                           latex_steps(unitinfo.unitinfoctree, "1", unitinfo.unitinfoseqinfo)),
                   unit_file(proofname + "-protocol.tex"))
  }

  /** For each lemma of the current unit, the theorems of the specifications and the simplifier
   *  rules its proof used (three files used-properties1/2/3.tex). */
  def LatexUsedProperties: Devinfo = {
    val filebase = unit_file("used-properties")
    get_unitinfo.unitinfobase.latex_used_seq_properties_base(filebase, devinfospecbases)
    DialogFct.write_status(lformat("LaTeX written to ~A1.tex, ~A2.tex and ~A3.tex.", filebase, filebase, filebase))
    self
  }

  /** All specifications of the project that are installed. */
  def latexPrintSpecifications: Devinfo =
    write_document(devinfodvg.getokdevspecs.map { case (name, spec) => latex_section("Specification " + name, spec) }.mkString,
                   project_file("specifications.tex"))

  /** All modules of the project that are installed. */
  def latexPrintModules: Devinfo =
    write_document(devinfodvg.getokdevmods("").map { case (name, module) => latex_section("Module " + name, module) }.mkString,
                   project_file("modules.tex"))

  /** What the reuse of the current proof found at the goals where it did not go on. */
  def LatexReplay(): Devinfo = {
    val sysinfo = get_unitinfo.unitinfosysinfo
    val infos = kiv.util.Basicfuns.orl(sysinfo.get_heuristic_info("Replay").replayinfos, Nil)
    write_document(if (infos.isEmpty) "No reuse information." else infos.reverse.map(_.latex_replayinfo).mkString,
                   unit_file(sysinfo.proofname + "-replay.tex"))
  }
}
