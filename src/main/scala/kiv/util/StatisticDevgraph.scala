/*
 * Gathers per-unit signature and size statistics over a development graph that the mixing class
 * supplies through its self-type. For a single spec or module it collects every signature entry
 * with the spec that introduces it, formats the entries as SigData, and renders them as aligned
 * text lines. It also traces a renamed or actualized operation back to its original symbol and
 * spec. Finally, it totals lines, axioms, operations, sorts and procedures over all non-created
 * specs and modules, split by library and data flags.
 */
package kiv.util

import kiv.project.{Devgraph, Modulename, Specname, Unitname}
import kiv.prog.Proc
import kiv.spec.{EnrGenspecConstrs, Opren, Spec}
import kiv.communication.SigData
import kiv.expr.{NumOp, Op, TyCo, Xov}
import kiv.printer.Prettyprint
import kiv.gui.IOFunctions

import ScalaExtensions._
import Statistic._

/**
 * Everything here reads graph state through Devgraph members such as get_spec_dvg, devallusing,
 * devspeclist and devmodlist, and nothing is stored.
 */
trait StatisticDevgraph { this : Devgraph =>

  /**
   * Per-module row (name, lines, axioms, procedures), matching the fold fields _2, _3 and _4 in
   * mod_info_dvg.
   */
  private type Modstatistics = (String, Int, Int, Int)
  /**
   * Per-spec row (name, data flag, lib flag, lines, axioms, ops, sorts); the summary rows in
   * spec_info_dvg set both flags to false.
   */
  private type Specstatistics = (String, Boolean, Boolean, Int, Int, Int, Int)
  /**
   * Spec summary rows, spec detail rows, module summary rows and module detail rows, in that
   * order.
   */
  private type Dvgstatistics = (List[Specstatistics], List[Specstatistics],
                                List[Modstatistics], List[Modstatistics])

  /**
   * Pairs each constant, function, predicate, partial function and partial predicate of the spec
   * with the spec name find_current_sigentries attributes it to. Procedures are looked up too but
   * are not part of the result; get_original_opandspec uses this list as its siginfo.
   */
  def get_ops_and_specname (spec_name : String) : List[(NumOp, String)] = {
    val the_spec = get_spec_dvg(spec_name)
    // The specs this one uses, each paired with its top_spec_symbols tuple; the accessor passed to
    // each lookup picks the matching component (_2 constants, _3 functions, _4 predicates, _6
    // procedures, _7 partial functions, _8 partial predicates).
    val used_specs = devallusing(spec_name).toList
    val sub_sigs = used_specs.map { x => (x, get_spec_dvg(x).top_spec_symbols)}

    val spec_pops =  the_spec.specpops
    // Partial operations are split by pfctp, and total ones first by constp and then by fctp, so
    // each op lands in exactly one group.
    val (spec_pfcts, spec_pprds) = spec_pops.partition(x => x.pfctp)
    val spec_ops = the_spec.specops
    val (spec_consts, rest) = spec_ops.partition(x => x.constp)
    val (spec_fcts, spec_prds) = rest.partition(x => x.fctp) 

    val top_consts = find_current_sigentries(spec_name,spec_consts,sub_sigs,_._2)
    val top_fcts = find_current_sigentries(spec_name,spec_fcts,sub_sigs,_._3)
    val top_prds = find_current_sigentries(spec_name,spec_prds,sub_sigs,_._4)
    val top_procs = find_current_sigentries(spec_name,the_spec.specprocs,sub_sigs,_._6)
    val top_pfcts = find_current_sigentries(spec_name,spec_pfcts,sub_sigs,_._7)
    val top_pprds = find_current_sigentries(spec_name,spec_pprds,sub_sigs,_._8)
    List(top_consts.map(x => (x._1,x._2)), top_fcts.map(x => (x._1,x._2)),
         top_prds.map(x => (x._1,x._2)),
         top_pfcts.map(x => (x._1,x._2)), top_pprds.map(x => (x._1,x._2))).flatten}

  // all signature entries of a unit together with the spec they come from, sorted by name
  def get_sorted_sigdatas(unit_name: Unitname): List[SigData] = {
    // A module is described by its implementation spec; this assumes modmodule is defined.
    val spec = unit_name match {
      case m: Modulename => devget_mod(m.name).modmodule.get.implemspec
      case s: Specname => this.get_spec_dvg(s.name)
      case _ => ???
    }
    // For an instantiated spec name the entries come from the actual specs: a single one is used
    // directly, several are merged into an unnamed union spec.
    val the_spec = if (unit_name.specnamep && spec.instantiatedspecp) {
      val aspecs = spec.actualspeclist
      if (aspecs.length == 1) spec.actualspeclist.head
      else EnrGenspecConstrs.mk_unionspec("", aspecs, "", keepvars = true)
    } else spec
    val spec_name = spec.specname
    // The used-spec set follows the same choice, so entries are attributed against everything the
    // actual specs use.
    val used_specs = if (unit_name.specnamep && spec.instantiatedspecp)
      devallusingnames(spec.actualspeclist.map(_.specname).toSet).toList
      else devallusing(spec_name).toList
    val spec_ops = the_spec.specops
    val (spec_consts, rest) = spec_ops.partition(x => x.constp)
    val (spec_fcts, spec_prds) = rest.partition(x => x.fctp)
    val spec_pops =  the_spec.specpops
    val (spec_pfcts, spec_pprds) = spec_pops.partition(x => x.pfctp)
    val sub_sigs = used_specs.map { x => (x, this.get_spec_dvg(x).top_spec_symbols)}
    val all_sig = (the_spec.specsorts,spec_consts,spec_fcts,spec_prds,
                   the_spec.specvars,the_spec.specprocs,spec_pfcts,spec_pprds)
    val all_sorts_spns = find_current_sigentries(spec_name,all_sig._1,sub_sigs,_._1)
    val all_consts_spns = find_current_sigentries(spec_name,all_sig._2,sub_sigs,_._2)
    val all_fcts_spns = find_current_sigentries(spec_name,all_sig._3,sub_sigs,_._3)
    val all_prds_spns = find_current_sigentries(spec_name,all_sig._4,sub_sigs,_._4)
    // Variables are looked up with an empty used-spec list, unlike every other kind.
    val all_vars_spns = find_current_sigentries(spec_name,all_sig._5,List(),_._5)
    val all_procs_spns = find_current_sigentries(spec_name,all_sig._6,sub_sigs,_._6)
    val all_pfcts_spns = find_current_sigentries(spec_name,all_sig._7,sub_sigs,_._7)
    val all_pprds_spns = find_current_sigentries(spec_name,all_sig._8,sub_sigs,_._8)

    // Each SigData holds the printed name, the spec name, a kind tag (s, c, f, p, v, pr, pf, pp)
    // and a type text; predicates list their argument types joined by the multiplication sign, and
    // partial entries append "with" and their domain.
    val sort_datas = all_sorts_spns.map(so => new SigData(Prettyprint.xpp(so._1, 0), Prettyprint.xformat("~A", so._2), "s", ""))
    val const_datas = all_consts_spns.map(co => new SigData(Prettyprint.xpp(co._1, 0), Prettyprint.xformat("~A", co._2), "c", Prettyprint.xformat("~A", co._1.typ)))
    val fct_datas = all_fcts_spns.map(fo => new SigData(Prettyprint.xpp(new Ppop(fo._1), 0), Prettyprint.xformat("~A", fo._2), "f", Prettyprint.xformat("~A", fo._1.typ)))
    val prd_datas = all_prds_spns.map(po => new SigData(Prettyprint.xpp(new Ppop(po._1), 0), Prettyprint.xformat("~A", po._2), "p", Prettyprint.xformat("~{~A~^ \u00d7 ~}", po._1.argtypes.map(_.typestring))))
    val var_datas = all_vars_spns.map(vo => new SigData(Prettyprint.xpp(vo._1, 0), Prettyprint.xformat("~A", vo._2), "v", Prettyprint.xformat("~A~A", vo._1.typ, if (vo._1.flexiblep) ",flexible" else "")))
    val proc_datas = all_procs_spns.map(pr => new SigData(Prettyprint.xpp(pr._1, 0), Prettyprint.xformat("~A", pr._2), "pr", Prettyprint.xformat("~A~A", pr._1.proctype, if (pr._1.determp) "" else " (nondeterministic)")))
    val pfct_datas = all_pfcts_spns.map(fo => new SigData(Prettyprint.xpp(new Ppop(fo._1), 0), Prettyprint.xformat("~A", fo._2), "pf", Prettyprint.xformat("~A with ~A", fo._1.typ, fo._1.domain)))
    val pprd_datas = all_pprds_spns.map(po => new SigData(Prettyprint.xpp(new Ppop(po._1), 0), Prettyprint.xformat("~A", po._2), "pp", Prettyprint.xformat("~{~A~^ \u00d7 ~} with ~A", po._1.argtypes.map(_.typestring), po._1.domain)))
    val all_sigdatas = List(sort_datas, const_datas, fct_datas, prd_datas, var_datas, proc_datas, pfct_datas, pprd_datas).flatten
    // Entries of all kinds are merged into one list ordered by StringFct.sigstringLess on the
    // printed name.
    all_sigdatas.sortWith((x, y) => StringFct.sigstringLess(x.name, y.name))
  }

  /**
   * Returns a window label, a column header and one line per entry; the first two columns are
   * padded to the longest name and spec name, so names "a" and "plus" give a name column of width
   * 4.
   */
  def view_signature_get_lblandhdrandsigstrs(unit_name : Unitname) : (String, String, List[String]) = {
    val sorted_sigdatas = get_sorted_sigdatas(unit_name)
    val max1  = Primitive.maxlist(sorted_sigdatas.map(_.name.length))
    val max2  = Primitive.maxlist(sorted_sigdatas.map(_.spec.length))
    val strs  = sorted_sigdatas.map(x => Prettyprint.lformat("  ~VA  ~VA: ~A,~A", max1, x.name, max2, x.spec, x.kind, x.typ))
    val lbl = Prettyprint.lformat("Signature for ~A", unit_name.name)
    val header = Prettyprint.lformat("~%~%  ~VA  ~VA: Entry~%--------------------------------~%", max1, "Name", max2, "Spec")
    (lbl, header, strs)}

  /**
   * Shows the lines in a long-info window and then ends through Basicfuns.fail instead of
   * returning a value.
   */
  def view_current_signature_dvg(unit_name : Unitname) = {
    val (lbl, header, strs) = view_signature_get_lblandhdrandsigstrs(unit_name)
    IOFunctions.print_long_info(lbl, header, strs)
    Basicfuns.fail}

  /**
   * Collects entries from every installed spec and groups them by the first tuple component, each
   * group holding the other three strings.
   */
  def get_dvg_signature : List[(String,List[(String,String,String)])] = {
    val used_specs =  devinstalledspecs
    //eigentlich nur die installedspecs tun!
    val sub_sigs = used_specs.map { x => (x, get_spec_dvg(x).top_spec_symbols)}
    val strs = Primitive.FlatMap((x : (String, (List[TyCo], List[Op], List[Op], List[Op], List[Xov], List[Proc], List[Op], List[Op]))) => create_dvg_sig_one_spec(x),  sub_sigs)
    val grustrs = strs.foldLeft(List() : List[(String,List[(String,String,String)])])((res,newvar) => ListFct.add_to_entry(newvar._1,(newvar._2,newvar._3,newvar._4),res))
    grustrs}

  /**
   *
   * @param sym an op
   * @param spec_name the specname the ops spec
   * @param siginfo only used at recursive calls
   * @return the original name of the top symbol, the name of its spec and the original specification
   */
  def get_original_opandspec (sym : NumOp, spec_name : String,
                                      siginfo : List[(NumOp, String)]) : (Option[NumOp],String,Spec) = {
      val dev_spec = devget_spec(spec_name)
      val the_spec = dev_spec.specspec.get
      if (!the_spec.actualizedspecp && !the_spec.renamedspecp) (Some(sym),spec_name,the_spec)
	else Basicfuns.orl(
        	    { val oprens = the_spec.morphism.symrenlist.filterType[Opren]
			    val orig_entry = Primitive.find((ren : Opren) => ren.oprenp && ren.renop == sym, oprens)
			    val new_sym = orig_entry.op
		            // The source op's spec is resolved first from siginfo, then from the ops of
		            // the first used spec, and the search recurses from there; if neither works,
		            // the source op is paired with the current spec.
		            Basicfuns.orl(
				  { val new_spec = ListFct.assocsnd(new_sym,siginfo)
			  	 	  get_original_opandspec(new_sym,new_spec,siginfo) },
				  { val new_siginfo = get_ops_and_specname(dev_spec.specusing.head)
			  	 	  val new_spec = ListFct.assocsnd(new_sym, new_siginfo)
			  	 	  get_original_opandspec(new_sym,new_spec,new_siginfo) },
				  {(Some(new_sym), spec_name,the_spec)})},
		  {(Some(sym), spec_name,the_spec)})}

  /**
   * @return Returns the devgraph statistics of the KIV development graph for modules
   *         as a list of 4-tuples (unitname, Loc, Axs, Procs). of 'module' type
   */
  def mod_info_dvg : (List[Modstatistics], List[Modstatistics]) = {
    // Modules whose status is unitcreatedp are skipped, and rows in each lib group are sorted by
    // name.
    val go_mods = devmodlist.filterNot(_.modstatus.unitcreatedp)
    val (lib_mods0, nonlib_mods0) = go_mods.partition(_.libp)
    val lib_mods = lib_mods0.map(_.mod_statistic).sortWith((x, y) => x._1 < y._1)
    val nonlib_mods = nonlib_mods0.map(_.mod_statistic).sortWith((x, y) => x._1 < y._1)
    val lib_locs = lib_mods.foldLeft (0) ((x, y) => x + y._2)
    val lib_scis = lib_mods.foldLeft (0) ((x, y) => x + y._3)
    val lib_procs = lib_mods.foldLeft (0) ((x, y) => x + y._4)
    val nonlib_locs = nonlib_mods.foldLeft (0) ((x, y) => x + y._2)
    val nonlib_scis = nonlib_mods.foldLeft (0) ((x, y) => x + y._3)
    val nonlib_procs = nonlib_mods.foldLeft (0) ((x, y) => x + y._4)
    (List(("all mods", lib_locs + nonlib_locs, lib_scis + nonlib_scis, lib_procs + nonlib_procs) ,
          ("nonlib mods", nonlib_locs, nonlib_scis, nonlib_procs) ,
          ("lib mods", lib_locs, lib_scis, lib_procs)), nonlib_mods ::: lib_mods)}

  /**
   * @return Returns the devgraph statistics of the KIV development graph for specs
   *         as a list of 7-tuples
   *         (Unitname, Datap, Libp, Loc, Axs, Ops, Sos). of 'spec' type
   */
  def spec_info_dvg : (List[Specstatistics], List[Specstatistics]) = {
    val go_specs = devspeclist.filterNot(_.specstatus.unitcreatedp)
    val (lib_specs0, nonlib_specs0) = go_specs.partition(_.libp)
    val lib_specs = lib_specs0.map(_.spec_statistic).sortWith((x, y) => x._1 < y._1)
    val nonlib_specs = nonlib_specs0.map(_.spec_statistic).sortWith((x, y) => x._1 < y._1)
    // Index 0 is lib data, 1 is lib nondata, 2 is nonlib data and 3 is nonlib nondata, according
    // to each row's data flag; the summary rows below add up these four group sums.
    val (lib_dataspecs, lib_nondataspecs)= lib_specs.partition(_._2)
    val (nonlib_dataspecs, nonlib_nondataspecs) = nonlib_specs.partition(_._2)
    val specs = List(lib_dataspecs, lib_nondataspecs,nonlib_dataspecs,nonlib_nondataspecs)
    val locs = specs.map(a_li => a_li.foldLeft(0) ((x, y) => x + y._4))
    val axs = specs.map(a_li => a_li.foldLeft(0) ((x, y) => x + y._5))
    val ops = specs.map(a_li => a_li.foldLeft(0) ((x, y) => x + y._6))
    val sos = specs.map(a_li => a_li.foldLeft(0) ((x, y) => x + y._7))
    (List(
      ("all specs", false, false,
       locs(0) + locs(1) + locs(2) + locs(3),
       axs(0) + axs(1) + axs(2) + axs(3),
       ops(0) + ops(1) + ops(2) + ops(3),
       sos(0) + sos(1) + sos(2) + sos(3)),
      ("all lib specs", false, false,
       locs(0) + locs(1),
       axs(0) + axs(1),
       ops(0) + ops(1),
       sos(0) + sos(1)),
      ("all nonlib specs", false, false,
       locs(2) + locs(3),
       axs(2) + axs(3),
       ops(2) + ops(3),
       sos(2) + sos(3)),
      ("all data specs",false, false,
       locs(0) + locs(2),
       axs(0) + axs(2),
       ops(0) + ops(2),
       sos(0) + sos(2)),
      ("all nondata specs", false, false,
       locs(1) + locs(3),
       axs(1) + axs(3),
       ops(1) + ops(3),
       sos(1) + sos(3)),
      ("all data lib specs", false, false, locs(0), axs(0), ops(0), sos(0)),
      ("all nondata lib specs", false, false, locs(1), axs(1), ops(1), sos(1)),
      ("all data nonlib specs", false, false, locs(2), axs(2), ops(2), sos(2)),
      ("all nondata nonlib specs", false, false, locs(3), axs(3), ops(3), sos(3))),
     nonlib_specs ::: lib_specs)}

  /**
   * @return Returns the devgraph statistics of the KIV development graph
   *         as a 4-tuple of lists cons ogf 7-tuple for specs (unitname, datap, libp, loc, axs, ops, sos) and
   *         4-tuples for modules (unitname, loc, axs, procs),
   */
  def project_statistic_intern_dvg: Dvgstatistics = {
    // Spec statistics are computed before module statistics, and both are placed in the order
    // Dvgstatistics declares.
    val spec_res = spec_info_dvg
    val mod_res = mod_info_dvg
    (spec_res._1, spec_res._2, mod_res._1, mod_res._2)}

}
