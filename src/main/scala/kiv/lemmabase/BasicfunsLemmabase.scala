/*
 * Saves, reloads and fills in a Lemmabase whose theorems, proof trees and proof infos are kept as
 * files in its lemmadir. Methods that change the base return a new value built with copy, so
 * callers must keep the base they get back. Reloading compares the lemma file's write date with
 * basedate and merges a changed on-disk base into this one. The load methods walk thelemmas and,
 * for lemmas whose proof or info is not held in memory, read it from files named after the lemma
 * and set it into the lemma info. File and signature errors open dialogs where the user may retry
 * or give up.
 */
package kiv.lemmabase

import kiv.gui._
import kiv.printer.Prettyprint.lformat
import kiv.proof.{Proofinfo, Tree}
import kiv.signature.Currentsig
import kiv.util.{Fileerror, Signatureerror}
import kiv.fileio.{Directory, file}
import kiv.fileio.GlobalFileDirNames._
import kiv.lemmabase.Basicfuns.{load_dl_lemmabase_til_ok, load_proofinfo_til_ok, load_tree_til_ok, load_proof_til_ok}

import kiv.util.Primitive._
import LemmainfoList._
import kiv.util.Basicfuns._
import kiv.util.StringFct._;

trait BasicfunsLemmabase {self: Lemmabase =>

   /**
    * Writes a copy with the save flag cleared, both change lists emptied and the trees removed. On
    * success it returns this base, with its trees kept, and basedate set to the file's new write
    * date, so a later reload check sees no change.
    */
   def save_lemmabase_res(dir:Directory) : (Boolean, Lemmabase) = {
      val lem_file = concat(List(dir.truename, global_lemma_filename));
      val sbbase = copy(savelemmasp = false, modifiedlemmas = List(), addedlemmas = List());
      val sbase = sbbase.remove_trees_from_base;
      try{/*try to save them; if it doesn't work, give the opportunity to break */
          file.save_obj(sbase, lem_file);
          val lem_date=file.file_write_date(lem_file);
          (true, copy(basedate = lem_date))}
      catch {case x:Fileerror =>
         val res = OutputFunctions.print_buttonlist("Save Lemmabase",lformat("I'm not able to save the theorems to ~%~A~2%~A",lem_file,x),
                                            List("Try to save them again?",
         "Continue without saving (all modifications and proofs will be lost!)"));
      // A first component of 1 retries by recursing; any other answer gives false and the
      // unchanged base.
      if(1 == res._1) save_lemmabase_res(dir)
      else (false, this)}
   }

   /**
    * Drops the success flag and keeps only the resulting base.
    */
   def save_lemmabase(dir:Directory) = save_lemmabase_res(dir)._2

   /**
    * Nothing is loaded while the lemma file's write date still equals basedate. Otherwise the
    * stored base is read whole, merged into this one, and stamped with the current directory and
    * date. Declining the retry dialog ends in fail.
    */
   def reload_lemmabase_if_necessary(optcsig: Option[Currentsig]) : (Boolean, Lemmabase) = {
      val dir = lemmadir;
      val lem_file = concat(List(dir.truename, global_lemma_filename));
      val longtime = file.file_write_date(lem_file);
      if (longtime == basedate) (false, this)
      else {/*{Schwierigkeit: auf Diskette hat sich die Version geaendert. Was tun?}*/
           try {
             DialogFct.write_status("The file has changed on disc. Reloading the theorems.");
             kiv.util.Basicfuns.print_info("","The file has changed on disc. Reloading the theorems.");
             val new_base = file.load_obj(optcsig, lem_file).asInstanceOf[Lemmabase];
             val m_base = merge_lemmabase(new_base);
             (true, m_base.copy(lemmadir = dir, basedate = longtime))}
           catch {case x @ (_: Fileerror | _: Signatureerror) =>
                if (!print_confirm(lformat("I can't load the theorem base from ~%~A~2%~A~2%Try again?",lem_file, x))) fail
                else reload_lemmabase_if_necessary(optcsig)}
           }}

  /**
   * Same date check and merge as reload_lemmabase_if_necessary, but the base is read through
   * load_dl_lemmabase_til_ok and only a Fileerror leads to the retry dialog.
   */
  def reload_base_if_necessary(optcsig: Option[Currentsig]) : (Boolean, Lemmabase) = {
   val dir = lemmadir;
   val lem_file = concat(List(dir.truename, global_lemma_filename));
   val longtime = file.file_write_date(lem_file);
   if(longtime == basedate) (false, this)
   else {/*{Schwierigkeit: auf Diskette hat sich die Version geaendert. Was tun?}*/
         try {DialogFct.write_status("The file has changed on disc. Reloading the theorems.");
            kiv.util.Basicfuns.print_info("","The file has changed on disc. Reloading the theorems.");
            val new_base = load_dl_lemmabase_til_ok(dir,optcsig,false);
            val m_base = merge_lemmabase(new_base);
            (true, m_base.copy(lemmadir = dir, basedate = longtime))}
         catch {case x:Fileerror=>
            if(!print_confirm(lformat("I can't load the theorem base from ~%~A~2%~A~2%Try again?",lem_file, x))) fail
            else reload_base_if_necessary(optcsig)}}}

   def load_all_proofinfos_add(optcsig: Option[Currentsig]) : Lemmabase = {
     val lem_dir = lemmadir.truename;
     val linfos = thelemmas;
 
     // Lemmas with neither a stored nor an existing proof stay as they are. All others get an
     // info, taken from memory when infosstoredp holds and from infofilename in the lemma
     // directory otherwise.
     val new_linfos =
       linfos.map(x =>
           if(!x.proofstoredp && !x.proofexistsp) x
           else{
              val proofinfo=
                 if(x.infosstoredp) x.lemmaproofinfo
                 else {try{load_proofinfo_til_ok(optcsig, concat(List(lem_dir, x.infofilename)))}
                   catch {case e:Signatureerror=>
                      // Puts the lemma name in front of the signature error text, so the user can
                      // tell which info failed.
                      throw(Signatureerror(("Proofinfo for " + x.lemmaname + ":") :: e.errorstringlist))}};
              x.set_proofinfo_in_lemmainfo(proofinfo)});
     copy(thelemmas = new_linfos)}

   def load_all_proofinfos = load_all_proofinfos_add(None) 

   def load_lemma_proof_til_ok(optcsig: Option[Currentsig], lem_name:String) : (Tree,Proofinfo) = {
      val lemmas = thelemmas;
      val linfo = orl[Lemmainfo0](lemmas.get_lemma(lem_name),
                      print_error_anyfail(lformat("load-lemma-proof-til-ok: Cant find theorem ~A.~%~A",lem_name,printstacktrace)));
      // The path is the directory truename, then the lemma name, then proof_string, with no
      // separator added.
      val file_name = lformat("~A~A~A", lemmadir.truename, lem_name, proof_string);
      // A stored proof is returned as is, and nothing is cached into the base.
      if(linfo.proofstoredp) (linfo.lemmaproof, linfo.lemmaproofinfo)
      else load_proof_til_ok(optcsig, file_name)}

  def load_all_proofs_cont_or_abort(contp:Boolean) : Lemmabase = {
     val lem_dir = lemmadir.truename;
     val linfos = thelemmas;
     val new_linfos =
       // First loads the tree for a proof that exists but is not stored, then the info for the
       // result if it is still missing. With contp the fallback keeps the old lemma info; without
       // it, it fails.
       linfos.map(x =>
           orl[Lemmainfo0](
             { val linfo1 = if (x.proofstoredp) x
                            else if(x.proofexistsp) x.set_proof_in_lemmainfo(load_tree_til_ok(lformat("~A~A",lem_dir, x.prooffilename)))
                                 else x;
               val linfo2 = if (linfo1.infosstoredp) linfo1
                            else if(linfo1.proofexistsp) linfo1.set_proofinfo_in_lemmainfo(load_proofinfo_til_ok(None, lformat("~A~A",lem_dir,x.infofilename)))
                                 else linfo1;
            linfo2},
             if(contp) x
             else fail));

     copy(thelemmas = new_linfos)}
  
  def load_all_proofs = load_all_proofs_cont_or_abort(false) 

  def load_all_proofs_continue_on_error = load_all_proofs_cont_or_abort(true)

  def  load_extern_lemma_proofs : Lemmabase = {
    val lem_dir = lemmadir.truename;
    val linfos = thelemmas;
    val new_linfos = linfos.map(x => {
      val pro_file = lformat("~A~A",lem_dir, x.prooffilename);
      val inf_file = lformat("~A~A",lem_dir, x.infofilename);
      // Only lemmas with no known proof are touched, and both the proof file and the info file
      // must exist for either to be loaded.
      if(!x.proofstoredp && !x.proofexistsp){
        if(file.file_existsp(pro_file) && file.file_existsp(inf_file)){
           val inf= load_proofinfo_til_ok(None,inf_file);
           val tree = load_tree_til_ok(pro_file);
           x.set_proofinfo_in_lemmainfo(inf).set_proof_in_lemmainfo(tree)}
        else x}
      else x});
    copy(thelemmas = new_linfos)
   }

 
   // Gives the proof without changing the base, so the loaded proof is not cached.
   def get_lemma_proof(na:String,optcsig: Option[Currentsig]) : (Tree,Proofinfo) = {
     val lemmas = thelemmas;
     val linfo = orl[Lemmainfo0](lemmas.get_lemma(na), print_error_anyfail(lformat("get-lemma-proof: Can't find theorem ~A.~%~A",na, printstacktrace)));
     if(linfo.proofstoredp) (linfo.lemmaproof, linfo.lemmaproofinfo)
     else load_lemma_proof_til_ok(optcsig,na)}

   // The flag tells whether the proof is valid under csig. A successful load caches tree and info
   // into the lemma through subst_linfo.
   def load_lemma_proof(na:String,csig:Currentsig) : (Boolean, Tree, Proofinfo, Lemmabase) = {
      val lemmas = thelemmas;
      val linfo = orl[Lemmainfo0](lemmas.get_lemma(na),
                    print_error_anyfail(lformat("load-lemma-proof: Can't find theorem ~A.~%~A",na, printstacktrace)));
     if(linfo.proofstoredp) (true, linfo.lemmaproof, linfo.lemmaproofinfo, this)
     else{
       try{	
          DialogFct.write_status(lformat("Loading proof for ~A.",na));
          val (prooftree, proofinfo) = load_lemma_proof_til_ok(Some(csig),na);
          val newlinfo = linfo.set_proofinfo_in_lemmainfo(proofinfo).set_proof_in_lemmainfo(prooftree);
          val newbase = copy(thelemmas = lemmas.subst_linfo(na,newlinfo));
          (true, prooftree, proofinfo, newbase)}
       catch {case x:Signatureerror =>
         // On a signature error the proof is loaded again without a signature. The lemma is marked
         // Proofsiginvalid, and savelemmasp is set so the change is saved.
         kiv.util.Basicfuns.show_info(lformat("~A~%This makes the proof invalid!",x));
         /* {damit Beweis wenigstens angesehen werden kann.} */
         val tree_info = load_lemma_proof_til_ok(None,na);
         val newlinfo = linfo.copy(validity = adjoin(Proofsiginvalid, linfo.validity));
         val newbase = copy(savelemmasp = true, thelemmas = lemmas.subst_linfo(na,newlinfo));
         (false, tree_info._1, tree_info._2, newbase)}}
   }
}
