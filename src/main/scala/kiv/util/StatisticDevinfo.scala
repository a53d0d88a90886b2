/*
 * Adds statistics commands to the development state: a per-lemma "mega" statistic for the current
 * unit written as LaTeX files, a project-wide statistic of lines, proof steps and extra programs,
 * and an interactive overview of every installed unit's theorem base. The mega statistic reads the
 * current unit through get_unitinfo and stores the reloaded lemmabase back with put_unitinfo. The
 * other two commands read devinfodvg, load lemmabases from disk and leave the stored state
 * unchanged. Several commands report their output through dialogs and then end by throwing with
 * fail, so they return no Devinfo.
 */
package kiv.util

import kiv.gui.{DialogFct, IOFunctions, OutputFunctions}
import kiv.gui.file
import kiv.kivstate.Devinfo
import kiv.latex.LatexPrint
import kiv.lemmabase.{Lemmabase, Lemmainfo0}
import kiv.lemmabase.LemmainfoList.toLemmainfoList
import kiv.printer.Prettyprint
import kiv.printer.Prettyprint.lformat
import kiv.project.{Devunit, Modulename, Specname, Unitname}
import kiv.util.Basicfuns.{fail, print_info_fail, print_warning_anyfail}

/**Extends the devinfo datatype by fcts for statistic.
*/

trait StatisticDevinfo {
  // Self-type: Devinfo members such as get_unitinfo, devinfodvg and unitlemmadir are used
  // directly, so this trait can only be mixed into Devinfo.
  self: Devinfo =>
  private type Lemmainfostatistics = (String, Int,  Int, String, String)
    //Name, proofsteps, interactions, typeofproof, lastdate

  private type Lemmabasestatistics = (String, Boolean, Boolean, Int, Int, Int, Int )
    //Name, spec?, unit proved? #axioms, #userlemmas, #obligations, #proofsteps

  private type Dvgstatistics = (List [Specstatistics], List[Specstatistics], List[Modstatistics], List[Modstatistics])
    //Speclist-builtin, speclist-devel, modlist-builtin, modlist-devel
  private type Specstatistics = (String, Boolean, Boolean, Int, Int, Int, Int) //Like Lemmabasestatistics
  private type Modstatistics = (String, Int, Int, Int) //Name, Imports, Axioms, Theorems
  private type Statresult = (String, Int, Int, Int) //Name of spec and the number of progs, progfuns, fmas

  private type Proofstepstatistics = (List[Lemmabasestatistics], List[Lemmabasestatistics], List[Lemmabasestatistics])
      //specbase-stat, modbase-stat, summary

  private type Unitinfo = (Unitname, Boolean, Boolean, Lemmabase)
    //Unit name, data specification?, library unit?, its lemmabase

  private type Unitstatistics = (Unitname, Int, Int)
    //Unit name, #fma's, #progs_noprogfuns

 /**
 * Loads all proofs of the current unit's lemmabase and writes the statistic as LaTeX files
 * into the proof directory.
 */
 def devinput_print_mega_statistic : Devinfo = {
  val unit_info = get_unitinfo
  val sysinfo = unit_info.unitinfosysinfo
  val base = unit_info.unitinfobase
  DialogFct.write_status("Loading all proofs ...")
  // All proofs are loaded before any counting, because the statistics are computed from new_base
  // and not from the base first held in unit_info.
  val new_base = base.load_all_proofs_continue_on_error
  DialogFct.write_status("Computing statistic ...")
  val is_spec = sysinfo.is_specpt
  val locks = sysinfo.sysdatas.provedstatelocks
  val short_stat = new_base.short_lemma_statistics
  val big_count =  new_base.count_all_base

  // Primitive.mapremove drops the elements whose function fails, the same way the fail calls in
  // compute_project_statistic skip units, so lemmas without a count are left out.
  val lem_count = Primitive.mapremove((p:Lemmainfo0) => p.mega_statistic_lemma_count, new_base.thelemmas)
  // Sorted descending on the second component, which header1 labels as proof steps, so the lemma
  // with the most steps comes first.
  val lems_sorted = lem_count.sortWith((x, y) => x._2 > y._2)
  val header = LatexPrint.latex_default_header_plus(",supertabular", "")
  // The two per-lemma files use this header, which also loads multicol; the main file uses only
  // supertabular.
  val headers = LatexPrint.latex_default_header_plus(",multicol,supertabular", "");
  val header1 = lformat("  & proof steps & interactions & automation & induction\\\\ \\hline")
  val lems_texed = LatexPrint.latex_quints(header1, lems_sorted)
  val all_texed = Statistic.print_statistic_one(big_count._1)
  // Paths are built by plain concatenation, so the proof directory's truename must already end
  // with a separator.
  val file_name = lformat("~A~A", sysinfo.sysdatas.proofdirectory.truename, "Mega-statistic.tex")
  val file_ssingle = lformat("~A~A", sysinfo.sysdatas.proofdirectory.truename, "Mega-statistic-theorems.tex")
  val file_single = lformat("~A~A", sysinfo.sysdatas.proofdirectory.truename, "Mega-statistic-single.tex")
  DialogFct.write_status(lformat("Saving to ~A and ~A.",file_name, file_single))

  // overwrite_til_ok truncates or creates the file and the later write_til_ok calls append to it,
  // so header, body and trailer must be written in this order.
  file.overwrite_til_ok(header, file_name)
  file.write_til_ok(short_stat, file_name)
  file.write_til_ok(lformat("~%Statistic for each theorem:~2%"), file_name)
  file.write_til_ok(lems_texed, file_name)
  file.write_til_ok(all_texed, file_name)
  file.write_til_ok(LatexPrint.latex_default_trailor, file_name)
  file.overwrite_til_ok(headers, file_single)
  file.overwrite_til_ok(headers, file_ssingle)
  file.write_til_ok(LatexPrint.latex_lemmaindex(new_base.thelemmas.lemmanames), file_single)
  // Each call gets the target file name and writes its lemma output while the map runs, so both
  // maps must finish before the trailers are appended.
  val single_texed = big_count._2.map(x =>  Statistic.print_statistic_one_lemma(x, locks, is_spec, new_base, file_single))
  val ssingle_texed = big_count._2.map(x =>  Statistic.print_stat_one_lemma(x, locks, is_spec, new_base, file_ssingle))

  file.write_til_ok(LatexPrint.latex_default_trailor, file_single)
  file.write_til_ok(LatexPrint.latex_default_trailor, file_ssingle)
  sysinfo.restore_line
  // The loaded base replaces the old one, so the proofs loaded here remain available afterwards.
  put_unitinfo(unit_info.copy(unitinfobase = new_base))
 }

 def devinput_view_signature_unit_arg(unit_name : Unitname) =
    devinfodvg.view_current_signature_dvg(unit_name)

 def devinput_view_signature_unit : Devinfo =
    throw print_warning_anyfail("devinput-view-signature-unit not yet implemented")

  def devproject_statistic_intern : Dvgstatistics = devinfodvg.project_statistic_intern_dvg

  // Returns three parts: line counts per spec and module, proof-step counts over all lemmabases,
  // and per-unit program counts.
  def compute_project_statistic : (Dvgstatistics, Proofstepstatistics, List[Unitstatistics]) = {
      val dvg = devinfodvg

      DialogFct.write_status("Computing lines statistic ...")
      val res = devproject_statistic_intern

      DialogFct.write_status("Loading all lemmabases ...")
      // Units whose status is unitcreatedp are skipped through fail; for the rest, the flag is
      // true for basic or generated data specifications and specspec is expected to be present.
      val all_specs = Primitive.mapremove((p:Devunit) =>
            if(p.specstatus.unitcreatedp) fail else
              (Specname(p.specname), p.specspec.get.basicdataspecp || p.specspec.get.gendataspecp,
                p.libp), dvg.devspeclist)

      val all_mods = Primitive.mapremove((p:Devunit) =>
            if(p.modstatus.unitcreatedp) fail else
              (Modulename(p.modname), p.libp), dvg.devmodlist)
      val spec_bases =
        all_specs.map((p:(Unitname, Boolean, Boolean)) => (p._1, p._2, p._3, load_unit_lemmabase_no_fuss(p._1)))
      val mod_bases =
        all_mods.map((p:(Unitname, Boolean)) => (p._1, false, p._2, load_unit_lemmabase_no_fuss(p._1)))

      DialogFct.write_status("Computing proofs statistic ...")
      val pres = Statistic.count_all_proofsteps(spec_bases, mod_bases)

      DialogFct.write_status("Extracting additional programs ...")

      // Programs counted from each spec's text are merged with programs counted from its
      // lemmabase, matched by unit.
      val spec_progs = Primitive.mapremove((x:Devunit) => if(x.specstatus.unitcreatedp) fail else x.specspec.get.count_spec_progs(x.specname), dvg.devspeclist)
      val bs_progs = spec_bases.map((x:Unitinfo) => x._4.count_base_progs(x._1))
      val all_xdps = Statistic.merge_prog_counts(spec_progs, bs_progs)
      // Drops units whose second field, the formula count in Unitstatistics, is zero.
      val goo_xdps = all_xdps.filterNot((q:Unitstatistics) => 0 == q._2)

      (res, pres, goo_xdps)
  }

  // Prints the combined report to standard output and an info dialog, then throws with fail, so
  // its inferred result is Nothing.
  def devinput_project_statistic = {
      val res = compute_project_statistic
      val pp_pres = Statistic.pp_proofsteps(res._2)
      val pp_res = Statistic.pp_project_statistic(res._1)
      val pp_spp = Statistic.pp_extra_decls_progs(res._3)
      val pp =  lformat("~A~A~A", pp_pres, pp_res, pp_spp)
      println(pp)
      print_info_fail("", pp)
      fail
  }

  def devinput_view_all_theorem_bases : Nothing = {
    val dvg = devinfodvg

    val all_specs = ListFct.sort_strings(dvg.devinstalledspecs)
    val all_mods = ListFct.sort_strings(dvg.devinstalledmods)

    val max_specs = Primitive.maxlist(all_specs.map(_.length))
    val max_mods = Primitive.maxlist(all_mods.map(_.length))
    // Column width is the longest spec or module name plus three; for example, names of lengths 3
    // and 9 give a width of 12.
    val maxlen = 3 + (max_specs max max_mods)
    // Specs come first and modules second, and every later list keeps this order, so a row's
    // position identifies its unit.
    val unit_names = all_specs.map(Specname(_)) ::: all_mods.map(Modulename(_))
    val spcount = all_specs.length
    val modcount = all_mods.length
    val unitcount = spcount + modcount

    DialogFct.write_status("Loading all theorem bases ...")
    val lem_bases =
      unit_names.map((x:Unitname) => (x, kiv.lemmabase.Basicfuns.load_lemmabase_no_fuss(unitlemmadir(x))))
	//Getting a list of unitnames and the corresponding lemmabases.

    val ax_nos = lem_bases.map(x => {val axlemmas =  x._2.thelemmas.axiom_linfos; (axlemmas.length, axlemmas.invalid_lemmas.length)})
    // Each unit yields (total, proved, partially proved, unproved, invalid) user lemmas, the
    // column order of the legend.
    val usr_nos = lem_bases.map(x => {val usrlemmas =  x._2.thelemmas.user_linfos;
                                     (usrlemmas.length, usrlemmas.proved_lemmas.length,
                                      usrlemmas.partially_proved_lemmas.length,
                                      usrlemmas.unproved_lemmas.length, usrlemmas.invalid_lemmas.length)})
    val obl_nos = lem_bases.map(x => {val obllemmas =  x._2.thelemmas.obligation_linfos;
                                     (obllemmas.length, obllemmas.proved_lemmas.length,
                                      obllemmas.partially_proved_lemmas.length,
                                      obllemmas.unproved_lemmas.length, obllemmas.invalid_lemmas.length)})

//Calculating and translating the numbers of the detected axioms, lemmas and proofobligations into printdata:

    val ax_sum = ax_nos.foldLeft((0,0))((x,y) => (x._1 + y._1, x._2 + y._2))
    // Adds the tuples component by component; for example, (4,2,1,1,0) and (3,3,0,0,0) give
    // (7,5,1,1,0).
    val usr_sum = usr_nos.foldLeft((0,0,0,0,0))((x,y) => (x._1 + y._1, x._2 + y._2, x._3 + y._3, x._4 + y._4, x._5+y._5))
    val obl_sum = obl_nos.foldLeft((0,0,0,0,0))((x,y) => (x._1 + y._1, x._2 + y._2, x._3 + y._3, x._4 + y._4, x._5+y._5))

    // ~3D right-aligns each count in three characters so the bracketed columns line up across
    // rows.
    val ax_strs = ax_nos.map(pa =>  lformat("[~3D|~3D]", pa._1, pa._2))

    val usr_strs = usr_nos.map(q => lformat("[~3D|~3D|~3D|~3D|~3D]", q._1, q._2, q._3, q._4, q._5))

    val obl_strs = obl_nos.map(q => lformat("[~3D|~3D|~3D|~3D|~3D]", q._1, q._2, q._3, q._4, q._5))


    // Combines the four parallel lists, all built from lem_bases and so of equal length, into one
    // padded row per unit.
    val u_nams = ListFct.Map4((x:Unitname, y : String, z : String, w : String) =>
                lformat("~VA ~A~A~A", maxlen, IOFunctions.pp_short_unitname(x), y, z, w), unit_names, ax_strs, usr_strs, obl_strs)

    // Each ~VA takes a width and a value from the arguments, so maxlen + 1 aligns the column
    // headings with the row cells that start after the padded name.
    val hdr_str =  Prettyprint.xformat("Select the theorem base to view.~2%~\n" +
                                 "                                 Legend:~%~\n" +
                                 "                                 tot = total,~%~\n"+
                                 "                                 prv = proved,~%~\n" +
                                 "                                 ppr = partially proved,~%~\n"+
                                 "                                 upr = unproved,~%~\n"+
                                 "                                 inv = invalid~2%~\n"+
                                 "                                 Summary: ~D units [~D specs|~D mods] with~2%~\n" +
                                 "                                 ~5D                               [~5D inv] axioms~%~\n" +
                                 "                                 ~5D [~5D prv|~5D ppr|~5D upr|~5D inv] userlemmas~%~\n"+
                                 "                                 ~5D [~5D prv|~5D ppr|~5D upr|~5D inv] proofobligations~2%~\n"+

                                 "                                 ~VA~A~A~A~%~\n" +
                                 "                                 ~VA~A~A~A",
                                 unitcount, spcount, modcount, ax_sum._1, ax_sum._2,
                                 usr_sum._1, usr_sum._2, usr_sum._3, usr_sum._4, usr_sum._5,
                                 obl_sum._1, obl_sum._2, obl_sum._3, obl_sum._4, obl_sum._5,
                                 maxlen + 1, " ", " axioms   ", "    userlemmas        ", "proofobligations",
                                 maxlen + 1, " ", "[tot|inv]", "[tot|prv|ppr|upr|inv]", "[tot|prv|ppr|upr|inv]")

    // The first component is the 1-based position of the chosen row, hence sel - 1 below.
    val sel = OutputFunctions.print_buttonlist("Statistic", hdr_str, u_nams)._1

    val sel_base = lem_bases(sel - 1)
    // Shows the chosen unit's lemmabase, passing whether that unit is proved.
    IOFunctions.print_lemmabase(sel_base._1, sel_base._2, dvg.unit_provedp(sel_base._1))
    // The command always ends by throwing with fail.
    fail
    }
 }
