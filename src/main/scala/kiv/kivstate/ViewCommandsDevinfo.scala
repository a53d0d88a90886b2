package kiv.kivstate

import kiv.communication.ExportTreeEvent
import kiv.expr.NumOp
import kiv.gui.{DialogFct, IOFunctions, OutputFunctions, file}
import kiv.lemmabase.{Extralemmabase, Specheuinfo}
import kiv.printer.Prettyprint.{lformat, xpp}
import kiv.project.{Modulename, Specname, Unitname}
import kiv.util.Basicfuns.{print_info_anyfail, print_titled_info}

/**
 * The commands of the menus that show or print (into a text file) what the project, the current
 * unit and its proof hold: specifications, modules, symbols, theorems, simplifier rules, proof
 * statistics, the heuristic information of the specification, and the picture of a proof.
 */
trait ViewCommandsDevinfo {
  self : Devinfo =>

  /****** printing into text files *******/

  /** Writes the text into the file and tells where. */
  private def print_to(text : String, filename : String) : Devinfo = {
    file.overwrite_til_ok(text, filename)
    DialogFct.write_status(lformat("Written to ~A.", filename))
    this
  }

  private def unit_print_file(name : String) : String =
    get_unitinfo.unitinfosysinfo.sysdatas.proofdirectory.truename + name

  /** The file (a folder if name ends with "/") in the project's folder. */
  private def project_print_file(name : String) : String =
    kiv.fileio.file.true_filename(name) + (if (name.endsWith("/")) "/" else "")

  /** An installed unit of the project (a module if modulep) that the user chooses. */
  private def ask_installed_unit(title : String, modulep : Boolean) : Unitname = {
    val names = if (modulep) devinfodvg.getokdevmods("").map(_._1) else devinfodvg.getokdevspecs.map(_._1)
    if (names.isEmpty) print_info_anyfail(title, if (modulep) "There is no installed module." else "There is no installed specification.")
    val (_, name) = OutputFunctions.print_buttonlist(title, "Which one?", names.sorted)
    if (modulep) Modulename(name) else Specname(name)
  }

  def specificationPrint(uname : Unitname) : Devinfo =
    print_to(devinfodvg.pp_spec_dvg(uname.name), project_print_file(uname.name + "-specification.txt"))

  def modulePrint(uname : Unitname) : Devinfo =
    print_to(xpp(devinfodvg.get_module_dvg(uname.name)), project_print_file(uname.name + "-module.txt"))

  /** Prints the specification of the current unit, else one that the user chooses. */
  def PrintSpecification : Devinfo =
    if (devinfocurrentunitp && !devinfocurrentunit.modulenamep)
      print_to(xpp(devinfosysinfo.sysdatas.dataspec), unit_print_file("specification.txt"))
    else specificationPrint(ask_installed_unit("Print specification", false))

  /** Prints the current module, else one that the user chooses. */
  def PrintModule : Devinfo =
    if (devinfocurrentunitp && devinfocurrentunit.modulenamep) modulePrint(devinfocurrentunit)
    else modulePrint(ask_installed_unit("Print module", true))

  def PrintSpecifications() : Devinfo =
    print_to(devinfodvg.getokdevspecs.map { case (name, spec) => lformat("Specification ~A~2%~A~2%", name, spec) }.mkString,
             project_print_file("specifications.txt"))

  def PrintModules() : Devinfo =
    print_to(devinfodvg.getokdevmods("").map { case (name, module) => lformat("Module ~A~2%~A~2%", name, module) }.mkString,
             project_print_file("modules.txt"))

  /** The sorts, operations and procedures of the current unit's specification with their types. */
  def PrintSymbolTable() : Devinfo = {
    val sig = devinfosysinfo.sysdatas.dataspec.specsignature
    val rows = sig.sortlist.map(s => lformat("~A : sort", s.tycosym.name)) :::
      (sig.oplist ::: sig.poplist).map(op => lformat("~A : ~A", op.opsym.name, op.typ)) :::
      sig.proclist.map(p => lformat("~A : ~A", p.procsym.name, p.proctype))
    print_to(lformat("~{~A~%~}", rows), unit_print_file("symbol-table.txt"))
  }

  /** The theorems (not the axioms) of the current unit, each with its goal and proof state. */
  def PrintShortLemmainfos() : Devinfo = {
    val base = devinfobase
    val sysinfo = devinfosysinfo
    val texts = base.thelemmas.filterNot(_.is_axiom).sortBy(_.lemmaname).map(l =>
      IOFunctions.print_one_linfo_string(l.lemmaname, sysinfo.sysdatas.provedstatelocks, sysinfo.is_specpt, base))
    print_to(lformat("~{~A~2%~}", texts), unit_print_file("short-lemma-infos.txt"))
  }

  /** The simplifier rules (global and local) of the current unit. */
  def PrintSimplifierrules : Devinfo = {
    val datas = devinfosysinfo.sysdatas
    print_to(lformat("Simplifier rules:~2%~{~A~2%~}Local simplifier rules:~2%~{~A~2%~}",
                     datas.datacurrentsimps.map(_.seq), datas.datacurrentlocsimps.map(_.seq)),
             unit_print_file("simplifier-rules.txt"))
  }

  /****** views *******/

  /** The modules of the project with their states. */
  def viewModules : Devinfo = {
    val mods = devinfodvg.devmodlist.sortBy(_.modname)
    if (mods.isEmpty) print_info_anyfail("Modules", "The project has no modules.")
    print_titled_info("Modules", lformat("The modules of project ~A:", projectname),
                      lformat("~{~A~%~}", mods.map(du => lformat("~A (~A)", du.modname, du.modstatus))))
    this
  }

  /** The size of the current proof and how often each heuristic and rule made a step in it. */
  def viewStatistic : Devinfo = {
    val sysinfo = devinfosysinfo
    if (!sysinfo.current_proofp) print_info_anyfail("Statistic", "There is no current proof.")
    val tree = devinfoctree
    def counts(cs : List[(String, Int)]) : List[String] = cs.sortBy(-_._2).map { case (na, n) => lformat("~A: ~A", na, n) }
    print_titled_info("Statistic", lformat("The proof of ~A", sysinfo.proofname),
      lformat("Proof steps: ~A~%Open premises: ~A~%Open goals: ~A~2%Heuristics:~%~{  ~A~%~}~%Rules:~%~{  ~A~%~}",
              tree.nodecount, tree.premno, sysinfo.sysopengoals, counts(tree.heuscount), counts(tree.rulescount)))
    this
  }

  /**
   * Writes the picture of the proof tree of the theorem (without a name: of the current proof)
   * into a PNG file in the unit's proof directory.
   */
  def ExportProof(name : Option[String]) : Devinfo = {
    val (devinfo, id, lemname) = name match {
      case Some(na) =>
        val devinfo1 = viewProof(Some(na))
        (devinfo1, devinfo1.devinfosysinfo.proofwindows.head.treewinid, na)
      case None =>
        val sysinfo = devinfosysinfo
        if (!sysinfo.current_proofp) print_info_anyfail("Export proof", "There is no current proof tree.")
        // the window is drawn anew first: it shows the tree as it is now
        val devinfo1 = ShowCurrentTree(false)
        (devinfo1, devinfo1.devinfosysinfo.treewindow, sysinfo.proofname)
    }
    val filename = unit_print_file(lemname + ".png")
    DialogFct.send(ExportTreeEvent(id, kiv.fileio.file.true_filename(filename)))
    DialogFct.write_status(lformat("The proof of ~A is written to ~A.", lemname, filename))
    devinfo
  }

  /**
   * Writes the project as HTML pages into the folder html of the project: an index of its
   * installed units, and a page for each with its specification (or module), and as asked its
   * symbol table, theorem base, statistics and the rules that each proof applies.
   */
  def ExportProjectHTML(includeTheoremBases : Boolean, includeSymbols : Boolean, includeStatistics : Boolean,
                        includeProofs : Boolean) : Devinfo = {
    import kiv.command.HtmlSpec.html_escape
    val dir = project_print_file("html/")
    new java.io.File(dir).mkdirs()
    def page(title : String, body : String) : String =
      lformat("<!DOCTYPE html>~%<html>~%<head><meta charset=\"UTF-8\"><title>~A</title></head>~%<body>~%<h1>~A</h1>~%~A</body>~%</html>~%",
              html_escape(title), html_escape(title), body)
    val dvg = devinfodvg
    val units : List[(Unitname, String)] =
      dvg.getokdevspecs.map { case (na, spec) => (Specname(na) : Unitname, spec.html_spec + (if (includeSymbols) spec.html_symbols else "")) } :::
      dvg.getokdevmods("").map { case (na, module) => (Modulename(na) : Unitname, lformat("<pre>~A</pre>~%", html_escape(xpp(module)))) }
    for ((un, text) <- units) {
      DialogFct.write_status(lformat("Exporting ~A ...", un.pp_unitname))
      val base = if (includeTheoremBases || includeStatistics || includeProofs) Some(load_unit_lemmabase_no_fuss(un)) else None
      val proofs = base.filter(_ => includeProofs).toList.flatMap(b =>
        b.thelemmas.filter(_.proofexistsp).sortBy(_.lemmaname).map(l =>
          kiv.util.Basicfuns.orl({
            val (tree, _) = b.load_lemma_proof_til_ok(None, l.lemmaname)
            lformat("<h3>~A</h3>~%<p>~{~A~^, ~}</p>~%", html_escape(l.lemmaname),
                    tree.rulescount.sortBy(-_._2).map { case (na, n) => lformat("~A: ~A", html_escape(na), n) })
          }, lformat("<h3>~A</h3>~%<p>The proof cannot be read.</p>~%", html_escape(l.lemmaname)))))
      val body = text +
        base.filter(_ => includeStatistics).map("<h2>Statistics</h2>\n" + _.html_lemmabase_statistic).getOrElse("") +
        base.filter(_ => includeTheoremBases).map("<h2>Theorems</h2>\n" + _.html_lemmabase).getOrElse("") +
        (if (includeProofs) "<h2>Proofs</h2>\n" + proofs.mkString else "")
      file.overwrite_til_ok(page(un.pp_unitname, body), dir + un.name + (if (un.modulenamep) "-module" else "") + ".html")
    }
    val index = lformat("<ul>~%~{~A~}</ul>~%", units.map { case (un, _) =>
      lformat("<li>~A</li>~%", kiv.latex.HtmlFct.htmllink(html_escape(un.name + (if (un.modulenamep) "-module" else "") + ".html"),
                                                         html_escape(un.pp_unitname))) })
    file.overwrite_til_ok(page("Project " + projectname, index), dir + "index.html")
    DialogFct.write_status(lformat("The project is exported to ~Aindex.html.", dir))
    this
  }

  /** Shows one of the extern proofs (proofs in the unit's lemma directory) in a new tree window. */
  def viewExternProof() : Devinfo = {
    val proofs = kiv.lemmabase.Basicfuns.load_extern_proofs(devinfobase.lemmadir)
    if (proofs.isEmpty) print_info_anyfail("Extern proof", lformat("There are no extern proofs in ~A.", devinfobase.lemmadir))
    val (name, tree, proofinfo) = OutputFunctions.print_buttonlist_2("Extern proof", "View which proof?",
      proofs.sortBy(_._1).map(p => (p._1, p)))
    val sysinfo = devinfosysinfo
    val id = DialogFct.pptree(tree, 0, lformat("Extern proof of ~A", name), false, 0,
                              kiv.proof.GoalinfoFct.set_outgoalnos(proofinfo.proofgoalinfos, 1), sysinfo.sysoptions)
    set_devinfosysinfo(sysinfo.add_proofwindow(id, tree, proofinfo, name))
  }

  /** The saved proof info of the theorem of the current proof, else of a theorem with a proof that the user chooses. */
  private def saved_proofinfo(title : String) : (String, kiv.proof.Proofinfo) = {
    val sysinfo = devinfosysinfo
    val linfos = devinfobase.thelemmas.filter(_.proofexistsp).sortBy(_.lemmaname)
    val name =
      if (sysinfo.current_proofp && linfos.exists(_.lemmaname == sysinfo.proofname)) sysinfo.proofname
      else {
        if (linfos.isEmpty) print_info_anyfail(title, "There is no theorem with a proof.")
        IOFunctions.read_lemmaname("Which proof?", linfos.map(l => (l.lemmaname, l.lemmagoal, l.lemmacomment)),
                                   sysinfo.is_specpt)._2
      }
    (name, get_unitinfo.unitinfobase.load_lemma_proof_til_ok(Some(get_unitinfo.unitinfocursig), name)._2)
  }

  /** The theorems of specifications that close goals of the current proof (else of a saved one). */
  def viewUsedSpecTheorems : Devinfo = {
    val title = "Used specification theorems"
    val (name, seqs) =
      if (devinfosysinfo.current_proofp)
        (devinfosysinfo.proofname, kiv.proof.ProofinfoFct.speclemmas_of_goalinfos(get_unitinfo.unitinfoseqinfo))
      else { val (na, pinfo) = saved_proofinfo(title); (na, pinfo.speclemmas_of_proofinfo) }
    print_titled_info(title, lformat("The specification theorems used by the proof of ~A:", name),
                      if (seqs.isEmpty) "none" else lformat("~{~A~2%~}", seqs.distinct))
    this
  }

  /** The simplifier rules that the saved proof (of the current theorem, else of a chosen one) used. */
  def viewUsedSimprules : Devinfo = {
    val title = "Used simplifier rules"
    val (name, pinfo) = saved_proofinfo(title)
    val seqs = pinfo.simpseqs_of_proofinfo
    print_titled_info(title, lformat("The simplifier rules used by the proof of ~A:", name),
                      if (seqs.isEmpty) "none" else lformat("~{~A~2%~}", seqs.distinct))
    this
  }

  /** The defined operations of the current unit, each with the defined operations that its definition uses. */
  def viewOpHierarchy : Devinfo = {
    val (uses, _) = devinfosysinfo.sysdatas.defophierarchy
    if (uses.isEmpty) print_info_anyfail("Operation hierarchy", "The unit has no defined operations.")
    val rows = uses.toList.map { case (op, used) => (op.pprint, used.toList.map(_.pprint).sorted) }.sortBy(_._1)
    print_titled_info("Operation hierarchy", lformat("The defined operations of ~A and the ones they use:",
                                                     devinfocurrentunit.pp_unitname),
                      lformat("~{~A~%~}", rows.map { case (op, used) => lformat("~A: ~{~A~^, ~}", op, used) }))
    this
  }

  /** Shows the configuration file of the current unit. */
  def viewConfigFile : Devinfo = {
    val fname = devinfosysinfo.sysdatas.moduledirectory.truename + kiv.fileio.GlobalFileDirNames.config_file_name
    if (!kiv.fileio.file.file_existsp(fname)) print_info_anyfail("Configuration", lformat("There is no file ~A.", fname))
    print_titled_info("Configuration", fname, kiv.fileio.file.read_file_into_string(fname))
    this
  }

  /** The labelled assertions of the current unit's specification (of a data ASM). */
  def ViewAssertions() : Devinfo = {
    val spec = devinfosysinfo.sysdatas.dataspec
    val assertions = try spec.labassertions catch { case _ : kiv.util.Typeerror => Nil }
    if (assertions.isEmpty) print_info_anyfail("Assertions", "The specification has no labelled assertions.")
    print_titled_info("Assertions", lformat("The assertions of ~A:", spec.specname), lformat("~{~A~2%~}", assertions))
    this
  }

  /** Goes back to the node of the current proof that the user selected in its tree window. */
  def GoalAgain : Devinfo = PruneTree(devinfosysinfo.treewindow, None)

  /****** the heuristic information of the specification *******/

  private def specheuinfo : Extralemmabase = devinfobase.get_specheuinfo_base

  /** The predicates, size functions and constructors that the heuristics of the current unit know. */
  def ViewSpecheuinfo() : Devinfo = {
    val info = specheuinfo
    print_titled_info("Heuristic info", lformat("The heuristic info of ~A", devinfocurrentunit.pp_unitname),
      lformat("Predicates: ~{~A~^, ~}~%Size functions: ~{~A~^, ~}~%Constructors: ~{~A~^, ~}",
              info.prdslot, info.sizeslot, info.constrslot))
    this
  }

  private val slotnames = List("predicates", "size functions", "constructors")

  /** The heuristic info with the chosen slot changed by change (slot 1 to 3 as slotnames). */
  private def change_specheuinfo(slot : Int, change : List[NumOp] => List[NumOp]) : Devinfo = {
    val info = specheuinfo
    val info1 = slot match {
      case 1 => Specheuinfo(change(info.prdslot).map(_.asInstanceOf[kiv.expr.Op]), info.sizeslot, info.constrslot, 0)
      case 2 => Specheuinfo(info.prdslot, change(info.sizeslot).map(_.asInstanceOf[kiv.expr.Op]), info.constrslot, 0)
      case _ => Specheuinfo(info.prdslot, info.sizeslot, change(info.constrslot), 0)
    }
    val unit_info = get_unitinfo
    val devinfo = put_unitinfo(unit_info.copy(
      unitinfobase = unit_info.unitinfobase.set_specheuinfo_base(info1).copy(savelemmasp = true),
      unitinfosysinfo = unit_info.unitinfosysinfo.setBasemodifiedp(true)))
    devinfo.enable_strategy_buttons
    devinfo
  }

  private def slot_ops(slot : Int) : List[NumOp] =
    slot match { case 1 => specheuinfo.prdslot case 2 => specheuinfo.sizeslot case _ => specheuinfo.constrslot }

  /** Adds operations of the current signature to the predicates, size functions or constructors. */
  def AddSpecheuinfo() : Devinfo = {
    val (slot, what) = OutputFunctions.print_buttonlist("Add heuristic info", "Add to which?", slotnames)
    val sig = devinfosysinfo.sysdatas.dataspec.specsignature
    val cands : List[NumOp] = (if (slot == 1) sig.prdlist else sig.oplist).filterNot(slot_ops(slot).contains)
    if (cands.isEmpty) print_info_anyfail("Add heuristic info", lformat("There are no more ~A.", what))
    val chosen = OutputFunctions.read_multichoice("Add heuristic info", lformat("Add which ~A?", what),
                                                  cands.map(xpp(_)), Nil).map(cands(_))
    change_specheuinfo(slot, ops => ops ::: chosen)
  }

  /** Deletes operations from the predicates, size functions or constructors. */
  def DeleteSpecheuinfo() : Devinfo = {
    val (slot, what) = OutputFunctions.print_buttonlist("Delete heuristic info", "Delete from which?", slotnames)
    val ops = slot_ops(slot)
    if (ops.isEmpty) print_info_anyfail("Delete heuristic info", lformat("There are no ~A.", what))
    val chosen = OutputFunctions.read_multichoice("Delete heuristic info", lformat("Delete which ~A?", what),
                                                  ops.map(xpp(_)), Nil).map(ops(_))
    change_specheuinfo(slot, _.filterNot(chosen.contains))
  }
}
