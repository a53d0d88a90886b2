package kiv.lemmabase

import kiv.printer.Prettyprint._
import kiv.signature.Currentsig

trait CopyLemmaLemmabase {
  this : Lemmabase =>

  import Basicfuns._

  // loads a missing proof and proof info of linfo, renames it to the new name
  // and turns it into a copied lemma
  def compute_copied_linfo(linfo : Lemmainfo0, old_new_name : Tuple2[String,String], csig : Currentsig): Lemmainfo0 =
  {
    val linfo0 = 
      // Only a lemma with a proof needs loading; its infos are read from file unless already held
      // in memory.
      if(linfo.proofexistsp)
        {val linfo1 = if(linfo.infosstoredp) linfo
	 else linfo.set_proofinfo_in_lemmainfo(load_proofinfo_til_ok(Some(csig), lformat("~A~A", lemmadir, linfo.infofilename)))
	 val proofinfo = linfo1.lemmaproofinfobag.get
	 if (linfo1.proofstoredp) linfo1
	 else 
	 {
 	 val tr = load_tree_til_ok(lformat("~A~A", lemmadir, linfo1.prooffilename))
	 check_tree_sig(tr, proofinfo.proofgoalinfos, Some(csig))
	 linfo1.copy(proofexistsp = false, lemmaproofbag = Some(tr))
	 }
	 }
      else linfo
    // The rename happens after loading, while the entry still carries its old name.
    val linfo1 = linfo0.copy(lemmaname=old_new_name._2)
    val linfo2 =
      if (linfo1.proofexistsp) linfo1.copy(savetreep=true, saveinfosp=true)
      else linfo1
    linfo2.make_copied_linfo
  }


}
