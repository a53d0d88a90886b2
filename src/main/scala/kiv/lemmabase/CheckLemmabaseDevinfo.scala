/*
 * Commands on a development unit's theorem base that bring in proofs from outside and check how a
 * signature is used. Extern proofs are loaded from the lemma directory, unknown names are first
 * added as theorems, and then all the proofs are written into the base and rechecked before the
 * user confirms. Merging walks another theorem base's lemmas in dependency order: merge_theorems
 * calls merge_one_theorem once per name and passes each returned Devinfo on to the next step, then
 * saves once the user confirms. The signature check climbs from one specification through the
 * specifications that use it, removing each one's base signature from what is still unused.
 */
package kiv.lemmabase

import kiv.kivstate.Devinfo
import kiv.printer.Prettyprint
import kiv.project._
import kiv.proof._
import kiv.signature.Currentsig
import kiv.spec.Theorem
import kiv.util.{ListFct, Primitive, TopsortFct}
import kiv.gui.{OutputFunctions, IOFunctions, DialogFct}
import kiv.fileio.file
import kiv.fileio.Directory
import kiv.util.Primitive._


trait CheckLemmabaseDevinfo {
  this: Devinfo =>

  import Prettyprint._
  import kiv.util.Basicfuns._
  import LemmainfoList._

  def devinput_add_extern_proofs: Devinfo = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    sysinfo.check_proofstate
    sysinfo.check_currentproof
    DialogFct.write_status("Loading extern proofs ...")
    val linfos = base.thelemmas
    val all_lem_nams = linfos.map(_.lemmaname)
    // these proofs should be added
    val proofs = Basicfuns.load_extern_proofs(base.lemmadir)
    // Drops a loaded proof when its name already belongs to an axiom or to a lemma that has a
    // proof; proofs for unknown names and for unproved lemmas stay.
    val add_proofs = proofs.filterNot{ case (n,_,_) =>
      all_lem_nams.contains(n) &&
        {
          val linfo = linfos.get_lemma(n)
          linfo.is_axiom || linfo.proofexistsp
        }
    }
    if (add_proofs.isEmpty) print_warning_fail(Prettyprint.lformat("No new proofs were found in ~A", base.lemmadir))
    // these proofs already exist
    val (ex_lems, new_lems0) = ListFct.PartitionMap((x: (String, Tree, Proofinfo)) => if (all_lem_nams.contains(x._1)) Some((x._1, x._2, x._3.proofgoalinfos)) else None, add_proofs)
    val new_lems = new_lems0.map(x => (x._1, x._2, x._3.proofgoalinfos))
    DialogFct.write_status("Adding extern proofs ...")
    // Each new name becomes a theorem whose goal is the conclusion of its extern proof tree, so
    // the lemma exists before update_some_lemmas gets its proof.
    val new_qs = new_lems.map(x => Theorem(x._1,x._2.concl_2,List(),""))
    println("now adding")
    // with proofs of existing theorems only, there is nothing to add (adding nothing fails)
    val res1 = if (new_qs.isEmpty) this else orl(devinput_add_some_lemmas_arg(new_qs),
      print_info_anyfail("Add some lemmas","failed ..."))
    // Base and system info are read back from res1, because adding theorems produced a new
    // Devinfo.
    val unitinfo1 = res1.get_unitinfo
    val base1 = unitinfo1.unitinfobase
    val sysinfo1 = unitinfo1.unitinfosysinfo
    println("now updating")
    // Both groups go to update_some_lemmas in one call, against the base that already holds the
    // new theorems.
    val (sysinfo2,base2) = base1.update_some_lemmas(ex_lems:::new_lems,sysinfo1)
    DialogFct.write_status("Checking lemmas ...")
    // Rechecks every added name in the updated base; a failure of the whole call goes to
    // print_info_anyfail.
    val (((new_ok,new_bad),base3)) =
      orl(base2.check_lemmas_base(ex_lems:::new_lems map (_._1)),
        print_info_anyfail("check-lemmas-base","failed ..."))
    // Declining the dialog fails, so nothing is stored in the unit info.
    if (!print_confirm(lformat("Added proofs which are ok:~2%~A~2%Added proofs ~\n                              which are invalid:~2%~A~2%Continue?",
      IOFunctions.format_names(0,new_ok),IOFunctions.format_names(0,new_bad))))
    fail
    // The checked base and updated system info go into a copy of the unit info read at the start.
    put_unitinfo(unit_info.copy(unitinfobase = base3, unitinfosysinfo = sysinfo2))
  }

  /**
   * Returns one HTML report line together with the Devinfo after merging one name. A new name
   * takes the extern lemma info; an existing one is either kept under the chosen merge options or
   * compared with the extern version and resolved by the user.
   */
  def merge_one_theorem(x_name: String, xdir: String, xbase: Lemmabase, mergeoptions: List[String]): (String, Devinfo) = {
    val unit_info = get_unitinfo
    val sysinfo = unit_info.unitinfosysinfo
    val base = unit_info.unitinfobase
    DialogFct.write_status(lformat("Merging ~A ...",x_name))
    val ex_namep = base.thelemmas.lemma_name_exists(x_name)
    if (!ex_namep)
    { val x_linfo0 = xbase.thelemmas.get_lemma(x_name)
      val pexp = x_linfo0.proofexistsp
      val x_linfo =
        if (!pexp) x_linfo0 else
        { val (tree1,pinfo1) = Basicfuns.load_proof_til_ok(None,Directory.concdir(xdir,x_linfo0.prooffilename))
        x_linfo0.copy(lemmaproofinfobag = Some(pinfo1), lemmaproofbag = Some(tree1), savetreep = true)
        }
      val new_linfos = base.thelemmas :+ x_linfo
      var new_base = base.copy(thelemmas = new_linfos)
      // The name is recorded as both added and modified, and savelemmasp is set on the base.
      new_base = new_base.copy(savelemmasp = true, addedlemmas = x_name :: new_base.addedlemmas,
        modifiedlemmas = x_name :: new_base.modifiedlemmas)
      if (!pexp)
        (lformat("<p style=\"background-color:green\">~A is new, no proof exists.</p>",x_name),set_devinfobase(new_base))
      else
      { val cycle = orl(new_base.has_cycle_base,List())
        val miss_lems = detdifference(x_linfo.usedlemmas,new_linfos.lemmanames)
        val bad_lems = fsts(new_base.get_bad_used_lemmas(x_linfo))
        val invalidp = !(cycle.isEmpty && miss_lems.isEmpty && bad_lems.isEmpty)
        val bad_stuff = cycle ::: miss_lems ::: bad_lems
        val new_base1 = if (bad_stuff.isEmpty) new_base else new_base.make_invalid(x_name,Usedchanged(bad_stuff))
        val mess = if (invalidp)
           lformat("<p style=\"background-color:red\">~A is new, proof exists, but will be invalid, because some used lemmas are changed: ~A.</p>",
                               x_name,bad_stuff)
          else
           lformat("<p style=\"background-color:green\">~A is new, proof exists, and is ok.</p>",x_name)
         (mess, set_devinfobase(new_base1))
      }
    }
    else
    { val linfo = base.thelemmas.get_lemma(x_name)
      val xlinfo = xbase.thelemmas.get_lemma(x_name)
      // The current lemma is kept unchanged only if it is proved, strongly valid and
      // keep-if-proven was chosen; an axiom is kept only under the do-not-change-axioms option.
      val provedp = linfo.provedp && linfo.strongvalidp
      val keepcurrentp = provedp && mergeoptions.contains(CheckLemmabase.merge_keep_if_proven)
      val keepcurrent2p = linfo.is_axiom && mergeoptions.contains(CheckLemmabase.merge_do_not_change_axioms)
      if (keepcurrentp) (lformat("<p>~A exists and is valid, so we keep it.</p>",x_name),this) else
      if (keepcurrent2p) (lformat("<p>~A is an axiom, so we keep it.</p>",x_name),this) else
      { val lemmagoal = linfo.lemmagoal
        val lemmagoal1 = xlinfo.lemmagoal
        val same_goalp = lemmagoal == lemmagoal1
        // Lemma infos are compared only when the goals match; an exception there is reported, both
        // proofs are printed unless a tree is a bare sequent, and the infos count as different.
        val samep = same_goalp && (try { (linfo == xlinfo) } catch { case ex : Throwable =>
          print_info("merge-one-theorem",
              lformat("equal test for ~A returned an error:~%~A",x_name,ex))
          val tr1 = linfo.lemmaproof
          val tr2 = xlinfo.lemmaproof
          if (tr1.seqp) println("Tree in linfo is a sequent.") else
                println(lformat("~A",tr1))
          if (tr2.seqp) println("Tree in xlinfo is a sequent.") else
              println(lformat("~A",tr2))
          false } ) // if samep then the goals are the same
        val pexp = linfo.proofexistsp
        val xpexp = xlinfo.proofexistsp
        // Files count as the same when the goals match, both or neither side has a proof, and with
        // proofs both the proof file and the info file have equal content in the two directories.
        val same_filesp = same_goalp &&
                           (pexp == xpexp) &&
                           (!pexp || file.sameContent(Directory.concdir(base.lemmadir.truename,linfo.prooffilename),
                                                Directory.concdir(xdir,xlinfo.prooffilename)) &&
                                                file.sameContent(Directory.concdir(base.lemmadir.truename,linfo.infofilename),
                                                Directory.concdir(xdir,xlinfo.infofilename)))
        // Any difference in info, proof presence or file content leads to the dialog; otherwise
        // the name is reported as identical and this Devinfo is returned unchanged.
        if (!samep || pexp != xpexp || !same_filesp)
        { val mess = lformat("~A exists in both theorem bases, but not identical:~%~A",x_name,
                         if (samep) lformat("the lemma infos are identical, but the proof files differ (~A and ~A)",
                                    Directory.concdir(base.lemmadir.truename,linfo.prooffilename),Directory.concdir(xdir,xlinfo.prooffilename)) else
                         if (same_goalp) lformat("the goals are identical, but the lemma infos differ, the proof files are ~A.",
                                    if (pexp == xpexp && same_filesp) "identical" else "different" ) else
                         "the goals differ")
           val pp_lem = IOFunctions.print_one_linfo_string(x_name,List(),true,base)
           val xpp_lem = IOFunctions.print_one_linfo_string(x_name,List(),true,xbase)
           val str = lformat("~A~%**************************************************~%~\n                                             Info in current theorem base:~2%~A~%~\n                                                 **************************************************~%~\n                                             Info in extern theorem base:~2%~A~%~\n                                                 **************************************************~%~\n                                             ",mess,pp_lem,xpp_lem)
           val button1 = "Keep current theorem (ignore extern)."
           val button2 = "Use extern theorem (and modify current)."
           val button3 = "Rename extern and add as new theorem."
           val button4 = "Abort."
           // Only keep, use-extern and abort are offered. Abort fails the whole merge, and keep
           // returns this Devinfo with a red report line.
           val res = OutputFunctions.print_buttonlist("Merge Theorems",str,List(button1,button2,button4))._2
           if (res == button4) fail else
           if (res == button1) (lformat("<p style=\"background-color:red\">~A</p>",mess),this) else
           { val base1 = if (same_goalp) base else
                        base.copy(thelemmas =
                           base.thelemmas.map(x => if (x.usedlemmas.contains(x_name)) x.add_to_invalid_usedchanged(x_name) else x))
              var x_linfo = xlinfo
              val pexp = x_linfo.proofexistsp
              x_linfo =
                if (!pexp) x_linfo else
                   { val (tree1,pinfo1) = Basicfuns.load_proof_til_ok(None,Directory.concdir(xdir,x_linfo.prooffilename))
                   x_linfo.copy(lemmaproofinfobag = Some(pinfo1), lemmaproofbag = Some(tree1), savetreep = true)
                   }
               val new_linfos = base1.thelemmas.subst_linfo(x_name,x_linfo)
               var new_base = base1.copy(thelemmas = new_linfos)
               // Unlike a new name, a replaced name is recorded only as modified.
               new_base = new_base.copy(savelemmasp = true, modifiedlemmas = x_name :: new_base.modifiedlemmas)
               if (!pexp)
                 (lformat("~A exists, extern version used, ~A, no proof exists.<br>",x_name,
                   if (same_goalp) "goals are identical" else "goals differ, users are invalidated"),
                   set_devinfobase(new_base))
               else
               // With identical proof and info files, the extern info is taken over without the
               // dependency checks.
               if (same_filesp)
                 (lformat("~A exists, extern version used, goals are identical, proofs are identical.<br>",x_name),
                    set_devinfobase(new_base))
               else
               { val cycle = orl(new_base.has_cycle_base,List())
                 val miss_lems = detdifference(x_linfo.usedlemmas,new_linfos.lemmanames)
                 val bad_lems = fsts(new_base.get_bad_used_lemmas(x_linfo))
                 val invalidp = !(cycle.isEmpty && miss_lems.isEmpty && bad_lems.isEmpty)
                 val bad_stuff = cycle ::: miss_lems ::: bad_lems
                 val new_base1 = if (!invalidp) new_base else new_base.make_invalid(x_name,Usedchanged(bad_stuff))
                 val mess1 = if (!invalidp)
                   lformat("<p style=\"background-color:#ffa600\">~A exists, extern version used, proof exists, and is ok.</p>",x_name)
                     else
                   lformat("<p style=\"background-color:red\">~A exists, extern version used, proof exists, but will be invalid, because some used lemmas are changed: ~A.</p>",
                                 x_name,bad_stuff)
                 (mess1,
                   set_devinfobase(new_base1))
               }
           }
        }
        else
        (lformat("~A exists in both theorem bases and is identical.<br>",x_name),this)
    }
  }
  }

  /**
   * Processes x_names front to back: each merge_one_theorem result becomes the Devinfo for the
   * rest, and its message is appended. On the empty list, the sorted messages appear in one HTML
   * confirmation; declining fails, and accepting saves the lemmas of the merged Devinfo.
   */
  def merge_theorems(x_names: List[String], xdir: String, xbase: Lemmabase, messages: List[String], mergeoptions: List[String]): Devinfo =
    x_names match
    {
    case List() =>
    val contp = print_confirm(lformat("<HTML>~%~{~A~%~}~2%<br><p style=\"font-size:18px\">Continue and keep the new base (or abort)?</p>~%</HTML>",
                ListFct.sort_strings(messages)))
      if (!contp) fail else
      devinput_save_lemmas
    case x_name :: rest =>
      val (mess,new_dev) = merge_one_theorem(x_name,xdir,xbase,mergeoptions)
      new_dev.merge_theorems(rest,xdir,xbase,messages :+ mess,mergeoptions)
  }

  def devinput_merge_theorem_base: Devinfo =
      { val sysinfo = devinfosysinfo
      sysinfo.check_proofstate
      sysinfo.check_currentproof
      // Lemmas are saved first; the orl fallback returns this saved Devinfo when any later step
      // fails, including an abort in a dialog.
      val devinfo = devinput_save_lemmas
      orl({
          val xdir = DialogFct.select_elem("Directory",
              lformat("Enter a directory where a theorem base and proofs can be found.~%(<dir>/Base should exist."),
                              List(),true)
          if (!file.resolveKIVPath(xdir).isDirectory)
            print_info_anyfail("Merge extern theorem base", lformat("There is no directory ~A.", xdir))
          DialogFct.write_status("Loading extern theorem base ...")
          val xbase = Basicfuns.load_lemmabase_no_fuss(new Directory(xdir))
          val mergeoptions = OutputFunctions.print_multichoice_list("Specify Options for merge:",
            List(CheckLemmabase.merge_keep_if_proven,CheckLemmabase.merge_do_not_change_axioms))._2
          DialogFct.write_status("Sorting extern theorems ...")
          val xlinfos = xbase.thelemmas
          // Builds (user, used lemma) pairs from every extern lemma; e.g. a using b and c gives
          // (a,b) and (a,c).
          val lem_ps = Primitive.FlatMap((linfo: Lemmainfo0) => linfo.usedlemmas.map(y => (linfo.lemmaname,y)))(xlinfos)
          val res = TopsortFct.topsort_abort(lem_ps)
          // Lemmas with no used lemmas and no users appear in no pair, so they are collected
          // separately and merged first, followed by the reversed sort result.
          val add_nams = Primitive.mapremove((linfo: Lemmainfo0) => if (linfo.usedlemmas.isEmpty && xbase.users_of(linfo.lemmaname).isEmpty) linfo.lemmaname else fail)(xlinfos)
          val x_names = add_nams ::: res._1.reverse
          DialogFct.write_status("Merging extern theorems ...")
          println(lformat("~A",x_names))
          devinfo.merge_theorems(x_names,xdir,xbase,List(),mergeoptions)
        },devinfo)
      }

  /**
   * Works through a list of specification names, visiting each at most once through done_specs.
   * For each one, unused_cur_sig loses the symbols of that spec's theorem base signature, and the
   * part of initial_cur_sig found there is recorded as (name, "base", symbols) when non-empty.
   * Returns what is still unused plus the records, newest first.
   */
  def check_signature_supers(unused_cur_sig: Currentsig, initial_cur_sig: Currentsig, spec_names: List[String], done_specs: List[String], res: List[(String,String,Currentsig)]): (Currentsig,List[(String,String,Currentsig)]) =
    spec_names match
    { case List() => (unused_cur_sig,res)
      case spec_name :: more_spec_names =>
      if (done_specs.contains(spec_name)) check_signature_supers(unused_cur_sig,initial_cur_sig,more_spec_names,done_specs,res) else
      { DialogFct.write_status(lformat("checking ~A ...",spec_name))
        val unit_name = Specname(spec_name)
        val dvg = devinfodvg
        dvg.get_spec_dvg(spec_name)
        val base = Basicfuns.load_lemmabase_no_fuss(unitlemmadir(unit_name))
        val base_sig = base.currentsig
        val unused = unused_cur_sig.cursig_difference(base_sig)
        val used = initial_cur_sig.cursig_intersection(base_sig)
        val addp = !used.isEmpty
        // Specifications that list spec_name in their using list and whose unit is not yet created
        // join the work list.
        val super_specs = mapremove((dev_spec: Devunit) => if (dev_spec.specusing.contains(spec_name) && !dev_spec.specstatus.unitcreatedp) dev_spec.specname else fail)(dvg.devspeclist)
        check_signature_supers(unused,initial_cur_sig,detunion(super_specs,more_spec_names),spec_name :: done_specs,if (addp) (spec_name,"base",used) :: res else res)
      }
    }

  /**
   * Starts the walk with the unit's top signature as both the unused and the initial signature. If
   * no base holds any of its symbols, the check reports and fails. Otherwise a dialog lists the
   * unused sorts and operations; selection 1 shows the used operations (top-signature operations
   * minus unused ones) with the per-spec records. Every branch ends in fail.
   */
  def devinput_check_signature_unit_arg(unit_name: Unitname) = {
    val dvg = devinfodvg
    val the_spec = dvg.get_spec_dvg(unit_name.name)
    val the_sig = the_spec.top_currentsig
    val res = check_signature_supers(the_sig,the_sig,List(unit_name.name),List(),List())
    val unused = res._1
    val usedres = res._2
    val u_sorts = ( unused.sortlist map (x => lformat("sort ~A",x)))
    val u_ops = ( unused.oplist map (IOFunctions.format_op(_)))
    val hdr = xformat("Unused in this and super specifications:~2%~{~A~%~}",u_sorts ::: u_ops)
    if (usedres == List()) print_info_fail("signature check", hdr)
    val (sel,_) =
      OutputFunctions.print_buttonlist("Check Signature",hdr,List("view used symbols","view specs","check proofs"))
    if(1 == sel) {
      val used_ops = detdifference_eq(the_sig.oplist,unused.oplist)
      CheckLemmabase.check_signature_view_used_symbols(used_ops,usedres)
      fail
    }
    else
      fail
  }

}
