/*
 * Commands that show a unit's lemma base to the user: as a dependency graph sent to the GUI, as an
 * HTML dependency table, or as printed and selectable lemma listings. Each devinput command reads
 * the current unit's info through get_unitinfo and ends with Basicfuns.fail, whose Nothing type
 * means it never returns normally. The lemma base side supplies compute_lemma_dependency_list. It
 * tags every lemma in topological order with its proof status, and the dependency view renders
 * that result.
 */
package kiv.lemmabase

import kiv.communication.{AxiomGraphEdge, AxiomGraphNode, ShowAxiomDependenciesGraphEvent}
import kiv.fileio.GlobalFileDirNames
import kiv.graph.AxiomGraphUpdate
import kiv.gui.{DialogFactory, DialogFct, IOFunctions, file}
import kiv.kivstate.Devinfo
import kiv.lemmabase.LemmainfoList._
import kiv.printer.Prettyprint._
import kiv.project.Specname
import kiv.util.{Basicfuns, Primitive, TopsortFct}
import scala.collection.mutable.HashMap

trait ShowLemmasDevinfo {
  this: Devinfo =>

  def devinput_show_lemmagraph_arg(toplemnames : List[String]): Nothing = {
    val unitInfo = get_unitinfo
    val sysinfo = unitInfo.unitinfosysinfo
    val base = unitInfo.unitinfobase
    val alllems = base.thelemmas
    // Restricts the graph to the named lemmas plus every lemma they use transitively, then hands
    // off to the general graph builder.
    val shownlemnames = alllems.all_transused_lemmas(toplemnames)
    val shownlems = alllems.filter(x => shownlemnames.contains(x.lemmaname))
    val unitFile = unitfile(unitInfo.unitinfoname)
    devinput_show_lemmagraph_lemmas(shownlems, unitFile)
  }

  def devinput_show_lemmagraph(): Nothing = {
    val unitInfo = get_unitinfo
    val lemmaBase = unitInfo.unitinfobase
    val unitFile = unitfile(unitInfo.unitinfoname)
    val lemmas = lemmaBase.thelemmas
    devinput_show_lemmagraph_lemmas(lemmas, unitFile)
  }

  /**
   * Builds one node per given lemma and one edge from each lemma to every lemma it uses. The whole
   * graph goes to the GUI as a single event.
   */
  def devinput_show_lemmagraph_lemmas(lemmas: List[Lemmainfo0], unitFile: String): Nothing = {
    val (lemmaNodes, edgeslist) = lemmas.map{ (lemma: Lemmainfo0) => {
      val thisLemmaName: String = lemma.lemmaname
      val dependsOn = lemma.usedlemmas

      val node = new AxiomGraphNode(thisLemmaName, unitFile, Some(lemma))
      val edges = dependsOn.map(new AxiomGraphEdge(thisLemmaName, _))

      (node, edges)
    }}.unzip

    val edges = edgeslist.flatten

    // lemmas used but not present in the base get a node without lemma info
    val nodesForNonExistingLemmas = edges.map(_.target).distinct.flatMap{ target =>
      if (lemmaNodes.exists(_.id == target)) {
        None
      } else {
        Some(new AxiomGraphNode(target, unitFile, None))
      }
    }

    val nodes = lemmaNodes ++ nodesForNonExistingLemmas

    // A fresh AxiomGraphUpdate is attached to each event.
    val event = new ShowAxiomDependenciesGraphEvent(unitFile, nodes, edges, new AxiomGraphUpdate)
    DialogFactory.getInstance().jkiv_send_scala(event)

    Basicfuns.fail
  }

  def devinput_view_lemma_base: Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    IOFunctions.print_lemmabase(unit_info.unitinfoname,base,sysinfo.provedstatep)
    Basicfuns.fail
  }

  def devinput_view_lemma_dependencies: Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase

    // The second component holds the cycle pairs found by the topological sort. Only their first
    // names are reported below.
    val dep_res_cyc = base.compute_lemma_dependency_list(sysinfo.sysdatas.lemmahierarchy)
    val dep_res = dep_res_cyc._1

    val max_dep = Primitive.maxlist(dep_res.map ((x:(String,String,Boolean,List[String])) => x._1.length))
    // Each row shows the name, the status tag, an all_subs_proved marker and the used lemmas. Only
    // the tags "proved" and "invalid" get a coloured background.
    val lems1 = dep_res.map((x:(String,String,Boolean,List[String])) =>
                            lformat("<tr><td><div style=\"padding-left:20px;\">~A</div></td><td>~A</td><td width=\"50px\">~A</td><td>~A</td></tr>",
                                    x._1,  x._2 match {
                                                case "proved" => lformat("<div style=\"background-color:#9aff9a\">~A</div>",x._2)
                                                case "invalid" => lformat("<div style=\"background-color:#ffb6c1\">~A</div>",x._2)
                                                case s => s;},
                                    if(x._3) lformat("<div style=\"background-color:#9aff9a;padding-left:20px;padding-right:20px;\">~A</div>","all_subs_proved"); else "",
                                    x._4));

    DialogFct.display(lformat("Dependency list for ~A", unit_info.unitinfoname.pp_unitname),
      lformat("<HTML>~%<P style=\\\"font-size:12px;\\\"><b>(Higher entry may depend on lower.)</b>~2%~\n                                           <TABLE BORDER=\\\"2\\\" frame=\\\"box\\\" rules=\\\"all\\\">~%~{~A~%~}~%</TABLE>~2%~A~2%</P></HTML>~%",
              lems1, if (dep_res_cyc._2.isEmpty) "" else
              lformat("~2%The following theorems contain a cycle:~2%~A",
                      IOFunctions.format_stringlist(5,dep_res_cyc._2.map ((x:(String,String)) => x._1)))))
    Basicfuns.fail
  }

  def devinput_show_lemma_arg(what : List[String]): Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    IOFunctions.display_some_linfos(what,sysinfo.sysdatas.provedstatelocks,sysinfo.is_specpt,sysinfo.sysoptions,base)
    Basicfuns.fail
  }

  def devinput_view_speclemma_arg(lem_name : String, spec_name : String, inst_name : String): Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val datas = sysinfo.sysdatas
    // An empty spec_name selects the current unit's own base. Otherwise the spec lemma base is
    // found by name, then its instance base by inst_name.
    val base = if(spec_name=="") unit_info.unitinfobase else 
		  Primitive.find((instlb:Instlemmabase) => inst_name==instlb.instlbname,
                                  Primitive.find((x:Speclemmabase) => x.speclbname==spec_name,datas.speclemmabases).speclbbases).instlbbase
    // Proved-state locks are loaded from the spec's unit directory when a spec is given, to match
    // the base chosen above.
    val provedstatelocks = if(spec_name=="") sysinfo.sysdatas.provedstatelocks else
                             file.load_provedstatelocks_til_ok(unitdir(new Specname(spec_name)))
    IOFunctions.display_some_linfos(List(lem_name),provedstatelocks,true,sysinfo.sysoptions,base)
    Basicfuns.fail
  }

  def devinput_show_lemma: Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    val data = sysinfo.sysdatas
    // Names held in provedstatelocks count as used, even without a user inside the base.
    val pused_lems = Primitive.fsts(data.provedstatelocks)
    val golem = base.thelemmas.sortBy(_.lemmaname)
    if(golem.isEmpty) Basicfuns.show_info_fail("This base contains no theorems.")
    val tris = golem.map(l => (l.lemmaname, l.lemmagoal, l.lemmacomment))
    // A theorem is unused only if no lemma in the base uses it and it is not in provedstatelocks.
    val unused_lems = golem.filter(l => base.users_of(l.lemmaname).isEmpty && !pused_lems.contains(l.lemmaname))
    val unused_names = unused_lems.map(_.lemmaname)

    val res = if (unused_names.isEmpty)
      // With no unused theorems, a single theorem is picked from the sorted list. The subtraction
      // turns the returned position into a zero-based index into golem.
      List(golem(IOFunctions.read_lemmaname("Show which theorem? (No unused theorems.)",
        tris,sysinfo.is_specpt)._1 - 1).lemmaname)
    else IOFunctions.read_lemmanames_pre("Show which theorem?",
      List(("### Unused theorems ###",unused_names,false)),
      false,
      tris,
      true)
    devinput_show_lemma_arg(res)
  }

  def devinput_print_lemmas_readable: Nothing = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    // The path is the module directory's truename with the sequents file name appended directly,
    // with no separator added here.
    val file = lformat("~A~A",sysinfo.sysdatas.moduledirectory.truename,GlobalFileDirNames.sequents_file_name)
    DialogFct.write_status(lformat("Saving to ~A",file))
    IOFunctions.print_lemmas_readable(file,sysinfo.sysdatas.provedstatelocks,sysinfo.is_specpt,base)
    // Restores the status line after the "Saving to" message.
    sysinfo.restore_line
    Basicfuns.fail
  }
}

trait ShowLemmasLemmabase {
  this: Lemmabase =>

  /**
   * Returns the lemmas in topological order, each with a status tag, a sub-proof flag and its used
   * lemmas, together with the cycle pairs that the sort reports.
   */
  def compute_lemma_dependency_list [A](lem_hier: (HashMap[String,List[String]],A)): (List[(String,String,Boolean,List[String])],List[(String,String)]) =
  {
    val trans_pros = all_trans_proved_hierarchy(lem_hier)
    val linfos = thelemmas
    //build the lemma/lemma pairs and find the topsort of it.
    val lem_ps = Primitive.FlatMap ((linfo:Lemmainfo0) => linfo.usedlemmas.map( (x:String) => (linfo.lemmaname,x)), linfos)
    val res = TopsortFct.topsort_abort(lem_ps);
    val tagged_res =
    (res._1.map ((x:String) => 
    Basicfuns.orl({
      // If this lookup fails, Basicfuns.orl falls back to the tuple tagged "deleted". That covers
      // names that appear only as used lemmas and are not in the base.
      val linfo = linfos.get_lemma(x)
      // Tags are checked in order: axiom, then not strongly valid, then proved, then a proof
      // exists (partial), otherwise unproved.
      val tag = if(linfo.is_axiom) "axiom" else if(!linfo.strongvalidp) "invalid" else if(linfo.provedp) "proved" else if(linfo.proofexistsp) "partial" else "unproved"
      // For an invalid lemma, the flag holds when all of its used lemmas are transitively proved.
      // For a proved or partial lemma, it holds when the lemma itself is in the transitively
      // proved set. Axioms and unproved lemmas get false.
      val all_subs = if(linfo.is_axiom) false else if(!linfo.strongvalidp) Primitive.subsetp(linfo.usedlemmas,trans_pros) 
      else if(linfo.provedp) trans_pros.contains(x) else if(linfo.proofexistsp) trans_pros.contains(x) else false
      (x,tag,all_subs,linfo.usedlemmas);
    },(x,"deleted",false, List[String]()))),res._2)
    tagged_res
  }

}
